/*
 * Tracks whether the app process is in the foreground and tells registered listeners about each
 * change. One lazily created instance observes the process lifecycle, whose ON_START and ON_STOP
 * events set the state and notify listeners. The same instance also receives activity callbacks
 * and remembers the most recently started activity. becameForeground is set when the app comes to
 * the front and cleared when a different activity starts while it is already in front. Activity
 * descriptions are logged with the word password masked.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.kit.ApplicationDelegate;

import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 用于判断程序是否处于前台/后台
 */
public class Foreground implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * volatile so that the double-checked creation in ensureInstance gives other threads a fully
     * built object.
     */
    private static volatile Foreground instance = null;

    /**
     * Copy-on-write so a listener can add or remove itself during a notification loop without
     * breaking the iteration.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    private boolean isForeground = false;
    /**
     * Set on each move to the foreground and cleared in onActivityStarted when a different
     * activity starts while in front; moving to the background does not clear it.
     */
    private boolean becameForeground = false;

    private Activity lastActivity;

    public static Foreground getInstance() {
        ensureInstance();
        return instance;
    }

    /**
     * Double-checked locking: registration with the process lifecycle and with the application's
     * activity callbacks happens once, inside the lock, when the instance is first created.
     */
    public static Foreground ensureInstance() {
        if (instance == null) {
            synchronized (Foreground.class) {
                if (instance == null) {
                    instance = new Foreground();
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
                    ApplicationDelegate.getInstance().getApplicationInstance().registerActivityLifecycleCallbacks(instance);
                }
            }
        }

        return instance;
    }

    /**
     * Stores the new state and notifies every listener even when the state has not changed; only
     * the foreground branch sets becameForeground.
     */
    private void updateState(boolean isForeground) {
        Log.d("Foreground", "updateState(), mIsForeground={}, isForeground={}", this.isForeground, isForeground);
        if (isForeground) {
            this.isForeground = isForeground;
            for (ForegroundListener l : listeners) {
                l.onBecameForeground2();
            }
            becameForeground = true;
        } else {
            this.isForeground = isForeground;
            for (ForegroundListener l : listeners) {
                l.onBecameBackground2();
            }
        }
    }

    /**
     * Skips a listener that is already registered; indexOf compares with equals.
     */
    public void addListener(ForegroundListener l) {
        if (listeners.indexOf(l) == -1) {
            listeners.add(l);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    /**
     * Drops the reference only when the destroyed activity is the remembered one, so a destroyed
     * activity is not held.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (lastActivity == activity) {
            String lastActivityDesc = "";
            if (lastActivity != null) {
                lastActivityDesc = lastActivity.toString();
            }
            // hide password
            if (lastActivityDesc.toLowerCase().contains("password")) {
                // The whole description is lowercased before replacing, so the logged text is all
                // lowercase.
                lastActivityDesc = lastActivityDesc.toLowerCase().replace("password", "***");
            }
            Log.d("Foreground", "onActivityDestroyed: reset last activity ({})", lastActivityDesc);
            lastActivity = null;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // hide password
        String activityDesc = activity.toString();
        if (activityDesc.toLowerCase().contains("password")) {
            activityDesc = activityDesc.toLowerCase().replace("password", "***");
        }
        String lastActivityDesc = "";
        if (lastActivity != null) {
            lastActivityDesc = lastActivity.toString();
        }
        if (lastActivityDesc.toLowerCase().contains("password")) {
            lastActivityDesc = lastActivityDesc.toLowerCase().replace("password", "***");
        }
        Log.d("Foreground", "onActivityStarted(), activity={}, mLastActivity={}, mIsForeground={}", activityDesc, lastActivityDesc, isForeground);

        // 已在前台时切换到另一个activity，重置becameForeground
        if (lastActivity != null && lastActivity != activity && isForeground) {
            Log.d("Foreground", "onActivityStarted: set becameForeground to false");
            becameForeground = false;
        }

        // 记住最后一个activity
        lastActivity = activity;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    /**
     * app moved to the foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.d("Foreground", "onAppForegrounded: ");
        updateState(true);
    }

    /**
     * app moved to the background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.d("Foreground", "onAppBackgrounded: ");
        updateState(false);
    }

    /**
     * Before any lifecycle event isForeground is false, so the app counts as in the background.
     */
    public boolean isBackground() {
        return !isForeground;
    }

    public boolean isForegroundState() {
        return isForeground;
    }

    public void removeListener(ForegroundListener l) {
        listeners.remove(l);
    }

    /**
     * 监听前台/后台状态
     */
    public interface ForegroundListener {

        /**
         * Called when the app went to the background.
         */
        void onBecameBackground2();

        /**
         * Called when the app came to the foreground.
         */
        void onBecameForeground2();
    }
}
