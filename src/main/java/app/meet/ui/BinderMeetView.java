/*
 * The screen contract that BinderMeetPresenter drives. It adds to FeedView ways to show and clear
 * the member and participant lists, set the owner, report removals and errors, show history,
 * update joinability and close the screen.
 */
package app.meet.ui;

import java.util.List;

import app.actionobject.FeedView;
import app.model.GroupMembership;
import app.model.KeyValuePair;
import app.model.UserProfile;
import app.model.Resource;

public interface BinderMeetView extends FeedView {
    void clearMeetList();

    void finishView();

    void onMeetDeleted();

    void setOwner(GroupMembership groupMembership);

    void showError(int i, String str);

    void showHistory(List<KeyValuePair> list);

    void showLoading();

    void showMeetList(List<UserProfile> list);

    void showMemberRemoved(String str);

    void showParticipants(List<Resource> list, boolean editable);

    void showRemoveError();

    void updateJoinable(boolean joinable);
}
