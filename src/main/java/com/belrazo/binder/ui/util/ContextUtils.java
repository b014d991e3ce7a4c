package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Context checks for callbacks that may arrive after the screen is gone.
 */
public class ContextUtils {

    /**
     * A null context is not valid; an activity (or a wrapper around one) is valid only while it is
     * neither finishing nor destroyed.
     */
    public static boolean isValid(Context context) {
        if (context == null) {
            return false;
        }
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == null || base == context) {
                break;
            }
            context = base;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
