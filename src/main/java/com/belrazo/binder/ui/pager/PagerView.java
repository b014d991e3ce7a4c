/*
 * Contract the presenter drives to show a pager: set, replace, add or update items, select the
 * current one, hide loading and refresh; PagerViewListener carries refresh, page changes, page
 * locking, shown pages and file selection the other way.
 */
package com.belrazo.binder.ui.pager;

import app.model.BinderItem;
import app.model.BinderEntity;

import java.util.List;

public interface PagerView {

    void setListItems(List<BinderEntity> items);

    <T> void replaceItems(List<T> items);

    void setCurrentItem2(BinderEntity item);

    <T> void addItems(List<T> items);

    <T> void updateItems(List<T> items);

    void onViewReady();

    void hideLoading();

    void refreshView();

    interface PagerViewListener {
        void onRefresh();

        void onPageChanged(int page);

        boolean isPageLocked();

        void onPagesShown(List<BinderEntity> pages);

        void onFileSelected(BinderItem file);
    }
}
