/*
 * Classifies the device's current network as no connection, Wi-Fi, a 2G, 3G or 4G mobile
 * generation, or unknown, using the active NetworkInfo from ConnectivityManager. The raw network
 * info and the resulting type are both logged at debug level.
 */
package app.util2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

/**
 *
 * 此类用来检网.
 */
public final class NetUtil {

    public enum NetworkType {
        NET_NO,
        NET_2G,
        NET_3G,
        NET_4G,
        NET_WIFI,
        NET_UNKNOWN
    }

    /**
     * Gets the active network's type.
     *
     * @param context context
     * @return the type of the active network, or NET_NO when not connected.
     */
    public static NetworkType getNetworkType(Context context) {
        // Starting at NET_NO means that no active network, or one that is neither connected nor
        // connecting, returns NET_NO.
        NetworkType stateCode = NetworkType.NET_NO;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        Log.d("NetUtil", "isConnected: network info="+ni);
        // isConnectedOrConnecting also accepts a network that is still being set up, so a link in
        // that state is already classified by its type.
        if (ni != null && ni.isConnectedOrConnecting()) {
            int type = ni.getType();
            switch (type) {
                case ConnectivityManager.TYPE_WIFI:
                    stateCode = NetworkType.NET_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // Mobile subtypes are grouped by generation; for example, NETWORK_TYPE_HSPAP
                    // lands in NET_3G and NETWORK_TYPE_LTE in NET_4G.
                    int subType = ni.getSubtype();
                    switch (subType) {
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            stateCode = NetworkType.NET_2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                            stateCode = NetworkType.NET_3G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            stateCode = NetworkType.NET_4G;
                            break;
                        // Any subtype not listed here, including newer radio types, yields
                        // NET_UNKNOWN rather than a guessed generation.
                        default:
                            stateCode = NetworkType.NET_UNKNOWN;
                    }
                    break;
                // Connected networks other than Wi-Fi and mobile, such as Ethernet or Bluetooth,
                // are reported as NET_UNKNOWN.
                default:
                    stateCode = NetworkType.NET_UNKNOWN;
            }
        }
        Log.d("NetUtil", "isConnected: stateCode="+stateCode);
        return stateCode;
    }
}
