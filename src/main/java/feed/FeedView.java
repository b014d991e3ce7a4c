/*
 * Callbacks a feed presenter uses to add, refresh, replace or remove list items and to confirm a
 * completed removal.
 */
package feed;

import java.util.Collection;
import java.util.List;

import app.ui.base.BaseView;

import app.model.FeedItem;

public interface FeedView extends BaseView {
    void addItems(Collection<FeedItem> feedItems);

    void clearItems(Collection<FeedItem> feedItems);

    void setItems(List<FeedItem> feedItems);

    void removeItems(Collection<FeedItem> feedItems);

    void showMessage();
}
