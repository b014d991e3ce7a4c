package app.meet;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.List;

/**
 * Tracks the most recently resumed activity and whether the app is in the background, and forwards
 * both to a single listener. It needs register before any callbacks arrive.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks
{
    private static String TAG = ActivityTracker.class.getSimpleName();

    // Listener
    protected Listener listener;

    // Singleton
    private static ActivityTracker instance;

    // Application instance
    protected Application application;

    // Top Activity
    protected Activity topActivity;

    // Whether this app is in background
    protected boolean background;

    /**
     * The listener interface for receiving app Activity events.<br>
     * The class that is interested in event should implements this listener to receive the
     * notifications.<br>
     * {@link ActivityTracker#setListener}.
     */
    public interface Listener
    {
        /**
         * Callback function is used to notify listener of app background state changed.
         *
         * @param background is true means in background
         * @param activity   The top activity of the app
         */
        void onBackgroundChanged(boolean background, Activity activity);

        /**
         * Callback function is used to notify listener of app top activity changed.
         *
         * @param background is true means in background
         * @param activity   The top activity of the app
         */
        void onActivityChanged(boolean background, Activity activity);
    }

    /**
     * This API is used to get instance of ActivityTracker.
     *
     * @return instance of ActivityTracker
     */
    public static ActivityTracker getInstance()
    {
        Log.w(TAG, "getInstance");
        if (null == instance) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /**
     * Constructor.
     */
    private ActivityTracker()
    {
    }

    /**
     * This API is used to get current top activity.
     *
     * @return top activity
     */
    public Activity getTopActivity()
    {
        Log.w(TAG, "getTopActivity mTopActivity=" + topActivity);
        return topActivity;
    }

    /**
     * This API is used to register app Activity tracker.
     */
    public void register(final Application application) throws Exception
    {
        this.application = application;
        if (null == application) {
            throw new Exception("Invalid Application Context!");
        }
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * This API is used to set app Activity events listener.
     *
     * @param listener is instance of listener interface
     */
    public void setListener(final Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Whether this app is in background.
     *
     * @return true means in background, false means in foreground
     */
    public boolean isBackground()
    {
        return this.background;
    }

    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
    {
        Log.w(TAG, "onActivityCreated activity=" + activity);
    }

    /**
     * Clears the top activity only if the destroyed activity is the one last resumed. When an
     * activity other than the top one is destroyed, nothing is reported.
     */
    @Override
    public void onActivityDestroyed(final Activity activity)
    {
        Log.w(TAG, "onActivityDestroyed activity=" + activity);
        if (this.topActivity == activity) {
            this.topActivity = null;
            if (null != listener) {
                listener.onActivityChanged(this.background, null);
            }
        }
    }

    @Override
    public void onActivityPaused(final Activity activity)
    {
        Log.w(TAG, "onActivityPaused activity=" + activity);
    }

    /**
     * The top activity is recorded and reported before the background check, so onActivityChanged
     * carries the old background flag and onBackgroundChanged follows with the new one.
     */
    @Override
    public void onActivityResumed(final Activity activity)
    {
        Log.w(TAG, "onActivityResumed activity=" + activity);
        this.topActivity = activity;
        if (null != listener) {
            listener.onActivityChanged(this.background, activity);
        }
        boolean background = !isAppInForeground();
        if (this.background != background) {
            this.background = background;
            if (null != listener) {
                listener.onBackgroundChanged(background, this.topActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
    {
        Log.w(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    /**
     * The callback function is used to notify app Activity of visible.
     *
     * @param activity Activity instance
     */
    @Override
    public void onActivityStarted(final Activity activity)
    {
        Log.w(TAG, "onActivityStarted activity=" + activity);
    }

    @Override
    public void onActivityStopped(final Activity activity)
    {
        Log.w(TAG, "onActivityStopped activity=" + activity);
        // A stopped activity may be the last visible one, so the foreground state is checked again
        // here; a change is reported only when the computed flag differs from the stored one.
        boolean background = !isAppInForeground();
        if (this.background != background) {
            this.background = background;
            if (null != listener) {
                listener.onBackgroundChanged(background, this.topActivity);
            }
        }
    }

    /**
     * To check if the App is in foreground
     *
     * @return true if in foreground false if in background
     */
    private boolean isAppInForeground()
    {
        if (application == null) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager)application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        boolean isInForeground = false;
        final String packageName = application.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                isInForeground = true;
                break;
            }
        }

        return isInForeground;
    }
}
