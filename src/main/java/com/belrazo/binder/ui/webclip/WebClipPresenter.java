/*
 * Declares what the web clip screen asks the presenter to do: store a captured image with its size
 * and thumbnail, or bookmark a URL.
 */
package com.belrazo.binder.ui.webclip;

import app.model.Folder;
import app.model.UserBinder;
import app.ui.base.BaseView;
import app.ui.base.Presenter;

public interface WebClipPresenter extends Presenter<BaseView, UserBinder> {
    void saveClip(Folder binderFolder, String path, String s, long width, long height, String thumbPath, String note);

    void bookmarkUrl(String url, Folder binderFolder, String name);
}
