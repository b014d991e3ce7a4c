/*
 * Screen callbacks MeetRosterPresenter drives: member lists, progress state, session-full errors,
 * and meet-start and invite completion.
 */
package app.calendar;

import java.util.List;

import app.chat.item.ContactInfo;
import app.model.UserProfile;
import app.ui.base.BaseView;

public interface RosterView extends BaseView {
    void closeRoster();

    void hideLoading();

    void onInvitesSent();

    void onMeetStarted(UserProfile userProfile);

    void refreshMembers(List<ContactInfo> list);

    void setMembers(List<ContactInfo> list);

    void showLoading();

    void showSessionFullError();
}
