package app.conversation;

import java.util.List;

import app.model.GroupMembership;
import app.model.UserProfile;
import app.ui.base.BaseView;

/** The screen a MemberListPresenter publishes a board's member rows to. */
interface MemberListView extends BaseView {

    /** Redraws the rows whose presence was refreshed; null redraws from what the view holds. */
    void showPendingMembers(List<? extends UserProfile> members);

    /** Shows the sorted member rows and the member count to display. */
    void showMembersWithCount(List<GroupMembership> members, int count);
}
