package com.belrazo.binder.ui.pager;

import java.util.List;

import app.model.BinderEntity;

import app.meet3.ResultListener;

/**
 * Source of the pager's pages. BinderPager creates it, binds it on attach, and pauses and destroys
 * it on detach.
 */
public interface PageLoader {

    /**
     * Loads the pages and reports them to the given listener.
     */
    void loadPages(ResultListener<List<BinderEntity>> listener);

    /**
     * Cancel any pending tasks.
     */
    void cancel();

    /**
     * Pause any pending task.
     */
    void pause();

    /**
     * Destroy the loader
     */
    void destroy();

    /**
     * Bind the loader to the given arguments
     */
    void attachTag(PagerArguments tag);

    /**
     * Attach the MVP view to the loader.
     *
     * @param view the view that implements the required methods.
     */
    void attachView(PagerView view);
}
