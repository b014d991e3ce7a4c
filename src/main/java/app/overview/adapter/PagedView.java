/*
 * View contract for a paged item list: it shows a page and whether more remain, a total, or an
 * empty state, and ends progress.
 */
package app.overview.adapter;

import app.meet3.ItemSearchService;
import app.ui.base.BaseView;

import java.util.List;

public interface PagedView extends BaseView {
    void showPage(List<ItemSearchService.BoardItem> items, boolean hadMore);

    void showTotal(int total);

    void showEmpty();

    void dismissProgress();
}
