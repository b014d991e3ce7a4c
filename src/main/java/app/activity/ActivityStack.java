package app.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

import app.util4.AppManager;

/**
 * The app's live activities in the order they were created, the newest on top. Registered on the
 * application; once tracking has started it records activities in AppManager's stack, the one
 * registry, and reads them from there.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {
    private static final ActivityStack INSTANCE = new ActivityStack();
    private boolean tracking;

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void startTracking() {
        tracking = true;
    }

    /** A copy, so callers may finish activities while walking it. */
    public List<Activity> getActivities() {
        return AppManager.getInstance().getActivities();
    }

    public Activity getTopActivity() {
        return AppManager.getInstance().currentActivity();
    }

    public Activity getCurrentActivity() {
        return getTopActivity();
    }

    public Context getTopContext() {
        return getTopActivity();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (tracking) {
            AppManager.getInstance().addActivity(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AppManager.getInstance().removeActivity(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
