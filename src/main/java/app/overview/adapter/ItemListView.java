/*
 * View contract for a searched item list: it replaces the items along with a total, appends more
 * items, and shows loading, progress and error states.
 */
package app.overview.adapter;

import app.meet3.ItemSearchService;
import app.ui.base.BaseView;

import java.util.List;

public interface ItemListView extends BaseView {
    void showItems(List<ItemSearchService.BoardItem> items, int total);

    void appendItems(List<ItemSearchService.BoardItem> items);

    void showLoading();

    void dismissProgress();

    void showError(int code, String message);
}
