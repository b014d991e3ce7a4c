/*
 * Callbacks for the team detail screen: the team's info, a page of members with a see-more flag
 * and total count, user binders, and presence updates.
 */
package app.contacts;

import java.util.List;

import app.ui.base.BaseView;

import app.model.BizGroupMember;
import app.model.Group;
import app.model.UserBinder;

public interface TeamDetailView extends BaseView {

    void showTeamInfo(Group team);

    void showMembers(List<BizGroupMember> members, boolean displaySeemoreBtn, int totalCount);

    void showUserList(List<UserBinder> userList);

    void onPresenceUpdated(List<BizGroupMember> teams);
}
