/*
 * Abstract page view that uses the page_location layout, leaves bitmap creation to subclasses, and
 * tells its page control, if one is set, when it is attached to a window.
 */
package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.graphics.Bitmap;

import com.belrazo.binder.ui.page.PageView;

import app.resources.ids.LayoutIds;

public abstract class LocationPage extends PageView {

    public LocationPage(Context context){
        super(context);
    }

    public abstract Bitmap createBitmap();


    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pageControl != null) {
            pageControl.onPageAttached();
        }
    }

    protected int getLayoutRes() {
        return LayoutIds.page_location;
    }
}
