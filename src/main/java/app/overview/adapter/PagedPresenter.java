/*
 * Presenter contract for a paged item list, covering refresh, paging, selection and item clicks.
 */
package app.overview.adapter;

import app.ui.base.Presenter;

public interface PagedPresenter extends Presenter<PagedView, Void> {
    void clearSelection();

    int getItemCount();

    void refresh();

    void loadMore();

    void onItemClick(int position);
}
