package interactor;

import java.util.List;
import java.util.concurrent.Executor;

import app.meet3.BoardInteractor.BoardListener;
import app.meet3.ResultListener;
import app.model.Comment;
import app.model.Element;
import app.model.Page;

/**
 * One page of a chat: its annotation elements and the comments on it.
 */
public interface PageInteractor {

    /** Binds the interactor to the page; the listener, when given, is told of the page's changes. */
    void init(Page page, BoardListener listener);

    /** Results are handed to the callbacks through this executor; without one they run where they arrive. */
    void setExecutor(Executor executor);

    void subscribeElements(ResultListener<List<Element>> callback);

    void deleteComment(Comment comment, ResultListener<Void> callback);

    void updateComment(Comment comment, String text, String richText, List<String> mentions, ResultListener<Void> callback);

    void cleanup();
}
