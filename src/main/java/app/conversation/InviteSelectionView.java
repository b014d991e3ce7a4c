package app.conversation;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;

import app.ui.base.BaseView;

/**
 * View contract for choosing members to invite. The presenter drives selection, footer and dialogs
 * through these calls.
 */
public interface InviteSelectionView extends BaseView {
    void startOperation();

    void openBinder(UserBinder binder, boolean closeInteractionView);

    void finishOperation();

    void showOperationError(int errorCode);

    void showAlertDialog(int buttonLabel, DialogInterface.OnClickListener l);

    void updateToolbar(boolean readOnly);

    void showSelectAll(boolean visible, boolean selectAllChecked);

    /**
     * size and groupSize are counts passed alongside the lists for display. The lists are not
     * resized to match them.
     */
    void showContacts(List<GroupMembership> groups, int size, List<GroupMembership> nonGroupUsers, int groupSize);

    void showUsers(List<? extends UserProfile> users);

    void setAllSelected(boolean selected);


    void showBinder(Board board);

    void showSelectedList();

    void hideSelectedList();

    void addSelectedView(View view);

    void removeSelectedViews();

    void showInviteOptions();

    void hideInviteOptions();

    void showInviteMessage(String s);

    /**
     * The footer reflects pending additions and the number of removals.
     */
    void updateFooter(List<GroupMembership> adds, int removesSize);

    void hideFooter();

    void updateArchiveButton(boolean checked, boolean enabled);

    void showConfirmDialog(int type, DialogInterface.OnClickListener listener);

    void updateInviteButtons();

    void copyInviteLink(String link);

    void updateRelationPending(boolean pending);

    void setBadgeCount(int badgeCount);

    void updatePermissionView();

    void updateCreateButton(Board currentUser);

    void refreshAdapters(List<? extends UserProfile> members);

    void openBinderDetails(View v);

    void onReload();

    void updateInviteVisibility();

    void updateHeader();

    void onArchiveSuccess();

    void showErrorToast();

    void updateWelcomeVisibility();

    void showMembers(List<GroupMembership> members, int count, List<GroupMembership> pending, int pendingCount);

    void showBots(List<GroupMembership> bots, int count);

    void onBinderUpdated(UserBinder binder, boolean invited);

    void setLoading(boolean loading);
}
