package app.calendar;

import java.util.Date;
import java.util.List;

import app.chat.item.DatedFlag;
import app.chat.item.MeetingSlot;
import app.model.UserBinder;
import app.ui.base.BaseView;
import query.BinderQuery;

/**
 * The calendar screen as its presenter drives it: the strip of days (sections), the meets listed
 * by day (items), pages of earlier days, meets created, updated or removed, and where a started or
 * joined meet goes.
 */
public interface CalendarView extends BaseView {

    void showLoading();

    void onLoadComplete();

    void onRefreshRequested();

    /** A meet was started or joined: opens the live meet. */
    void showMeetLink(String link);

    /** The days of the loaded window; scrollToPos is the count of days from the selected one on. */
    void showDateSections(List<DatedFlag> dates, int scrollToPos);

    /** The meets of the loaded window, one slot each, labelled by day. */
    void showScheduledItems(List<MeetingSlot> items, int scrollToPos);

    /** Days of an earlier page, put before the ones shown. */
    void showPreviousSections(List<DatedFlag> dates, int firstItemPos);

    /** Meets of an earlier page, put before the ones shown. */
    void showPreviousItems(List<MeetingSlot> items, int pos);

    /** The audio call of the meet was joined: opens the call screen. */
    void showAudioJoined(UserBinder meet);

    void showMeetNotFound();

    void showDateTitle(String title);

    void showDateRange(Date start);

    void showInvitees(BinderQuery query);

    void showCreatedMeets(List<UserBinder> meetList);

    void showUpdatedMeets(List<UserBinder> meetList);

    void showDeletedMeets(List<UserBinder> meetList);

    void showMeetUpdated(UserBinder meet);
}
