/*
 * Calls onSettingsChanged whenever the system auto-rotate setting reports a change. Callers
 * implement onSettingsChanged, call register with a ContentResolver, and later call unregister on
 * the same resolver to stop the notifications. Callbacks arrive through the Handler passed to the
 * constructor.
 */
package app.util4;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

public abstract class RotationObserver extends ContentObserver {

    public RotationObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        onSettingsChanged();
    }

    public abstract void onSettingsChanged();

    public void register(ContentResolver contentResolver) {
        // Passing false means only this exact settings URI triggers notifications, not its
        // descendants.
        contentResolver.registerContentObserver(Settings.System.getUriFor
                        ("accelerometer_rotation"), false,
                this);
    }

    public void unregister(ContentResolver contentResolver) {
        contentResolver.unregisterContentObserver(this);
    }
}
