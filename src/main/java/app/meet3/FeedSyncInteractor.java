package app.meet3;

import java.util.List;

import app.model.Binder3;
import app.model.Binder4;
import app.model.Board;
import app.model.BinderTransaction;
import app.model.UserProfile;

/**
 * Fetches feeds from a checkpoint and creates transactions for a board.
 */
public interface FeedSyncInteractor {
    void retrieveFeeds(Board board, BinderTransaction binderTransaction, Binder3 feedCheckpoint, ResultCallback<List<Binder4>> callback);

    void createTransaction(BinderTransaction binderTransaction, Board board, List<UserProfile> list, boolean needComplete, ResultCallback<BinderTransaction> callback);
}
