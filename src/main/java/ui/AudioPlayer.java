/*
 * Plays one audio source at a time through a shared MediaPlayer. It asks VideoController for audio
 * focus before each play and gives it up when playback completes, stops, fails or is reset. While
 * playing, a Handler loop reports duration and position to the listener every 200 ms, and the
 * player listens to the proximity sensor. A near reading pauses playback, holds a proximity wake
 * lock and resumes after 1.5 s. getInstance creates the shared player on first use, and release
 * tears it down and clears it so the next getInstance builds a new one.
 */
package ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;

import com.belrazo.util.Log;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, SensorEventListener {

    public static final String TAG = AudioPlayer.class.getSimpleName();
    /**
     * Set by getInstance and cleared by release.
     */
    static AudioPlayer instance;
    private DownloadStateListener playbackListener;
    private MediaPlayer mediaPlayer;
    /**
     * Lets play tell whether the source changed. It is cleared on stop, completion and release but
     * kept when a play attempt fails.
     */
    private String currentSource;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    private VideoController audioRouteManager;

    /**
     * Only a permanent focus loss stops playback. Transient losses are ignored.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (isPlaying()) {
                    stopPlayback();
                }
            }
        }
    };

    private Handler progressHandler;

    /**
     * Reposts itself every 200 ms while a listener and a player exist. Removing its callbacks or
     * dropping the handler ends the loop, and a null listener ends it at the next tick until play
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playbackListener != null && mediaPlayer != null) {
                playbackListener.onPlaybackProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                if (progressHandler != null) progressHandler.postDelayed(progressRunnable, 200);
            }
        }
    };
    private Context context;

    /**
     * The wake lock is created here but not held. It is acquired only by proximity readings.
     */
    public AudioPlayer(Context context) {
        this.context = context;
        this.audioRouteManager = new VideoController(this.context, false, hasTelephony(this.context));
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        audioRouteManager.start(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /**
     * The context is used only on the first call. Later calls return the existing player and
     * ignore their argument.
     */
    public static AudioPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new AudioPlayer(context);
        }
        return instance;
    }

    /**
     * Clears the shared instance so the next getInstance call creates a fresh player.
     * disableProximity frees the wake lock before its reference is dropped.
     */
    public void release() {
        currentSource = null;
        disableProximity();
        if (audioRouteManager != null) {
            audioRouteManager.stop();
            audioRouteManager = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (wakeLock != null) {
            wakeLock = null;
        }
        if (instance != null) {
            instance = null;
        }
        playbackListener = null;
    }

    public boolean onPlaybackStopped() {
        // Reports whether the screen is on.
        return powerManager != null ? powerManager.isScreenOn() : false;
    }

    /**
     * If focus is refused, the method returns without touching the current playback.
     */
    public void play(String source) {

        if (audioRouteManager != null) {
            if (!audioRouteManager.requestAudioFocus2(audioFocusListener)) {
                Log.w(TAG, "request audio focus failed.");
                return;
            }
        }
        Log.d(TAG, "request audio focus successful.");

        // The listener hears of a stop only when another source replaces the current one.
        // Replaying the same source skips the notice.
        if (!source.equals(currentSource)) {
            //stop previous playback state.
            if (playbackListener != null) {
                playbackListener.onPlaybackStopped();
            }
        }
        // MediaPlayer accepts a new data source only in its idle state, which reset returns it to.
        mediaPlayer.reset();
        try {
            currentSource = source;
            mediaPlayer.setDataSource(source);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            mediaPlayer.prepare();
            mediaPlayer.start();
            if (audioRouteManager != null) {
                audioRouteManager.setProximityListener(this);
            }

            // The old loop is removed before a new Handler is made, so only one progress loop
            // runs. new Handler() binds to the calling thread's Looper.
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            progressHandler = new Handler();
            progressHandler.post(progressRunnable);

        } catch (Exception e) {
            Log.w(TAG, "play failed: " + e);
            if (playbackListener != null) {
                playbackListener.onPlaybackStopped();
            }
            disableProximity();
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler = null;
            }
            if (audioRouteManager != null) {
                audioRouteManager.abandonAudioFocus2(audioFocusListener);
            }
        }
    }

    /**
     * Unlike stopPlayback, this neither notifies the listener nor clears currentSource.
     */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            disableProximity();
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler = null;
            }
            audioRouteManager.abandonAudioFocus2(audioFocusListener);
        }

    }

    /**
     * Acts only while audio is playing, so a paused player is left as it is. The listener is told
     * only after the cleanup.
     */
    public void stopPlayback() {
        if (isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();

            currentSource = null;

            disableProximity();
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler = null;
            }

            if (playbackListener != null) {
                playbackListener.onPlaybackStopped();
            }

            audioRouteManager.abandonAudioFocus2(audioFocusListener);
        }
    }


    /**
     * The isHeld check keeps repeated near readings from stacking acquisitions.
     */
    public void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Turning off reference counting lets release free the lock in one call and not throw when the
     * lock isn't held.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playbackListener != null) {
            currentSource = null;
            mp.reset();
            disableProximity();
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler = null;
            }

            playbackListener.onPlaybackComplete();
        }
        audioRouteManager.abandonAudioFocus2(audioFocusListener);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        disableProximity();
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler = null;
        }
        if (playbackListener != null) {
            playbackListener.onPlaybackStopped();
        }
        audioRouteManager.abandonAudioFocus2(audioFocusListener);
        return true;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        boolean isNear = (values[0] == 0);

        int sensorType = event.sensor.getType();

        if (sensorType == Sensor.TYPE_PROXIMITY) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (isNear) {
                    mediaPlayer.pause();
                    acquireWakeLock();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
                                mediaPlayer.start();
                            }
                        }
                    }, 1500);
                } else {
                    releaseWakeLock();
                }
            }
        }
    }

    /**
     * Each path that ends playback calls this to stop sensor callbacks and free the wake lock.
     */
    public void disableProximity() {
        if (audioRouteManager != null) audioRouteManager.setProximityListener(null);
        releaseWakeLock();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public boolean hasTelephony(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setPlaybackListener(DownloadStateListener listener) {
        playbackListener = listener;
    }

    /**
     * Values come from getDuration and getCurrentPosition, which MediaPlayer gives in
     * milliseconds.
     */
    public interface DownloadStateListener {

        void onPlaybackProgress(float duration, float progress);

        void onPlaybackComplete();

        void onPlaybackStopped();
    }
}
