package com.belrazo.binder.ui.page;

import app.model.Page;

/**
 * Callback for page results and page lifecycle changes.
 */
public interface PageCallback<T> {
    void onResult(T result);

    void onPageChanged(Page page);

    void onCreated();

    void onDestroyed();
}
