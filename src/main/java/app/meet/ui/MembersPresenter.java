/*
 * Presenter contract for the member-list fragment, adding a restart flag, a presence query for
 * given items, and adding a membership.
 */
package app.meet.ui;

import java.util.List;

import app.model.GroupMembership;
import app.model.UserBinder;
import app.ui.base.Presenter;

public interface MembersPresenter extends Presenter<MemberView, UserBinder> {
    void setRestartFlag(boolean restartFlag);

    void queryPresence(List<MemberItem> members);

    void addMember(GroupMembership membership);
}
