/*
 * Immutable holder pairing a page view fragment with an anchor view and a flag for whether the
 * change is animated.
 */
package app.binder.fileviewer;

import android.view.View;

import com.belrazo.binder.ui.pageview.PageViewFragment;

public final class PageViewBinding {
    public final PageViewFragment pageView;
    public final View anchorView;
    public final boolean animated;

    public PageViewBinding(PageViewFragment pageView, View anchorView, boolean animated) {
        this.pageView = pageView;
        this.anchorView = anchorView;
        this.animated = animated;
    }
}
