/*
 * Keeps the user's list of generic channel boards and loads the feeds on them that carry a
 * "general" card. The base list cache is filled through parseItems and applyUpdates, and both keep
 * only boards that pass BoardUtils.isGenericChannel. A fetch for a board that has no feed source
 * yet starts a BoardSubscribeTask. When that task reports the board online, it stores a
 * DocumentService in feedSources, and later fetches read from that source directly. Both paths
 * filter their results through filterGeneralFeeds, and live document changes reach the observer
 * set through FeedObserverNotifier.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.OrgConfig;
import app.model.UserBinder;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.DocumentService;
import app.meet3.ResultListener;

import api.json.JsonData;
import app.sdk.BinderSdkApi;
import app.util6.BoardUtils;

public final class BoardFeedLoader extends ListCache<UserBinder> {
    private static final String TAG = "g";

    /**
     * The newest subscribe task for each board id. BoardSubscribeTask removes its entry on a
     * warning, and clear disconnects whatever is left.
     */
    Map<String /* binderId */, ApiClient> pendingTasks = new HashMap<>();
    // Tasks replaced by a later fetch for the same board; each still answers its own caller, so
    // they are kept until clear disconnects them.
    private final List<ApiClient> replacedTasks = new ArrayList<>();
    /**
     * One feed source per board id, put here by BoardSubscribeTask once the board is online. While
     * an entry exists, fetchFeedsForBoard skips subscribing and lists documents from it.
     */
    Map<String /* binderId */, DocumentService> feedSources = new HashMap<>();

    public interface FeedObserver {
        void onFeedsAdded(List<Feed> feeds);

        void onFeedsUpdated(List<Feed> feeds);

        void onFeedsRemoved(List<Feed> feeds);
    }

    /**
     * An ArraySet, so adding the same observer twice keeps one copy. FeedObserverNotifier iterates
     * it on each document event, and clear empties it.
     */
    final Set<FeedObserver> observers = new androidx.collection.ArraySet<>();

    /**
     * The base cache is keyed by the client's user id and a fixed list name.
     */
    public BoardFeedLoader(BinderSdkApi client) {
        super(client, client.getUserId(), "subscription_boards");
    }

    /**
     * fetchDetails is started before the task is recorded. An earlier task for the same board is
     * moved to replacedTasks instead of being disconnected, so its own callback can still be
     * answered.
     */
    private void startSubscription(Board channel, ResultListener<List<Feed>> callback) {
        final String binderId = channel.getId();
        // Each fetch gets its own task, so a fetch made while another is pending is answered too.
        ApiClient client = new BinderActionsFactory();
        client.setEventListener(new BoardSubscribeTask(this, channel, callback, binderId));
        client.fetchDetails(binderId, null);
        ApiClient previous = pendingTasks.put(binderId, client);
        if (previous != null) {
            replacedTasks.add(previous);
        }
    }

    /**
     * Returns an empty list, never null, when documents is null, and keeps the iteration order of
     * the input.
     */
    final List<Feed> filterGeneralFeeds(Collection<Feed> documents) {
        List<Feed> feeds = new ArrayList<>(3);
        if (documents != null) {
            for (Feed document : documents) {
                if (isGeneralFeed(document)) {
                    feeds.add(document);
                }
            }
        }
        return feeds;
    }

    /**
     * A feed counts as general only if its comment's rich text parses as JSON with a "card" object
     * whose "type" is exactly "general". For example, {"card":{"type":"general"}} passes, while
     * {"card":{}} fails because optString gives "" for the missing type. Empty text, a missing
     * card and malformed JSON (which is logged) all give false.
     */
    private boolean isGeneralFeed(Feed feed) {
        if (feed != null && feed.getBoardComment() != null) {
            final MessageEntity boardComment = feed.getBoardComment();
            if (boardComment != null) {
                final String richtext = boardComment.getRichText();
                Log.d(TAG, "isGeneralFeed: richText={}", richtext);
                if (TextUtils.isEmpty(richtext)) {
                    return false;
                }
                try {
                    final JSONObject richJson = new JSONObject(richtext);
                    final JSONObject cardJson = richJson.optJSONObject("card");
                    Log.d(TAG, "parseGeneralFeed: card={}", cardJson);
                    return cardJson != null && "general".equals(cardJson.optString("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * The base state is cleared first, then tasks are disconnected and sources closed. After this,
     * feedSources is empty, so the next fetchFeedsForBoard subscribes again.
     */
    @Override
    protected void clear() {
        super.clear();
        for (Map.Entry<String, ApiClient> entry : pendingTasks.entrySet()) {
            final ApiClient task = entry.getValue();
            task.disconnect();
        }
        pendingTasks.clear();
        for (ApiClient replaced : replacedTasks) {
            replaced.disconnect();
        }
        replacedTasks.clear();
        for (Map.Entry<String, DocumentService> entry : feedSources.entrySet()) {
            final DocumentService source = entry.getValue();
            source.close();
        }
        feedSources.clear();
        observers.clear();
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonData> items) {
        final Collection<UserBinder> binders = new ArrayList<>();
        // Each entry is rebuilt as a UserBinder from the user id and its "id" so that the generic
        // channel check can run on it; boards that fail the check are dropped.
        for (JsonData jsonData : items) {
            final String binderId = jsonData.getString("id");
            final UserBinder board = new UserBinder(userId, binderId);
            if (BoardUtils.isGenericChannel(board)) {
                binders.add(board);
            }
        }
        return binders;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> items, Collection<UserBinder> added,
                                Collection<UserBinder> updated, Collection<UserBinder> removed) {
        for (JsonData parsedJson : items) {
            final String binderId = parsedJson.getString("id");
            final UserBinder binder = new UserBinder(userId, binderId);
            if (!BoardUtils.isGenericChannel(binder)) {
                continue;
            }
            final String operation = parsedJson.getString("operation");
            // ADD and UPDATE are handled the same way, and membership in the cached items decides
            // the outcome. An ADD for a board already held is reported as updated, and an UPDATE
            // for an unknown board is added. Operations other than these and DELETE are ignored.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // Check new or update binder
                if (this.items.contains(binder)) {
                    updated.add(binder);
                } else {
                    this.items.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(operation)) {
                // Remove it
                Iterator<UserBinder> iterator = this.items.iterator();
                while (iterator.hasNext()) {
                    final UserBinder exists = iterator.next();
                    if (binder.equals(exists)) {
                        iterator.remove();
                        removed.add(exists);
                    }
                }
            }
        }
    }

    public void fetchFeedsForBoard(final UserBinder board,
                                   final ResultListener<List<Feed>> callback) {
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        // A missing org config or disabled channel subscription answers with an empty list at
        // once, without touching sources or tasks.
        if (orgConfig == null || !orgConfig.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
            return;
        }
        DocumentService feedSource = feedSources.get(board.getBoardId());
        if (feedSource != null) {
            // Offset 0 with Integer.MAX_VALUE as the page size asks for every document in one
            // page.
            feedSource.listDocumentsPaged(0L, Integer.MAX_VALUE, null, new ResultListener<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> entities) {
                    if (callback != null) {
                        final List<Feed> filteredFeeds = filterGeneralFeeds(entities);
                        callback.onSuccess(filteredFeeds);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    if (callback != null) {
                        callback.onError2(errorCode, message);
                    }
                }
            });
            return;
        }
        Board channel = new Board();
        channel.setId(board.getBoardId());
        // Until the board has a feed source, each fetch starts a subscription of its own.
        startSubscription(channel, callback);
    }

    /**
     * Gathers general feeds from every cached board and answers the callback once after all of
     * them have replied. Errors are only logged, so the caller always gets onSuccess. For example,
     * with three boards of which one fails, the callback receives the feeds of the other two after
     * the third reply. If a board never replies, the callback is never called.
     */
    public void fetchAllFeeds(final ResultListener<List<Feed>> callback) {
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (orgConfig == null || !orgConfig.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
            return;
        }
        // With no cached boards, the answer is an empty list; this also keeps the latch from being
        // built with a count of zero.
        final List<UserBinder> boards = retrieve();
        if (boards == null || boards.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
            return;
        }
        // One count per board; fetchFeedsForBoard answers the callback of each board.
        final CountDownLatch loadLatch = new CountDownLatch(boards.size());
        final List<Feed> feeds = new ArrayList<>(3);
        for (UserBinder board : boards) {
            fetchFeedsForBoard(board, new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> entities) {
                    // Feeds from every board of this call go into one list, and that list is
                    // handed to the callback.
                    feeds.addAll(entities);
                    loadLatch.countDown();
                    // Only the reply that brings the count to zero calls the callback, whichever
                    // board it comes from.
                    if (loadLatch.getCount() == 0) {
                        if (callback != null) {
                            callback.onSuccess(feeds);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}",
                            loadLatch.getCount(), errorCode, message);
                    loadLatch.countDown();
                    if (loadLatch.getCount() == 0) {
                        if (callback != null) {
                            callback.onSuccess(feeds);
                        }
                    }
                }
            });
        }
    }

    public void removeObserver(FeedObserver observer) {
        observers.remove(observer);
    }

    public void addObserver(FeedObserver observer) {
        observers.add(observer);
    }
}
