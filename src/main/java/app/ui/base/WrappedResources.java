/*
 * Resources built from another instance's assets, display metrics and configuration, overriding
 * nothing.
 */
package app.ui.base;

import android.content.res.Resources;

public class WrappedResources extends Resources {
    public WrappedResources(Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }
}
