/*
 * Sends position-comment and reply changes to a BoardInteractor (a PageManager) created for the
 * base object's page. loadBinder attaches the view and creates the service once, detachView
 * releases it, and every action method does nothing while it is null. Replies are created, updated
 * and deleted through the feed's page comment, while the position comment itself uses the base
 * object. Outgoing text is split into a tag-stripped plain form and a rich form before sending,
 * and results are reported by logging or by refreshing the view.
 */
package ui.comment;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.actionobject.BinderFilePresenter;
import app.chat.live.MepClientDelegate;
import app.meet3.BoardInteractor;
import app.meet3.PageManager;
import app.meet3.ResultListener;
import app.model.Element;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.Page;
import app.model.PositionComment;
import app.richtext.BbcodeUtils;

public class CommentPresenter extends BinderFilePresenter<CommentView, PositionComment> {
    private final static String TAG = "b";

    /**
     * Null until loadBinder gets a non-null page, and null again after detachView.
     */
    private BoardInteractor commentService;

    private void initCommentService(Page page) {
        // The null check makes repeated loadBinder calls reuse the existing service instead of
        // binding a second listener.
        if (this.commentService == null && page != null) {
            this.commentService = new PageManager();
            // Only two callbacks act: a loaded board list refreshes the view through
            // showProgress3, and a finished sync dismisses any dialog; the view checks skip both
            // while no view is attached.
            this.commentService.bindListener(page, new BoardInteractor.BoardListener() {
                @Override
                public void onListLoaded(List<PositionComment> boards) {
                }

                @Override
                public void onBoardListLoaded(List<PositionComment> boards) {
                    if (view != null) {
                        view.showProgress3();
                    }
                }

                @Override
                public void onUpdated(List<PositionComment> boards) {
                }

                @Override
                public void onItemsChanged(List<Element> itemList) {
                }

                @Override
                public void onSynced() {
                    if (view != null) {
                        view.dismissDialog();
                    }
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onCancelled() {
                }

                @Override
                public void onBoardsLoaded(List<Element> boardList) {
                }

                @Override
                public void onUsersLoaded(List<Element> users) {
                }
            });
            this.commentService.registerListener(MepClientDelegate.getCustomContentProvider());
            // Called last, once the listener and the provider are in place.
            this.commentService.fetchBoardList(null);
        }
    }


    /**
     * 删除 position comment
     */
    public void deletePositionComment() {
        if (baseObject == null) {
            Log.w(TAG, "deletePositionComment: no base object!");
            return;
        }

        if (commentService != null) {
            // The base object is cast to MessageEntity here; on success any open dialog is
            // dismissed, and errors are only logged.
            commentService.updateBoard((MessageEntity) baseObject, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.dismissDialog();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    public void updatePositionComment(String comment) {
        if (baseObject == null) {
            Log.w(TAG, "updatePositionComment: no base object!");
            return;
        }

        if (commentService != null) {
            String plainText = comment;
            String richText = comment;
            // Each strip pattern is a regex applied with replaceAll in the map's iteration order.
            // For example, if the patterns remove the tags from "[b]hi[/b]", plainText is "hi" and
            // richText keeps "[b]hi[/b]"; for "hi" nothing changes, so richText becomes "" to mark
            // that there is no formatting. Null or empty text skips this step and is sent as given
            // in both forms.
            if (!TextUtils.isEmpty(plainText)) {
                Map<String, String> tagMap = BbcodeUtils.getTagStripPatterns();
                Iterator<Map.Entry<String, String>> iterator = tagMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    plainText = plainText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                richText = plainText.equals(comment) ? "" : comment;
            }
            // Sends with null tags; on success the view is refreshed through showProgress3.
            commentService.inviteUsers(baseObject, plainText, richText, null, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.showProgress3();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "updateComment - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onStatus(int statusCode) {

    }

    @Override
    public void loadBinder(CommentView commentView) {
        super.loadBinder(commentView);
        // Set after super.loadBinder and before the service is created, so listener callbacks find
        // the view.
        this.view = commentView;
        // baseObject must be set by now; an object without a page leaves the service null.
        this.initCommentService(baseObject.getPage());
    }

    @Override
    public void onLogout() {

    }

    @Override
    public void detachView() {
        super.detachView();
        if (this.commentService != null) {
            // Released and cleared so the next loadBinder creates and binds a new service.
            this.commentService.release();
            this.commentService = null;
        }
    }

    @Override
    public void sendTextMessage(String text, List<String> tags) {
        if (this.commentService != null) {
            String plainText = text;
            String richText = text;
            if (!TextUtils.isEmpty(plainText)) {
                Map<String, String> tagMap = BbcodeUtils.getTagStripPatterns();
                Iterator<Map.Entry<String, String>> iterator = tagMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    plainText = plainText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                // Same plain and rich conversion as in updatePositionComment.
                richText = plainText.equals(text) ? "" : text;
            }
            // The new reply is attached to baseObject, and its outcome is only logged.
            commentService.createSession(plainText, richText, tags, null, 0, baseObject, null, new ResultListener<MessageEntity>() {
                @Override
                public void onSuccess(MessageEntity messageEntity) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, message);
                }
            });
            if (this.view != null) {
                // Runs right after the request is sent, not on its success, passing the tags and
                // the inherited items.
                this.view.showAddedFiles(tags, items);
            }

        }
    }

    protected void deleteComment4(Feed feed) {
        if (feed == null) {
            return;
        }
        // A null feed, or a feed without a page comment, is ignored without notice.
        MessageEntity message = feed.getPageComment();
        if (message == null) {
            return;
        }

        if (this.commentService != null) {
            // A reply is deleted through updateBoard with its page comment, the same call
            // deletePositionComment uses.
            commentService.updateBoard(message, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    public void updateComment4(Feed feed, String comment, List<String> newTags) {
        if (feed == null) {
            return;
        }
        MessageEntity message = feed.getPageComment();
        if (message == null) {
            return;
        }

        if (this.commentService != null) {
            String plainText = comment;
            String richText = comment;
            if (!TextUtils.isEmpty(plainText)) {
                Map<String, String> tagMap = BbcodeUtils.getTagStripPatterns();
                Iterator<Map.Entry<String, String>> iterator = tagMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    plainText = plainText.replaceAll(entry.getKey().toString(), entry.getValue().toString());
                }
                richText = plainText.equals(comment) ? "" : comment;
            }
            // Unlike updatePositionComment, this targets the reply's page comment and forwards
            // newTags; results are only logged.
            commentService.inviteUsers(message, plainText, richText, newTags, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }
}
