/*
 * Keeps the calendar's day window and selected date, turns a list of meets into day flags and
 * per-day slots for the view, redraws the view on a five-minute timer, and runs the meet actions.
 * The window runs from mReqStartTime to mReqEndTime. loadPreviousMeets moves it back one 30-day
 * page and then calls the subclass's loadMeets, which passes its results to populateMeets.
 * populateMeets posts every view call to a main-looper Handler and records readiness in a volatile
 * flag. bindModel must run before deleteMeet or shareMeet do anything, and destroy stops the timer
 * and closes the meet service.
 */
package app.calendar;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.chat.item.DatedFlag;
import app.chat.item.MeetingSlot;
import app.kit.ApplicationDelegate;
import app.meet.impl.MeetSessionInfo;
import app.meet3.UserMeetsInteractor;
import app.meet3.VendorMeetService;
import app.model.UserBoard;
import app.model.UserBinder;
import app.ui.base.BasePresenter;
import app.ui.listener.ResultCallback;
import app.util4.BoardMeetUtil;
import app.util4.DateStringUtils;
import call.CallSession;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;
import query.BinderQuery;

/**
 * The calendar presenter's common part: the window of days loaded (mReqStartTime to mReqEndTime,
 * paged back 30 days at a time), the selected date, turning loaded meets into day sections and
 * slots for the view, and the meet actions. Subclasses load the meets of the window.
 */
public abstract class AbstractCalendarPresenter extends BasePresenter<CalendarView, Void> implements CalendarPresenter {

    protected static final String LOG_TAG = "CalendarPresenter";

    /** Days of one page. */
    private static final int PAGE_DAYS = 30;

    /** Days after today the calendar lists. */
    private static final int WINDOW_DAYS = 365;

    /** How often the shown meets are redrawn (their states follow the clock) while visible. */
    private static final long AUTO_REFRESH_INTERVAL = 5 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * The loaded window in epoch millis. The day loop in populateMeets treats the start as
     * inclusive and the end as exclusive, and a previous page ends where the current one starts.
     */
    protected long mReqStartTime;
    protected long mReqEndTime;
    protected Date mSelectedDate = new Date();
    protected VendorMeetService meetService;

    /**
     * Bound to the main looper, so the refresh timer and the view updates run on the UI thread
     * whatever thread calls in.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written by populateMeets and read by isReady; volatile makes the write visible across
     * threads. It turns true on a refresh load and no shown code sets it back to false.
     */
    private volatile boolean ready;

    /**
     * Reposts itself after each run, so once started it fires every five minutes until
     * stopAutoRefresh or destroy removes it. With no view attached it only skips the redraw and
     * keeps the chain going.
     */
    private final Runnable autoRefresh = new Runnable() {
        @Override
        public void run() {
            if (view != null) {
                view.onRefreshRequested();
            }
            mainHandler.postDelayed(this, AUTO_REFRESH_INTERVAL);
        }
    };

    @Override
    public void bindModel(Void model) {
        // Must happen before deleteMeet or shareMeet, which do nothing while meetService is null.
        meetService = new UserMeetsInteractor();
    }

    @Override
    public void startAutoRefresh() {
        // Clears any pending run first, so calling start twice leaves one timer chain instead of
        // two.
        mainHandler.removeCallbacks(autoRefresh);
        mainHandler.postDelayed(autoRefresh, AUTO_REFRESH_INTERVAL);
    }

    @Override
    public void stopAutoRefresh() {
        mainHandler.removeCallbacks(autoRefresh);
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void destroy() {
        // Stops the timer before releasing the service so no queued refresh fires after teardown.
        // Nulling the service turns later deleteMeet and shareMeet calls into no-ops.
        stopAutoRefresh();
        if (meetService != null) {
            meetService.close();
            meetService = null;
        }
        super.destroy();
    }

    /** millis moved back by the given number of days. */
    protected long shiftDays(long millis, int days) {
        // The multiplication widens days to long, so 30 days subtracts 2,592,000,000 ms. It counts
        // fixed 24-hour days, so across a daylight-saving change the result is an hour off local
        // midnight.
        return millis - days * DateUtils.DAY_IN_MILLIS;
    }

    protected long getTodayStartMillis() {
        // Local midnight of today in the default time zone, the anchor for the window and for what
        // counts as past.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public long getWindowEndMillis() {
        // Fixed at 365 days after today's midnight; populateMeets drops meets whose sort time is
        // later than this.
        return getTodayStartMillis() + WINDOW_DAYS * DateUtils.DAY_IN_MILLIS;
    }

    @Override
    public Date getSelectedDate() {
        return mSelectedDate;
    }

    @Override
    public void setSelectedDate(Date date) {
        mSelectedDate = date;
    }

    @Override
    public void getTitle() {
        if (view != null) {
            // The flags show month and year without the day of month, so the title names the
            // selected date's month.
            view.showDateTitle(DateUtils.formatDateTime(ApplicationDelegate.getContext(), mSelectedDate.getTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
        }
    }

    @Override
    public void loadPreviousMeets(boolean refresh) {
        // The new page ends exactly where the old one began, so pages adjoin without overlap. For
        // example, a window starting at S becomes the range from S minus 30 days to S.
        mReqEndTime = mReqStartTime;
        mReqStartTime = shiftDays(mReqStartTime, PAGE_DAYS);
        Log.d(LOG_TAG, "loadPreviousMeets: start={}, end={}", mReqStartTime, mReqEndTime);
        loadMeets(refresh);
    }

    /**
     * Shows the loaded meets on the main thread: on a refresh the days of the whole window and its
     * meets replace what is shown; otherwise they go before it as an earlier page.
     */
    protected void populateMeets(List<UserBinder> meets, final boolean refresh) {
        // Copied into a new list so sorting never touches the caller's list, and a null list
        // counts as empty.
        final List<UserBinder> sorted = new ArrayList<>();
        if (meets != null) {
            sorted.addAll(meets);
        }
        // Ascending by BoardMeetUtil's sort time; the firstItem count below depends on this order.
        Collections.sort(sorted, (m1, m2) -> Long.compare(BoardMeetUtil.getSortTime(m1), BoardMeetUtil.getSortTime(m2)));

        final List<MeetingSlot> items = new ArrayList<>();
        final List<String> meetDays = new ArrayList<>();
        for (UserBinder meet : sorted) {
            long millis = BoardMeetUtil.getSortTime(meet);
            // A meet past the window end gets no slot and does not flag its day.
            if (millis > getWindowEndMillis()) {
                continue;
            }
            String dateString = DateStringUtils.formatDate(millis);
            items.add(new MeetingSlot(DateStringUtils.parseDate(dateString), dateString, meet));
            // Each slot's day string is collected so the day loop below can flag days with at
            // least one meet.
            meetDays.add(dateString);
        }

        final List<DatedFlag> dates = new ArrayList<>();
        long today = getTodayStartMillis();
        int todayPos = 0;
        // A refresh lays out days through at least the 365-day window end. A previous page lays
        // out only its own range, up to the old start.
        long end = refresh ? Math.max(mReqEndTime, getWindowEndMillis()) : mReqEndTime;
        Calendar cursor = Calendar.getInstance();
        cursor.setTimeInMillis(mReqStartTime);
        // Steps by calendar day, not by fixed millis, so each step lands on the next local day.
        // The loop adds nothing when start is not before end.
        for (long day = mReqStartTime; day < end; cursor.add(Calendar.DAY_OF_MONTH, 1), day = cursor.getTimeInMillis()) {
            String dateString = DateStringUtils.formatDate(day);
            // Counts the days before today to give today's strip position. With a start 30 whole
            // local days before today's midnight, datePos comes out as 30.
            if (day < today) {
                todayPos++;
            }
            dates.add(new DatedFlag(DateStringUtils.parseDate(dateString), meetDays.contains(dateString)));
        }
        // Relies on the sort: past slots come first, so counting up to the first slot on or after
        // today gives the index of today's first meet, or the slot count when every slot is past.
        int firstItem = 0;
        for (MeetingSlot slot : items) {
            if (slot.getDate().getTime() >= today) {
                break;
            }
            firstItem++;
        }
        final int datePos = todayPos;
        final int itemPos = firstItem;
        // Only a refresh marks the presenter ready; previous-page loads leave the flag as it is.
        if (refresh) {
            ready = true;
        }
        mainHandler.post(() -> {
            // The view may detach between the post and its run; the lists are then dropped.
            if (view == null) {
                return;
            }
            if (refresh) {
                view.showDateSections(dates, datePos);
                view.showScheduledItems(items, itemPos);
            } else {
                // An earlier page is handed over with positions of 0, since it goes before what is
                // shown.
                view.showPreviousSections(dates, 0);
                view.showPreviousItems(items, 0);
            }
            // Called after either branch, so the view learns that loading finished for refreshes
            // and pages alike.
            view.onLoadComplete();
        });
    }

    private static UserBinder toUserBinder(UserBoard meet) {
        // Null passes through as null and a UserBinder is used as is. Any other board is rebuilt
        // as a UserBinder from its object id and item id.
        if (meet == null || meet instanceof UserBinder) {
            return (UserBinder) meet;
        }
        return new UserBinder(meet.getObjectId(), meet.getItemId());
    }

    @Override
    public void joinAudioCall(UserBoard meet) {
        final UserBinder binder = toUserBinder(meet);
        // Progress is hidden on both outcomes of the join.
        showProgress();
        MeetManager.getInstance().joinAudioCall(new MeetSessionInfo(binder), new ResultCallback<CallSession>() {
            @Override
            public void onSuccess(CallSession session) {
                hideProgress();
                if (view != null) {
                    view.showAudioJoined(binder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.w(LOG_TAG, "joinAudioCall: errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError2(message);
            }
        });
    }

    @Override
    public void joinMeet(UserBoard meet) {
        showProgress();
        MeetManager.getInstance().joinMeetById(meet.getMeetSessionKey(), new MeetManager.JoinListener() {
            @Override
            public void onJoined(String sessionKey) {
                hideProgress();
                if (view != null) {
                    view.showMeetLink(sessionKey);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.w(LOG_TAG, "joinMeet: errCode={}, errMsg={}", errCode, errMsg);
                hideProgress();
                // Error 404 gets its own not-found view state; every other error goes through
                // showError2 with the reported message.
                if (errCode == 404) {
                    if (view != null) {
                        view.showMeetNotFound();
                    }
                } else {
                    showError2(errMsg);
                }
            }

            @Override
            public void onWaiting(MeetManager.JoinState state) {
                // A join that ends up waiting only hides the progress; the view gets no other
                // call.
                hideProgress();
            }
        }, null);
    }

    @Override
    public void startScheduledMeet3(UserBoard meet, boolean restart) {
        showProgress();
        MeetManager.getInstance().startScheduledMeet2(toUserBinder(meet), null, restart, new MeetManager.StartListener() {
            @Override
            public void onStarted(String sessionKey) {
                hideProgress();
                if (view != null) {
                    view.showMeetLink(sessionKey);
                }
            }

            @Override
            public void onFailed(int errCode, String errMsg) {
                Log.w(LOG_TAG, "startScheduledMeet: errCode={}, errMsg={}", errCode, errMsg);
                hideProgress();
                showError2(errMsg);
            }
        });
    }

    @Override
    public void deleteMeet(UserBoard meet) {
        // With no bound service (before bindModel or after destroy) the request is skipped;
        // results go to the callback from createCallback.
        if (meetService != null) {
            meetService.deletePage(meet, createCallback(Void.class, LOG_TAG));
        }
    }

    @Override
    public void shareMeet(UserBoard meet, BinderQuery query) {
        if (meetService != null) {
            // Sends the query with the other update arguments null or false, and skips the call
            // when no service is bound.
            meetService.updatePageContent(meet, null, query, false, false, null, createCallback(Void.class, LOG_TAG));
        }
    }
}
