package haptic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Helper for providing haptic feedback to the user, following the system haptic setting.
 */
public class HapticFeedback {
    private final Context context;
    private Vibrator vibrator;

    /** Minimum interval between vibrations (in milliseconds). */
    private static final long MINIMUM_VIBRATE_STEP_MS = 125;

    /** The duration for a device vibration. */
    private static final long VIBRATOR_DURATION_MS = 50;

    /** The last time vibrate was called. */
    private long lastVibrateTime;

    /** The currently loaded user Haptic settings. */
    private volatile boolean hapticEnabled = false;

    /** The observer for notifying changes in system key haptic settings. */
    private final ContentObserver settingsObserver;

    public HapticFeedback(Context context) {
        this.context = context;
        // A null handler means onChange is delivered on a binder thread, so hapticEnabled is
        // written off the calling thread.
        this.settingsObserver = new ContentObserver(null /* handler */) {
            @Override
            public void onChange(boolean selfChange) {
                hapticEnabled = isHapticEnabled(context);
            }
        };
    }

    private boolean hasVibratePermission(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.checkPermission("android.permission.VIBRATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must be paired with stop(); without the VIBRATE permission vibrator stays null and vibrate()
     * does nothing.
     */
    public void start() {
        if (hasVibratePermission(context)) {
            this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        hapticEnabled = isHapticEnabled(context);
        Uri uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
        context.getContentResolver().registerContentObserver(uri, false, settingsObserver);
    }

    public void stop() {
        // Clearing the vibrator makes later vibrate() calls no-ops until start() runs again.
        this.vibrator = null;
        context.getContentResolver().unregisterContentObserver(settingsObserver);
    }

    public void vibrate() {
        if (vibrator != null && hapticEnabled) {
            // Uptime is monotonic, so wall-clock changes cannot block or bunch vibrations. For
            // example, calls at 0, 100 and 130 ms vibrate at 0 and 130 only.
            long now = SystemClock.uptimeMillis();
            if ((now - lastVibrateTime) >= MINIMUM_VIBRATE_STEP_MS) {
                // Vibrate when enabled and it hasn't vibrated recently.
                vibrator.vibrate(VIBRATOR_DURATION_MS);
                lastVibrateTime = now;
            }
        }
    }

    /**
     * A missing setting reads as 0, meaning disabled.
     */
    private static boolean isHapticEnabled(Context context) {
        return Settings.System.getInt(
                context.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
    }
}
