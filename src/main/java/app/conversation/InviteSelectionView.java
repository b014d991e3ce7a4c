/*
 * Declares the callbacks through which other code drives a screen that lists members, pending
 * members and bots, shows invite and archive controls, and reports loading, errors and binder
 * updates. It extends BaseView and holds no state or logic of its own; each method asks the
 * implementing screen to redraw or react.
 */
package app.conversation;

import android.content.DialogInterface;
import android.view.View;

import java.util.List;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;

import app.ui.base.BaseView;

public interface InviteSelectionView extends BaseView {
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

    /**
     * count and pendingCount are counts passed alongside the lists for display. The lists are not
     * resized to match them.
     */
    void showMembers(List<GroupMembership> members, int count, List<GroupMembership> pending, int pendingCount);

    /**
     * Bots arrive as one list with a separate display count, as members do in showMembers, but
     * with no pending list.
     */
    void showBots(List<GroupMembership> bots, int count);

    void onBinderUpdated(UserBinder binder, boolean invited);

    void setLoading(boolean loading);
}
