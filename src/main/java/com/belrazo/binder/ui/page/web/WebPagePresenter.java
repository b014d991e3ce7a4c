package com.belrazo.binder.ui.page.web;

import app.model.BinderPage;

public abstract interface WebPagePresenter {
    public abstract void release();

    public abstract void attach(BinderPage item);

    public abstract void bindView(WebPageView view);
}
