package app.conversation;

import android.content.DialogInterface;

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

    /** Tells of a failed member change by its error code, with a retry button that repeats it. */
    void showOptionDialog(int errorCode, DialogInterface.OnClickListener retryListener);

    /** Tells that the board has an owner delegate, who takes over what the removed member owned. */
    void showOwnerCap();
}
