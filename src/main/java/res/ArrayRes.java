package res;

import com.talmelor.pestdaily.R;

/** Array resources of the app, under the names the code reads. */
public final class ArrayRes {
    public static final int actionLabels = R.array.actionLabels;
    public static final int com_google_android_gms_fonts_certs = R.array.com_google_android_gms_fonts_certs;
    public static final int fillColors = R.array.fillColors;
}
