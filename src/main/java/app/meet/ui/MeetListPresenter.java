/*
 * The contract for a presenter that works on one UserBinder's meeting through a MembersView. It
 * builds contact entries from memberships, creates and updates meetings and their repeats from a
 * MeetingInfo plus contact and membership lists, reports state such as loading, ended, repeatable
 * and editable, and handles int-coded actions and statuses.
 */
package app.meet.ui;

import java.util.List;
import java.util.Map;

import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;

import app.model.GroupMembership;
import app.model.UserBinder;

import app.ui.base.Presenter;

public interface MeetListPresenter extends Presenter<MembersView, UserBinder> {
    List<ContactInfo> buildMeetEntries(List<GroupMembership> list);

    void deleteNormalMeet();

    String getBinderId();

    List<GroupMembership> getMeetList();

    boolean isLoading();

    boolean isMeetEnded();

    boolean isRepeatChanged(MeetingInfo meetingInfo);

    boolean isRepeatable();

    void onActionSelected(int i);

    void onMeetCreated(MeetingInfo meetingInfo, List<ContactInfo> list, List<GroupMembership> list2);

    void onMeetUpdate(MeetingInfo meetingInfo, List<ContactInfo> list, List<GroupMembership> list2, int i);

    void onRepeatMeetUpdated(MeetingInfo meetingInfo, List<ContactInfo> list, List<ContactInfo> list2, List<GroupMembership> list3);

    void showEntries(List<ContactInfo> list);

    void showExtraInfo(Map<String, String> map);

    void showStatus(int i);

    boolean canEdit();
}
