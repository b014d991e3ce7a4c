/*
 * Implements PageInteractor on one PageManager held for the object's life. init binds the page and
 * listener to it, each comment call passes the comment on as a MessageEntity, and every callback
 * is wrapped by deliver so results return through the executor. deliver reads the executor field
 * only when a result arrives, so setExecutor still takes effect for requests already sent. cleanup
 * releases the manager.
 */
package interactor;

import java.util.List;
import java.util.concurrent.Executor;

import app.meet3.BoardInteractor;
import app.meet3.BoardInteractor.BoardListener;
import app.meet3.PageManager;
import app.meet3.ResultListener;
import app.model.Comment;
import app.model.Element;
import app.model.MessageEntity;
import app.model.Page;

/**
 * PageInteractor on a PageManager bound to the page. A comment is sent by its id in the page's
 * binder, as the page comment requests address it.
 */
public class PageInteractorImpl implements PageInteractor {

    private final BoardInteractor pageManager = new PageManager();
    private Executor executor;

    @Override
    public void init(Page page, BoardListener listener) {
        pageManager.bindListener(page, listener);
    }

    @Override
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void subscribeElements(ResultListener<List<Element>> callback) {
        // The element callback is wrapped and handed to the manager's fetchAllUsers.
        pageManager.fetchAllUsers(deliver(callback));
    }

    @Override
    public void deleteComment(Comment comment, ResultListener<Void> callback) {
        pageManager.updateBoard(toMessage(comment), deliver(callback));
    }

    @Override
    public void updateComment(Comment comment, String text, String richText, List<String> mentions, ResultListener<Void> callback) {
        // The text, rich text and mention list travel with the message in the manager's
        // inviteUsers call.
        pageManager.inviteUsers(toMessage(comment), text, richText, mentions, deliver(callback));
    }

    @Override
    public void cleanup() {
        pageManager.release();
    }

    private static MessageEntity toMessage(Comment comment) {
        // A null comment becomes a null message, which is passed to the manager as it is.
        if (comment == null) {
            return null;
        }
        MessageEntity message = new MessageEntity();
        // Only the id and object id are copied; no other field of the comment is sent.
        message.setId(comment.getId());
        message.setObjectId(comment.getObjectId());
        return message;
    }

    /** Hands the result to the callback through the executor, when one is set. */
    private <T> ResultListener<T> deliver(final ResultListener<T> callback) {
        return new ResultListener<T>() {
            @Override
            public void onSuccess(final T result) {
                // A null callback drops the result, but the manager still always receives a
                // non-null listener from deliver.
                if (callback == null) {
                    return;
                }
                if (executor == null) {
                    callback.onSuccess(result);
                } else {
                    executor.execute(() -> callback.onSuccess(result));
                }
            }

            @Override
            public void onError2(final int errorCode, final String message) {
                if (callback == null) {
                    return;
                }
                if (executor == null) {
                    callback.onError2(errorCode, message);
                } else {
                    executor.execute(() -> callback.onError2(errorCode, message));
                }
            }
        };
    }
}
