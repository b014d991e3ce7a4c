/*
 * Tracks the app's activities as weak references on one static stack, pushed by addActivity so the
 * top is the newest and collected activities need no explicit removal. Each lookup and finish
 * method walks the stack and drops entries whose activity is gone, and clearDeadActivities does
 * only that. The finish methods unlink matches and call finish(), while removeActivity only
 * unlinks. Callers reach it through the eagerly built singleton from getInstance.
 */
package app.util4;

import android.app.Activity;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

public class AppManager {

    /**
     * Bottom is the oldest entry, top the newest; a null from get() marks an activity already
     * collected.
     */
    private static Stack<WeakReference<Activity>> activityStack = new Stack<>();

    private static volatile AppManager instance = new AppManager();

    public void clearDeadActivities() {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes every entry for this activity, including duplicates from repeated addActivity calls,
     * then calls finish() even if it was not on the stack; null does nothing.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
            while (iterator.hasNext()) {
                Activity activity1 = iterator.next().get();
                if (activity1 == null) {
                    iterator.remove();
                } else if (activity1 == activity) {
                    iterator.remove();
                }
            }
            activity.finish();
        }
    }

    /**
     * Matches by exact runtime class, so subclasses of cls are left running.
     */
    public void finishActivitiesOfClass(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null) {
                iterator.remove();
            } else if (activity.getClass().equals(cls)) {
                iterator.remove();
                activity.finish();
            }
        }
    }

    /**
     * With a cls never added, every live activity is finished and the stack emptied.
     */
    public void finishActivitiesExceptClass(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next().get();
            if (activity == null) {
                iterator.remove();
            } else if (activity.getClass().equals(cls)) {
                continue;
            } else {
                iterator.remove();
                activity.finish();
            }
        }
    }

    /**
     * Scans from the bottom, so among several instances the oldest live one is returned.
     */
    public Activity findActivity(Class<?> cls) {
        for (WeakReference<Activity> reference : activityStack) {
            Activity activity = reference.get();
            if (activity != null && activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Compares the fully qualified name from getName(), not the simple name.
     */
    public Activity findActivityByName(String name) {
        for (WeakReference<Activity> reference : activityStack) {
            Activity activity = reference.get();
            if (activity != null && activity.getClass().getName().equals(name)) {
                return activity;
            }
        }
        return null;
    }

    public Activity currentActivity() {
        // Pruning first makes lastElement() the newest live activity rather than a collected
        // entry.
        clearDeadActivities();

        if (activityStack.empty()) {
            return null;
        }

        return activityStack.lastElement().get();
    }

    /**
     * The live activities, oldest first: a copy, so callers may finish activities while walking it.
     */
    public List<Activity> getActivities() {
        clearDeadActivities();
        List<Activity> activities = new ArrayList<>(activityStack.size());
        for (WeakReference<Activity> reference : activityStack) {
            Activity activity = reference.get();
            if (activity != null) {
                activities.add(activity);
            }
        }
        return activities;
    }

    public void addActivity(Activity activity) {
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * Pops and finishes from the top until the top entry is the given activity, which stays; if it
     * is absent every entry goes. With null the loop stops at the first dead top entry, since its
     * get() also returns null.
     */
    public void popActivitiesExcept(Activity activity) {
        while (!activityStack.isEmpty()) {
            WeakReference<Activity> actRef = activityStack.peek();
            Activity currentActivity = actRef.get();
            if (currentActivity == activity) {
                break;
            }
            currentActivity = activityStack.pop().get();
            if (currentActivity != null) {
                Log.d("AppManager", "popActivitiesExcept: finishing activity={}...", currentActivity);
                currentActivity.finish();
            }
        }
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
            while (iterator.hasNext()) {
                Activity activity1 = iterator.next().get();
                if (activity1 == null) {
                    iterator.remove();
                } else if (activity1 == activity) {
                    iterator.remove();
                }
            }
        }
    }

    private AppManager() {
    }

    public static AppManager getInstance() {
        return instance;
    }
}
