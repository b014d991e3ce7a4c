/*
 * Finds the board for a feed item, or a user board by numeric id by loading the current user's
 * workspace list and matching ids. The id lookup blocks its thread on a latch for at most 500 ms
 * while the repository answers through a callback, which is why it is marked for worker threads.
 */
package app.util4;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.meet3.ResultListener;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RoutingChannelRepo;
import app.model.UserBoard;
import app.model.Board;
import app.model.Feed;

public class ItemLookup {

    /**
     * The room a feed item belongs to: the board keyed by the feed's object id; null without a
     * feed.
     */
    @Nullable
    public static Board findItemById(Feed feed) {
        return feed == null ? null : feed.getRoom();
    }

    @WorkerThread
    @Nullable
    public static UserBoard findItemById(long id) {
        RoutingChannelRepo mRepository = new RoutingChannelRepo();
        final String uid = MyProfileInteractorImpl.getInstance().getTitle();
        mRepository.subscribeWorkspaces(uid, null);

        // Counted down on success or error; if neither arrives within 500 ms, storedRef is still
        // null and the method returns null.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<List<UserBoard>> storedRef = new AtomicReference<>();
        mRepository.loadWorkspacesPaged(new ResultListener<List<UserBoard>>() {
            @Override
            public void onSuccess(List<UserBoard> binders) {
                storedRef.set(binders);
                countDownLatch.countDown();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // An error stores an empty list, so the search below finds nothing.
                storedRef.set(new ArrayList<>());
                countDownLatch.countDown();
            }
        });

        try {
            countDownLatch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        List<UserBoard> stored = storedRef.get();
        if (stored != null) {
            for (UserBoard item : stored) {
                // Item ids are strings, so the id is compared as decimal text, e.g. 42 matches
                // "42" but not "042".
                if (String.valueOf(id).equals(item.getItemId())) {
                    return item;
                }
            }
        }
        return null;
    }
}
