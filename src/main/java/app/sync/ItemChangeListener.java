package app.sync;

import java.util.Collection;

/**
 * callback when changes has been applied to local cache
 */
public interface ItemChangeListener<T> {
    /**
     * Each callback gets only the items touched by one applied change.
     */
    void onItemsAdded(Collection<T> addedItems);

    void onItemsUpdated(Collection<T> updatedItems);

    void onItemsRemoved(Collection<T> removedItems);
}
