/*
 * Callbacks through which the presenter delivers board lists: the full load, plus incremental
 * inserts, removals and changes.
 */
package app.actions;

import java.util.List;

import app.model.UserBoard;
import app.ui.base.BaseView;

public interface ItemListView extends BaseView {
    void onItemsInserted(List<UserBoard> list);

    void onItemsRemoved(List<UserBoard> list);

    void onItemsLoaded(List<UserBoard> list);

    void onItemsChanged(List<UserBoard> list);
}
