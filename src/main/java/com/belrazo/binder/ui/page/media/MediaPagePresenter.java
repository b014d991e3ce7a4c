/*
 * Presenter contract for a media page: opening its media and handling video sync status.
 */
package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.PageCallback;

import app.model.Page;

public interface MediaPagePresenter extends PageCallback<MediaPageView> {

    void openMedia();

    void onVideoStatusUpdate(Page page, int action, long time);
}
