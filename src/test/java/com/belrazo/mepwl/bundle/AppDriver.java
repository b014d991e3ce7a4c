package com.belrazo.mepwl.bundle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.GlideExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.kit.ApplicationDelegate;

/**
 * Drives the program as a user would: starts it from its launcher, follows each activity that a
 * screen starts, and finds, types into and presses controls by their resource names.
 */
public class AppDriver {
    public final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    /** The last intent that names no activity of the app (a share, a dial ...): what the system hands to another app. */
    public Intent handedOn;

    /** Starts the launcher activity and follows the activities it hands over to. */
    public AppDriver start() {
        // As at a device's process start: the app's process named for its package, as the package manager
        // names it (WorkManager runs work only there), and the manifest's startup provider (the app's
        // foreground state, WorkManager).
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Before start(): Glide loads pictures (an avatar, a cover) on the pool idle() waits for, so they show once idle. */
    public AppDriver pictures() {
        try {
            java.lang.reflect.Constructor<GlideExecutor> pool = GlideExecutor.class.getDeclaredConstructor(java.util.concurrent.ExecutorService.class);
            pool.setAccessible(true);
            GlideExecutor executor = pool.newInstance(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
            Glide.init(app, new GlideBuilder().setSourceExecutor(executor).setDiskCacheExecutor(executor));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Opens the activity of the intent, then follows what it starts. */
    public AppDriver open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return follow();
    }

    /**
     * Opens a link as the system hands one on from a browser or mail app: the one activity that
     * the package manager resolves for it.
     */
    public AppDriver openLink(android.net.Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager()
                .queryIntentActivities(view, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        if (found.size() != 1) {
            throw new AssertionError("activities for " + uri + ": " + found);
        }
        return open(view.setClassName(app, found.get(0).activityInfo.name));
    }

    /** Lets the posted work run, then opens the activity that was started last, if any. */
    public AppDriver follow() {
        idle();
        Intent next = null;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            next = i;
        }
        handedOn = next != null && next.getComponent() == null ? next : handedOn;
        return next != null && next.getComponent() != null ? open(next) : this;
    }

    /** Runs the main thread's work, waiting for background tasks (AsyncTask) that post back to it. */
    public void idle() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        // Idle twice in a row: a task just handed to a new pool thread counts as active only once that thread runs.
        for (int i = 0, idle = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            boolean now = serialIdle() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            idle = now ? idle + 1 : 0;
            if (idle == 2) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Whether AsyncTask's serial executor (what execute() uses) has no task running or waiting: it
     * holds its running task (mActive) from handing it to the pool until that task has run, so no
     * task slips by while a pool thread is still starting (the machine under load).
     */
    private static boolean serialIdle() {
        Object serial = android.os.AsyncTask.SERIAL_EXECUTOR;
        try {
            java.lang.reflect.Field active = serial.getClass().getDeclaredField("mActive");
            java.lang.reflect.Field tasks = serial.getClass().getDeclaredField("mTasks");
            active.setAccessible(true);
            tasks.setAccessible(true);
            synchronized (serial) {
                return active.get(serial) == null && ((java.util.Collection<?>) tasks.get(serial)).isEmpty();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View view = id == 0 ? null : find(activity.getWindow().getDecorView(), id, null);
        if (view == null) {
            throw new AssertionError("no view " + idName + " on " + activity.getClass().getName());
        }
        return (T) view;
    }

    /** The view of that id that a user sees, else the first one (several screens may name the same id). */
    private static View find(View view, int id, View first) {
        if (view.getId() == id) {
            if (view.isShown()) {
                return view;
            }
            first = first == null ? view : first;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, first);
                if (found != null && found.isShown()) {
                    return found;
                }
                first = first == null ? found : first;
            }
        }
        return first;
    }

    public AppDriver type(String idName, String text) {
        this.<TextView>view(idName).setText(text);
        idle();
        return this;
    }

    public AppDriver click(String idName) {
        View view = view(idName);
        pressable(view, idName);
        if (!view.performClick()) {
            throw new AssertionError(idName + " does nothing");
        }
        return follow();
    }

    /** What a user can press: shown, enabled and with a size (a control of width or height 0 can't be tapped). */
    private static void pressable(View view, String name) {
        shadowOf(Looper.getMainLooper()).idle(); // as a user sees it: the screen laid out since it changed
        if (!view.isShown() || !view.isEnabled() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(name + (!view.isShown() ? " is not shown" : !view.isEnabled() ? " is not enabled"
                    : " has no size: " + view.getWidth() + "x" + view.getHeight()));
        }
    }

    /** From the login screen, signs a new user up through the sign-up pages (email, code, password, name, terms). */
    public AppDriver signUp(String email, String name) {
        click("unlocking_signup").type("signup_email_page_email", email).click("signup_email_page_continue");
        return code("signup_verify_page_code", codeSentTo(email)).follow().type("passwordEditText", "Secret#2026x")
                .type("signup_submit_page_full_name", name).click("signup_submit_page_submit")
                .press(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** The last verification code the server sent to the email or phone number: what its owner reads there. */
    public String codeSentTo(String address) {
        return com.belrazo.isdk.core.MxBinderSdkCoreWrapper.codeSentTo(
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), address);
    }

    /** Types the code into the code field of that id, a digit a box, once what it held is deleted; its digits read at 20sp or more. */
    public AppDriver code(String idName, String code) {
        android.view.ViewGroup field = view(idName);
        float size = ((TextView) field.getChildAt(0)).getTextSize();
        if (size < android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics())) {
            throw new AssertionError(idName + "'s digits are too small to read: " + size + "px");
        }
        for (int i = field.getChildCount() - 1; i >= 0; i--) {
            ((TextView) field.getChildAt(i)).setText("");
        }
        for (int i = 0; i < field.getChildCount(); i++) {
            ((TextView) field.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        return this;
    }

    /**
     * Back on an activity that another one covered, once that one has finished: it comes to the front
     * again and runs what is due now (the clock stays, so a short message it shows is still there).
     */
    public AppDriver returnTo(Activity under) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(under);
        instrumentation.callActivityOnResume(under);
        activity = under;
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    /** Takes finished screens down as a device does (Robolectric keeps a finished activity alive). */
    public static void destroy(Activity... finished) {
        android.app.Instrumentation in = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        for (Activity screen : finished) {
            in.callActivityOnPause(screen);
            in.callActivityOnStop(screen);
            in.callActivityOnDestroy(screen);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** From the main screen: its last tab (Settings), Log out, confirmed. */
    public AppDriver logOut() {
        com.google.android.material.tabs.TabLayout tabs = view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        idle();
        return click("logout_view").press(android.content.DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the dialog shown last. */
    public AppDriver press(int which) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View button;
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            button = ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        } else if (dialog instanceof android.app.AlertDialog) {
            button = ((android.app.AlertDialog) dialog).getButton(which);
        } else {
            throw new AssertionError("no alert dialog shown: " + dialog);
        }
        pressable(button, "dialog button " + which);
        button.performClick();
        return follow();
    }

    /** The bar's title; its back control (shown, sized, with its picture) pressed. */
    public String back(String toolbarId) {
        androidx.appcompat.widget.Toolbar bar = view(toolbarId);
        pressable(bar, toolbarId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View button = bar.getChildAt(i);
            if (bar.getNavigationIcon() != null && button instanceof android.widget.ImageButton
                    && ((android.widget.ImageButton) button).getDrawable() == bar.getNavigationIcon()) {
                pressable(button, toolbarId + "'s back");
                button.performClick();
                follow();
                return String.valueOf(bar.getTitle());
            }
        }
        throw new AssertionError(toolbarId + " has no back control");
    }

    public String text(String idName) {
        return String.valueOf(this.<TextView>view(idName).getText());
    }

    /** Draws the current screen to target/NAME.png. */
    public void screenshot(String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
