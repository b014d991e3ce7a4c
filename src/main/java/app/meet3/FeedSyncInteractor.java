/*
 * Declares two server operations on a transaction: loading its reference entries with a BinderItem
 * as the feed checkpoint, and creating it in a board for a list of users. Both report through
 * ResultCallback.
 */
package app.meet3;

import java.util.List;

import app.model.BinderItem;
import app.model.ReferenceEntry;
import app.model.Board;
import app.model.BinderTransaction;
import app.model.UserProfile;

public interface FeedSyncInteractor {
    void retrieveFeeds(Board board, BinderTransaction binderTransaction, BinderItem feedCheckpoint, ResultCallback<List<ReferenceEntry>> callback);

    void createTransaction(BinderTransaction binderTransaction, Board board, List<UserProfile> list, boolean needComplete, ResultCallback<BinderTransaction> callback);
}
