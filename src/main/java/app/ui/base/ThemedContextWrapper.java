/*
 * Context wrapper that serves its resources through a WrappedResources copy and keeps
 * configuration contexts wrapped the same way, carrying the AppCompat delegate along.
 */
package app.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.wrapper.ContextWrappers;

public class ThemedContextWrapper extends ContextWrapper {

    private Resources wrappedResources;
    private androidx.appcompat.app.AppCompatDelegate appCompatDelegate;

    public ThemedContextWrapper(Context base, androidx.appcompat.app.AppCompatDelegate appCompatDelegate) {
        super(base);

        this.appCompatDelegate = appCompatDelegate;
    }

    @Override
    public Resources getResources() {
        // Built once, on the first request, from the base context's resources and reused after
        // that.
        if (this.wrappedResources == null) {
            this.wrappedResources = new WrappedResources(super.getResources());
        }
        return this.wrappedResources;
    }

    public static ContextWrapper wrap(Context base, androidx.appcompat.app.AppCompatDelegate appCompatDelegate) {
        // The themed wrapper is wrapped again by ContextWrappers before it is returned.
        base = new ThemedContextWrapper(base, appCompatDelegate);
        return ContextWrappers.wrap(base);
    }

    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Re-wraps the new configuration context with the same delegate, so derived contexts keep
        // the wrapped resources.
        return ThemedContextWrapper.wrap(super.createConfigurationContext(overrideConfiguration), this.appCompatDelegate);
    }
}
