/*
 * Keeps two lists in step. feeds is the raw Feed list and may include the NEW_MESSAGE_MARKER
 * sentinel; the inherited items list holds the DecoratedFeed rows that are actually shown.
 * setFeedList and refresh rebuild items from feeds, while addFeeds, addAll and insertFeeds append
 * or prepend to both lists. On the way into items, shouldHide drops types excluded by the chat
 * config and feature toggles, and isOutdated drops feeds older than the board history limit,
 * firing a one-time reminder. insertMarker places the marker after the newest feed older than the
 * last read time.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chatconfig.ChatConfig;
import app.chat3.ChatController;
import feature.FeatureToggles;
import app.chat.item.DecoratedFeed;
import app.chat.item.MediaState;
import app.ui.base.ProgressHolder;
import app.meet.config.MeetConfig;
import app.model.Feed;
import app.res.FeatureFlags;
import app.util4.UserCapUtil;

public class ChatFeedAdapter extends ChatListViewAdapter {
    private static final String TAG = ChatFeedAdapter.class.getSimpleName();

    /**
     * Every check in this class compares against this exact instance by identity (==), so only
     * this object is treated as the new-message marker.
     */
    public static final Feed NEW_MESSAGE_MARKER = new Feed();

    private List<Feed> feeds;

    private long lastReadTime = 0L;// the lastReadTime

    private boolean hasUnreadFeed = false;
    /**
     * feedsReplaced is true after setFeedList or insertFeeds and false after addFeeds, and it
     * selects insertMarker's branch. markerPending remembers a replaced load in which no feed was
     * older than the threshold. markerInserted blocks a second marker until refresh or
     * updateNewMessageLine clears it.
     */
    private boolean feedsReplaced = false;
    private boolean markerPending = false;
    private boolean markerInserted = false;
    boolean hasOfflineLastUpdate = false;

    /**
     * Set the first time an outdated feed is met and never cleared in this class, so the
     * history-limit reminder fires at most once per adapter.
     */
    private boolean reminderShown = false;

    /**
     * Comparator for sorting the list.
     */
    private final Comparator<DecoratedFeed> feedComparator = new Comparator<DecoratedFeed>() {
        @Override
        public int compare(DecoratedFeed feed1, DecoratedFeed feed2) {
            // The marker has no timestamp of its own, so it sorts at lastReadTime. Equal times
            // return 0 and keep their order, because Collections.sort is stable.
            long t1 = feed1.getFeed().getTimestamp();
            if (feed1.getFeed() == NEW_MESSAGE_MARKER) {
                t1 = lastReadTime;
            }

            long t2 = feed2.getFeed().getTimestamp();
            if (feed2.getFeed() == NEW_MESSAGE_MARKER) {
                t2 = lastReadTime;
            }

            if (t1 < t2) {
                return -1;
            } else if (t1 > t2) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    public ChatFeedAdapter(Context context, ChatItemFormatter chatItemFormatter) {
        super(context, chatItemFormatter);
        feeds = new ArrayList<Feed>();
    }

    /**
     * historyCapDays is compared directly with feed timestamps, so it acts as a time boundary. The
     * marker, null, and feeds with a timestamp of 0 or less never count as expired.
     */
    private boolean isExpired(Feed bf, long historyCapDays) {
        if (bf != null && bf != NEW_MESSAGE_MARKER && bf.getTimestamp() > 0) {
            return bf.getTimestamp() < historyCapDays;
        } else {
            return false;
        }
    }

    /**
     * Types 1100, 1110 and 500 to 506 are hidden whenever chatListener.isAvailable() is true.
     * Types 100 and 800 to 806 (804 included) also go through the config and toggle checks below.
     */
    private boolean shouldHide(Feed bf) {
        if (bf == null) {
            return true;
        }

        if (bf == NEW_MESSAGE_MARKER) {
            return false;
        }

        int type = bf.getType();

        if (chatListener.isAvailable()) {
            if (type == 1100 || type == 1110) {
                return true;
            }
            switch (type) {
                case 500:
                case 501:
                case 502:
                case 503:
                case 504:
                case 505:
                case 506:
                    return true;
                default:
                    break;
            }
        }

        if (type == 100 ||
                type == 804 ||

                (type >= 800 &&
                        type <= 806)) {
            // With no controller or no config, type 100 counts as enabled and is shown.
            boolean admin = true;
            ChatController chatController = this.chatController;
            ChatConfig chatConfig;
            if (chatController != null && (chatConfig = chatController.getHandler()) != null) {
                admin = chatConfig.isChatCreationFeedEnabled();
            }
            if (!admin && type == 100) {
                return true;
            }

            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.feed_804_enabled) && type == 804) {
                return true;
            }

            // When session feeds are off, types 800 to 806 stay visible only if they carry a
            // playable file.
            if (!FeatureToggles.getInstance().isEnabled(FeatureFlags.session_feeds_enabled) &&
                    type >= 800 &&
                    type <= 806 &&
                    !DecoratedFeed.hasPlayableFile(bf)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inserts the new message marker behind the last feed older than the last read time.
     *
     * @param feedList the feeds to insert the marker into
     */
    private void insertMarker(List<Feed> feedList) {
        // The threshold is the later of lastReadTime and the history age. index is the first feed,
        // scanning from the end, that is null or older than the threshold. With timestamps 10, 20,
        // 30 and threshold 25, index is 1 and the marker goes to position 2, just before 30.
        if (this.markerInserted) return;

        if (lastReadTime == 0) {
            return;
        }

        long historyDate = UserCapUtil.getBoardHistoryAge();
        long threshold = lastReadTime;
        if (historyDate > threshold) {
            threshold = historyDate;
        }

        int index = -1;
        for (int i = feedList.size() - 1; i >= 0; i--) {
            Feed bf = feedList.get(i);
            if (bf == null || bf.getTimestamp() < threshold) {
                index = i;
                break;
            }
        }

        // For a replaced list, index -1 (all feeds newer, or an empty list) defers the marker
        // through markerPending. If a later insertFeeds batch is entirely older, the marker then
        // goes at its end, just before the earlier, newer feeds. For an appended list, the marker
        // goes in unless every feed is older than the threshold, and index -1 puts it first.
        if (feedsReplaced) {
            if (index == -1) {
                markerPending = true;
            } else if (index == feedList.size() - 1 && markerPending) {
                if (!this.markerInserted) {
                    feedList.add(index + 1, NEW_MESSAGE_MARKER);
                    markerPending = false;
                    this.markerInserted = true;
                }
            } else if (index >= 0 && index < feedList.size() - 1 && !this.markerInserted) {
                feedList.add(index + 1, NEW_MESSAGE_MARKER);
                markerPending = false;
                this.markerInserted = true;
            }
        } else if (index >= -1 && index < feedList.size() - 1 && !this.markerInserted) {
            // Show the new message line even if the feeds were not reset.
            feedList.add(index + 1, NEW_MESSAGE_MARKER);
            this.markerInserted = true;
        }
    }

    /**
     * Clears items and re-decorates every visible, non-outdated feed in feeds order, including a
     * stored marker. Time flags are recomputed before and after the rebuild.
     */
    private void rebuildItems() {
        super.clear();
        super.updateTimeFlags();
        long historyDate = UserCapUtil.getBoardHistoryAge();
        for (Feed bf : feeds) {
            if (shouldHide(bf)) {
                // Do not add.
                continue;
            }

            if (isOutdated(bf, historyDate)) {
                long historyHours = UserCapUtil.getBoardHistoryMax();
                if (!reminderShown) {
                    if (chatController != null && chatController.getTimestamp() != null) {
                        // The getBoardHistoryMax value divided by 86400 goes to the timestamp
                        // action (2592000 gives 30), while onLimitReached receives it undivided.
                        chatController.getTimestamp().onAction(historyHours / 86400);
                    }
                    if (MeetConfig.getEventCallback() != null) {
                        MeetConfig.getEventCallback().onLimitReached(historyHours);
                    }
                    reminderShown = true;
                }
            } else {
                if (bf.getType() == 100) {
                    hasUnreadFeed = true;
                }
                super.add(toDecoratedFeed(bf));
            }
        }
        super.updateTimeFlags();
    }

    /**
     * feeds gets the raw feed here, and containsFeed later uses it to reject duplicates.
     */
    public void addItem(DecoratedFeed bf) {
        if (bf != null) {
            this.feeds.add(bf.getFeed());
        }
        super.add(bf);
        super.updateTimeFlags();
    }

    public void addAll(List<Feed> feedList) {
        Log.i(TAG, "addAll BinderFeed : {}", feedList);
        if (feedList == null) {
            return;
        }

        // Unlike rebuildItems, this path skips hidden feeds and feeds already present (by equals),
        // but it neither drops outdated feeds nor fires the reminder.
        for (Feed bf : feedList) {
            if (shouldHide(bf)) {
                continue;
            }

            if (containsFeed(bf)) {
                continue;
            }

            addItem(toDecoratedFeed(bf));
        }
    }

    public void addFeeds(List<Feed> feedList) {
        if (feedList == null) {
            return;
        }

        // Marks the list as appended, so insertMarker takes its non-replaced branch and may put
        // the marker into feedList, from where addAll adds it as a row.
        feedsReplaced = false;

        // If this chat has history.
        if (lastReadTime > 0) {
            insertMarker(feedList);
        }
        addAll(feedList);
    }

    public boolean containsFeed(Feed bf) {
        if (feeds != null) {
            return feeds.contains(bf);
        } else {
            return false;
        }
    }

    public int indexOfChatId(String id) {
        for (int i = 0; i < getCount(); i++) {
            Feed bf = getItem(i).getFeed();
            if (bf != null && TextUtils.equals(bf.getId(), id)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfMarker() {
        for (int i = 0; i < getCount(); i++) {
            Feed bf = getItem(i).getFeed();
            if (bf == NEW_MESSAGE_MARKER) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts from the end: with five feeds and a match at position 1 it returns 4. The scan stops
     * at the first null feed.
     */
    public int reverseIndexOf(String id) {
        if (feeds != null) {
            for (int i = 0; i < feeds.size(); i++) {
                Feed bf = feeds.get(i);
                if (bf == null) {
                    break;
                }
                if (TextUtils.equals(bf.getId(), id)) {
                    return feeds.size() - i;
                }
            }
        }
        return -1;
    }

    public void setFeedList(List<Feed> feedList, long lastReadTime) {
        if (feedList == null) {
            return;
        }
        this.hasUnreadFeed = false;
        // clearFeeds empties the current feeds list in place. This is why refresh and
        // updateNewMessageLine pass a copy rather than feeds itself.
        clearFeeds();
        // The caller's list is stored as it is, and insertMarker may have added the marker to it.
        this.feeds = feedList;
        this.lastReadTime = lastReadTime;
        this.feedsReplaced = true;
        // If this chat has history.
        if (lastReadTime > 0) {
            insertMarker(feedList);
        }
        rebuildItems();
    }

    void removeHidden() {
        // Walks items by index from the end so removing a hidden item does not skip the next one.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (shouldHide(items.get(i).getFeed())) {
                items.remove(i);
            }
        }
        updateShowingObject();
    }

    public void removeFeed(Feed bf) {
        if (bf == null) {
            return;
        }
        // Only the first row whose feed equals bf is removed.
        feeds.remove(bf);
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed decoratedFeed = getItem(i);
            if (decoratedFeed != null && decoratedFeed.getFeed().equals(bf)) {
                super.remove(decoratedFeed);
                break;
            }
        }
        super.updateTimeFlags();
    }

    public void clearFeeds() {
        if (feeds != null) {
            feeds.clear();
        }
        super.clear();
        super.updateTimeFlags();
    }

    public void resetFeedType(List<Feed> values) {
        for (int i = 0; i < getCount(); i++) {
            DecoratedFeed decoratedFeed = getItem(i);
            // Classification is re-run on rows whose feed appears in values; their positions do
            // not change.
            if (decoratedFeed != null && values.contains(decoratedFeed.getFeed())) {
                Log.d(TAG, "resetDecoratedFeedType decoratedFeed.getOriginalFeed(): " + decoratedFeed.getFeed());
                decoratedFeed.classify();
            }
        }
    }

    public void insertFeeds(List<Feed> feedList) {
        long historyDate = UserCapUtil.getBoardHistoryAge();
        this.feedsReplaced = true;

        // If this chat has history.
        if (lastReadTime > 0) {
            insertMarker(feedList);
        }
        int k1 = 0;
        int k2 = 0;
        for (Feed bf : feedList) {
            // k1 keeps the batch in its own order at the front of feeds, hidden feeds included,
            // and k2 does the same for visible rows at the top of items. No duplicate check is
            // made.
            feeds.add(k1++, bf);
            if (shouldHide(bf)) {
                continue;
            }

            if (isOutdated(bf, historyDate)) {
                long historyHours = UserCapUtil.getBoardHistoryMax();
                if (!reminderShown) {
                    if (chatController != null && chatController.getTimestamp() != null) {
                        chatController.getTimestamp().onAction(historyHours / 86400);
                    }
                    if (MeetConfig.getEventCallback() != null) {
                        MeetConfig.getEventCallback().onLimitReached(historyHours);
                    }
                    reminderShown = true;
                }
            } else {
                if (bf.getType() == 100) {
                    hasUnreadFeed = true;
                }
                super.insert(toDecoratedFeed(bf), k2++);
            }
        }
        super.updateTimeFlags();
    }

    /**
     * Rebuilds the items with a new last read time for the new message line.
     *
     * @param updateTime the new last read time
     */
    public void updateNewMessageLine(long updateTime) {
        Log.d(TAG, "updateNewMessageLine time = {}", updateTime);
        List<Feed> feedList = new ArrayList<>(feeds);
        // Remove the marker before it is inserted again.
        feedList.remove(NEW_MESSAGE_MARKER);
        // Resetting markerInserted lets the insertMarker call inside setFeedList place a fresh
        // marker at the new time.
        markerInserted = false;
        setFeedList(feedList, updateTime);
    }

    @Override
    public void updateShowingObject() {
        Log.i(TAG, "updateShowingObject start");
        boolean hasOffline = false;
        if (items != null) {
            for (DecoratedFeed df : items) {
                if (df.getFeed() != NEW_MESSAGE_MARKER && !df.getFeed().isServerFeed()) {
                    Log.i(TAG, "Offline feeds: {}", df.getFeed());
                    hasOffline = true;
                    break;
                }
            }
        }

        Log.i(TAG, "updateShowingObject hasOffline = {} mHasOfflineAtLastUpdate = {}", hasOffline, hasOfflineLastUpdate);
        // Sorting runs while offline feeds are shown, and once more on the update after the last
        // one disappears, so rows that became server feeds are re-ordered by timestamp.
        if (hasOffline || hasOfflineLastUpdate) {
            Log.i(TAG, "Chat feeds has offline feed, sort them.");
            Collections.sort(items, feedComparator);
        }

        hasOfflineLastUpdate = hasOffline;

        super.updateShowingObject();
    }

    private boolean isOutdated(Feed bf, long historyDate) {
        return isExpired(bf, historyDate);
    }

    private DecoratedFeed toDecoratedFeed(Feed bf) {
        DecoratedFeed decoratedFeed = null;
        if (bf == NEW_MESSAGE_MARKER) {
            // The marker becomes a row of type 16; every other feed goes through
            // DecoratedFeed.wrap.
            decoratedFeed = DecoratedFeed.create(NEW_MESSAGE_MARKER, 16);
        } else {
            decoratedFeed = DecoratedFeed.wrap(bf);
        }
        return decoratedFeed;
    }

    /**
     * Rebuilds the items from the current feeds with the same last read time, as
     * updateNewMessageLine does with a new one.
     */
    public void refresh() {
        List<Feed> feedList = new ArrayList<>(feeds);
        feedList.remove(NEW_MESSAGE_MARKER);
        markerInserted = false;
        setFeedList(feedList, lastReadTime);
    }

    /**
     * Puts every item shown as playing back to its normal state, so no row keeps the playing
     * icon once the player is stopped.
     */
    public void stopPlayback() {
        if (items == null) {
            return;
        }
        for (DecoratedFeed df : items) {
            if (df.getFeed() == NEW_MESSAGE_MARKER) {
                continue;
            }
            ProgressHolder info = df.getMediaInfo();
            if (info != null && info.getState() == MediaState.PLAYING) {
                info.setState(MediaState.NORMAL);
            }
        }
    }
}
