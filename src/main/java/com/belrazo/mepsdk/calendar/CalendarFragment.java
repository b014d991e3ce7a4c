/*
 * Shows the user's meetings as a row of calendar days above a scrolling list of meetings with
 * sticky date headers, and acts as the view for a CalendarPresenter. The presenter pushes data
 * back through the show* callbacks, and the fragment keeps the day row and the list in step:
 * settling the list selects its date in the day row, and picking a day scrolls the list to it. Two
 * touch flags record which side the user last touched, and only that side may drive the other.
 * onCreate builds the presenter and registers a connection listener. onCreateViewLazy finds the
 * views and attaches the presenter, onResume and onPause start and stop auto refresh, and
 * onDestroyView and onDestroy detach and destroy it. Meeting action buttons go through
 * handleButtonClick, which hands off to a host-registered listener when one is set.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.calendar.CalendarPresenter;
import app.calendar.CalendarPresenterImpl;
import app.calendar.DateHeaderBinder;
import app.calendar.ItemViewHolder;
import app.calendar.MemberListAdapter;
import call.CallInfo;
import app.chat.item.DatedFlag;
import app.chat.item.MeetingSlot;
import app.chat.live.MepClientDelegate;
import app.core.UserItem;
import app.kit.ApplicationDelegate;
import app.meet.impl.MeetSessionInfo;
import app.model.Resource;
import app.model.UserBinder;
import app.model.UserProfile;
import query.BinderQuery;
import app.res.ColorRes;
import resourceids.DimenIds;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.StringRes;
import app.sync.SessionManager;
import app.ui.base.BaseListFragment;
import app.ui.listener.Callback;
import app.util4.BinderOpener;
import app.util4.BoardMeetUtil;
import app.util4.DateStringUtils;
import app.util5.MeetUtil;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarFragment extends BaseListFragment
        implements app.calendar.CalendarView, View.OnClickListener, CalendarView.DayListener, CalendarView.DayViewBinder {

    private static final String TAG = "CalendarFragment";
    /**
     * Created in onCreate, attached to the views in initViews, detached in onDestroyView and
     * destroyed in onDestroy. Most callers null-check it before use.
     */
    private CalendarPresenter presenter;
    /**
     * Day row found in initViews. It calls back into this fragment as DayListener (onItemSelected,
     * onTouch) and as DayViewBinder (createViewHolder).
     */
    private CalendarView calendarView;
    private RecyclerView recyclerView;
    private MemberListAdapter calendarAdapter;
    private PopupWindow popupWindow;
    /**
     * Sticky header decoration, rebuilt on each showScheduledItems. Other list updates only clear
     * its cache so the headers are redrawn from the current items.
     */
    private com.gavin.com.library.PowerfulStickyDecoration headerDecoration;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.AdapterDataObserver adapterDataObserver;
    private SessionManager networkStateManager;

    /**
     * One-shot guards for the global layout listeners in showDateSections and showScheduledItems.
     * Each is reset to false when new data arrives and set to true after the first scroll, so
     * later layouts do not snap back.
     */
    private boolean calendarScrolledToToday = false;
    private boolean listScrolledToToday = false;
    /**
     * Set in opposite pairs: a touch on the list enables header selection, and a touch on the day
     * row enables item selection. Only the side the user last touched may move the other one.
     */
    private boolean itemSelectAllowed = false;
    private boolean headerSelectAllowed = false;
    /**
     * Lazy caches in which 0 means "not yet computed", so a call made before the day row has a
     * width is retried later.
     */
    private int columnCount = 0;
    private int itemWidth = 0;
    private int headerHeight = 0;

    private View footerView;

    /**
     * First visible list position last reported to onHeaderSelected. It is reset to -1 in
     * showScheduledItems so the first idle scroll after a reload always reports.
     */
    private int lastHeaderPosition = -1;

    /**
     * The footer is visible only when the adapter holds no meets and the group has meetings
     * enabled. It is called from the adapter data observer on every change, insert and remove.
     */
    private void updateFooterVisibility() {
        if (footerView != null && calendarAdapter != null) {
            final boolean noMeets = calendarAdapter.hasNoMeets();
            int visibility = (noMeets && SessionManager.getInstance().getMessageCache().getGroup().isMeetEnabled())
                    ? View.VISIBLE : View.GONE;
            footerView.setVisibility(visibility);
        }
    }

    /**
     * The tag's actionType picks the branch. Branches 0, 1 and 4 first look for a join listener
     * registered on the client delegate, and if one exists they only notify it and skip the in-app
     * flow. Values other than 0–4 match no case and do nothing.
     */
    private void handleButtonClick(CalendarEventViewHolder.EventTag eventTag) {
        if (eventTag == null) {
            return;
        }
        switch (eventTag.actionType) {
            case 0: {
                Callback<CallInfo> joinMeetListener =
                        ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();

                if (joinMeetListener != null) {
                    Log.i(TAG, "Click join button: notify callback");
                    joinMeetListener.onEvent(null, new MeetSessionInfo(eventTag.event));
                    return;
                }

                // Vendor service type 1 opens the meet's vendor join URL outside the app instead
                // of going through joinMeet.
                if (eventTag.event.getVendorServiceType() == 1) {
                    Log.d(TAG, "joinMeet: join zoom meeting");
                    UiUtils.launchZoomUrl(requireContext(), eventTag.event.getVendorJoinMeetUrl(), true);
                    return;
                }

                joinMeet(eventTag.event);
                break;
            }
            case 1: {
                Callback<CallInfo> joinMeetListener =
                        ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();

                if (joinMeetListener != null) {
                    Log.i(TAG, "Click start button: notify callback");
                    joinMeetListener.onEvent(null, new MeetSessionInfo(eventTag.event));
                    return;
                }

                // Start meet
                if (!MeetUtil.confirmEarlyStart(
                    eventTag.event,
                    getActivity(),
                    (dialog, which) -> onStartMeetConfirmed(eventTag, dialog, which)
                )) {
                    // A true result means a confirmation dialog was shown, and the listener passed
                    // in starts the meet through onStartMeetConfirmed. A false result starts it
                    // right away as a non-restart.
                    startMeet(eventTag.event, false);
                }

                break;
            }
            // Deletion is left to the presenter, which later reports the removal back through
            // showDeletedMeets.
            case 3: {
                if (presenter != null) {
                    presenter.deleteMeet(eventTag.event);
                }
                break;
            }
            case 2: {
                UiUtils.exitFloating();
                break;
            }
            // Same host-listener check as the start branch, but this branch calls startMeet with
            // isRestart true and no early-start confirmation.
            case 4: {
                Callback<CallInfo> joinMeetListener =
                        ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();

                if (joinMeetListener != null) {
                    Log.i(TAG, "Click start button: notify callback");
                    joinMeetListener.onEvent(null, new MeetSessionInfo(eventTag.event));
                    return;
                }

                startMeet(eventTag.event, true);
                break;
            }
        }
    }

    /**
     * Read from resources only while the fragment is added, because getResources needs a host.
     * Before that it returns 0 and tries again on the next call.
     */
    private int getHeaderHeight() {
        if (headerHeight == 0 && isAdded()) {
            headerHeight = getResources().getDimensionPixelSize(DimenIds.c);
        }
        return headerHeight;
    }

    /**
     * The cell width is the day row width divided by the column count, using integer division. For
     * example, 1080 px over 7 columns gives 154 px. With no columns it falls back to the full
     * width. A day row not yet laid out has width 0, which leaves the cache at 0 so the next call
     * recomputes it.
     */
    private int getItemWidth() {
        if (itemWidth == 0 && isAdded()) {
            itemWidth = calendarView.getWidth();
            if (getColumnCount() != 0) {
                itemWidth = itemWidth / getColumnCount();
            }
        }
        return itemWidth;
    }

    /**
     * The column count is how many cells of the resource width fit in the day row, rounded down.
     * For example, 1080 / 150 gives 7. While the row is still unmeasured this is 0 and is
     * recomputed later.
     */
    private int getColumnCount() {
        if (columnCount == 0 && isAdded()) {
            columnCount = calendarView.getWidth() /
                    getResources().getDimensionPixelSize(DimenIds.d);
        }
        return columnCount;
    }

    /**
     * For vendor service type 1, the vendor join URL is first sent as an invitation to the meet's
     * original board, and then the vendor start URL is opened. All other meets start through the
     * presenter.
     */
    private void startMeet(UserBinder meet, boolean isRestart) {
        if (meet.getVendorServiceType() == 1) {
            Log.d(TAG, "handleStartMeet: start zoom meeting");
            MeetUtil.sendZoomInvitationToWorkspace(
                requireContext(),
                meet.getMeetOriginalBoardId(),
                meet.getVendorJoinMeetUrl(),
                null
            );
            UiUtils.launchZoomUrl(requireContext(), meet.getVendorStartMeetUrl(), false);
            return;
        }

        startMeetViaPresenter(meet, isRestart);
    }

    /**
     * Hook View
     */
    private void initViews() {
        // Runs from onCreateViewLazy after the content layout is set, since every view here is
        // looked up in that layout.
        calendarView = (CalendarView) findViewById(IdRes.Jk);
        Log.d(TAG, "initViews: mCalendarView={}, this={}", calendarView, this);

        calendarView.setViewHolderInterface(this);
        calendarView.setListener(this);

        footerView = findViewById(IdRes.ca);
        // Setup RecyclerView
        recyclerView = (RecyclerView) findViewById(IdRes.Lk);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // Every touch that reaches the list marks the list as the driving side. It returns false
        // so the events still go to the list normally.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
                headerSelectAllowed = true;
                itemSelectAllowed = false;
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // refresh the list once scrolling has stopped
                if ((newState == 0) && (calendarAdapter != null)) {
                    calendarAdapter.notifyDataSetChanged();
                }
            }
        });

        calendarAdapter = new MemberListAdapter(getActivity(), this);
        recyclerView.setAdapter(calendarAdapter);
        // When scrolling goes idle (state 0), the first visible position is passed to
        // onHeaderSelected, but only when it differs from the last one reported. This way a
        // settled list moves the day-row selection to that item's date once.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == 0) {
                    RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
                    if (manager instanceof LinearLayoutManager) {
                        int position = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                        if (position != lastHeaderPosition) {
                            lastHeaderPosition = position;
                            onHeaderSelected(lastHeaderPosition);
                        }
                    }
                }
            }
        });

        // Keeps the empty-state footer in line with adapter contents. It is registered right after
        // the adapter is created, so the first setItems already triggers it.
        adapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateFooterVisibility();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateFooterVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateFooterVisibility();
            }
        };
        calendarAdapter.registerAdapterDataObserver(adapterDataObserver);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(IdRes.ls);
        // Pull-to-refresh sets the selected date to the first day currently in the day row, then
        // asks the presenter for earlier meets. If the day row has no data, the selected date is
        // left unchanged.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) {
                    if ((calendarView != null) && (calendarView.getDataList() != null)
                            && !calendarView.getDataList().isEmpty()) {
                        presenter.setSelectedDate(calendarView.getDataList().get(0).getDate());
                    }
                    presenter.loadPreviousMeets(false);
                }
            }
        });

        // Black is used as the fallback when the theme attribute cannot be resolved.
        int color = com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.m, 0xff000000);
        swipeRefreshLayout.setColorSchemeColors(color);

        // The presenter is attached last so that any callbacks it makes find every view already
        // set up.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Joining is refused while the device is in a phone call, and a message is shown instead.
     * Otherwise the presenter joins the audio call and reports back through showAudioJoined.
     */
    private void startCall(UserBinder binder) {
        if (AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
            MXAlertDialog.showMessage(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringResource(StringRes.ur), null);
            return;
        }

        presenter.joinAudioCall(binder);
    }

    /**
     * Presenter callback after joinAudioCall. The binder's item is passed as the call peer, and
     * the audio call screen opens with that bundle.
     */
    @Override
    public void showAudioJoined(UserBinder binder) {
        if (binder == null) {
            return;
        }

        final Bundle args = new Bundle();
        args.putParcelable("call_peer_user", new UserItem(binder.getItem()));
        MeetSessionInfo info = new MeetSessionInfo(binder);
        Navigator.navigateToAudioCall(getContext(), info, args);
    }

    /**
     * The checks run in order. A meet already in progress blocks the join with a toast. After the
     * binder picker is shown, BinderOpener may handle the meet itself and end the flow. Otherwise,
     * meets with the call flag join as an audio call and all others join through the presenter.
     */
    private void joinMeet(UserBinder meet) {
        if (meet == null) {
            return;
        }

        if (MeetManager.isMeetInProgress()) {
            MeetUtil.showMeetStatusToast(true);
            return;
        }
        MeetUtil.showBinderPicker(meet);
        if (BinderOpener.openUserBinder(meet, getContext())) {
            return;
        }
        if (meet.isMxCallFlagOn()) {
            startCall(meet);
        } else if (presenter != null) {
            presenter.joinMeet(meet);
        }
    }

    /**
     * Opens the meet's recording URL when the meet has a recording resource with a non-empty URL.
     * Otherwise nothing happens.
     */
    private void copyMeetingInfo(CalendarEventViewHolder.EventTag eventTag) {
        if (eventTag == null) {
            return;
        }
        UserBinder binder = eventTag.event;
        if (binder == null) {
            return;
        }
        final Resource recordResource = binder.getMeetRecordResource();
        if (recordResource != null) {
            String recordUrl = recordResource.getUrl();
            if (!TextUtils.isEmpty(recordUrl)) {
                UiUtils.openUrlCheckingMov(ApplicationDelegate.getContext(), recordUrl);
            }
        }
    }

    private void selectCalendarDate(Date date) {
        if (presenter != null && calendarView != null) {
            calendarView.selectDate(date);
        }
    }

    /**
     * Scrolls the list so the slot for the date sits at the top with no offset. A position outside
     * the adapter's range, such as a negative one, is ignored.
     */
    private void scrollListToDate(final Date date) {
        if (calendarAdapter != null && presenter != null) {
            int position = calendarAdapter.findPositionForDate(date);
            if (position >= 0 && position < calendarAdapter.getItemCount()) {
                ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .scrollToPositionWithOffset(position, 0);
            }
        }
    }

    private void startMeetViaPresenter(UserBinder meet, boolean isRestart) {
        if (presenter != null) {
            presenter.startScheduledMeet3(meet, isRestart);
        }
    }

    /**
     * Each time the page becomes visible, it asks the presenter for the title and refreshes the
     * list and its headers.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (presenter != null) presenter.getTitle();
            onRefreshRequested();
        }
    }

    /**
     * Makes sure the adapter has a today header before notifying, and clears the header cache so
     * sticky headers are rebuilt from the updated items.
     */
    @Override
    public void onRefreshRequested() {
        if (calendarAdapter != null) {
            calendarAdapter.ensureTodayHeader();
            calendarAdapter.notifyDataSetChanged();
        }
        if (headerDecoration != null) {
            headerDecoration.clearCache();
        }
    }

    @Override
    public void onLoadComplete() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Moves both the day row selection and the list to the same date.
     */
    @Override
    public void showDateRange(Date currentDate) {
        selectCalendarDate(currentDate);
        scrollListToDate(currentDate);
    }

    /**
     * Falls back to the current time when no presenter exists.
     */
    public Date getCurrentDate() {
        return presenter != null ? presenter.getSelectedDate() : new Date();
    }

    @Override
    public void showPreviousSections(List<DatedFlag> datedFlagList, int totalPast) {
        if (calendarView != null) {
            calendarView.addPreviousDays(datedFlagList, totalPast);
        }
    }

    /**
     * Replaces the whole list. The old decoration is removed before the new one is added, so only
     * one sticky header layer is ever attached.
     */
    @Override
    public void showScheduledItems(List<MeetingSlot> meetingSlots, int totalCount) {
        lastHeaderPosition = -1;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (headerDecoration != null) {
            recyclerView.removeItemDecoration(headerDecoration);
        }

        headerDecoration = com.gavin.com.library.PowerfulStickyDecoration.Builder.init(new com.gavin.com.library.listener.PowerGroupListener() {
            @Override
            public String getGroupName(int position) {
                // Items that share a label share one sticky header. Positions out of range return
                // null, so no header is drawn for them.
                if (calendarAdapter.getItemCount() > position && position >= 0) {
                    return calendarAdapter.getItemAt(position).getLabel();
                } else {
                    return null;
                }
            }

            @Override
            public View getGroupView(int position) {
                // Each header is inflated fresh and bound at the list's current width.
                // Out-of-range positions get no view.
                if (calendarAdapter.getItemCount() > position && position >= 0) {
                    final int width = recyclerView.getWidth();
                    final View headerView = getActivity().getLayoutInflater()
                            .inflate(LayoutRes.y9, null, false);
                    DateHeaderBinder binder = new DateHeaderBinder(getActivity());
                    binder.bind(headerView, calendarAdapter.getItemAt(position), width);
                    return headerView;
                }
                return null;
            }
        }).setGroupHeight(UiUtils.dpToPx(getActivity(), 30.0F)).setGroupBackground(com.google.android.material.color.MaterialColors.getColor(requireContext(), ColorRes.p, 0)).build();

        recyclerView.addItemDecoration(headerDecoration);
        calendarAdapter.setItems(meetingSlots);
        calendarAdapter.sortItems();
        // The total count is kept on the list's view tag.
        recyclerView.setTag(totalCount);
        listScrolledToToday = false;
        // After the new items are laid out, the list scrolls once to the presenter's selected
        // date. The listener stays registered, but the flag turns later layouts into no-ops until
        // the next reload resets it.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!listScrolledToToday) {
                            scrollListToDate(presenter.getSelectedDate());
                            listScrolledToToday = true;
                        }
                    }
                });
    }

    /**
     * Appends earlier meets without rebuilding the decoration. Only the header cache is cleared.
     */
    @Override
    public void showPreviousItems(List<MeetingSlot> scheduledlist, int totalPast) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (calendarAdapter != null) {
            calendarAdapter.addItems(scheduledlist, totalPast);
            calendarAdapter.notifyDataSetChanged();
        }

        if (headerDecoration != null) {
            headerDecoration.clearCache();
        }

    }

    /**
     * The day row is filled inside post so that it already has a width, which getColumnCount
     * needs.
     */
    @Override
    public void showDateSections(final List<DatedFlag> datedFlagList, int totalFuture) {
        Log.d(TAG, "setCalendarListItems listDays = " + datedFlagList.size()
                + " / position = " + totalFuture);
        calendarView.setTag(totalFuture);
        calendarView.post(new Runnable() {
            @Override
            public void run() {
                // Appends columnCount - 1 placeholder entries built with DatedFlag(true) to the
                // caller's list. For example, 7 columns add 6 entries, and 0 or 1 columns add
                // none.
                for (int i = 0; i < getColumnCount() - 1; i++) {
                    datedFlagList.add(new DatedFlag(true));
                }
                calendarView.setDatas(datedFlagList);
                calendarScrolledToToday = false;
                calendarView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // Selects the presenter's date once after the new days are laid
                                // out, the same way as the list's one-shot scroll.
                                if (!calendarScrolledToToday) {
                                    selectCalendarDate(presenter.getSelectedDate());
                                    calendarScrolledToToday = true;
                                }
                            }
                        });
            }
        });
    }

    @Override
    public void showMeetUpdated(UserBinder meet) {
        onMeetItemClick(meet);
    }

    @Override
    public void showInvitees(BinderQuery query) {
        // ignore
    }

    @Override
    public void showLoading() {
        ProgressDialogManager.showMessage(
                getActivity(), ApplicationDelegate.getStringResource(StringRes.Vn));
    }

    /**
     * Adds newly created meets. A meet that sorts after the presenter's window end is skipped,
     * and the remaining meets are still added before the notify, sort and header refresh below.
     */
    @Override
    public void showCreatedMeets(List<UserBinder> meets) {
        Log.d(TAG, "notifyItemsAdded: mCalendarView={}, this={}", calendarView, this);
        // addDay and addItem are called with false inside the loop, and the day row and adapter
        // are notified once after it.
        for (UserBinder meet : meets) {
            long millis = BoardMeetUtil.getSortTime(meet);
            if (millis > presenter.getWindowEndMillis()) {
                continue;
            }
            // Round-tripping through the formatted string reduces the time to whatever formatDate
            // keeps. Meets whose times format the same therefore map to one day entry.
            String dateString = DateStringUtils.formatDate(millis);
            Date date = DateStringUtils.parseDate(dateString);
            if (calendarView != null) {
                boolean hasSet = false;
                List<DatedFlag> currentDatedFlags = calendarView.getDataList();
                if (currentDatedFlags != null) {
                    for (int i = 0; i < currentDatedFlags.size(); i++) {
                        DatedFlag datedFlag = currentDatedFlags.get(i);
                        // Days are matched by their formatted strings rather than by Date
                        // equality, so a matching existing day is marked active instead of being
                        // added again.
                        if ((datedFlag.getDate() != null) &&
                                TextUtils.equals(DateStringUtils.formatDate(datedFlag.getDate().getTime()),
                                        DateStringUtils.formatDate(date.getTime()))) {
                            datedFlag.setActive(true);
                            hasSet = true;
                            break;
                        }
                    }
                }
                if (!hasSet) {
                    // A day not yet in the row is added already marked active.
                    calendarView.addDay(new DatedFlag(date, true), false);
                }

            }
            if (calendarAdapter != null) {
                calendarAdapter.addItem(new MeetingSlot(date, dateString, meet), false);
            }
        }
        if (calendarView != null) {
            calendarView.notifyDaysAdded();
        }
        if (calendarAdapter != null) {
            calendarAdapter.ensureTodayHeader();
            calendarAdapter.sortItems();
        }
        if (headerDecoration != null) {
            headerDecoration.clearCache();
        }
    }

    @Override
    public void showUpdatedMeets(List<UserBinder> meets) {
        if (meets != null) {
            for (UserBinder meet : meets) {
                long millis = BoardMeetUtil.getSortTime(meet);
                String dateString = DateStringUtils.formatDate(millis);
                Date date = DateStringUtils.parseDate(dateString);
                String value = null;
                if (calendarAdapter != null) {
                    value = calendarAdapter.updateItem(meet, false);
                }
                if ((value != null) && (value.length() > 0) && (calendarView != null)) {
                    calendarView.clearDay(value, false);
                }
                if ((calendarView != null) && millis <= presenter.getWindowEndMillis()) {
                    boolean hasSet = false;
                    List<DatedFlag> currentDatedFlags = calendarView.getDataList();
                    if (currentDatedFlags != null) {
                        for (int i = 0; i < currentDatedFlags.size(); i++) {
                            DatedFlag datedFlag = currentDatedFlags.get(i);
                            if ((datedFlag.getDate() != null) &&
                                    TextUtils.equals(DateStringUtils.formatDate(datedFlag.getDate().getTime()),
                                            DateStringUtils.formatDate(date.getTime()))) {
                                datedFlag.setActive(true);
                                hasSet = true;
                                break;
                            }
                        }
                    }
                    if (!hasSet) {
                        calendarView.addDay(new DatedFlag(date, true), false);
                    }
                }
                if (millis > presenter.getWindowEndMillis()) {
                    calendarAdapter.removeItem(meet, false);
                    continue;
                }
                if (!calendarAdapter.containsMeet(meet)) {
                    calendarAdapter.addItem(new MeetingSlot(date, dateString, meet), false);
                }
            }
        }
        if (calendarView != null) {
            calendarView.notifyDaysChanged();
        }
        if (calendarAdapter != null) {
            calendarAdapter.ensureTodayHeader();
            calendarAdapter.sortItems();
        }
        if (headerDecoration != null) {
            headerDecoration.clearCache();
        }
    }

    /**
     * As in showCreatedMeets, a meet past the window end is skipped, and the sort, scroll and
     * notifications that follow still run.
     */
    @Override
    public void showDeletedMeets(List<UserBinder> meets) {
        for (UserBinder meet : meets) {
            long millis = BoardMeetUtil.getSortTime(meet);
            if (millis > presenter.getWindowEndMillis()) {
                continue;
            }
            String value = null;
            if (calendarAdapter != null) {
                value = calendarAdapter.removeItem(meet, false);
            }
            if ((value != null) && (value.length() > 0) && (calendarView != null)) {
                calendarView.clearDay(value, false);
            }
        }
        if (calendarAdapter != null) {
            calendarAdapter.ensureTodayHeader();
            calendarAdapter.sortItems();
            scrollListToDate(getCurrentDate());
        }
        if (calendarView != null) {
            calendarView.notifyDaysChanged();
        }
        if (headerDecoration != null) {
            headerDecoration.clearCache();
        }
    }

    @Override
    public void showDateTitle(String title) {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).updateTitleForFragment(title, CalendarFragment.class);
        }
    }

    @Override
    public void showMeetLink(String value) {
        Bundle args = new Bundle();
        Navigator.navigateToLiveMeet(getContext(), args);
    }

    @Override
    public void showMeetNotFound() {
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(StringRes.ff).setMessage(StringRes.Ep).setPositiveButton(StringRes.u6, null).setCancelable(false);
        builder.show();
    }

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        super.onCreateViewLazy(savedInstanceState);
        super.setContentLayout(LayoutRes.f2);
        Log.d(TAG, "onCreateViewLazy()");
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 133) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                boolean joinMeetFlag = data.getBooleanExtra("join_meer_flag", false);

                if (presenter != null) {
                    final UserBinderVO vo = (UserBinderVO) org.parceler.Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                    if (vo != null) {
                        if (joinMeetFlag) {
                            joinMeet(vo.toUserBinder());
                        } else {
                            boolean flag = data.getBooleanExtra("start_meet_is_restart_flag", false);
                            presenter.startScheduledMeet3(vo.toUserBinder(), flag);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onAttach(Context paramActivity) {
        super.onAttach(paramActivity);
        Log.d(TAG, "onAttach");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (IdRes.xl == id) {
            final UserBinder binder = (UserBinder) view.getTag();
            // Meets open their details. The two board types open the scheduled workspace screen or
            // a chat. Any other binder does nothing.
            if (binder.isMeet()) {
                onMeetItemClick((UserBinder) view.getTag());
            } else if (binder.isBoardType500()) {
                startActivity(ScheduledWorkspaceDetailsActivity.createIntent(getActivity(), binder));
            } else if (binder.isBoardType100()) {
                OpenChat openChat = new OpenChat(getActivity(), null);
                openChat.execute(binder);
            }
        } else if (IdRes.btn_primary == id || IdRes.btn_secondary == id || IdRes.tv_join == id) {  // meet action button
            handleButtonClick((CalendarEventViewHolder.EventTag) view.getTag());
        } else if (IdRes.bD == id || IdRes.wg == id) {
            copyMeetingInfo((CalendarEventViewHolder.EventTag) view.getTag());
        } else if (IdRes.V3 == id) {  // Share button
            UserBinder meet = (UserBinder) view.getTag();
            // The share target is the board owner. The email is used when it is non-empty,
            // otherwise the user id. With no owner, an empty query is sent.
            BinderQuery query = new BinderQuery();
            UserProfile mp = meet.getBoard().getOwner();
            if (mp != null) {
                if (!TextUtils.isEmpty(mp.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(mp.getEmail());
                    query.setEmails(emails);
                } else {
                    List<String> users = new ArrayList<>();
                    users.add(mp.getUserId());
                    query.setUserIds(users);
                }
            }

            if (presenter != null) {
                presenter.shareMeet(meet, query);
            }
        }
    }

    /**
     * Dialog listener for the early-start confirmation. The dialog and button arguments are not
     * used, and it always starts the meet as a non-restart.
     */
    private void onStartMeetConfirmed(CalendarEventViewHolder.EventTag eventTag, DialogInterface dialog, int which) {
        startMeet(eventTag.event, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() : savedInstanceState:" + savedInstanceState);
        presenter = new CalendarPresenterImpl();
        presenter.bindModel(null);
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);
        networkStateManager = SessionManager.getInstance();
        networkStateManager.addConnectionListener(networkStateListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if (presenter != null) {
            presenter.destroy();
        }
        ProgressDialogManager.dismissForContext(getActivity());
        networkStateManager.removeConnectionListener(networkStateListener);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView()");
        if (presenter != null) {
            presenter.detachView();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
        if (presenter != null) {
            presenter.stopAutoRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        if (presenter != null) {
            presenter.startAutoRefresh();
        }
    }

    /**
     * A view listener registered on the client delegate takes precedence. Otherwise the details
     * screen opens, using the adapter's restart state for the meet.
     */
    public void onMeetItemClick(UserBinder meet) {
        Callback<CallInfo> viewMeetListener =
                ((MepClientDelegate) MepClient.getClientDelegate()).getViewMeetListener();

        if (viewMeetListener != null) {
            Log.i(TAG, "Click meet item: notify callback");
            viewMeetListener.onEvent(null, new MeetSessionInfo(meet));
        } else {
            boolean isRestarting = calendarAdapter.isRestarting(meet);
            MeetUtil.openMeetDetailsForRestart(getActivity(), this, meet, isRestarting);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        icepick.Icepick.saveInstanceState(this, outState);
    }

    /**
     * Acts only while the list is the driving side. It selects the item's date in the day row and
     * stores it as the presenter's selected date.
     */
    public void onHeaderSelected(int position) {
        if (presenter != null && headerSelectAllowed) {
            Log.d(TAG, "onHeaderSelect position = " + position);
            if (calendarAdapter != null) {
                MeetingSlot item = calendarAdapter.getItemAt(position);
                if (item != null) {
                    Date itemDate = item.getDate();
                    selectCalendarDate(itemDate);
                    presenter.setSelectedDate(itemDate);
                }
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        if (presenter != null && itemSelectAllowed) {
            Log.d(TAG, "onItemSelect position = " + position);
            DatedFlag dayItem = calendarView.getDataList().get(position);
            if (dayItem != null) {
                Date dayDate = dayItem.getDate();
                if (dayDate != null) {
                    scrollListToDate(dayDate);
                    presenter.setSelectedDate(dayDate);
                }
            }
        }
    }

    @Override
    public void onTouch(View v, MotionEvent event) {
        headerSelectAllowed = false;
        itemSelectAllowed = true;
    }

    @Override
    public ItemViewHolder createViewHolder(ViewGroup viewGroup, int position) {
        View anchorView = LayoutInflater.from(getActivity()).inflate(LayoutRes.L8, viewGroup, false);
        return new CalendarDayViewHolder(getActivity(), anchorView, getItemWidth(), getHeaderHeight(),
                new CalendarDayViewHolder.DayClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (calendarView != null) {
                            headerSelectAllowed = false;
                            itemSelectAllowed = true;
                            calendarView.selectPosition(position);
                        }
                    }
                });
    }

    /**
     * After a reconnect, it loads the next meets only when the presenter reports it is not ready,
     * and does nothing while disconnected.
     */
    private final SessionManager.ConnectionListener networkStateListener = connected -> {
        Log.d(TAG, "onNetworkStateChanged connected={}", connected);
        if (connected && presenter != null && !presenter.isReady()) {
            Log.d(TAG, "onNetworkStateChanged loadFirstPage isMeetStateUpToDate()={}", presenter.isReady());
            presenter.loadNextMeets();
        }
    };

}
