package app.calendar;

import java.util.Date;

import app.model.UserBoard;
import app.ui.base.Presenter;
import query.BinderQuery;

/**
 * Presenter of the calendar: loads the meets of a window of days (and earlier pages), and starts,
 * joins, answers and shares them.
 */
public interface CalendarPresenter extends Presenter<CalendarView, Void> {

    /** Loads the first page around today. */
    void loadNextMeets();

    void loadMeets(boolean refresh);

    /** Loads the page of days before the loaded window. */
    void loadPreviousMeets(boolean refresh);

    Date getSelectedDate();

    void setSelectedDate(Date date);

    /** Meets after this time are outside the loaded window. */
    long getWindowEndMillis();

    /** Shows the title of the selected date. */
    void getTitle();

    void joinAudioCall(UserBoard meet);

    void joinMeet(UserBoard meet);

    void startScheduledMeet3(UserBoard meet, boolean restart);

    /** Answers the meet invitation (the interactor's deletePage request). */
    void deleteMeet(UserBoard meet);

    /** Invites the users of the query to the meet. */
    void shareMeet(UserBoard meet, BinderQuery query);

    /** Redraws the meets every few minutes while the screen shows, so their states stay current. */
    void startAutoRefresh();

    void stopAutoRefresh();

    /** True once the meets of the window have been shown. */
    boolean isReady();
}
