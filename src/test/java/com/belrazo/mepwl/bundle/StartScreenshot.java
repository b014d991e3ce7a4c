/*
 * Boots the app the way a launcher would and saves the screen it settles on as a PNG under target.
 * The start intent comes from the package manager, so the activity the manifest marks as launcher
 * is always the first one built. launch() takes each activity through Robolectric's full setup
 * lifecycle. The loop follows each activity that finishes and has started another, and stops at
 * the first one that stays up or has started nothing. The final window's decor view is then drawn
 * into a bitmap and compressed.
 */
package com.belrazo.mepwl.bundle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a device would (the manifest's application, then its launcher activity
 * and the screens it hands over to) and saves what shows to target/screenshot.png.
 * Run: mvn -B -o test -Dtest=StartScreenshot
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartScreenshot {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        // An activity that finishes during setup and has recorded a started intent counts as a
        // hand-over, and the loop builds that next activity in its turn.
        while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = launch(intent);
        }
        // Posted layout work runs before drawing so the decor view has its final size; a zero
        // width or height would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(app.getClass().getName() + " > " + activity.getClass().getName() + ": " + file.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The intent's component gives the class name; asSubclass throws ClassCastException if
        // that class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
