/*
 * Drives a conversation settings screen: it keeps a UserBinder snapshot and a Board model, listens
 * to an ApiClient for load and membership events, and pushes member lists and permission state to
 * an InviteSelectionView. setBinder must run before attachView, which resets upToDate and calls
 * fetchProfile. The binderListener callbacks then set upToDate and fetch members, onMembersLoaded
 * sorts them into binderMembers and otherMembers, and rebuildMemberList merges those with teams,
 * sorts them and hands them to the view. Most permission checks read the Board once upToDate is
 * true and the UserBinder before that. destroy removes the sync, EventBus, relation and presence
 * listeners and resets the relation interactor and pin cache.
 */
package app.conversation;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;
import app.chat.live.MEPChat;
import app.chat.live.MepClientDelegate;
import app.chat3.Chat;
import app.chat3.ChatController;
import app.chat.model.ChatItem;
import androidx.collection.ArraySet;
import app.config.DomainConfig;
import app.core.KeyValueCache;
import app.core.TermsManager;
import app.meetings.model.BusEvent;
import feature.FeatureToggles;
import app.local.LocalBoardStore;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.model.Board;
import app.model.FeedItem;
import app.model.GroupMembership;
import app.model.KeyValueEntry;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.res.FeatureConfig;
import app.res.FeatureFlags;
import app.res.MepClient;
import res.ClientDelegate;
import app.res.MepClientInternal;
import app.sync.ContactManager;
import app.sync.ItemChangeListener;
import app.sync.PagedChangeListener;
import app.sync.PinCache;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.sync.UserRelationManager;
import app.ui.base.BaseView;
import app.util4.BoardMeetUtil;
import com.belrazo.util.Log;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import session.ServiceLocator;

/**
 * Besides the member-list contract, the presenter receives ApiClient load callbacks (onLoaded,
 * onSaved, onDeleted), batch callbacks that grow or shrink the team list, and presence list
 * changes.
 */
public class ConversationSettingsPresenter implements MemberListContract,
        ApiClient.LoadListener, ApiClient.BatchObserver, PresenceManager.PresenceListListener {
    /**
     * The list last passed to showMembers; onPresenceListChanged writes presence status into these
     * same entries, so the adapters pick it up on refresh.
     */
    List<GroupMembership> members;

    /**
     * Null before attachView and after detachView; the callbacks check it before use, and many
     * copy it into a local first so the check and the calls that follow use the same reference.
     */
    InviteSelectionView view;
    /**
     * Set by setBinder. Checks read it while upToDate is false, and several methods dereference it
     * without a null check, so setBinder must come first.
     */
    UserBinder binder;
    /**
     * Created in setBinder holding only the board id. Checks switch from binder to this Board once
     * upToDate turns true.
     */
    Board conversation;
    /**
     * The relation of a relation chat, looked up in setBinder; kept so destroy can unsubscribe
     * binderStatusListener and so resendInvitation can read its email.
     */
    private UserRelation board;
    private ContactManager boardSubscription;
    private RelationInteractorImpl attachmentManager;
    /**
     * Pin cache for this board id, built in setBinder; its size seeds the badge count and destroy
     * clears it and sets it to null.
     */
    private PinCache memberObserver;
    /**
     * Badge count: starts at the pin cache size when the binder loads, then feedItemListener adds
     * or subtracts the size of each change.
     */
    private int memberCount;
    /**
     * True when the entry "API_BELRAZO_SOCIAL_SUSPENDED" reads "1"; it blocks canAdd and can make
     * refreshActions show the pending-relation state.
     */
    private boolean socialSuspended;

    /**
     * False until onDisconnected or onOnlineChanged fires; attachView resets it. It picks whether
     * checks read conversation (true) or binder (false).
     */
    private boolean upToDate = false;

    /**
     * Accepted members from the last listing; its size is the total count handed to the view.
     */
    private final List<GroupMembership> binderMembers = new ArrayList<>();
    /**
     * Extra rows taken from the board's own member and invitee lists, filtered in onMembersLoaded
     * by chat kind.
     */
    private final List<GroupMembership> otherMembers = new ArrayList<>();
    /**
     * Set in setBinder from the current user's teams flag. When true, rows marked as coming from a
     * team are hidden and the entries of teams are shown in their place.
     */
    private boolean showTeams = true;
    /**
     * Replaced whole by subscribeTeams and changed in place by the batch callbacks, so it is not
     * final.
     */
    private List<GroupMembership> teams = new ArrayList<>();
    /**
     * Set from the current user's own row in onMembersLoaded (its isFromTeam flag); when true,
     * canLeave and canDelete both return false.
     */
    private boolean wasDeleted = false;

    /**
     * Registered on binderService in the constructor. Each callback maps a binder event to view
     * refreshes or member reloads; the log text differs from the method names, so go by the
     * handler bodies.
     */
    private final ApiClient.EventListener2 binderListener =
            new ApiClient.FullListenerAdapter() {
                @Override
                public void onReset() {
                    Log.d("ConversationSettings", "onBinderDeleted");
                    if (view != null) {
                        view.onReload();
                    }
                }

                @Override
                public void onConnected() {
                    Log.d("ConversationSettings", "onBinderUpdated");
                    if (view != null) {
                        view.updateInviteButtons();
                        view.updateHeader();
                        view.updatePermissionView();
                        refreshActions();
                        view.updateCreateButton(conversation);
                        view.updateInviteVisibility();
                    }
                }

                @Override
                public void onDisconnected() {
                    Log.d("ConversationSettings", "onBinderUpToDate");
                    upToDate = true;

                    reloadMembers(false);
                    autoAcceptBinder(binder);
                }

                @Override
                public void onOnlineChanged(boolean isOnline) {
                    Log.d(
                        "ConversationSettings",
                        "onBinderLoadSuccess, upToDate={}",
                        isOnline);
                    upToDate = true;
                    binderService.listSubscriptions(
                        new ResultListener<List<KeyValueEntry>>() {
                            @Override
                            public void onSuccess(List<KeyValueEntry> entries) {
                                updateSocialSuspended(entries);
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                            }
                        });
                    // memberObserver is set in setBinder, so this callback expects setBinder to
                    // have run; the badge starts at the cache's current size and later changes
                    // adjust it.
                    memberObserver.addListener(feedItemListener);
                    memberCount = memberObserver.retrieve().size();

                    if (view != null) {
                        view.setBadgeCount(memberCount);
                    }

                    autoAcceptBinder(binder);

                    if (view != null) {
                        view.updateInviteButtons();
                        view.updateHeader();
                        view.updatePermissionView();
                        view.updateInviteVisibility();
                        view.updateWelcomeVisibility();
                        // loadMembers lists through listFavorites, while reloadMembers uses
                        // listItems; both end in onMembersLoaded.
                        loadMembers();
                        if (showTeams) {
                            subscribeTeams();
                        }
                        refreshActions();
                        view.updateCreateButton(conversation);
                    }
                }

                @Override
                public void onItemsLoaded(List<GroupMembership> items) {

                    Log.d("ConversationSettings", "onBinderMembersUpdated()");
                    InviteSelectionView v = view;
                    if (v != null) {
                        v.updateInviteButtons();
                    }

                    reloadMembers(false);
                    refreshActions();
                }

                @Override
                public void onItemsUpdated(List<GroupMembership> items) {
                    Log.d("ConversationSettings", "onBinderMembersCreated()");
                    reloadMembers(false);
                }

                @Override
                public void onItemsRemoved(List<GroupMembership> items) {
                    Log.d("ConversationSettings", "onBinderMembersDeleted()");

                    boolean isLeft = false;
                    for (GroupMembership next : items) {
                        if (next.isSelf()) {
                            isLeft = true;
                            break;
                        }
                    }

                    Log.d("ConversationSettings", "isLeft = {}", isLeft);
                    reloadMembers(isLeft);
                }
            };
    /**
     * Sort order: verified rows first; then blocked before unblocked; among two blocked rows, one
     * that is neither active nor a team member comes before one that is; everything else goes by
     * display name ignoring case. Example: blocked A active and blocked B inactive gives
     * compare(A, B) = 1, so B is listed first.
     */
    private final Comparator<MemberItem> memberComparator =
            new Comparator<MemberItem>() {
                @Override
                public int compare(MemberItem me1, MemberItem me2) {
                    if (me1.isVerified() != me2.isVerified()) return me1.isVerified() ? -1 : 1;
                    if (me1.isBlocked() && !me2.isBlocked()) {
                        return -1;
                    } else if (!me1.isBlocked() && me2.isBlocked()) {
                        return 1;
                    } else if (me1.isBlocked() && me2.isBlocked()) {
                        if ((me1.isMemberActive() || me1.isTeamMember())
                                && !me2.isMemberActive()
                                && !me2.isTeamMember()) {
                            return 1;
                        } else if ((!me1.isMemberActive() && !me1.isTeamMember())
                                && (me2.isMemberActive() || me2.isTeamMember())) {
                            return -1;
                        }
                    }
                    // Reached by ties of the earlier rules, including two unblocked rows; "alice"
                    // and "Bob" compare as "alice" first.
                    return me1.getDisplayName().compareToIgnoreCase(me2.getDisplayName());
                }
            };

    /**
     * Added to the sync manager in setBinder and removed in destroy. Only additions and updates
     * act: the first item with this binder's board id sets the archive button, then the loop
     * stops.
     */
    private final PagedChangeListener<UserBinder> contactsListener =
            new PagedChangeListener<UserBinder>() {
                @Override
                public void onItemsLoaded(Collection<UserBinder> items) {
                    // DO NOTHING
                }

                @Override
                public void onItemsAdded(Collection<UserBinder> items) {
                    if (view == null) {
                        return;
                    }
                    for (UserBinder object : items) {
                        // binder is set in setBinder before this listener is registered, so it is
                        // non-null here.
                        if (object.getBoardId().equals(binder.getBoardId())) {
                            view.updateArchiveButton(object.isArchive(), object.isAutoArchive());
                            break;
                        }
                    }
                }

                @Override
                public void onItemsUpdated(Collection<UserBinder> items) {
                    if (view == null) {
                        return;
                    }
                    for (UserBinder object : items) {
                        if (object.getBoardId().equals(binder.getBoardId())) {
                            view.updateArchiveButton(object.isArchive(), object.isAutoArchive());
                            break;
                        }
                    }
                }

                @Override
                public void onItemsRemoved(Collection<UserBinder> items) {
                    // DO NOTHING
                }
            };

    /**
     * Applies only to relation boards. && binds tighter than ||, so the flag is: not local and
     * (access level 10, or access level 20, or suspended and not external). Example: a non-local
     * board with level 30, suspended and not external gives true; the same board marked external
     * gives false.
     */
    private void refreshActions() {
        InviteSelectionView v = view;
        if (v != null) {
            Board b = conversation;
            if (b != null && b.isRelation()) {
                int accessLevel = BoardMeetUtil.getAccessLevel(b);
                boolean showInvite =
                        !b.isLocal()
                                && (accessLevel == 10
                                || accessLevel == 20
                                || socialSuspended
                                && !b.isExternal());
                v.updateRelationPending(showInvite);
            }
        }
    }

    /**
     * Subscribed in setBinder for relation chats and unsubscribed in destroy; an update rebuilds
     * the list only when a view is attached, while a deletion only rechecks the pending-relation
     * state.
     */
    private final UserRelationManager.RelationListener binderStatusListener =
            new UserRelationManager.RelationListener() {
                @Override
                public void onRelationUpdated(UserRelation item) {
                    if (view != null) {
                        view.updateInviteButtons();
                        rebuildMemberList();
                        refreshActions();
                    }
                }

                @Override
                public void onRelationDeleted(UserRelation item) {
                    refreshActions();
                }
            };

    /**
     * Added to memberObserver in onOnlineChanged. Additions are ignored; updates add their count
     * and removals subtract it. Example: badge 5, an update of 2 items gives 7, then a removal of
     * 3 gives 4.
     */
    private ItemChangeListener<FeedItem> feedItemListener =
            new ItemChangeListener<FeedItem>() {
                @Override
                public void onItemsAdded(Collection<FeedItem> items) {
                }

                @Override
                public void onItemsUpdated(Collection<FeedItem> items) {

                    memberCount += items.size();
                    if (view != null) {
                        view.setBadgeCount(memberCount);
                    }
                }

                @Override
                public void onItemsRemoved(Collection<FeedItem> items) {
                    memberCount -= items.size();

                    if (view != null) {
                        view.setBadgeCount(memberCount);
                    }
                }
            };

    /**
     * Read once in the constructor from the current user; many checks refuse actions when it is
     * true, and isBoardOwner returns it as is.
     */
    private final boolean isExternalUser;
    /**
     * Taken from KeyValueCache or built in setBinder; destroy sets it to null, after which
     * isTeamView treats access as granted and canResendInvite returns false.
     */
    private ChatController chatController;
    private final BinderInteractorImpl notificationManager;
    /**
     * Package-private; created in the constructor with binderListener attached, and the source of
     * every member listing and board action here.
     */
    final ApiClient binderService;
    private final PresenceManager presenceService;
    private final UserRelationManager binderRepository;

    /**
     * Registers binderListener at once, passing this presenter as the second argument, so events
     * may arrive before setBinder; binder and conversation stay null until then.
     */
    public ConversationSettingsPresenter() {
        isExternalUser = MyProfileInteractorImpl.getInstance().getCurrentUser().isExternal();
        notificationManager = new BinderInteractorImpl();
        binderService = new BinderActionsFactory();
        binderService.addListener(binderListener, this);
        presenceService = SessionManager.getInstance().getPresenceManager();
        binderRepository = SessionManager.getInstance().getConferenceSession();
    }

    /**
     * True only in workflow chats whose step assignees include this member's user id; the id list
     * is rebuilt on each call.
     */
    private boolean isInSelectedTeam(GroupMembership user) {
        if (conversation.isWorkflowChat()) {
            List<String> teamMemberIds = getTeamMemberIds(conversation.getWorkflow());
            if (teamMemberIds != null) {
                for (String userId : teamMemberIds) {
                    if (user.getUserId().equals(userId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Both branches require status 0: after load the current user's row in the Board must exist
     * and have it, before load the binder's own status is checked. A missing row gives false.
     */
    private boolean isNotRestricted() {
        if (upToDate) {
            GroupMembership myself = conversation.getMyself();
            return myself != null && myself.getStatus() == 0;
        } else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Null input does nothing, and a list without the key leaves socialSuspended as it was. Only
     * the first matching entry counts; the view's loading state follows the flag, then the list
     * and relation state are rebuilt.
     */
    private void updateSocialSuspended(List<KeyValueEntry> entries) {
        if (entries == null) {
            return;
        }

        for (KeyValueEntry entry : entries) {
            if (entry.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(entry.getValue());
                InviteSelectionView v = view;
                if (v != null) {
                    v.setLoading(socialSuspended);
                }
                rebuildMemberList();
                refreshActions();
                break;
            }
        }
    }

    /**
     * Lists the members again. With checkLive, a response without the current user's row means the
     * user has left, so the view reloads and the list is not shown. Example: response [A, B] with
     * neither being self sets left and returns early. Errors are ignored.
     */
    private void reloadMembers(boolean checkLive) {
        ApiClient m = binderService;
        if (m != null) {
            m.listItems(
                    false,
                    new ResultListener<List<GroupMembership>>() {
                        @Override
                        public void onSuccess(List<GroupMembership> response) {
                            if (checkLive) {
                                boolean left = true;
                                for (GroupMembership next : response) {
                                    if (next.isSelf()) {
                                        left = false;
                                        break;
                                    }
                                }
                                if (left) {
                                    Log.i(
                                            "ConversationSettings",
                                            "I was deleted or leave from this binder");
                                    if (view != null) {
                                        view.onReload();
                                    }
                                    return;
                                }
                            }
                            // The outer class is named because this code runs inside the anonymous
                            // listener.
                            ConversationSettingsPresenter.this.onMembersLoaded(response);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                        }
                    });
        }
    }

    /**
     * Same assignee scan as isInSelectedTeam, but for the signed-in user; canLeave refuses while
     * it is true.
     */
    private boolean isUserInTeam() {
        if (conversation.isWorkflowChat()) {
            List<String> teamMemberIds = getTeamMemberIds(conversation.getWorkflow());
            if (teamMemberIds != null) {
                for (String userId : teamMemberIds) {
                    if (MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId().equals(userId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Acts only when the binder status equals 10; the accept result is only logged and nothing on
     * the view changes.
     */
    private void autoAcceptBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d("ConversationSettings", "acceptBinder(): auto join to the binder");
            TermsManager.getInstance()
                    .newFileService()
                    .acceptBinder(
                        binder,
                        new ResultListener<Void>() {
                            @Override
                            public void onSuccess(Void response) {
                                Log.i("ConversationSettings", "acceptBinder: success");
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.w(
                                        "ConversationSettings",
                                        "acceptBinder: errorCode={}, message={}",
                                        errorCode,
                                        message);
                            }
                        });
        }
    }

    /**
     * Clears the list at once and replaces it with the response on success, so after an error it
     * stays empty. No rebuild runs here; the new teams show on the next rebuildMemberList.
     */
    private void subscribeTeams() {
        teams.clear();
        binderService.listDrafts(
                new ResultListener<List<GroupMembership>>() {
                    @Override
                    public void onSuccess(List<GroupMembership> response) {
                        Log.d("ConversationSettings", "subscribeTeams teams = {}", response);
                        teams = response;
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                    }
                });
    }

    /**
     * Builds the access link. The access id goes in as it is. The password goes in as the Base64
     * of its UTF-8 bytes, on one line and URL-encoded. Callers check that both values are
     * non-empty first.
     */
    private static String getWebSocketUrl(Board binder) {
        // Base64 output may hold '+', '/' and '=', which Uri.encode escapes so they survive as a
        // query value.
        return String.format(
                "https://%s/ws?id=%s&pwd=%s",
                DomainConfig.getInstance().getDomain(),
                binder.getAccessId(),
                Uri.encode(Base64.encodeToString(binder.getAccessPassword().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
    }

    /**
     * Installed as the invite checker of a newly built ChatController. A null invitee gives false;
     * otherwise the client delegate's resend listener, when present, gets the chat and the
     * invitee's sequence and the method reports true.
     */
    private static boolean handleResendInvite(ChatItem item, UserProfile invitee) {
        if (invitee == null) {
            return false;
        }
        ClientDelegate.EntityTimestampListener delegate =
                ((MepClientDelegate) MepClient.getClientDelegate())
                        .getResendInvitationListener();
        if (delegate != null) {
            Log.i(
                    "ConversationSettings",
                    "click resend invite: notify callback, chat={}, relationID={}",
                    invitee.getId());
            delegate.onEntityTime(new MEPChat(item), invitee.getSequence());
            return true;
        }
        return false;
    }

    /**
     * Splits the sorted list in two: rows that are disabled or external form the first section,
     * the rest the second. pendingCount counts first-section rows that are not pending, or that
     * are external in a social binder. Example: [A disabled not pending, B external pending, C
     * plain] in a non-social binder with count 3 gives [A, B] with 1, and [C] with 2.
     */
    private void showFilteredMembers(List<GroupMembership> roles, final int count) {
        if (roles == null || roles.isEmpty()) return;

        int pendingCount = 0;
        List<GroupMembership> pendingRoles = new ArrayList<>();
        for (GroupMembership member : roles) {
            boolean isNewlyAdded = member.isDisabled();
            if (isNewlyAdded || member.isExternal()) {
                pendingRoles.add(member);
                if (!member.isPending()
                        || member.isExternal() && BoardMeetUtil.isSocialBinder(binder)) {
                    pendingCount++;
                }
            }
        }
        // removeAll changes the caller's list, so roles then holds only the second section.
        roles.removeAll(pendingRoles);
        InviteSelectionView v = view;
        if (v != null) {
            v.showMembers(
                    pendingRoles,
                    pendingCount,
                    roles,
                    count - pendingCount);
        }
    }

    /**
     * Merges accepted members, other rows and, with teams shown, team entries, skipping rows from
     * a team when teams are shown. Custom-name mode is on while items are sorted and off before
     * their memberships are handed on. Without a view nothing is sorted or shown.
     */
    private void rebuildMemberList() {
        List<MemberItem> tmp = new ArrayList<>();
        final List<GroupMembership> welcomedMembers = new ArrayList<>();
        for (GroupMembership next : binderMembers) {
            if (showTeams && next.isFromTeam()) {
                continue;
            }
            welcomedMembers.add(next);
            MemberItem member = MemberItem.of(next);
            member.setCustomNameEnabled(true);
            tmp.add(member);
        }
        for (GroupMembership next : otherMembers) {
            if (showTeams && next.isFromTeam()) {
                continue;
            }
            MemberItem member = MemberItem.of(next);
            member.setCustomNameEnabled(true);
            tmp.add(member);
        }
        if (showTeams) {
            for (GroupMembership next : teams) {
                MemberItem member = MemberItem.of(next);
                member.setCustomNameEnabled(true);
                tmp.add(member);
            }
        }
        if (view != null) {
            Collections.sort(tmp, memberComparator);

            final List<GroupMembership> members = new ArrayList<>();
            for (MemberItem next : tmp) {
                next.setCustomNameEnabled(false);
                members.add(next.getMember());
            }
            // Relation, channel and flow binders get the pending/other split, workflow chats the
            // team split, other binders one section; the count is binderMembers.size() in each
            // case, not the merged list's size.
            if (binder.isRelationChat()
                    || binder.isChannel()
                    || BoardMeetUtil.isFlowBinder(binder)) {
                showFilteredMembers(members, binderMembers.size());
            } else if (binder.isWorkflowChat()) {
                showTeamMembers(members, binderMembers.size());
            } else {
                view.showMembers(members, binderMembers.size(), null, 0);
            }
            // Hides the progress shown by attachView and the action methods once a list is on
            // screen.
            view.hideProgress();
        }
    }

    /**
     * Picks rows whose user id is an assignee of the workflow and stops once it has as many rows
     * as ids; joinedCount counts the non-pending ones. Example: ids [u1, u2] and rows [u3, u1
     * pending, u2] give [u1, u2] with 1, and [u3] with count minus 1.
     */
    private void showTeamMembers(List<GroupMembership> roles, final int count) {
        if (roles == null || roles.isEmpty()) return;

        List<String> teamMembers = getTeamMemberIds(conversation.getWorkflow());
        List<GroupMembership> filteredRoles = new ArrayList<>();
        int joinedCount = 0;
        for (GroupMembership member : roles) {
            if (filteredRoles.size() == teamMembers.size()) {
                break;
            }
            for (String userId : teamMembers) {
                if (userId.equals(member.getUserId())) {
                    filteredRoles.add(member);
                    if (!member.isPending()) joinedCount++;
                }
            }
        }
        roles.removeAll(filteredRoles);
        InviteSelectionView v = view;
        if (v != null) {
            v.showMembers(
                    filteredRoles,
                    joinedCount,
                    roles,
                    count - joinedCount);
        }
    }

    /**
     * Null until setBinder creates attachmentManager. Social type 0 asks the relation manager for
     * the binder's relation; other types use the binder's own member entry.
     */
    private UserProfile getRelationForChat() {
        if (attachmentManager != null && binder != null) {
            if (binder.getSocialType() == 0) {
                UserRelationManager relationManager = SessionManager.getInstance().getConferenceSession();
                return relationManager.getRelationOf(binder);
            } else {
                return UserRelationManager.findSelfMember2(binder);
            }
        }
        return null;
    }

    /**
     * Collects the unique assignee ids across all steps. The ArraySet drops repeats, so a user
     * assigned to several steps appears once. A null workflow gives an empty list, not null.
     */
    private List<String> getTeamMemberIds(Workflow workflow) {
        if (workflow == null) return Collections.emptyList();

        final ArraySet<String> teamMembers = new ArraySet<>();
        for (WorkflowStep step : workflow.getSteps()) {
            for (GroupMembership gm : step.getAssignees()) {
                teamMembers.add(gm.getUserId());
            }
        }
        return new ArrayList<>(teamMembers);
    }

    /**
     * Pending rows go to the bots section, except disabled ones in a channel, which count as
     * accepted. Example: in a channel, a pending disabled row lands in acceptedMembers. The
     * current user's row also sets wasDeleted from its team flag.
     */
    private void onMembersLoaded(List<GroupMembership> roles) {
        List<GroupMembership> pendingInvitees = new ArrayList<>();
        List<GroupMembership> acceptedMembers = new ArrayList<>();
        if (roles != null) {
            for (GroupMembership gm : roles) {
                if (gm.isPending()
                        && (!conversation.isChannel() || !gm.isDisabled())) {
                    pendingInvitees.add(gm);
                } else {
                    acceptedMembers.add(gm);
                }
                if (gm.isSelf()) {
                    wasDeleted = gm.isFromTeam();
                }
            }
        }

        InviteSelectionView v = view;
        if (v != null) {
            v.showBots(pendingInvitees, pendingInvitees.size());
        }
        binderMembers.clear();
        binderMembers.addAll(acceptedMembers);

        otherMembers.clear();
        // Rows are dropped through the iterator, so only the kept ones reach otherMembers.
        List<GroupMembership> members = conversation.getMembers();
        for (Iterator<GroupMembership> iterator = members.iterator();
             iterator.hasNext();
        ) {
            GroupMembership next = iterator.next();
            // only the members matching these conditions are kept
            boolean keep = false;
            // Relation boards keep external rows; otherwise disabled rows stay, support chats keep
            // only the assignee, channels keep external rows for internal users, workflow chats
            // keep rows in the selected team, and any other board keeps none of its enabled rows.
            if (conversation.isRelation()) {
                if (next.isExternal()) {
                    keep = true;
                }
            } else {
                if (next.isDisabled()) {
                    keep = true;
                } else {
                    if (isEmptyState()) {
                        UserProfile user =
                                BoardMeetUtil.getAssignee(conversation);
                        if (next.getUserId().equals(user.getUserId())) {
                            keep = true;
                        }
                    } else {
                        if (conversation.isChannel()) {
                            if (!isExternalUser && next.isExternal()) {
                                keep = true;
                            }
                        } else {
                            if (conversation.isWorkflowChat()) {
                                if (isInSelectedTeam(next)) {
                                    keep = true;
                                }
                            }
                        }
                    }
                }
            }
            if (!keep) {
                iterator.remove();
            }
        }
        otherMembers.addAll(members);

        // Social boards also take external invitees not already present; contains relies on
        // GroupMembership equality, so equal rows are not added twice.
        if (BoardMeetUtil.isSocialBoard(conversation)) {
            for (Iterator<GroupMembership> iterator =
                 conversation.getInvitees().iterator();
                 iterator.hasNext();
            ) {
                GroupMembership next = iterator.next();
                if (!otherMembers.contains(next) && next.isExternal()) {
                    otherMembers.add(next);
                }
            }
        }

        // The list is rebuilt before the invite and welcome areas refresh, so those views see the
        // new member counts.
        rebuildMemberList();
        v = view;
        if (v != null) {
            v.updateInviteButtons();
            v.updateInviteVisibility();
            v.updateWelcomeVisibility();
        }
    }

    /**
     * Messaging must be ready first. The two branches run the same checks on the Board or the
     * binder: read-only, invite restriction or suspension, support chat unless flow, own status 0,
     * external users only as owners, and no external users in relation chats. Example: an external
     * owner of a relation chat reaches the last check and gets false.
     */
    @Override
    public boolean canAdd() {
        if (!SessionManager.getInstance()
                .getMessageManager()
                .isMessagingReady()) {
            return false;
        }

        boolean result;
        if (upToDate) {
            if (BoardMeetUtil.isReadOnlyBoard(conversation)) {
                return false;
            }

            if (BoardMeetUtil.isInviteRestrictedBoard(conversation)
                    || socialSuspended) {
                return false;
            }

            if (isEmptyState()) {
                boolean selfDeleted =
                        BoardMeetUtil.isFlowBoard(conversation);
                if (!selfDeleted) {
                    return false;
                }
            }

            if (!isNotRestricted()) {
                return false;
            }

            if (isExternalUser && !conversation.getOwner().isSelf()) {
                return false;
            }

            if (conversation.isRelation() && isExternalUser) {
                return false;
            }

            result = true;
        } else {
            if (BoardMeetUtil.isReadOnlyBinder(binder)) {
                return false;
            }

            if (BoardMeetUtil.isInviteRestrictedBinder(binder)
                    || socialSuspended) {
                return false;
            }

            if (isEmptyState()) {
                boolean selfDeleted = BoardMeetUtil.isFlowBinder(binder);
                if (!selfDeleted) {
                    return false;
                }
            }

            if (!isNotRestricted()) {
                return false;
            }

            if (isExternalUser && !binder.isOwner()) {
                return false;
            }

            if (binder.isRelationChat() && isExternalUser) {
                return false;
            }

            result = true;
        }
        return result;
    }

    /**
     * Every condition must hold; workflow chats and channels never allow role changes, nor do
     * locked binders or external users.
     */
    @Override
    public boolean canSetRoles() {
        boolean binderEnable =
                SessionManager.getInstance().getMessageManager().isChatEnabled();
        boolean onlineEnable =
                SessionManager.getInstance().getMessageManager().isOnlineEnabled();
        boolean isVisitor = conversation != null && conversation.isChannel();
        return !isExternalUser
                && BoardMeetUtil.canManageBoard(conversation)
                && !binder.isLocked()
                && binderEnable
                && onlineEnable
                && !isVisitor
                && !binder.isWorkflowChat();
    }

    /**
     * For each update, the first entry of members with the same user id gets the status as its
     * display order; with no members stored, only the adapters refresh, with null.
     */
    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> collection) {
        if (members != null && members.size() > 0) {
            for (PresenceInteractor.PresenceData item : collection) {
                for (UserProfile user : members) {
                    if (item.userId.equals(user.getUserId())) {
                        user.setDisplayOrder(item.status);
                        break;
                    }
                }
            }
        }
        InviteSelectionView v = view;
        if (v != null) {
            v.refreshAdapters(null);
        }
    }

    /**
     * External users never search; others can in relation, channel, flow and workflow chats,
     * judged on the Board once loaded and on the binder before.
     */
    @Override
    public boolean canSearch() {
        if (upToDate) {
            return !isExternalUser
                    && (conversation.isRelation()
                    || conversation.isChannel()
                    || BoardMeetUtil.isFlowBoard(conversation)
                    || conversation.isWorkflowChat());
        } else {
            return !isExternalUser
                    && (binder.isRelationChat()
                    || binder.isChannel()
                    || BoardMeetUtil.isFlowBinder(binder)
                    || binder.isWorkflowChat());
        }
    }

    /**
     * With no controller, no access checker or granted access, the answer is not read-only, taken
     * from conversation when set, else from binder, else true; a checker that denies access gives
     * false.
     */
    @Override
    public boolean isTeamView() {
        if (chatController == null
                || chatController.getAccessChecker() == null
                || chatController.getAccessChecker().isGranted()) {
            if (conversation != null) {
                return !BoardMeetUtil.isReadOnlyBoard(conversation);
            } else if (binder != null) {
                return !BoardMeetUtil.isReadOnlyBinder(binder);
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the list for later presence updates and refreshes the adapters only after the
     * presence query succeeds; a failure is only logged and the view is not refreshed.
     */
    @Override
    public void showMembers(List<GroupMembership> list) {
        this.members = list;
        this.presenceService.updateUsersPresence(
            list,
            new ResultListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.d("ConversationSettings", "query presence status successfully.");
                    if (view != null) {
                        view.refreshAdapters(list);
                    }
                }

                @Override
                public void onError2(int i, String str) {
                    Log.d(
                            "ConversationSettings",
                            "query presence status failed, code={}, msg={}",
                            i,
                            str);
                }
            });
    }

    /**
     * Acts only for social binders once attachmentManager exists. Success and failure both go to
     * onBinderUpdated; on failure the dialog's button calls this method again with the same
     * header.
     */
    @Override
    public void attachHeader(View header) {
        if (this.attachmentManager == null || !BoardMeetUtil.isSocialBinder(binder)) {
            return;
        }
        this.attachmentManager.reactivateSocialConnection(
                binder.getBoardId(),
                binder.getSocialType(),
                new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.onBinderUpdated(binder, true);
                        }
                    }

                    @Override
                    public void onError2(int error, String errorMsg) {
                        if (view != null) {
                            view.onBinderUpdated(binder, false);
                            view.showConfirmDialog(
                                    error,
                                    (dialog, which) -> {
                                        attachHeader(header);
                                    });
                        }
                    }
                });
    }

    /**
     * After load, the owner row's host flag decides; with no owner row, or before load, the
     * binder's owner flag does. canLeave and isCompact build on this.
     */
    @Override
    public boolean isLoading() {
        if (upToDate) {
            GroupMembership gm =
                    conversation.getOwner();
            if (gm != null) {
                return gm.isHost();
            }
        }
        return binder.isOwner();
    }

    /**
     * Needs a controller carrying an invite checker: one built in setBinder uses
     * handleResendInvite, a cached one may carry another. A chat without a relation gives false.
     */
    @Override
    public boolean canResendInvite() {
        ChatController controller = chatController;
        if (controller != null && controller.getInviteChecker() != null) {
            UserProfile relation = getRelationForChat();
            if (relation == null) {
                return false;
            }
            return chatController.getInviteChecker().check(new Chat(binder), relation);
        }
        return false;
    }

    /**
     * Checks run in order and the first failing one returns false: leave feature, team membership,
     * team-removed flag, host or owner, external user, leave restriction, read-only board.
     */
    @Override
    public boolean canLeave() {
        if (!FeatureConfig.isLeaveChatEnabled()) {
            return false;
        }
        if (isUserInTeam()) {
            return false;
        }
        if (wasDeleted) {
            return false;
        }
        if (isLoading()) {
            return false;
        }
        if (isExternalUser) {
            return false;
        }
        if (BoardMeetUtil.isLeaveRestricted(conversation)) {
            return false;
        }
        return !BoardMeetUtil.isReadOnlyBoard(conversation);
    }

    /**
     * Social type 0 shares by email when the group has no integration and the relation has an
     * email, otherwise opens the binder details. Other types need the current user's member entry
     * and create a social connection with its email and phone. Errors offer a dialog that retries
     * with the same anchor.
     */
    @Override
    public void resendInvitation(View anchor) {
        if (attachmentManager == null || binder == null) {
            return;
        }
        if (binder.getSocialType() == 0) {
            if (!hasSocial() && !TextUtils.isEmpty(board.getEmail())) {
                attachmentManager.shareTimeSlot(
                        SessionManager.getInstance().getConferenceSession().getRelationOf(binder),
                        true,
                        new ResultListener<String>() {
                            @Override
                            public void onSuccess(String response) {
                                if (view != null) {
                                    view.onBinderUpdated(binder, true);
                                }
                            }

                            @Override
                            public void onError2(int error, String errorMsg) {
                                if (view != null) {
                                    view.onBinderUpdated(binder, false);
                                    view.showConfirmDialog(
                                            error,
                                            (dialog, which) -> {
                                                resendInvitation(anchor);
                                            });
                                }
                            }
                        });
            } else {
                InviteSelectionView v = view;
                if (v != null) {
                    v.openBinderDetails(anchor);
                }
            }
        } else {
            UserProfile self = UserRelationManager.findSelfMember2(binder);
            if (self == null) {
                InviteSelectionView v = view;
                if (v != null) {
                    v.onBinderUpdated(binder, false);
                }
                return;
            }
            attachmentManager.createSocialConnectionWithEmail(
                    self.getUserId(),
                    self.getEmail(),
                    self.getPhoneNumber(),
                    binder.getSocialType(),
                    new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            if (view != null) {
                                view.onBinderUpdated(binder, true);
                            }
                        }

                        @Override
                        public void onError2(int error, String errorMsg) {
                            if (view != null) {
                                view.onBinderUpdated(binder, false);
                                view.showConfirmDialog(
                                        error,
                                        (dialog, which) -> {
                                            resendInvitation(anchor);
                                        });
                            }
                        }
                    });
        }
    }

    /**
     * Only after load, with team invites allowed in the group, a workflow chat or a manageable
     * board, and messaging ready; the Board's owner row must exist for the last step.
     */
    @Override
    public boolean canAddTeams() {
        if (!upToDate) {
            return false;
        }
        if (!SessionManager.getInstance().getMessageCache().getGroup().isTeamInviteEnabled()) {
            return false;
        }
        if (!conversation.isWorkflowChat() && !BoardMeetUtil.canManageBoard(conversation)) {
            return false;
        }
        if (!SessionManager.getInstance().getMessageManager().isMessagingReady()) {
            return false;
        }
        return conversation.getOwner().isSelf() || !isExternalUser;
    }

    /**
     * Support chats count as the empty state, judged on the Board once loaded and on the binder
     * before.
     */
    @Override
    public boolean isEmptyState() {
        if (upToDate) {
            return conversation.isSupportChat();
        } else {
            return binder.isSupportChat();
        }
    }

    /**
     * Progress is hidden on both outcomes; only success asks the view to reload.
     */
    @Override
    public void leaveConversation() {
        BaseView v = view;
        if (v != null) {
            v.showProgress();
        }
        binderService.syncAll(
                new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("ConversationSettings", "leave conversation[binder={}] successfully.", binder.getBoardId());
                        if (view != null) {
                            view.hideProgress();
                            view.onReload();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.d(
                                "ConversationSettings",
                                "leave conversation[binder={}] failed, error={}, msg={}.",
                                binder.getBoardId(),
                                errorCode,
                                message);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Local boards are deleted from LocalBoardStore without a progress indicator; others go
     * through binderService with progress, and success reloads the view.
     */
    @Override
    public void deleteConversation() {
        Board b = conversation;
        if (b != null && b.isLocal()) {
            LocalBoardStore.delete(
                    conversation.getLocalId(),
                    new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("ConversationSettings", "deleteLocalBoard: ");
                            if (view != null) {
                                view.onReload();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(
                                    "ConversationSettings",
                                    "deleteLocalBoard: errorCode={}, message={}",
                                    errorCode,
                                    message);
                        }
                    });
        } else {
            BaseView v = view;
            if (v != null) {
                v.showProgress();
            }
            binderService.syncAll(
                    new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("ConversationSettings", "deleteBinder: ");
                            if (view != null) {
                                view.hideProgress();
                                view.onReload();
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(
                                    "ConversationSettings",
                                    "deleteBinder: errorCode={}, message={}",
                                    errorCode,
                                    message);
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    });
        }
    }

    /**
     * Returns the session board held by binderService, not the conversation field, or null without
     * a service.
     */
    @Override
    public Board getConversation() {
        ApiClient service = binderService;
        if (service == null) {
            return null;
        }
        return service.getSession();
    }

    /**
     * Skips the request when level equals the value getMemberCount returns. Success refreshes the
     * header and hides progress; failure only hides progress.
     */
    @Override
    public void updateNotificationLevel(final int level) {
        if (getMemberCount() == level) {
            return;
        }
        BaseView v = view;
        if (v != null) {
            v.showProgress();
        }
        notificationManager.updateNotificationLevel(
                binder,
                level,
                new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(
                                "ConversationSettings",
                                "update notification level[binder={}, level={}] successfully.",
                                binder.getBoardId(),
                                level);
                        if (view != null) {
                            view.updateHeader();
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.d(
                                "ConversationSettings",
                                "update notification level[binder={}, level={}] failed, error={}, msg={}",
                                binder.getBoardId(),
                                level,
                                errorCode,
                                message);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * External users need the group's client email setting and one of the chat kinds listed;
     * internal users follow the messaging manager's email flag.
     */
    @Override
    public boolean showEmail() {
        if (isExternalUser) {
            if (!SessionManager.getInstance().getMessageCache().getGroup().isClientConversationEmailEnabled()) {
                Log.d("ConversationSettings", "showEmail: conversation email address for client users is unchecked");
                return false;
            }
            return binder != null && (binder.isSupportChat()
                    || binder.isRelationChat()
                    || binder.isSharedChat()
                    || binder.isWorkflowChat());
        }
        return SessionManager.getInstance().getMessageManager().isEmailEnabled();
    }

    /**
     * Title from the Board once loaded, from the binder before.
     */
    @Override
    public String getTitle() {
        if (upToDate) {
            return BoardMeetUtil.getBoardTitle(conversation);
        }
        return BoardMeetUtil.getBinderTitle(binder);
    }

    /**
     * Needs the conversation feature, the chat-settings flag and a non-social binder, since
     * isEditable is true for social ones.
     */
    @Override
    public boolean isMultiSelect() {
        return SessionManager.getInstance()
                .getMessageManager()
                .isConversationEnabled()
                && FeatureToggles.getInstance().isEnabled(FeatureFlags.FEATURE_CHAT_SETTINGS)
                && !isEditable();
    }

    /**
     * onLoaded, onSaved and onDeleted all feed the key-value list into updateSocialSuspended.
     */
    @Override
    public void onLoaded(List<KeyValueEntry> list) {
        updateSocialSuspended(list);
    }

    /**
     * An owner-less binder gives an empty name rather than null.
     */
    @Override
    public String getOwnerName() {
        if (binder.getOwner() == null) {
            return "";
        }
        return binder.getOwner().getDisplayName();
    }

    @Override
    public int getMemberCount() {
        return binder.getMemberCount();
    }

    @Override
    public boolean isLoaded() {
        return upToDate;
    }

    /**
     * Callbacks keep arriving after this but skip all view work; listeners stay registered until
     * destroy.
     */
    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public boolean isBoardOwner() {
        return isExternalUser;
    }

    @Override
    public boolean isOwnerFlagged() {
        return binder.getOwner() != null && binder.getOwner().isFlagged();
    }

    @Override
    public String getSubtitle() {
        return conversation.getSubtitle();
    }

    /**
     * Success changes nothing on screen; failure offers a dialog that retries with the same value.
     */
    @Override
    public void updateBinderOption(boolean enabled) {
        notificationManager.activate(
                binder,
                enabled,
                new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (view != null) {
                            view.showConfirmDialog(
                                    errorCode,
                                    (dialog, which) -> {
                                        updateBinderOption(enabled);
                                    });
                        }
                    }
                });
    }

    @Override
    public boolean isRegularChat() {
        return !BoardMeetUtil.isSocialBinder(binder) && !binder.isWorkflowChat();
    }

    /**
     * Sends a one-element id list with the flag; success reports archive success to the view, and
     * the error dialog's button calls this method again through retry, which ignores the dialog
     * and the button index.
     */
    @Override
    public void setRefreshing(final boolean accept) {
        List<String> ids = new ArrayList<>();
        ids.add(binder.getId());
        BoardApi nm = notificationManager;
        if (nm != null) {
            nm.filterIds(
                    ids,
                    accept,
                    new ResultListener<List<String>>() {
                        @Override
                        public void onSuccess(List<String> nids) {
                            if (view != null) {
                                view.onArchiveSuccess();
                            }
                        }

                        private void retry(boolean accept, DialogInterface dialog, int which) {
                            setRefreshing(accept);
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            if (view != null) {
                                view.showConfirmDialog(
                                        errorCode, (dialog, which) -> retry(accept, dialog, which));
                            }
                        }
                    });
        }
    }

    /**
     * Hidden by feature config first; otherwise the group's client notification setting must be on
     * and the binder must be one of the chat kinds listed.
     */
    @Override
    public boolean isFiltered() {
        if (FeatureConfig.isChatNotificationsSettingHidden()) {
            Log.d("ConversationSettings", "showClientNotificationSettings: disabled in feature config");
            return false;
        }
        if (SessionManager.getInstance().getMessageCache().getGroup().isClientNotificationSettingsEnabled()) {
            return binder != null && (binder.isSupportChat()
                    || binder.isChannel()
                    || binder.isRelationChat()
                    || binder.isSharedChat()
                    || binder.isWorkflowChat());
        } else {
            Log.d("ConversationSettings", "showClientNotificationSettings: client notification settings is unchecked");
            return false;
        }
    }

    /**
     * Success only hides progress and does not rebuild the list; failure shows a dialog whose
     * button calls this method again with the same member.
     */
    @Override
    public void deleteMember(final GroupMembership member) {
        if (this.view != null) {
            this.view.showProgress();
        }
        this.binderService.markRead(member, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (ConversationSettingsPresenter.this.view != null) {
                    ConversationSettingsPresenter.this.view.hideProgress();
                }
            }

            @Override
            public void onError2(int code, String desc) {
                if (ConversationSettingsPresenter.this.view == null) {
                    return;
                }
                ConversationSettingsPresenter.this.view.hideProgress();
                ConversationSettingsPresenter.this.view.showConfirmDialog(
                        code, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ConversationSettingsPresenter.this.deleteMember(member);
                            }
                        });
            }
        });
    }

    /**
     * Registered on the default EventBus in setBinder; only events of type 221 reload members.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        int type = event.getType();
        if (type == 221) {
            reloadMembers(false);
        }
    }

    /**
     * Undoes what setBinder, attachView and the constructor registered; attachmentManager and
     * memberObserver become null, so later calls that check them return early.
     */
    @Override
    public void destroy() {
        SessionManager.getInstance()
                .getSyncManager()
                .removeListener(contactsListener);
        EventBus.getDefault().unregister(this);
        binderService.disconnect();
        UserRelation r =
                board;
        if (r != null) {
            binderRepository.unsubscribeRelation(r, binderStatusListener);
        }
        RelationInteractorImpl binderWebService = attachmentManager;
        if (binderWebService != null) {
            binderWebService.reset();
            attachmentManager = null;
        }
        PinCache pinlist = memberObserver;
        if (pinlist != null) {
            pinlist.clear();
            memberObserver = null;
        }
        if (presenceService != null) {
            presenceService.removeListListener(this);
        }
        chatController = null;
    }

    /**
     * Builds a new list each call from accepted members, minus team rows when teams are shown,
     * plus team entries; otherMembers are not included, so search and isEmpty ignore them.
     */
    @Override
    public List<GroupMembership> getMembers() {
        List<GroupMembership> members = new ArrayList<>();
        for (GroupMembership next : binderMembers) {
            if (showTeams && next.isFromTeam()) {
                continue;
            }
            members.add(next);
        }
        if (showTeams) {
            members.addAll(teams);
        }

        return members;
    }

    /**
     * Only becoming visible acts: the list is rebuilt from stored data with no new request.
     */
    @Override
    public void setVisible(boolean isVisible) {
        if (isVisible) {
            rebuildMemberList();
            InviteSelectionView v = view;
            if (v != null) {
                v.updateInviteButtons();
                v.updateHeader();
                v.updateInviteVisibility();
                v.updateWelcomeVisibility();
            }
        }
    }

    /**
     * With both access id and password present the link is copied at once. Otherwise only the
     * missing parts are requested, and each success checks both again, copying only when both are
     * set. Example: id missing, password present sends only lookupValue; if the id is set after
     * that reply, the link is copied. Errors offer a retry of the whole method.
     */
    @Override
    public void loadWebSocketUrl() {
        ResultListener<String> listener = new ResultListener<String>() {
            @Override
            public void onSuccess(String response) {
                if (view == null) {
                    return;
                }
                if (!TextUtils.isEmpty(conversation.getAccessId())
                        && !TextUtils.isEmpty(conversation.getAccessPassword())) {
                    view.copyInviteLink(getWebSocketUrl(conversation));
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.showConfirmDialog(
                            errorCode,
                            (dialog, which) -> {
                                loadWebSocketUrl();
                            });
                }
            }
        };
        boolean hasId = !TextUtils.isEmpty(conversation.getAccessId());
        boolean hasPassword = !TextUtils.isEmpty(conversation.getAccessPassword());
        if (hasId && hasPassword) {
            InviteSelectionView v = view;
            if (v != null) {
                v.copyInviteLink(getWebSocketUrl(conversation));
            }
        } else {
            if (!hasId) {
                binderService.lookupValue(null, listener);
            }
            if (!hasPassword) {
                binderService.requestAccessPassword(listener);
            }
        }
    }

    /**
     * binder must already be set. upToDate goes back to false so checks read the binder until the
     * next load callback; the batch observer is set only when teams are shown.
     */
    @Override
    public void attachView(InviteSelectionView vws) {
        view = vws;
        vws.showProgress();
        upToDate = false;
        BoardMeetUtil.initBinder(binder);
        binderService.fetchProfile(binder, null);
        if (showTeams) {
            binderService.setBatchObserver(this);
        }
        if (presenceService != null) {
            presenceService.addListListener(this);
        }
    }

    /**
     * Social boards are editable, judged on the Board once loaded and on the binder before.
     */
    @Override
    public boolean isEditable() {
        if (upToDate) {
            return BoardMeetUtil.isSocialBoard(conversation);
        }
        return BoardMeetUtil.isSocialBinder(binder);
    }

    @Override
    public void renameConversation(final String name) {
        BaseView v = view;
        if (v != null) {
            v.showProgress();
        }
        Log.d("ConversationSettings", "renameConversation(), name: {}", name);
        binderService.rename(
                name,
                new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(
                                "ConversationSettings",
                                "rename conversation[binder={}, name={}] successfully.",
                                binder.getBoardId(),
                                name);
                        if (view != null) {
                            view.updateInviteButtons();
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.d(
                                "ConversationSettings",
                                "rename conversation[binder={}, name={}] failed, error={}, msg={}.",
                                binder.getBoardId(),
                                name,
                                errorCode,
                                message);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    /**
     * Must run before attachView. For relation chats it subscribes to the relation and observes
     * relation updates; it then creates the Board, the relation interactor, the chat controller
     * (cached or new), the pin cache, and registers on EventBus and the sync manager.
     */
    @Override
    public void setBinder(final UserBinder b) {
        binder = b;

        showTeams = MyProfileInteractorImpl.getInstance().getCurrentUser().isTeamsEnabled();

        if (b.isRelationChat()) {
            UserRelation relation = binderRepository.getRelationOf(binder);
            board = relation;
            if (relation != null) {
                binderRepository.subscribeRelation(relation, binderStatusListener);
            }
            boardSubscription =
                    SessionManager.getInstance().getConferenceManager();
            boardSubscription.addUserObserver(
                    new PagedChangeListener<UserRelation>() {

                        @Override
                        public void onItemsLoaded(Collection<UserRelation> relations) {
                        }

                        @Override
                        public void onItemsAdded(Collection<UserRelation> relations) {
                        }

                        @Override
                        public void onItemsUpdated(Collection<UserRelation> relations) {
                            // The relation is fetched again only while the held one has status 0;
                            // a null relation stays null.
                            if (board != null && board.getRelationStatus() == 0) {
                                board = binderRepository.getRelationOf(binder);
                            }
                            if (view != null) {
                                view.updateInviteButtons();
                            }
                        }

                        @Override
                        public void onItemsRemoved(Collection<UserRelation> relations) {
                        }
                    });
        }

        conversation = new Board();
        conversation.setBoardId(b.getBoardId());

        attachmentManager = new RelationInteractorImpl();
        attachmentManager.init(
                ServiceLocator.getAppSession(), null);
        chatController =
            (ChatController)
                KeyValueCache.getInstance().get(binder.getBoardId(), "ChatController");
        // A new controller gets handleResendInvite as its invite checker and a filter that accepts
        // everything; a cached one is used as stored.
        if (chatController == null) {
            chatController =
                    new ChatController(new Chat(binder), false);
            chatController.setInviteChecker(ConversationSettingsPresenter::handleResendInvite);
            chatController.setFilter(ConversationSettingsPresenter::alwaysTrue);
        }
        memberObserver =
                new PinCache(
                    ServiceLocator.getAppSession(),
                    binder.getBoardId());
        EventBus.getDefault().register(this);
        SessionManager.getInstance()
                .getSyncManager()
                .addListener(contactsListener);
    }

    /**
     * Errors are ignored, leaving the previous list on screen.
     */
    private void loadMembers() {
        binderService.listFavorites(
                new ResultListener<List<GroupMembership>>() {
                    @Override
                    public void onSuccess(List<GroupMembership> groupMemberships) {
                        onMembersLoaded(groupMemberships);
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                    }
                });
    }

    /**
     * Filter for a newly built controller: accepts every chat and profile.
     */
    private static boolean alwaysTrue(Chat chat, UserProfile profile) {
        return true;
    }

    @Override
    public void onDeleted(List<KeyValueEntry> list) {
        updateSocialSuspended(list);
    }

    // The member-list contract under its own names: each answers from the same binder, board and
    // session state as the checks above, or hands over to the method that does the work.

    /** The binder this presenter shows, bound as setBinder binds it. */
    @Override
    public void bindModel(UserBinder model) {
        setBinder(model);
    }

    /**
     * Returned by isSearching and set through setSearching.
     */
    private boolean searching;
    private boolean editing;
    private int filter;

    @Override
    public boolean canAddMembers() {
        return canAdd();
    }

    /** Members are removed by the ones who manage the board. */
    @Override
    public boolean canRemoveMembers() {
        // Both conversation and canManageBoard must allow it, and external users never remove
        // members.
        return !isExternalUser && conversation != null && BoardMeetUtil.canManageBoard(conversation);
    }

    @Override
    public boolean isOwner() {
        return binder != null && binder.isOwner();
    }

    @Override
    public void addMembers(List<GroupMembership> list) {
        // Each member goes through addMember, so the list is rebuilt once per new member.
        for (GroupMembership member : list) {
            addMember(member);
        }
    }

    /** Adds a member to the list shown, which is then built again. */
    @Override
    public void addMember(GroupMembership groupMembership) {
        // Null and already-present members are ignored, judged by GroupMembership equality; a new
        // one joins binderMembers, so it also raises the count handed to the view.
        if (groupMembership == null || binderMembers.contains(groupMembership)) {
            return;
        }
        binderMembers.add(groupMembership);
        rebuildMemberList();
    }

    /** Sharing the chat copies its invite link. */
    @Override
    public void onShareClick(View view) {
        loadWebSocketUrl();
    }

    /** Adding from the screen resends the invitation the chat offers. */
    @Override
    public void onAddClick(View view) {
        resendInvitation(view);
    }

    @Override
    public Board getBinder() {
        return getConversation();
    }

    @Override
    public boolean isMeetBinder() {
        return binder != null && binder.isMeet();
    }

    @Override
    public boolean isChatBinder() {
        return isRegularChat();
    }

    @Override
    public boolean isTeamBinder() {
        return isTeamView();
    }

    @Override
    public boolean isChannelBinder() {
        return binder != null && binder.isChannel();
    }

    @Override
    public boolean isRelationBinder() {
        return binder != null && binder.isRelationChat();
    }

    @Override
    public boolean isInboxBinder() {
        // The remaining is-checks read the binder and return false before setBinder.
        return binder != null && binder.isInbox();
    }

    @Override
    public boolean isInviteVisible() {
        // Invite visibility follows the leave rules, not canAdd.
        return canLeave();
    }

    /** The share button shows while members can be added to a binder that is not read-only. */
    public boolean isShareButtonVisible() {
        return canAdd() && !isReadOnly();
    }

    @Override
    public boolean isSearching() {
        return searching;
    }

    @Override
    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    @Override
    public boolean isReadOnly() {
        // Read-only state from the Board once loaded, from the binder before.
        return upToDate ? BoardMeetUtil.isReadOnlyBoard(conversation) : BoardMeetUtil.isReadOnlyBinder(binder);
    }

    /** Only the owner deletes a binder that is still there. */
    @Override
    public boolean canDelete() {
        // wasDeleted blocks it even for the owner.
        return isOwner() && !wasDeleted;
    }

    @Override
    public void leave() {
        leaveConversation();
    }

    @Override
    public boolean isSearchEnabled() {
        return canSearch();
    }

    @Override
    public String getDescription() {
        return conversation != null ? conversation.getDescription() : null;
    }

    @Override
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    @Override
    public boolean isEmpty() {
        // Empty when getMembers is, so other rows alone do not count as members.
        return getMembers().isEmpty();
    }

    @Override
    public boolean canInviteMembers() {
        return canAdd();
    }

    @Override
    public void refresh() {
        // refresh lists through listItems while reload uses listFavorites; both end in
        // onMembersLoaded.
        reloadMembers(false);
    }

    @Override
    public void reload() {
        loadMembers();
    }

    /** Shows the members whose display name holds the text; an empty text shows all of them. */
    @Override
    public void search(String str) {
        List<GroupMembership> found = new ArrayList<>();
        for (GroupMembership member : getMembers()) {
            String name = member.getDisplayName();
            // Matching folds case with the default locale; members without a name match only an
            // empty text. Example: "al" matches "Alice" and "Val".
            if (TextUtils.isEmpty(str) || (name != null && name.toLowerCase().contains(str.toLowerCase()))) {
                found.add(member);
            }
        }
        InviteSelectionView v = view;
        if (v != null) {
            v.refreshAdapters(found);
        }
    }

    @Override
    public void setFilter(int filter) {
        this.filter = filter;
    }

    /** The add button carries its label while the user is the chat's only member. */
    public boolean isAddLabelShown() {
        // Example: a member count of 1, or 0, shows the label; 2 hides it.
        return getMemberCount() <= 1;
    }

    /** A pending relation is shown for relation chats. */
    public boolean canShowPendingRelation() {
        return isRelationBinder();
    }

    /** The owner can duplicate a chat that is not read-only. */
    public boolean canDuplicate() {
        return isOwner() && !isReadOnly();
    }

    /** The title is locked while the binder is locked for editing. */
    public boolean isTitleLocked() {
        return binder != null && binder.isLocked();
    }

    /** Renaming is blocked in a read-only binder. */
    public boolean isRenameBlocked() {
        return isReadOnly();
    }

    /** The ones who manage the board rename it. */
    public boolean canRename() {
        return conversation != null && BoardMeetUtil.canManageBoard(conversation);
    }

    /** The feed entry shows for a binder that is not read-only. */
    public boolean isFeedEntryVisible() {
        return !isReadOnly();
    }

    /**
     * resendInvitation uses this to choose between an email share and opening the binder details.
     */
    public boolean hasSocial() {
        return SessionManager.getInstance()
                .getMessageCache()
                .getGroup()
                .hasAnyIntegration();
    }

    @Override
    public void onSaved(List<KeyValueEntry> list) {
        updateSocialSuspended(list);
    }

    /**
     * && binds tighter than ||: host or owner, and either a chat that is not support, not relation
     * and whose Board is not external, or a client that can invite users. Example: an owner of a
     * relation chat gets true only when canInviteUsers is true.
     */
    @Override
    public boolean isCompact() {
        return isLoading()
                && (!binder.isSupportChat()
                        && !binder.isRelationChat()
                        && !conversation.isExternal()
                    || MepClientInternal.canInviteUsers());
    }

    /**
     * A null user is ignored. After a removal, boards with owner-delegate support fetch settings
     * and show the error toast when "has_board_owner_delegate" is true; a failed removal offers a
     * retry.
     */
    @Override
    public void removeMember(final GroupMembership user) {
        if (user == null) {
            return;
        }
        binderService.trashItem(
                user,
                new ResultListener<Void>() {

                    @Override
                    public void onSuccess(Void response) {
                        Log.i("ConversationSettings", "removeMember: completed");
                        if (BoardMeetUtil.isOwnerDelegateSupported(conversation)) {
                            binderService.getSettingsMap(
                                    new ResultListener<Map<String, Object>>() {

                                        @Override
                                        public void onSuccess(Map<String, Object> response) {
                                            if (response.containsKey("has_board_owner_delegate")) {
                                                boolean enable =
                                                        (Boolean) response.get("has_board_owner_delegate");
                                                Log.i(
                                                        "ConversationSettings",
                                                        "fetchOwnerCap: value={}",
                                                        enable);
                                                if (view != null && enable) {
                                                    view.showErrorToast();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onError2(int errorCode, String message) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onError2(int errCode, String message) {
                        Log.e(
                                "ConversationSettings",
                                "removeMember: errorCode={}, message={}",
                                errCode,
                                message);
                        if (view != null) {
                            view.showConfirmDialog(
                                    errCode,
                                    (dialog, which) -> {
                                        removeMember(user);
                                    });
                        }
                    }
                });
    }

    /**
     * The batch is added to teams and shown at once; onBatchFailed removes the same items again,
     * so a started then failed batch leaves teams as before.
     */
    @Override
    public void onBatchStart(List<GroupMembership> items) {
        teams.addAll(items);
        rebuildMemberList();
    }

    @Override
    public void onBatchWarning(List<GroupMembership> items) {
        // A warning keeps the items and only redraws the list.
        rebuildMemberList();
    }

    @Override
    public void onBatchFailed(List<GroupMembership> items) {
        teams.removeAll(items);
        rebuildMemberList();
    }
}
