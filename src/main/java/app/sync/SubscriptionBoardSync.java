/*
 * Caches the user's subscription boards, leaving out generic channels, and gathers quick-link
 * feeds from them when the org config enables channel subscriptions. The first fetch for a board
 * starts an ApiClient whose FeedSubscribeCallback, on its online-changed event, opens a
 * DocumentService, stores it in feedLoaders by board ID and answers the caller through
 * FeedFetchCallback. Later fetches for that board reuse the loader. Registered
 * SubscriptionListeners receive document events through FeedCallbackAdapter. clear disconnects
 * every client, closes every loader and drops all listeners.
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

import api.json.JsonData;

import app.model.Board;
import app.model.Feed;
import app.model.MessageEntity;
import app.model.OrgConfig;
import app.model.UserBinder;

import app.sdk.BinderSdkApi;

import app.util6.BoardUtils;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.DocumentService;
import app.meet3.ResultListener;

import androidx.collection.ArraySet;

public final class SubscriptionBoardSync extends ListCache<UserBinder> {
    private static final String TAG = "b0";

    /**
     * Current ApiClient per board ID; clear disconnects these along with replacedFeedModels.
     */
    private Map<String, ApiClient> feedModels = new HashMap<>();

    // Clients replaced by a later fetch for the same board; each may still be waiting to go online
    // for its own caller, so they are kept until clear disconnects them.
    private final List<ApiClient> replacedFeedModels = new ArrayList<>();

    /**
     * Package-visible so FeedSubscribeCallback can store the loader it opens. A board present here
     * skips the ApiClient step in fetchFeeds2.
     */
    Map<String, DocumentService> feedLoaders = new HashMap<>();

    /**
     * Read by FeedCallbackAdapter to fan out document events; the set holds each listener once.
     */
    final Set<SubscriptionListener> listeners2 = new ArraySet<>();

    public SubscriptionBoardSync(BinderSdkApi client) {
        super(client, client.getUserId(), "subscription_boards");
    }

    /**
     * Returns a new list holding only quick-link feeds, in input order. Null input gives an empty
     * list.
     */
    final List<Feed> filterQuickLinks(Collection<Feed> feeds) {
        List<Feed> result = new ArrayList<>(3);
        if (feeds != null) {
            for (Feed feed : feeds) {
                if (isQuickLink(feed)) {
                    result.add(feed);
                }
            }
        }
        return result;
    }

    /**
     * A feed counts only if its board comment's rich text parses as JSON with a card object whose
     * type is quicklink. Example: {"card":{"type":"quicklink"}} gives true; a missing card,
     * another type or malformed JSON gives false.
     */
    private boolean isQuickLink(Feed feed) {
        if (feed == null || feed.getBoardComment() == null) {
            return false;
        }
        MessageEntity comment = feed.getBoardComment();
        if (comment == null) {
            return false;
        }
        String json = comment.getRichText();
        Log.d(TAG, "isQuickLink: richText={}", json);
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(json);
            JSONObject card = object.optJSONObject("card");
            Log.d(TAG, "parseQuickLink: card={}", card);
            return card != null && "quicklink".equals(card.optString("type"));
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The client is stored by board ID so clear can disconnect it; a second fetch for the same
     * board replaces the map entry and keeps the earlier client, which still answers its caller,
     * until clear disconnects it.
     */
    private void startFeedFetch(final Board board, final ResultListener<List<Feed>> callback) {
        ApiClient model = new BinderActionsFactory();
        model.setEventListener(new FeedSubscribeCallback(this, board, callback));
        model.fetchDetails(board.getBoardId(), null);
        ApiClient previous = feedModels.put(board.getBoardId(), model);
        if (previous != null) {
            replacedFeedModels.add(previous);
        }
    }

    @Override
    protected void clear() {
        // The cached list is cleared first. Then current and replaced clients are disconnected,
        // every loader is closed, and the maps, list and listener set are emptied.
        super.clear();
        for (Map.Entry<String, ApiClient> entry : feedModels.entrySet()) {
            entry.getValue().disconnect();
        }
        feedModels.clear();
        for (ApiClient replaced : replacedFeedModels) {
            replaced.disconnect();
        }
        replacedFeedModels.clear();
        for (Map.Entry<String, DocumentService> entry : feedLoaders.entrySet()) {
            entry.getValue().close();
        }
        feedLoaders.clear();
        listeners2.clear();
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonData> response) {
        Collection<UserBinder> boards = new ArrayList<>();
        for (JsonData data : response) {
            String boardId = data.getString("id");
            UserBinder binder = new UserBinder(userId, boardId);
            // Generic channels are dropped at parse time, and applyUpdates skips them too, so
            // neither full loads nor updates add them.
            if (!BoardUtils.isGenericChannel(binder)) {
                boards.add(binder);
            }
        }
        return boards;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> updates,
                                Collection<UserBinder> added,
                                Collection<UserBinder> updated,
                                Collection<UserBinder> deleted) {
        for (JsonData json : updates) {
            String boardId = json.getString("id");
            UserBinder binder = new UserBinder(userId, boardId);
            if (BoardUtils.isGenericChannel(binder)) {
                continue;
            }

            String op = json.getString("operation");
            // ADD and UPDATE act alike: a present item is reported as updated, and an absent one
            // is appended and reported as added. DELETE removes and reports every equal item, and
            // other operations are ignored.
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                if (items.contains(binder)) {
                    updated.add(binder);
                } else {
                    items.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(op)) {
                Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    UserBinder item = it.next();
                    if (binder.equals(item)) {
                        it.remove();
                        deleted.add(item);
                    }
                }
            }
        }
    }

    /**
     * Answers with one board's quick-link feeds. It gives an empty list when subscriptions are off
     * or the config is missing. When the board already has a loader it asks that loader again;
     * otherwise it starts a detail fetch whose callback answers later.
     */
    public void fetchFeeds2(UserBinder binder, final ResultListener<List<Feed>> callback) {
        Log.d(TAG, "fetchFeeds(), userBinder={}", binder);
        OrgConfig cfg = SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (cfg == null || !cfg.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
            return;
        }

        DocumentService concierge = feedLoaders.get(binder.getBoardId());
        if (concierge != null) {
            concierge.listDocumentsPaged(0L, Integer.MAX_VALUE, null, new ResultListener<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> result) {
                    if (callback != null) {
                        callback.onSuccess(filterQuickLinks(result));
                    }
                }

                @Override
                public void onError2(int errorCode, String errorDescription) {
                    if (callback != null) {
                        callback.onError2(errorCode, errorDescription);
                    }
                }
            });
        } else {
            // Only the board ID is copied into the Board; the new fetch's result reaches callback
            // through FeedSubscribeCallback.
            Board board = new Board();
            board.setBoardId(binder.getBoardId());
            startFeedFetch(board, callback);
        }
    }

    /**
     * Collects quick-link feeds from every cached subscription board and answers once, after each
     * board has replied. With subscriptions off or no boards it answers an empty list at once.
     */
    public void fetchAllFeeds(final ResultListener<List<Feed>> callback) {
        OrgConfig cfg = SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (cfg == null || !cfg.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
            return;
        }
        List<UserBinder> binders = retrieve();
        if (binders == null || binders.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(Collections.<Feed>emptyList());
            }
            return;
        }
        // The latch is only a reply counter and is never awaited: each reply counts down, and the
        // reply that brings it to zero delivers the combined list. Example: with three boards and
        // one failing, the answer comes after the third reply and holds the other two boards'
        // feeds.
        final CountDownLatch latch = new CountDownLatch(binders.size());
        final List<Feed> results = new ArrayList<>(3);
        Log.d(TAG, "fetchFeeds(), subscriptions size={}", binders.size());
        for (UserBinder binder : binders) {
            fetchFeeds2(binder, new ResultListener<List<Feed>>() {
                @Override
                public void onSuccess(List<Feed> result) {
                    Log.d(TAG, "fetchFeeds() onCompleted, feed size={}", result.size());
                    results.addAll(result);
                    latch.countDown();
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onSuccess(results);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorDescription) {
                    Log.e(TAG, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errorCode, errorDescription);
                    // Errors are logged and counted like successes, so a failing board leaves its
                    // feeds out instead of failing the whole call.
                    latch.countDown();
                    if (latch.getCount() == 0 && callback != null) {
                        callback.onSuccess(results);
                    }
                }
            });
        }
    }

    /**
     * Listeners get events from every loader this cache opened, and clear removes them all.
     */
    public void addListener(SubscriptionListener listener) {
        listeners2.add(listener);
    }

    public void removeListener(SubscriptionListener listener) {
        listeners2.remove(listener);
    }

    /**
     * Receives feed lists from FeedCallbackAdapter as board loaders report document events.
     */
    public static interface SubscriptionListener {
        public void onFeedsUpdated(List<Feed> documents);

        public void onFeedsLoaded(List<Feed> documents);

        public void onFeedsAdded(List<Feed> documents);
    }
}
