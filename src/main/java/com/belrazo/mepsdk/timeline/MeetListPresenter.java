/*
 * Keeps the timeline's list of meets and forwards chat, search and meet actions from the view to
 * the backing services. Meet pages arrive through the meet-service listener or a throttled
 * date-range fetch. They are wrapped and stored by id, and hidden wrappers are also grouped by
 * session key. updateMeetList filters them into a sorted set, pushes a copy to the view and
 * schedules its own rerun for the soonest moment a filter result can change. attachView must come
 * first: it stores the view, registers listeners and sets the initial mode, whose handler later
 * search calls rely on, while destroy clears all cached state so a later attach starts over.
 */
package com.belrazo.mepsdk.timeline;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.kit.ApplicationDelegate;
import call.CallSession;
import app.ui.listener.ResultCallback;
import app.call3.CallManager;
import androidx.collection.ArrayMap;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;
import org.greenrobot.eventbus.Subscribe;
import app.meet.impl.MeetSessionInfo;
import app.model.UserBoard;
import app.model.UserBinder;
import app.ui.base.BaseView;
import notify.NotificationCleaner;
import app.res.StringRes;
import app.meet3.BoardApi;
import app.meet3.ItemSearchService;
import app.meet3.ResultListener;
import app.meet3.VendorMeetService;
import app.sync.PagedChangeListener;
import app.timeline.filter.FilterData;
import app.timeline.filter.TimelineListView;
import app.timeline.filter.TimelineView;
import app.util4.DateTimeUtils;
import app.core.UserItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

public class MeetListPresenter implements TimelineView {
    private static final String TAG = "d0";
    /**
     * Criteria of the current search, kept between calls so load-more requests reuse the same
     * search id.
     */
    ItemSearchService.SearchCriteria searchRequest;
    private final VendorMeetService meetManager;
    private final BoardApi chatController;
    private final ListenerRegistry binderManager;
    private final BinderEventRegistry contactManager;
    private final ItemSearchService searchManager;
    private final ChatWrapperProvider searchResults;
    /**
     * Reacts only to added and updated chats; loaded and removed batches are logged or ignored.
     */
    private final PagedChangeListener<ChatWrapper> archivedListener = new PagedChangeListener<ChatWrapper>() {

        // Collects the session ids of chats with at least one unread item and sends them to
        // filterIds in one call, skipping the call when none qualify.
        private void filterArchivedIds(Collection<ChatWrapper> collection) {
            ArrayList<String> list = new ArrayList<String>(collection.size());
            for (ChatWrapper chatWrapper : collection) {
                if (chatWrapper.getUnreadCount() > 0) {
                    list.add(chatWrapper.getSession().getId());
                }
            }
            if (!list.isEmpty()) {
                chatController.filterIds(list, false, null);
            }
        }

        @Override
        public void onItemsAdded(Collection<ChatWrapper> collection) {
            Log.d(TAG, "onUpdated, archived size={}", collection.size());
            this.filterArchivedIds(collection);
        }

        @Override
        public void onItemsUpdated(Collection<ChatWrapper> collection) {
            Log.d(TAG, "onCreated, archived size={}", collection.size());
            this.filterArchivedIds(collection);
        }

        @Override
        public void onItemsLoaded(Collection<ChatWrapper> collection) {
            Log.d(TAG, "onInit, archived size={}", collection.size());
        }

        @Override
        public void onItemsRemoved(Collection<ChatWrapper> collection) {
        }
    };
    /**
     * Applies each batch to the wrapper cache and then rebuilds the displayed list once for the
     * whole batch rather than once per meet.
     */
    private final VendorMeetService.VendorMeetListener meetListener = new VendorMeetService.VendorMeetListener() {
        @Override
        public void onPagesLoaded(List<UserBoard> meets) {
            Log.d(TAG, "onMeetsCreated: " + meets);
            for (UserBoard meet : meets) {
                addMeet(meet);
            }
            updateMeetList();
        }

        @Override
        public void onPagesChanged(List<UserBoard> meets) {
            Log.d(TAG, "onMeetsDeleted: " + meets);
            for (UserBoard meet : meets) {
                removeMeet(meet);
            }
            updateMeetList();
        }

        @Override
        public void onPagesRemoved(List<UserBoard> meets) {
            Log.d(TAG, "onMeetsUpdated: " + meets);
            for (UserBoard meet : meets) {
                // Removing first keeps the group sets ordered: an id already in a set sits where
                // the old end time placed it, and putting the new wrapper under it first would
                // leave it misplaced.
                removeMeet(meet);
                addMeet(meet);
            }
            updateMeetList();
        }
    };
    /**
     * Declared before displayedMeets because field initializers run in order and that TreeSet is
     * built with this comparator.
     */
    private final Comparator<MeetWrapper> meetComparator = (o1, o2) -> compareMeets(o1, o2);
    private final Comparator<String> idComparator = (id1, id2) -> compareIds(id1, id2);
    private ChatListModePresenter modeHandler;
    /**
     * -1 means no mode, so after construction or destroy the first setPageCount call, even with
     * 100, is never ignored as a repeat.
     */
    private int currentMode = -1;
    private String searchId;
    /**
     * Running sum of item totals received for the current keyword; sent as the page number of the
     * next load-more request and reset to 0 by each fresh search.
     */
    private int searchOffset = 0;
    private TimelineListView view = null;

    /**
     * Posted on the main handler by updateMeetList; rebuilds only while a view is attached, and
     * destroy removes any pending post.
     */
    private final Runnable refreshRunnable = () -> refreshIfAttached();

    /**
     * Orders ids within a group by the wrapper's end time, earliest first. Ids with no wrapper
     * sort last. Equal times fall back to id order, so a TreeSet never treats two distinct ids as
     * duplicates and drops one.
     */
    private int compareIds(String id1, String id2) {
        MeetWrapper m1 = meetWrappersById.get(id1);
        MeetWrapper m2 = meetWrappersById.get(id2);
        if (m1 == null)
            return 1;
        if (m2 == null)
            return -1;

        int r = Long.compare(m1.getEndTime(), m2.getEndTime());
        if (r != 0)
            return r;

        return id1.compareTo(id2);
    }

    MeetListPresenter(BoardApi chatController,
                      ListenerRegistry binderManager,
                      BinderEventRegistry contactManager,
                      ItemSearchService searchManager,
                      VendorMeetService meetManager) {
        super();
        this.chatController = chatController;
        this.binderManager = binderManager;
        this.contactManager = contactManager;
        this.searchResults = new ChatWrapperProvider(contactManager);
        this.searchManager = searchManager;
        this.meetManager = meetManager;
        this.meetManager.addListener(meetListener);
    }

    /**
     * Milliseconds until the start time, or Long.MAX_VALUE once it has passed so the caller's
     * minimum ignores it; a start 10 minutes ahead gives 600000, and that rerun then drops a
     * non-paged meet at the start-time check.
     */
    private static long msUntilHidden(MeetWrapper meet, long now) {
        long delay = meet.getStartTime() - now;
        Log.d(TAG, "update meets, invite meet({}) will be hidden in {}ms", meet, delay);
        if (delay <= 0) {
            return Long.MAX_VALUE;
        }
        return delay;
    }

    /**
     * Returns whether a wrapper is displayed, sets its position (0, 1 or 2, which compareMeets
     * sorts ascending) and lowers delay[0], a one-element out-parameter shared across the whole
     * pass, to the soonest time this wrapper's result can change.
     */
    private static boolean filterMeet(MeetWrapper meet, long now, long[] delay) {
        if (meet.isFavorite()) {
            Log.d(TAG, "update meets, ignore meet({}), ended", meet);
            return false;
        }
        if (meet.isLimitReached()) {
            Log.d(TAG, "update meets, ignore meet({}), declined", meet);
            return false;
        }
        // Paged wrappers skip the start-time check below; they show at position 1 when archived,
        // ongoing for their session key, or past getRemainingCount, and at position 2 when they
        // can send.
        if (meet.isPaged()) {
            if (meet.isCanLoadMore()) {
                Log.d(TAG, "update meets, ignore meet({}), dismissed", meet);
                return false;
            }
            if (meet.isArchived() || MeetManager.isMeetOngoing(meet.getSessionKey())) {
                Log.d(TAG, "update meets, show ongoing meet({})", meet);
                meet.setPosition(1);
                return true;
            }
            if (meet.canSend()) {
                delay[0] = Math.min(delay[0], msUntilHidden(meet, now));
                meet.setPosition(2);
                return true;
            }
            if (meet.hasLastMessageTime() && meet.getRemainingCount() <= now) {
                Log.d(TAG, "update meets, show ongoing JBH meet({})", meet);
                meet.setPosition(1);
                return true;
            }
            if (meet.hasLastMessageTime())
                delay[0] = Math.min(delay[0], msUntilShown(meet, now));
            Log.d(TAG, "update meets, ignore meet({}), JBH without reached reminder", meet);
            return false;
        }
        // From here on the start time is still ahead, which is what keeps the helpers called below
        // positive.
        if (meet.getStartTime() <= now) {
            Log.d(TAG, "update meets, ignore meet({}), schedule time expired", meet);
            return false;
        }
        if (meet.canSend()) {
            delay[0] = Math.min(delay[0], msUntilHidden(meet, now));
            meet.setPosition(2);
            return true;
        }
        // End time already reached: shown at position 1 only with a last message time, with a
        // rerun timed for the start time.
        if (meet.getEndTime() <= now) {
            if (meet.isCanLoadMore()) {
                Log.d(TAG, "update meets, ignore meet({}), dismissed", meet);
                return false;
            }
            if (!meet.hasLastMessageTime()) {
                Log.d(TAG, "update meets, ignore meet({}), schedule time up without reminder", meet);
                return false;
            }
            delay[0] = Math.min(delay[0], msUntilOngoingHidden(meet, now));
            meet.setPosition(1);
            return true;
        }
        // End time still ahead: without a last message time the meet stays hidden until the end
        // time; otherwise it shows at position 0 once getRemainingCount is behind now.
        if (!meet.hasLastMessageTime()) {
            delay[0] = Math.min(delay[0], msUntilShownOngoing(meet, now));
            return false;
        }
        if (meet.getRemainingCount() < now) {
            delay[0] = Math.min(delay[0], msUntilReminderRefresh(meet, now));
            meet.setPosition(0);
            return true;
        }
        delay[0] = Math.min(delay[0], msUntilShown(meet, now));
        return false;
    }

    /**
     * Rebuilds displayedMeets from the cache using one timestamp for every check, so all wrappers
     * are judged against the same instant.
     */
    private void updateMeetList() {

        Log.d(TAG, "update meets, count={}", meetWrappersById.size());
        displayedMeets.clear();
        final long now = System.currentTimeMillis();
        final long[] delay = new long[]{Long.MAX_VALUE};
        for (MeetWrapper meet : meetWrappersById.values()) {
            // Hidden wrappers are judged only through their session-key group in the next loop.
            if (meet.isHidden()) {
                continue;
            }
            if (filterMeet(meet, now, delay)) {
                displayedMeets.add(meet);
            }
        }
        // Sets iterate in end-time order, so each group shows at most one wrapper, the first that
        // passes; filterMeet is not called on the ids after it, so their times do not shape the
        // next rerun.
        for (TreeSet<String> binders : idsByGroup.values()) {
            for (String id : binders) {
                MeetWrapper meet = meetWrappersById.get(id);
                if (meet == null) {
                    continue;
                }
                if (filterMeet(meet, now, delay)) {
                    displayedMeets.add(meet);
                    break;
                }
            }
        }
        Log.d(TAG, "update meets, meets({})  displaying...", displayedMeets);
        if (view != null) {
            // A copy is passed so later clears of displayedMeets do not change the list the view
            // holds.
            view.showItems(new ArrayList<>(displayedMeets));
        }
        // Removing first leaves at most one pending rerun; when no check produced a finite time,
        // nothing is scheduled.
        if (0 < delay[0] && delay[0] < Long.MAX_VALUE) {
            Log.d(TAG, "update meets, final refresh in {}ms", delay[0]);
            AppExecutors.mainHandler().removeCallbacks(refreshRunnable);
            AppExecutors.mainHandler().postDelayed(refreshRunnable, delay[0]);
        }
    }

    private void refreshIfAttached() {
        if (view != null) {
            updateMeetList();
        }
    }

    /**
     * Milliseconds until the start time, or Long.MAX_VALUE if it has passed; in filterMeet it is
     * reached only with the start still ahead and the end time passed.
     */
    private static long msUntilOngoingHidden(MeetWrapper meet, long now) {
        long delay = meet.getStartTime() - now;
        Log.d(TAG, "update meets, ongoing meet({}) will be hidden in {}ms", meet, delay);
        if (delay <= 0) {
            return Long.MAX_VALUE;
        }
        return delay;
    }

    private void showProgress() {
        BaseView view = this.view;
        if (view != null)
            view.showProgress();
    }

    private void hideProgress() {
        BaseView view = this.view;
        if (view != null)
            view.hideProgress();
    }

    /**
     * Milliseconds until the end time, or Long.MAX_VALUE once it has passed.
     */
    private static long msUntilShownOngoing(MeetWrapper meet, long now) {
        long delay = meet.getEndTime() - now;
        Log.d(TAG, "update meets, ignore meet({}), will be shown ongoing in {}ms", meet, delay);
        if (delay <= 0) {
            return Long.MAX_VALUE;
        }
        return delay;
    }

    /**
     * Reruns at the next whole hour or minute of time left, so a countdown can tick: 2h 5m 3s
     * (7503000 ms) gives 303000; 90000 gives 30000; 45000 stays 45000. A remainder of 0 yields
     * Long.MAX_VALUE.
     */
    private static long msUntilReminderRefresh(MeetWrapper meet, long now) {
        long delay = meet.getEndTime() - now;
        if (delay > DateUtils.HOUR_IN_MILLIS) {
            delay %= DateUtils.HOUR_IN_MILLIS;
        } else if (delay > DateUtils.MINUTE_IN_MILLIS) {
            delay %= DateUtils.MINUTE_IN_MILLIS;
        }
        Log.d(TAG, "update meets, remind meet({}) will be refresh in {}ms", meet, delay);
        if (delay <= 0) {
            return Long.MAX_VALUE;
        }
        return delay;
    }

    /**
     * Milliseconds until getRemainingCount, used as a timestamp here, or Long.MAX_VALUE when it is
     * not ahead.
     */
    private static long msUntilShown(MeetWrapper meet, long now) {
        long delay = meet.getRemainingCount() - now;
        Log.d(TAG, "update meets, ignore meet({}), will be shown in {}ms", meet, delay);
        if (delay <= 0) {
            return Long.MAX_VALUE;
        }
        return delay;
    }

    /**
     * Lower positions come first. Within a position, 0 puts the larger getRemainingCount first, 1
     * the larger max count (paged) or end time, and 2 puts wrappers without pending items first;
     * remaining ties go to the larger total count.
     */
    private static int compareMeets(MeetWrapper m1, MeetWrapper m2) {
        if (m1.getPosition() < m2.getPosition()) {
            return -1;
        }
        if (m1.getPosition() > m2.getPosition()) {
            return 1;
        }
        int r = 0;
        if (m1.getPosition() == 0) {
            r = Long.compare(m2.getRemainingCount(), m1.getRemainingCount());
        } else if(m1.getPosition() == 1) {
            r = Long.compare(m2.isPaged() ? m2.getMaxCount() : m2.getEndTime(),
                m1.isPaged() ? m1.getMaxCount() : m1.getEndTime());
        } else {
            if (m1.hasPending() && !m2.hasPending()) {
                return 1;
            }
            if (!m1.hasPending() && m2.hasPending()) {
                return -1;
            }
        }
        if (r != 0) {
            return r;
        }
        r = Long.compare(m2.getTotalCount(), m1.getTotalCount());
        if (r != 0) {
            return r;
        }
        // Never returning 0 means the TreeSet treats no two wrappers as equal, so every wrapper
        // that passes the filter is kept.
        return -1;
    }

    /**
     * Fetches at most once a day; Math.abs also throttles when the clock has moved back, and
     * lastRefreshTime of 0 lets the first call through.
     */
    private void refreshMeetData() {
        final long now = System.currentTimeMillis();
        if (Math.abs(now - lastRefreshTime) < DateUtils.DAY_IN_MILLIS) {
            Log.d(TAG, "refreshMeetData cancelled, last refreshed at {}", DateTimeUtils.formatDateTime(lastRefreshTime));
            return;
        }
        Log.d(TAG, "retrieveMeetList...");
        // Window runs from one day back to 30 days ahead; the success callback replaces the whole
        // cache instead of merging.
        meetManager.fetchPagesBetween(now - DateUtils.DAY_IN_MILLIS, now + DateUtils.DAY_IN_MILLIS * 30, new ResultListener<Collection<UserBoard>>() {

            @Override
            public void onSuccess(Collection<UserBoard> binders) {
                Log.d(TAG, "retrieveMeetList, count={}", binders);
                displayedMeets.clear();
                idsByGroup.clear();
                meetWrappersById.clear();
                // Set only on success, so a failed fetch is retried the next time the view becomes
                // visible.
                lastRefreshTime = now;
                for (UserBoard binder : binders) {
                    addMeet(binder);
                }
                updateMeetList();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.d(TAG, "retrieveMeetList failed, code={}, msg={}", errorCode, errorMsg);
            }
        });
    }

    private long lastRefreshTime = 0;

    /**
     * Ids leave the sets before the wrapper leaves the map because compareIds looks wrappers up in
     * the map; with the entry gone first, remove could not locate the id.
     */
    private void removeMeet(UserBoard meet) {
        for (TreeSet<String> set : idsByGroup.values()) {
            set.remove(meet.getId());
        }
        meetWrappersById.remove(meet.getId());
    }

    /**
     * A page that is not a UserBinder is rebuilt from its object and item ids. The wrapper is put
     * in the map before its id joins a group set because the set's comparator reads the map; a
     * repeated id replaces the old wrapper and only logs a warning.
     */
    private void addMeet(UserBoard meet) {
        MeetWrapper mw = MeetWrapper.create(meet instanceof UserBinder ? (UserBinder) meet : new UserBinder(meet.getObjectId(), meet.getItemId()));
        MeetWrapper was = meetWrappersById.put(meet.getId(), mw);
        if (was != null) {
            Log.w(TAG, "addMeetWrapper, two meets has same item id, new={}, old={}", mw, was);
        }
        if (mw.isHidden()) {
            String key = mw.getSessionKey();
            TreeSet<String> ids = idsByGroup.get(key);
            if (ids == null) {
                ids = new TreeSet<>(idComparator);
                idsByGroup.put(key, ids);
            }
            ids.add(meet.getId());
        }

    }

    /**
     * Cleared and refilled on each updateMeetList; a rebuild is needed to reflect any cache
     * change.
     */
    private final TreeSet<MeetWrapper> displayedMeets = new TreeSet<>(meetComparator);
    private final HashMap<String, MeetWrapper> meetWrappersById = new HashMap<>();
    /**
     * Session key to ids of hidden wrappers, ordered by compareIds; only hidden wrappers are
     * grouped.
     */
    private final ArrayMap<String, TreeSet<String>> idsByGroup = new ArrayMap<>();

    @Override
    public void addItem(MeetWrapper meet) {
        if (view != null) {
            view.showProgress();
        }
        // Like the other meet actions below, the list is rebuilt only on success; on error only
        // the progress indicator is hidden.
        meetManager.archivePage(meet.getBinder(), new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                hideProgress();

                updateMeetList();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
            }
        });
    }

    @Override
    public void setPageCount(int type) {
        if (type == currentMode) {
            Log.w(TAG, "set mode from {} to {}", currentMode, type);
            return;
        }
        Log.d(TAG, "set mode from {} to {}", currentMode, type);
        currentMode = type;
        if (modeHandler != null) {
            modeHandler.detachListener();
        }
        switch (type) {
            case 200:
                // Each handler takes the view current at this moment, which is why attachView
                // stores the view before it sets the first mode.
                modeHandler = new ChatListPresenter(view, searchResults);
                break;
            case 300:
                modeHandler = new ChatGroupingLoader(view, searchResults);
                break;
            case 400:
                modeHandler = new GroupedChatListPresenter(view, searchResults,
                        ApplicationDelegate.getStringResource(StringRes.group_title));
                break;
            default:
                modeHandler = new ChatSearchPresenter(view, searchResults);
                break;
        }
        searchResults.setListener(modeHandler);
    }

    @Override
    public void updateItemTime(MeetWrapper meet, long time) {
        if (view != null) {
            view.showProgress();
        }
        meetManager.movePage(meet.getBinder(), time, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void data) {
                hideProgress();

                updateMeetList();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
            }
        });
    }

    @Override
    public void setFilterListener(ChatWrapper wrapper) {
        showProgress();
        UserBinder binder = wrapper.getSession();
        chatController.pinItem(binder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void o) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read successfully!", binder.getBoardId());
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Mark chat[id={}] as read failed!", binder.getBoardId());
            }
        });
        // Notifications for the board are cancelled at once, without waiting for pinItem to
        // succeed.
        NotificationCleaner.getInstance().cancelBinderNotifications(binder.getBoardId());
    }

    @Override
    public void removeItem(MeetWrapper meet) {
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startMeet(), a meet in progress!");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        UserBinder binder = meet.getBinder();
        MeetManager.getInstance().startScheduledMeetDefault(binder, null, new MeetManager.StartListener() {
            @Override
            public void onStarted(String s) {
                // The second flag is the binder's host-video setting only for legacy sessions and
                // false otherwise.
                MeetManager.getInstance().setMeetFlagsFrom(true, new MeetSessionInfo(binder).isLegacy() ? (binder.isHostVideoOn()) : false);
                if (view != null) {
                    view.showTitle(s);
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setItemFlag(String keyword, boolean loadMore) {
        Log.d(TAG, "search: keyword={}, loadMore={}", keyword, loadMore);
        // An empty keyword clears results only when a search is active, avoiding a needless clear.
        if (keyword.isEmpty()) {
            if (!this.searchResults.getKeyword().isEmpty()) {
                searchResults.clearSearch();
            }
        } else {
            // A fresh search cancels the previous one by id and starts a new id, so late results
            // of the old search are not merged.
            if (!loadMore) {
                searchOffset = 0;
                if (!TextUtils.isEmpty(searchId)){
                    searchManager.cancelSearch(searchId);
                }
                searchId = UUID.randomUUID().toString();
                searchRequest = new ItemSearchService.SearchCriteria(searchId);
                this.showProgress();
            } else if (searchRequest == null) {
                searchRequest = new ItemSearchService.SearchCriteria(searchId);
            }

            ChatListModePresenter handler = modeHandler;
            // handler.getPageSize() needs a mode to be set, which attachView does.
            searchRequest.withKeyword(keyword).withPageNumber(searchOffset).withPageSize(handler.getPageSize()).withCategory("member").withDataSource("timeline_boards");
            searchManager.searchItems(searchRequest, new ResultListener<ItemSearchService.SearchResult>() {
                @Override
                public void onSuccess(ItemSearchService.SearchResult result) {
                    hideProgress();
                    if (result == null) {
                        return;
                    }
                    // The handler is captured at request time; results that arrive after a mode
                    // switch are dropped.
                    if (handler != modeHandler)
                        return;
                    searchOffset += result.getTotalCount();
                    searchResults.search(keyword, result.getItems(), !loadMore);
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    if (view != null) {
                        // Errors are toasted only for a fresh search; failed load-more requests
                        // just hide progress.
                        if (!loadMore) {
                            view.showToast(errorMsg);
                        }
                        view.hideProgress();
                    }
                    Log.e(TAG, "errorCode==" + errorCode + ",message=" + errorMsg);
                }
            });
        }
    }
    
    @Override
    public void attachView(TimelineListView view) {
        this.view = view;

        Log.d(TAG, "retrieve UserBinder list...");
        binderManager.attachOwner(this);
        binderManager.addListener(archivedListener);

        contactManager.attachOwner(this);
        contactManager.addListener(searchResults);

        meetManager.fetchAllPages(null);
        MeetEventBus.register(this);
        // Mode 100 falls to the default case and starts with a ChatSearchPresenter.
        setPageCount(100);
    }

    @Override
    public void detachView() {
        MeetEventBus.unregister(this);
        destroy();
    }

    @Override
    public void setFilter(FilterData filterData) {
        Log.d(TAG, "set filter {}", filterData);
        ChatListModePresenter handler = modeHandler;
        if (handler != null) {
            handler.applyFilter(filterData);
        }
    }

    @Override
    public void addMember(UserBinder meet) {
        if (MeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + meet.getMeetSessionKey());
        if (TextUtils.isEmpty(meet.getMeetSessionKey()))
            return;
        if (view != null) {
            view.showProgress();
        }
        MeetManager.getInstance().joinMeetById(meet.getMeetSessionKey(), new MeetManager.JoinListener() {
            @Override
            public void onError(int code, String message) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onJoined(String s) {
                MeetManager.getInstance().setMeetFlagsFrom(true, false);
                if (view != null) {
                    view.showTitle(s);
                    view.hideProgress();
                }
            }

            // Nothing is done while waiting, so progress stays shown until the join succeeds or
            // fails.
            @Override
            public void onWaiting(MeetManager.JoinState joinState) {
            }
        }, null);
    }

    @Override
    public void showItem(MeetWrapper meet) {
        showProgress();
        UserBinder binder = meet.getBinder();
        // Recurring meets are accepted through a copy from createRecurrentCopy, not the cached
        // binder.
        if (binder.isRecurringMeet()) {
            binder = binder.createRecurrentCopy();
        }
        meetManager.lockPage(binder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();

                updateMeetList();
                if (view != null) {
                    view.setTotalCount(StringRes.meet_accepted);
                }
                Log.i(TAG, "Accept meet[id={}] successfully!", meet.getBinder().getBoardId());
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Accept meet[id={}] failed!", meet.getBinder().getBoardId());
            }
        });
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        switch (event.getType()) {
            // Only these two event types rebuild the list; all others are ignored.
            case 257:
            case 259:
                updateMeetList();
                break;
        }
    }

    @Override
    public void destroy() {
        // Cancelling the rerun first keeps a queued refresh from running after the state below is
        // cleared.
        AppExecutors.mainHandler().removeCallbacks(refreshRunnable);

        // Nulling the view makes pending service callbacks skip all view updates.
        view = null;
        binderManager.detachOwner(this);
        contactManager.detachOwner(this);
        chatController.clearCache();
        this.meetManager.close();

        displayedMeets.clear();
        idsByGroup.clear();
        meetWrappersById.clear();
        // Resetting these lets the next visible call fetch again and the next attach set its mode
        // anew.
        lastRefreshTime = 0;
        currentMode = -1;

        searchManager.cleanup();
    }

    @Override
    public void setVisible(boolean visible) {
        // Becoming visible clears legacy notifications and asks for a refresh, which
        // refreshMeetData throttles to once a day.
        if (visible) {
            NotificationCleaner.getInstance().clearAllLegacy();
        }
        if (visible) {
            this.refreshMeetData();
        }
    }

    @Override
    public void removeMember(UserBinder meet) {
        // No call is started during a system phone call; the view only gets a subtitle.
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "joinMeet: in system phone call, cannot start/join call");
            if (view != null) {
                view.showSubtitle(ApplicationDelegate.getStringResource(StringRes.phone_call_in_progress));
            }
            return;
        }
        showProgress();
        MeetSessionInfo sessionInfo = new MeetSessionInfo(meet);
        MeetManager.getInstance().joinAudioCall(sessionInfo, new ResultCallback<CallSession>() {
            @Override
            public void onSuccess(CallSession callSession) {
                Log.i(TAG, "joinAudioCall: completed");
                CallManager.getInstance().setCall(callSession);

                hideProgress();

                Bundle args = new Bundle();
                // The peer user travels in the Bundle under "call_peer_user" to the screen opened
                // with the session.
                args.putParcelable("call_peer_user", new UserItem(meet.getItem()));

                if (view != null) {
                    view.openItem(sessionInfo, args);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                hideProgress();
            }
        });
    }

    @Override
    public void hideItem(MeetWrapper meet) {
        showProgress();
        UserBinder binder = meet.getBinder();
        if (binder.isRecurringMeet()) {
            binder = binder.createRecurrentCopy();
        }
        meetManager.deletePage(binder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();

                updateMeetList();
                if (view != null) {
                    view.setTotalCount(StringRes.meet_declined);
                }
                Log.i(TAG, "Decline meet[id={}] successfully!", meet.getBinder().getBoardId());
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                hideProgress();
                Log.i(TAG, "Decline meet[id={}] failed!", meet.getBinder().getBoardId());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Returns the current mode code, -1 when none is set, rather than a count of items.
        return this.currentMode;
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public FilterData getFilter() {
        return modeHandler.getFilterData();
    }
}
