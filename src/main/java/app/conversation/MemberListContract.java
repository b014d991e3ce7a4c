/*
 * Declares the operations a member-list presenter offers, with no behavior of its own. They fall
 * into capability queries (can...), board-kind queries (is...Binder), and UI state setters such as
 * setSearching, setEditing, setVisible and setRefreshing. There are also membership mutations and
 * conversation actions such as leave, rename, delete and notification level.
 */
package app.conversation;

import android.view.View;

import java.util.List;

import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.ui.base.Presenter;

/**
 * InviteSelectionView is the view type and UserBinder is the Presenter's second type argument;
 * setBinder also takes a UserBinder.
 */
public
interface MemberListContract extends Presenter<InviteSelectionView, UserBinder> {
	boolean canAddMembers();

	boolean canRemoveMembers();

	boolean isOwner();

	/**
	 * This is the bulk counterpart of addMember, which takes a single membership.
	 */
	void addMembers(List<GroupMembership> list);

	void removeMember(GroupMembership groupMembership);

	void onShareClick(View view);

	void onAddClick(View view);

	String getSubtitle();

	void setVisible(boolean visible);

	/**
	 * getBinder and getConversation both return a Board, and the contract does not tell them
	 * apart.
	 */
	Board getBinder();

	boolean isMeetBinder();

	boolean isChatBinder();

	boolean isTeamBinder();

	boolean isChannelBinder();

	boolean isRelationBinder();

	boolean isInboxBinder();

	boolean isInviteVisible();

	boolean isSearching();

	boolean isReadOnly();

	boolean canLeave();

	boolean isEditable();

	boolean canDelete();

	void addMember(GroupMembership groupMembership);

	void leave();

	List<GroupMembership> getMembers();

	boolean isSearchEnabled();

	void setSearching(boolean searching);

	String getDescription();

	int getMemberCount();

	void setEditing(boolean editing);

	boolean isEmpty();

	boolean canInviteMembers();

	void refresh();

	void search(String str);

	void setFilter(int filter);

	void reload();

	String getTitle();

    boolean canAdd();
    boolean canSetRoles();
    boolean canSearch();
    boolean isTeamView();
    void showMembers(List<GroupMembership> list);
    void attachHeader(View header);
    boolean isLoading();
    boolean canResendInvite();
    void resendInvitation(View anchor);
    boolean canAddTeams();
    boolean isEmptyState();
    void leaveConversation();
    void deleteConversation();
    Board getConversation();
    void updateNotificationLevel(int level);
    boolean showEmail();
    boolean isMultiSelect();
    String getOwnerName();
    boolean isLoaded();
    boolean isBoardOwner();
    boolean isOwnerFlagged();
    void updateBinderOption(boolean enabled);
    boolean isRegularChat();
    void setRefreshing(boolean accept);
    boolean isFiltered();
    /**
     * removeMember and deleteMember share the same signature; only an implementation gives them
     * distinct meaning.
     */
    void deleteMember(GroupMembership member);
    void loadWebSocketUrl();
    void renameConversation(String name);
    void setBinder(UserBinder b);
    boolean isCompact();
    boolean isShareButtonVisible();
    boolean isAddLabelShown();
    boolean canShowPendingRelation();
    boolean canDuplicate();
    boolean isTitleLocked();
    boolean isRenameBlocked();
    boolean canRename();
    boolean isFeedEntryVisible();
}
