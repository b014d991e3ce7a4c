/*
 * Contract for a presenter that drives a ScheduleView with a Long start time as its model. It adds
 * meeting scheduling, presence lookup and capability checks.
 */
package app.calendar;

import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.ui.base.Presenter;

import java.util.List;

/**
 * SchedulePresenter: used to schedule meets
 */
public interface SchedulePresenter extends Presenter<ScheduleView, Long> {
    void scheduleMeeting(MeetingInfo meetingInfo, List<ContactInfo> users, UserBinder userBinder, List<GroupMembership> groupMembershipList);

    boolean isSyncEnabled();

    void queryPresence(List<ContactInfo> contacts);

    boolean canSchedule();

    boolean canJoinMeet();
}
