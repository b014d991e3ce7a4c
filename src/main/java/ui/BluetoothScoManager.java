/*
 * Watches the Bluetooth headset profile and the SCO audio link, and turns system broadcasts into
 * connected and disconnected calls on two listener interfaces. startMonitoring asks the default
 * adapter for a headset profile proxy, which arrives later through serviceListener. When it
 * arrives, serviceListener registers headsetStateReceiver and reports a headset that is already
 * connected. stopMonitoring unregisters the receivers, closes the proxy and resets the stored SCO
 * state. The headset field is shared by these paths and marks whether headsetStateReceiver is
 * registered. When Bluetooth permission is missing at construction, no Bluetooth monitoring
 * happens.
 */
package ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.belrazo.util.Log;

final class BluetoothScoManager {
    private static final String TAG = "MXBluetoothManager";

    private final Context context;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * May be null; when null, scoStateReceiver is never registered, and startMonitoring and
     * stopMonitoring both check this before touching it.
     */
    private ScoAudioListener scoAudioListener = null;
    /**
     * May be null; every callback site checks for null before calling it.
     */
    private HeadsetListener headsetListener = null;

    /**
     * Set when the profile proxy connects and cleared on disconnect or stop; while it is non-null,
     * headsetStateReceiver is registered.
     */
    private BluetoothHeadset headset = null;
    /**
     * Holds the last state from an SCO broadcast, defaulting to disconnected when the extra is
     * absent, and is reset by stopMonitoring.
     */
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;

    public BluetoothScoManager(Context context, HeadsetListener headsetListener,
                               ScoAudioListener scoAudioListener) {
        this.context = context;
        this.headsetListener = headsetListener;
        this.scoAudioListener = scoAudioListener;
        // The permission is checked once here; without it the adapter stays null for the object's
        // lifetime, so startMonitoring returns at once and stopMonitoring only resets scoState.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            this.bluetoothAdapter = null; // Bluetooth permission not granted
        }
    }

    /**
     * Start to monitor the status of bluetooth, e.g. profile changed, sco connected,
     * headset connected.
     */
    public void startMonitoring() {
        if (bluetoothAdapter == null) return;

        // The proxy is delivered asynchronously to serviceListener, so headset is still null right
        // after this call.
        bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET);
        // Registration is tied to a non-null SCO listener so that stopMonitoring can use the same
        // test to decide whether to unregister.
        if (scoAudioListener != null) {
            context.registerReceiver(scoStateReceiver,
                    new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        }
    }

    /**
     * Stop monitoring the bluetooth status.
     */
    public void stopMonitoring() {
        if (bluetoothAdapter != null) {
            if (scoAudioListener != null) {
                // unregisterReceiver throws when the receiver is not registered, for example if
                // stop runs without a prior start, so the failure is logged instead of
                // propagating.
                try {
                    context.unregisterReceiver(scoStateReceiver);
                } catch (Exception e) {
                    Log.e(TAG, "mScoAudioStateReceiver not registered");
                }
            }
            // A non-null headset proves the headset receiver was registered in onServiceConnected,
            // which makes this unregister pair with that registration.
            if (headset != null) {
                try {
                    context.unregisterReceiver(headsetStateReceiver);
                } catch (Exception e) {
                    Log.e(TAG, "mHeadSetConnectionStateReceiver not registered");
                }
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                headset = null;
            }
        }
        // Runs even when the adapter is null, so the stored SCO state is always back to
        // disconnected after a stop.
        scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }

    final private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (BluetoothProfile.HEADSET == profile) {
                Log.d(TAG, "onServiceConnected: HEADSET, " + proxy);
                // Registers only when no proxy is held yet, so a repeated service connection does
                // not register the same receiver twice.
                if (headset == null) {
                    context.registerReceiver(headsetStateReceiver,
                            new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
                }
                headset = (BluetoothHeadset) proxy;
                // The ternary binds looser than ||, so on releases before S, or with
                // BLUETOOTH_CONNECT granted, the connected device list decides; on S and later
                // without that permission, headsetOn is false and getConnectedDevices is not
                // called.
                boolean headsetOn = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                        PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                                Manifest.permission.BLUETOOTH_CONNECT) ?
                        !headset.getConnectedDevices().isEmpty() : false;

                // An empty device list produces no disconnected call here; only a present headset
                // is reported.
                if (headsetOn && headsetListener != null) {
                    headsetListener.onHeadsetConnected();
                }

            } else {
                Log.d(TAG, "onServiceConnected, profile=" + profile + ", " + proxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                Log.d(TAG, "onServiceDisconnected: HEADSET");
                // Only a held proxy implies a registered receiver, so the unregister is skipped
                // when no proxy was stored.
                if (headset != null) {
                    try {
                        context.unregisterReceiver(headsetStateReceiver);
                    } catch (Exception e) {
                        Log.e(TAG, "mHeadSetConnectionStateReceiver not registered");
                    }

                    headset = null;
                }

                // Reports a disconnect even if no headset was ever reported connected, so
                // listeners should tolerate repeated disconnects.
                if (headsetListener != null) {
                    headsetListener.onHeadsetDisconnected();
                }


            } else {
                Log.d(TAG, "onServiceDisconnected: " + profile);
            }
        }
    };

    final private BroadcastReceiver headsetStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) return;

            // The previous state is only logged; decisions use the new state alone.
            int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);

            Log.i(TAG, "headset profile connection state updates from "
                    + previousState + " to " + state);

            // Intermediate states such as connecting or disconnecting fall through both branches
            // and produce no callback.
            if (BluetoothProfile.STATE_CONNECTED == state) {
                if (headsetListener != null) {
                    headsetListener.onHeadsetConnected();
                }
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                if (headsetListener != null) {
                    headsetListener.onHeadsetDisconnected();
                }
            }
        }
    };

    final private BroadcastReceiver scoStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) return;
            int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            // The state is kept in the field before branching; a connecting state matches neither
            // branch, while an error is reported the same way as a disconnect.
            scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                    AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            Log.i(TAG, "SCO audio state updates from "
                    + previousState + " to " + scoState);

            if (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoState) {
                if (scoAudioListener != null) {
                    scoAudioListener.onScoAudioConnected();
                }
            } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                    || scoState == AudioManager.SCO_AUDIO_STATE_ERROR) {
                if (scoAudioListener != null) {
                    scoAudioListener.onScoAudioDisconnected();
                }
            }
        }
    };

    public interface ScoAudioListener {
        /**
         * Called when the SCO audio is disconnected.
         */
        void onScoAudioDisconnected();

        /**
         * Called when the SCO audio is connected.
         */
        void onScoAudioConnected();

    }

    public interface HeadsetListener {
        /**
         * Called when the Bluetooth headset is disconnected.
         */
        void onHeadsetDisconnected();

        /**
         * Called when the Bluetooth headset is connected.
         */
        void onHeadsetConnected();
    }
}
