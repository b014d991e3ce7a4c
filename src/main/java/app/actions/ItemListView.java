package app.actions;

import java.util.List;

import app.model.Binder2;
import app.ui.base.BaseView;

/**
 * Callbacks the presenter uses to push list changes to the screen.
 */
public interface ItemListView extends BaseView {
    void onItemsInserted(List<Binder2> list);

    void onItemsRemoved(List<Binder2> list);

    void onItemsLoaded(List<Binder2> list);

    void onItemsChanged(List<Binder2> list);
}
