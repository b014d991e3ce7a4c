/*
 * Callbacks CommentPresenter needs beyond FeedView: preview removal results and menu refresh.
 */
package chat.audio;

import app.actionobject.FeedView;

public interface CommentView extends FeedView {

    void onUrlPreviewDeleted();

    void showDeleteUrlPreviewError();

    void invalidateMenu();
}
