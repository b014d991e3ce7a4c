/*
 * Keeps track of which output carries call audio (built-in speaker, earpiece, wired headset or
 * Bluetooth SCO) and reports each change to route listeners. Changes arrive from the headset plug
 * receiver, the BluetoothScoManager callbacks, the communication-device listener on Android S and
 * later, and the proximity sensor, which switches the speaker off when something is near. The
 * flags wiredHeadsetOn, bluetoothHeadsetOn, bluetoothScoOn and speakerOverride are shared by all
 * these paths and decide whether proximity sensing may run. Callers construct the object, call
 * start, then request focus and set listeners as needed. stop assumes start ran, because it
 * unregisters the plug receiver without a check.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages audio routing (speaker, wired headset, Bluetooth), audio focus and the proximity sensor.
 */
public final class VideoController {

    private static final String TAG = "a";

    private final Context context;
    /**
     * When false, setProximityListener returns early, so the sensor is never registered.
     */
    private final boolean proximityEnabled;
    /**
     * Fixed at construction. It decides whether SCO callbacks are wired in, whether communication
     * mode is set, and whether a Bluetooth headset connection starts SCO.
     */
    private final boolean voiceCallMode;
    private final SensorManager sensorManager;
    private final Sensor proximitySensor;
    private final AudioManager audioManager;

    private final BluetoothScoManager bluetoothManager;

    /**
     * Built only on Lollipop and later; the focus request on O and later reads it.
     */
    private AudioAttributes audioAttributes;
    /**
     * Kept so that abandonAudioFocus2 can pass the same request object on O and later; stop drops
     * it.
     */
    private AudioFocusRequest audioFocusRequest;

    private final List<VideoStateListener> audioRouteListeners = new ArrayList<>();

    private boolean sensorRegistered = false;
    private boolean wiredHeadsetOn = false;
    private boolean bluetoothHeadsetOn = false;
    /**
     * Set only by the SCO callbacks and reset by stop; it is reported as Bluetooth together with
     * bluetoothHeadsetOn.
     */
    private boolean bluetoothScoOn = false;
    /**
     * Written from the sensor and reset to false on unregistration.
     */
    private boolean proximityNear = false;
    /**
     * TRUE blocks proximity sensing outright. Any non-null value also makes onSensorChanged ignore
     * events, so a forced false keeps the sensor registered but stops it from changing the
     * speaker.
     */
    private Boolean speakerOverride = null; // forced speaker state, null when not forced
    /**
     * The client's listener; registration requires it to be non-null, and stop clears it to force
     * unregistration.
     */
    private SensorEventListener sensorListener;
    private AudioManager.OnCommunicationDeviceChangedListener communicationDeviceListener;
    /**
     * Prevents adding or removing the device listener twice; the constructor already adds it, so
     * the first start skips re-adding.
     */
    private boolean communicationDeviceListenerAdded = false;

    /**
     * onScoStateChanged receives 1 when SCO audio connects and 0 when it disconnects or fails.
     */
    public interface ScoStateListener {
        void onScoStateChanged(int state);
    }

    /**
     * speakerOn comes from a live system query, and bluetoothOn is true while either a headset is
     * connected or SCO audio is up.
     */
    public interface VideoStateListener {
        void onAudioRouteChanged(boolean speakerOn, boolean bluetoothOn, boolean wiredHeadsetOn);
    }

    private ScoStateListener scoStateListener = null;
    /**
     * @param context Android context
     * @param voiceCallMode whether to use communication mode and Bluetooth SCO audio.
     * @param proximityEnabled indicate whether enable proximity sensor or not.
     */
    public VideoController(Context context, boolean voiceCallMode, boolean proximityEnabled) {
        this.context = context;
        this.voiceCallMode = voiceCallMode;
        this.proximityEnabled = proximityEnabled;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        } else {
            proximitySensor = null;
        }
        // Communication mode is entered here at construction rather than in start; stop returns
        // the mode to normal.
        if (voiceCallMode) {
            this.bluetoothManager = new BluetoothScoManager(context, headsetListener, scoAudioListener);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            // Without an SCO listener the manager never registers for SCO broadcasts, so
            // bluetoothScoOn stays false in this mode.
            this.bluetoothManager = new BluetoothScoManager(context, headsetListener, null);
        }

        // On S and later, speaker changes made through setCommunicationDevice are reported by this
        // callback on the main executor, which is why setSpeakerOn does not notify on that branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            communicationDeviceListener = new AudioManager.OnCommunicationDeviceChangedListener() {
                @Override
                public void onCommunicationDeviceChanged(AudioDeviceInfo device) {
                    if (device != null) {
                        android.util.Log.d(TAG, "onCommunicationDeviceChanged called, device is " + device.getType());
                    }

                    notifyAudioRouteListeners();
                }
            };
            audioManager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationDeviceListener);
            communicationDeviceListenerAdded = true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
        }

        // Default to speaker off
        setSpeakerOn(false);
    }

    /**
     * Returns early when the system already matches, so no notification is sent then. On S and
     * later, turning on selects the first built-in speaker among the available communication
     * devices and does nothing if none is listed; turning off clears the selected device. Older
     * releases toggle speakerphone and notify directly.
     */
    private void setSpeakerOn(boolean on) {
        Log.d(TAG, "setSpeakerOn: " + on);
        if (isSpeakerOn() == on) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (on) {
                    List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();

                    if (devices != null) {
                        for (AudioDeviceInfo device : devices) {
                            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                                boolean success = audioManager.setCommunicationDevice(device);
                                Log.d(TAG, "setCommunicationDevice() called and returned " + success);
                                break;
                            }
                        }
                    }

                } else {
                    audioManager.clearCommunicationDevice();
                }
        } else {
            audioManager.setSpeakerphoneOn(on);
            notifyAudioRouteListeners();
        }
    }

    /**
     * Registers the internal listener only while proximity is allowed and a client listener is
     * set. It unregisters when proximity stops being allowed or the client listener is cleared,
     * which also resets the near flag. Repeated calls in the same state do nothing.
     */
    private void updateSensorRegistration() {
        // Without a sensor manager or proximity sensor, nothing is ever registered.
        if (sensorManager == null || proximitySensor == null) {
            return;
        }
        if (isProximityAllowed() && sensorListener != null) {
            if (sensorRegistered) {
                return;
            }
            if (sensorListener == null) {
                return;
            }
            Log.d(TAG, "register sensor event listener");
            // registerListener returns false on failure, leaving sensorRegistered false so a later
            // call retries.
            sensorRegistered = sensorManager.registerListener(
                    proximitySensorListener,
                    proximitySensor,
                    400 * 1000); // 400 ms, in microseconds
        } else {
            if (!sensorRegistered) {
                return;
            }
            Log.d(TAG, "unregister sensor event listener");
            sensorManager.unregisterListener(proximitySensorListener);
            sensorRegistered = false;
            // The near flag is cleared together with unregistration so that a stale near reading
            // does not survive.
            proximityNear = false;
        }
    }

    public void start(boolean isIpCall) {
        Log.d(TAG, "start...");
        // Seeds the wired flag from the current system state before plug broadcasts arrive.
        wiredHeadsetOn = audioManager.isWiredHeadsetOn();

        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        // Re-adds the device listener that an earlier stop removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !communicationDeviceListenerAdded) {
            audioManager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationDeviceListener);
            communicationDeviceListenerAdded = true;
        }
        if (bluetoothManager != null) {
            bluetoothManager.startMonitoring();
        }
    }

    public void stop() {
        Log.d(TAG, "stop...");

        // Listeners are cleared before the teardown below, so the route changes it causes are not
        // reported to anyone.
        audioFocusRequest = null;
        audioRouteListeners.clear();
        scoStateListener = null;

        wiredHeadsetOn = false;
        context.unregisterReceiver(headsetReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && communicationDeviceListenerAdded) {
            audioManager.removeOnCommunicationDeviceChangedListener(communicationDeviceListener);
            communicationDeviceListenerAdded = false;
        }

        if (bluetoothManager != null) {
            // SCO is torn down and both flags are reset here without waiting for an SCO broadcast,
            // because stopMonitoring unregisters that receiver next.
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            bluetoothManager.stopMonitoring();
            bluetoothScoOn = false;
            bluetoothHeadsetOn = false;
        }

        // The override is cleared first so that later sensor and proximity checks start unforced.
        speakerOverride = null;
        setSpeakerOn(false);
        // A null client listener makes updateSensorRegistration take its unregister branch.
        sensorListener = null;
        updateSensorRegistration();
        if (voiceCallMode) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    public void notifyAudioRouteListeners() {
        final boolean speakerOn = isSpeakerOn();
        // Iterates over a copy, so a listener that adds or removes listeners from inside its
        // callback does not disturb the loop.
        final List<VideoStateListener> listeners = new ArrayList<>(audioRouteListeners);
        for (VideoStateListener listener : listeners) {
            listener.onAudioRouteChanged(speakerOn, bluetoothHeadsetOn || bluetoothScoOn, wiredHeadsetOn);
        }
    }

    public void abandonAudioFocus2(AudioManager.OnAudioFocusChangeListener listener) {
        Log.d(TAG, "abandonAudioFocus()");
        // On O and later this abandons the request saved by requestAudioFocus2 and ignores the
        // listener argument, so it must follow that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
        } else {
            audioManager.abandonAudioFocus(listener);
        }
    }

    /**
     * Turning on first stops SCO if it is up, so audio can leave the headset. Turning off restarts
     * SCO whenever a Bluetooth headset is connected, even outside voice call mode. The override is
     * then stored and proximity is re-evaluated; a forced true unregisters the sensor.
     */
    public void forceSpeakerOn(boolean on) {
        Log.d(TAG, "forceSpeakerOn: " + on);
        if (on) {
            if (bluetoothScoOn) {
                Log.d(TAG, "forceSpeakerOn: setBluetoothScoOn false");
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else {
            if (bluetoothHeadsetOn) {
                Log.d(TAG, "forceSpeakerOn: startBluetoothSco...");
                audioManager.startBluetoothSco();
            }
        }
        speakerOverride = on;
        setSpeakerOn(on);

        updateSensorRegistration();
    }

    public boolean isSpeakerOn() {
        boolean speakerOnSystem = false;

        // On S and later, only a selected communication device of built-in speaker type counts; no
        // selected device means off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final AudioDeviceInfo device = audioManager.getCommunicationDevice();
            speakerOnSystem = device != null && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        } else {
            speakerOnSystem = audioManager.isSpeakerphoneOn();
        }

        return speakerOnSystem;
    }

    /**
     * Asks for transient focus. Because delayed gain is accepted, the result may be the delayed
     * code, which returns false here even though focus can still arrive later through the
     * listener.
     */
    public boolean requestAudioFocus2(AudioManager.OnAudioFocusChangeListener listener) {
        Log.d(TAG, "requestAudioFocus()");
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(listener)
                    .build();
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Sets the listener for proximity changes; ignored when proximity is disabled or no sensor exists.
     * @param listener the listener, or null to stop listening
     */
    public void setProximityListener(SensorEventListener listener) {
        // Both checks run before storing, so with proximity disabled or no sensor, the listener is
        // never kept.
        if (!proximityEnabled) return;
        if (proximitySensor == null) return;
        this.sensorListener = listener;
        if (listener != null) {
            // Registration waits 800 ms, while clearing acts at once. The delayed task re-reads
            // the current state, so if the listener is cleared within those 800 ms the task finds
            // it null, sees nothing registered and returns.
            AppExecutors.mainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateSensorRegistration();
                }
            }, 800);
        } else {
            updateSensorRegistration();
        }
    }

    /**
     * For example, with speakerOverride FALSE and no headsets this returns true; with
     * speakerOverride TRUE, or with any headset connected, it returns false.
     */
    private boolean isProximityAllowed() {
        return !Boolean.TRUE.equals(speakerOverride)
                && !bluetoothHeadsetOn
                && !wiredHeadsetOn;
    }

    private final SensorEventListener proximitySensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            if (sensorListener != null) {
                sensorListener.onAccuracyChanged(sensor, accuracy);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (sensorListener == null) return;
            if (Sensor.TYPE_PROXIMITY != event.sensor.getType()) return;

            // This check is stricter than isProximityAllowed because any override value, not only
            // TRUE, stops the sensor from changing the speaker.
            if (speakerOverride == null && !wiredHeadsetOn && !bluetoothHeadsetOn) {
                if (isProximityAllowed()) {
                    float[] values = event.values;
                    // A reading of exactly 0 counts as near and any other value as far; near turns
                    // the speaker off and far turns it on, before the event is forwarded to the
                    // client.
                    proximityNear = (values[0] == 0);
                    Log.d(TAG, "Proximity near: {}", proximityNear);

                    setSpeakerOn(!proximityNear);
                    sensorListener.onSensorChanged(event);
                }
            }
        }
    };

    private final BluetoothScoManager.HeadsetListener headsetListener = new BluetoothScoManager.HeadsetListener() {
        @Override
        public void onHeadsetDisconnected() {
            Log.d(TAG, "Bluetooth HeadSet disconnected");
            // BluetoothScoManager can report a disconnect more than once, so repeats are dropped
            // while no headset is marked connected.
            if (!bluetoothHeadsetOn) {
                return;
            }

            bluetoothHeadsetOn = false;
            bluetoothScoOn = false;
            // SCO is torn down only in voice mode, the only mode where a headset connection starts
            // it.
            if (voiceCallMode) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }

            notifyAudioRouteListeners();

            // Losing the headset can allow proximity again, so registration is re-evaluated.
            updateSensorRegistration();
        }

        @Override
        public void onHeadsetConnected() {
            Log.d(TAG, "Bluetooth HeadSet connected");
            // Repeated connect reports are ignored, which also keeps SCO from being started twice.
            if (bluetoothHeadsetOn) return;

            bluetoothHeadsetOn = true;

            if (voiceCallMode) {
                setSpeakerOn(false);
                // The speaker is switched off now, while SCO is started 800 ms later on the main
                // handler; the delayed task is not cancelled by a later disconnect.
                AppExecutors.mainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "startBluetoothSco...");
                        audioManager.startBluetoothSco();
                    }
                }, 800);
            }

            notifyAudioRouteListeners();

            // A connected headset disallows proximity, so the sensor is unregistered if it was
            // active.
            updateSensorRegistration();

        }
    };

    private final BluetoothScoManager.ScoAudioListener scoAudioListener = new BluetoothScoManager.ScoAudioListener() {
        @Override
        public void onScoAudioDisconnected() {
            Log.d(TAG, "Bluetooth SCO audio disconnected");
            // Error states reach this callback too, so any SCO failure clears the flag and reports
            // 0.
            bluetoothScoOn = false;
            if (scoStateListener != null) {
                scoStateListener.onScoStateChanged(0);
            }
            notifyAudioRouteListeners();
        }

        @Override
        public void onScoAudioConnected() {
            Log.d(TAG, "Bluetooth SCO audio connected");
            bluetoothScoOn = true;
            // An SCO connection cancels any forced speaker state and switches the speaker off
            // before routing to SCO.
            speakerOverride = null;
            setSpeakerOn(false);
            audioManager.setBluetoothScoOn(true);
            if (scoStateListener != null) {
                scoStateListener.onScoStateChanged(1);
            }
            notifyAudioRouteListeners();
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) return;

            // A state of 1 means plugged; a missing extra defaults to 0, and any value other than
            // 1 is treated as unplugged.
            int state = intent.getIntExtra("state", 0);
            String name = intent.getStringExtra("name");
            int microphone = intent.getIntExtra("microphone", 0);

            Log.d(TAG, "wired headset(name=" + name + ", microphone=" + microphone + ") plugged state update to " + state);
            wiredHeadsetOn = (state == 1);
            if (wiredHeadsetOn) {
                Log.d(TAG, "wired headset plugged");
                // Plugging a wired headset while a Bluetooth headset is connected starts SCO.
                if (bluetoothHeadsetOn) {
                    Log.d(TAG, "wired headset plugged: startBluetoothSco...");
                    audioManager.startBluetoothSco();
                }
                // Plugging cancels any forced speaker state and switches the speaker off;
                // unplugging leaves the speaker as it is.
                speakerOverride = null;
                setSpeakerOn(false);
            }
            notifyAudioRouteListeners();
            // Plugging disallows proximity and unplugging may allow it again, so registration
            // follows the new flag.
            updateSensorRegistration();
        }
    };


    public void addAudioRouteListener(VideoStateListener listener) {
        // Duplicates are allowed, and a listener added twice is notified twice per change.
        this.audioRouteListeners.add(listener);
    }

    public void removeAudioRouteListener(VideoStateListener listener) {
        // List.remove drops only the first matching entry, so a listener added twice needs two
        // removals.
        this.audioRouteListeners.remove(listener);
    }

    public void setScoStateListener(ScoStateListener scoStateListener) {
        // Only one SCO listener is kept; a new one replaces the old, and stop clears it.
        this.scoStateListener = scoStateListener;
    }
}
