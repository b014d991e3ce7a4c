/*
 * Screen contract that BaseMembersPresenter drives: it can close, show members, settings and
 * binder info, and refresh presence or its content.
 */
package app.meet.ui;

import java.util.List;

import app.chat.item.ContactInfo;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.ui.base.BaseView;

public interface MembersView extends BaseView {

    void close();

    void showMembers(List<GroupMembership> drafts);

    void showMeetSettings(Board meetSettings);

    void showBinderInfo(UserBinder binder, boolean isPaid);

    void updatePresence(List<ContactInfo> entries);

    void setEditMode(boolean editMode);

    void refresh();

    void onRecurrentMeetFetched();
}
