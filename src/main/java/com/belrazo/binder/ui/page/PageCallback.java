package com.belrazo.binder.ui.page;

import app.model.Page;

/**
 * Presenter of one page's view: given its page, attached while the view is shown, then released.
 */
public interface PageCallback<T> {
    void setPage(Page page);

    void attachView(T view);

    void detachView();

    void release();
}
