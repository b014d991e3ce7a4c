/*
 * Feed presenter contract for FeedView; adds removing one item by type and id.
 */
package feed;

import app.ui.base.Presenter;

public interface FeedPresenter extends Presenter<FeedView, String> {
    void removeFeedItem(String baseObjectType, String baseObject);
}
