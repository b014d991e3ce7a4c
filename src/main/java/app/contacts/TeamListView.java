/*
 * Declares the callbacks that a team list presenter uses to drive its screen. They cover loading
 * state, full and filtered items, chat list replace, append and remove, coded error messages,
 * presence updates and two team lists.
 */
package app.contacts;

import java.util.Collection;
import java.util.List;

import app.meet3.PresenceInteractor;
import app.ui.base.BaseView;

import app.model.Group;
import app.model.UserProfile;

public interface TeamListView extends BaseView {

    void setLoading(boolean loading);

    void setListItems(List<? extends UserProfile> items);

    void showChatList(List<? extends UserProfile> chatList, boolean animate);

    void appendChats(List<? extends UserProfile> chatitems);

    void removeChat(UserProfile m);

    void showErrorMessage(int errorCode, String message);

    void showFilteredChats(List<? extends UserProfile> list);

    void updatePresence(Collection<PresenceInteractor.PresenceData> presenceList);

    void updateTeams(List<Group> teams, List<Group> teamsOwenby);

}
