/*
 * View contract for showing contact lists, with one call for team members and one for user
 * profiles.
 */
package app.contacts;

import app.model.BizGroupMember;
import app.model.UserProfile;
import app.ui.base.BaseView;

import java.util.List;

public interface ContactListView extends BaseView {
    void showTeams(List<BizGroupMember> teams);

    void showContacts(List<? extends UserProfile> userList);
}
