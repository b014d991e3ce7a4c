/*
 * Told which feed items were added to or removed from a page.
 */
package com.belrazo.binder.ui.page;

import java.util.List;

import app.model.Feed;

public interface PageListListener {
    void onElementsAdded(List<Feed> items);

    void onElementsRemoved(List<Feed> items);
}
