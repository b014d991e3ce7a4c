package app.sync;

import java.util.Collection;

/**
 * callback when changes has been applied to paged local cache
 */
public interface PagedChangeListener<T> extends ItemChangeListener<T> {
    /**
     * Called with items that came in as a page load, kept apart from the add/update/remove
     * callbacks inherited from ItemChangeListener.
     */
    void onItemsLoaded(Collection<T> loadedItems);
}
