/*
 * Contract for the image page presenter, combining page callbacks for an ImagePageView with
 * element model events and adding loading, visibility and context hooks.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import com.belrazo.binder.ui.page.PageCallback;

import listener.ElementModelListener;

public interface ImagePagePresenter extends PageCallback<ImagePageView>, ElementModelListener {

    void startLoading();

    void setPageVisible(boolean visible);

    void attachContext(Context context);
}
