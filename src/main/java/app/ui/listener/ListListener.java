package app.ui.listener;

import java.util.List;

/**
 * Receives changes of a subscribed list: items inserted, removed, or changed in place.
 */
public interface ListListener<T> {

    void onItemsInserted(List<T> list);

    void onItemsRemoved(List<T> list);

    void onItemsChanged(List<T> list);
}
