/*
 * Contract for loading a Page into a WebPageView: attach, bindView, then release.
 */
package com.belrazo.binder.ui.page.web;

import app.model.Page;

public abstract interface WebPagePresenter {
    public abstract void release();

    public abstract void attach(Page item);

    public abstract void bindView(WebPageView view);
}
