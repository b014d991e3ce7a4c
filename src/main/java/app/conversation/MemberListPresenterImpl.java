/*
 * Keeps a board's member list for a MemberListView: it loads the members through an ApiClient,
 * sorts them, splits them by board type, and publishes one segment with a count. Service events,
 * an EventBus event with code 221 and team batch callbacks all lead to applyMembers or
 * rebuildList, which rebuild the view's rows from members, allMembers and teams. init must run
 * first to bind the board and register on the EventBus. attachView then starts a fetch and
 * presence listening, detachView stops the presence listening, and destroy unregisters and
 * disconnects the service. Presence updates are written onto the rows last published.
 */
package app.conversation;

import app.meetings.model.BusEvent;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.model.Board;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.sync.MeetFeatures;
import app.sync.PresenceManager;
import app.sync.SessionManager;
import app.util4.BoardMeetUtil;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import androidx.collection.ArraySet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

class MemberListPresenterImpl implements
        MemberListPresenter,
        ApiClient.BatchObserver,
        PresenceManager.PresenceListListener {

    static final String LOG_TAG = "s";
    private UserBinder board;                        // 当前绑定的 Board 元数据
    Board boardSnapshot;                   // 由 board 创建的 Board 对象
    MemberListView view;                        // 绑定的视图（可能为 null）
    private boolean loaded = false;                  // 是否已完成首次加载
    /**
     * Rows the last applyMembers set aside: those that are not members, plus expired ones on an
     * inbox board. getMembers and rebuildList read this list, and its size is the count passed to
     * each segment.
     */
    private final List<GroupMembership> members = new ArrayList<>();
    /**
     * Rows of the board snapshot kept by the filter in applyMembers, plus pending members added
     * for channel boards.
     */
    private final List<GroupMembership> allMembers = new ArrayList<>();
    /**
     * Read from the profile config in init; when true, team-sourced rows are skipped and the
     * separate teams list is used.
     */
    private boolean teamsEnabled = true;
    /**
     * Team rows, filled by batch callbacks and replaced by loadTeams; the field is reassigned, not
     * only mutated.
     */
    private List<GroupMembership> teams = new ArrayList<>();
    /**
     * Copy of the rows last sent to the view, kept even with no view attached; presence updates
     * search it.
     */
    private final List<GroupMembership> shownMembers = new ArrayList<>();

    /**
     * Verified rows come first, ordered by name ignoring case. Blocked rows come before the rest,
     * and between two blocked rows, one that is neither active nor a team member comes before one
     * that is. All other ties fall to the name, so blocked inactive B sorts before blocked active
     * A, while two unblocked, unverified rows sort A before B.
     */
    private final Comparator<MemberItem> memberOrder = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem lhs, MemberItem rhs) {
            if (lhs.isVerified() && rhs.isVerified()) {
                return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
            } else if (lhs.isVerified()) {
                return -1;
            } else if (rhs.isVerified()) {
                return 1;
            } else if (lhs.isBlocked() && !rhs.isBlocked()) {
                return -1;
            } else if (!lhs.isBlocked() && rhs.isBlocked()) {
                return 1;
            } else if (lhs.isBlocked() && rhs.isBlocked()) {
                if ((lhs.isMemberActive() || lhs.isTeamMember()) && !rhs.isMemberActive() && !rhs.isTeamMember()) {
                    return 1;
                } else if (!lhs.isMemberActive() && !lhs.isTeamMember() && (rhs.isMemberActive() || rhs.isTeamMember())) {
                    return -1;
                }
            }
            return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
        }
    };

    /**
     * Every event leads to applyMembers through reloadMembers, except an online change, which uses
     * fetchMembers and, with teams on, reloads the teams; a disconnect and an online change also
     * set loaded.
     */
    private final ApiClient.EventListener2 listener = new ApiClient.FullListenerAdapter() {
        @Override
        public void onDisconnected() {
            loaded = true;
            reloadMembers();
        }

        @Override
        public void onOnlineChanged(boolean online) {
            loaded = true;
            fetchMembers();
            if (teamsEnabled) {
                loadTeams();
            }
        }

        @Override
        public void onItemsLoaded(List<GroupMembership> items) {
            reloadMembers();
        }

        @Override
        public void onConnected() {
            reloadMembers();
        }

        @Override
        public void onItemsRemoved(List<GroupMembership> items) {
            reloadMembers();
        }

        @Override
        public void onItemsUpdated(List<GroupMembership> items) {
            reloadMembers();
        }
    };

    private boolean compact = false;
    final ApiClient memberService = new BinderActionsFactory();

    private final PresenceManager eventBus;

    /**
     * The event listener is set at construction, ahead of the fetch that attachView starts; the
     * presence manager comes from the session manager singleton.
     */
    public MemberListPresenterImpl() {
        memberService.setEventListener(listener);
        eventBus = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> presenceDataList) {
        // For each presence entry, the first shown row with the same user id takes the status as
        // its display order; entries with no shown row are skipped.
        for (PresenceInteractor.PresenceData data : presenceDataList) {
            for (UserProfile user : shownMembers) {
                if (data.userId.equals(user.getUserId())) {
                    user.setDisplayOrder(data.status);
                    break;
                }
            }
        }

        MemberListView memberListView = view;
        if (memberListView != null) {
            // Called with null once all rows are updated, even when no row matched.
            memberListView.showPendingMembers(null);
        }
    }

    @Override
    public void attachView(MemberListView memberListView) {
        view = memberListView;
        if (teamsEnabled) {
            memberService.setBatchObserver(this);
        }
        // loaded is reset, so isEmpty and isNoOwnerAssigned fall back to the bound board's state
        // until a disconnect or online-change event sets it again.
        loaded = false;
        memberService.fetchProfile(board, null);
        eventBus.addListListener(this);
    }

    @Override
    public boolean isEmpty() {
        return loaded;
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        // Only events with code 221 cause a reload; all others are ignored.
        if (event.getCode() == 221) {
            reloadMembers();
        }
    }

    @Override
    public void setMuted(boolean muted) {
        // compact picks which segment showSegmented and showSelectedFirst publish: the rest of the
        // list when true, the part split off when false.
        compact = muted;
    }

    @Override
    public void detachView() {
        view = null;
        if (eventBus != null) {
            eventBus.removeListListener(this);
        }
    }

    @Override
    public Board getBinder() {
        // The Board returned is the service's session, not boardSnapshot.
        return (memberService == null) ? null : memberService.getSession();
    }

    @Override
    public void init(UserBinder binder) {
        board = binder;
        // The snapshot starts as a new Board that carries only the bound board's object id;
        // applyMembers reads its type and members.
        boardSnapshot = new Board();
        boardSnapshot.setObjectId(board.getObjectId());
        teamsEnabled = MyProfileInteractorImpl.getInstance().getConfig().isTeamsEnabled();
        // Only destroy undoes this registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void destroy() {
        EventBus.getDefault().unregister(this);
        memberService.disconnect();
    }

    @Override
    public boolean isEditable() {
        MeetFeatures messageManager = SessionManager.getInstance().getMessageManager();
        // Any one of these makes the list read-only; isNoOwnerAssigned must be true, meaning the
        // status it reads must be zero.
        if (board.isInactive()
                || BoardMeetUtil.isChannelMeet(board)
                || (board.isConversation() && !BoardMeetUtil.isPendingMeet(board))
                || !isNoOwnerAssigned()
                || !messageManager.isMeetEnabled()) {
            return false;
        }
        // Restricted accounts can edit only boards they own, and relation boards also need teams
        // enabled.
        if (MyProfileInteractorImpl.getInstance().getConfig().isRestricted() && !board.isOwner()) {
            return false;
        }
        if (board.isRelation() && !MyProfileInteractorImpl.getInstance().getConfig().isTeamsEnabled()) {
            return false;
        }
        return true;
    }

    @Override
    public List<GroupMembership> getMembers() {
        // Built fresh on each call from the members list without team-sourced rows, with the teams
        // appended when teams are on; allMembers is not included.
        List<GroupMembership> all = new ArrayList<>();
        for (GroupMembership member : members) {
            if (teamsEnabled && member.isFromTeam()) {
                continue;
            }
            all.add(member);
        }
        if (teamsEnabled) {
            all.addAll(teams);
        }
        return all;
    }

    @Override
    public <T extends UserProfile> void setMembers(final List<T> users) {
        // Rows reach the view only after their presence is updated; on error they are not shown
        // and only a log line is written.
        eventBus.updateUsersPresence(users, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(LOG_TAG, "query presence status successfully.");
                MemberListView memberListView = view;
                if (memberListView != null) {
                    memberListView.showPendingMembers(users);
                }
            }

            @Override
            public void onError2(int code, String message) {
                Log.d(LOG_TAG, "query presence status failed, code={}, msg={}", code, message);
            }
        });
    }

    @Override
    public void onBatchStart(List<GroupMembership> items) {
        // Batch results change only the teams list and then redraw; a warning redraws with the
        // list as it is.
        teams.addAll(items);
        rebuildList();
    }

    @Override
    public void onBatchFailed(List<GroupMembership> error) {
        teams.removeAll(error);
        rebuildList();
    }

    @Override
    public void onBatchWarning(List<GroupMembership> warnings) {
        rebuildList();
    }

    @Override
    public void addMember(GroupMembership member) {
        if (member != null) {
            if (memberService != null) {
                // A null member is ignored; otherwise the service's trashItem runs with a
                // RemoveCallback that holds this presenter and the member.
                memberService.trashItem(member, new RemoveCallback(this, member));
            }
        }
    }

    @Override
    public void removeMember(GroupMembership member) {
        // Needs an attached view; progress is shown before the service's markRead runs with a
        // DeleteCallback.
        view.showProgress();
        memberService.markRead(member, new DeleteCallback(this, member));
    }

    private void fetchMembers() {
        if (memberService != null) {
            // The archived list is passed to applyMembers; an error leaves every list as it was.
            memberService.listArchived(true, new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(List<GroupMembership> members) {
                    applyMembers(members);
                }

                @Override
                public void onError2(int code, String message) {
                }
            });
        }
    }

    private void applyMembers(List<GroupMembership> incoming) {
        List<GroupMembership> activeMembers = new ArrayList<>();
        List<GroupMembership> archivedMembers = new ArrayList<>();

        if (incoming != null) {
            for (GroupMembership member : incoming) {
                // Splits the incoming rows, and only the archived side is stored, in members; a
                // null result clears members.
                if (!member.isMember() || (boardSnapshot.isInbox() && member.isExpired())) {
                    archivedMembers.add(member);
                } else {
                    activeMembers.add(member);
                }
            }
        }

        members.clear();
        if (!archivedMembers.isEmpty()) {
            members.addAll(archivedMembers);
        }

        allMembers.clear();
        boolean isConvo = boardSnapshot.isConversation();
        boolean isRel = boardSnapshot.isRelation();
        boolean teamOn = MyProfileInteractorImpl.getInstance().getConfig().isTeamsEnabled();
        List<GroupMembership> filtered = boardSnapshot.getFilteredMembers();

        // 满足条件的成员保留，其余移除
        Iterator<GroupMembership> it = filtered.iterator();
        // Relation boards keep pending rows. Other boards keep expired rows, and beyond those,
        // conversations keep the chat owner, inbox boards keep pending rows when teams are on, and
        // user-type boards keep workflow assignees. For example, on a conversation a row that is
        // not expired and is not the owner is removed.
        while (it.hasNext()) {
            GroupMembership m = it.next();
            if (isRel) {
                if (m.isPending()) {
                    continue;
                }
            } else {
                if (m.isExpired()) {
                    continue;
                }

                if (isConvo) {
                    UserProfile uc = BoardMeetUtil.getChatOwner(boardSnapshot);
                    if (m.getUserId().equals(uc.getUserId())) {
                        continue;
                    }
                } else if (boardSnapshot.isInbox()) {
                    if (teamOn && m.isPending()) {
                        continue;
                    }
                } else if (boardSnapshot.isUserType()) {
                    if (isExcluded(m)) {
                        continue;
                    }
                }
            }
            // The removal acts on the list that getFilteredMembers returned.
            it.remove();
        }

        allMembers.addAll(filtered);

        // Channel boards also get each pending member of the full list that is not yet present, so
        // no row is added twice.
        if (BoardMeetUtil.isChannelType(boardSnapshot)) {
            for (GroupMembership cm : boardSnapshot.getAllMembers()) {
                if (!allMembers.contains(cm) && cm.isPending()) {
                    allMembers.add(cm);
                }
            }
        }
        rebuildList();
    }

    private boolean isExcluded(GroupMembership user) {
        // A row is excluded when its user id is among the assignees of the board's last workflow;
        // a board that is not user-type, or has no workflow, excludes no one.
        if (boardSnapshot.isUserType()) {
            List<String> allIds = teamMemberIds(boardSnapshot.getLastWorkflow());
            if (allIds != null) {
                for (String id : allIds) {
                    if (user.getUserId().equals(id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isNoOwnerAssigned() {
        // Before a load this reads the bound board's status, after one the snapshot's own board
        // user; a missing board user gives false.
        if (loaded) {
            GroupMembership u = boardSnapshot.getSelfBoardUser();
            return u != null && u.getStatus() == 0;
        } else {
            return board.getStatus() == 0;
        }
    }

    private void loadTeams() {
        // Clears at once, restores the previous list on error, and replaces it only on success. It
        // does not redraw. The new teams show on the next rebuild.
        final List<GroupMembership> previous = new ArrayList<>(teams);
        teams.clear();
        memberService.listDrafts(new ResultListener<List<GroupMembership>>() {
            @Override
            public void onSuccess(List<GroupMembership> members) {
                Log.d(LOG_TAG, "subscribeTeams teams = {}", members);
                teams = members;
            }

            @Override
            public void onError2(int code, String message) {
                teams = previous;
            }
        });
    }

    private void rebuildList() {
        // Custom names are enabled while the items are sorted and disabled again before the
        // members are taken out.
        List<MemberItem> items = new ArrayList<>();
        // When teams are on, team-sourced rows in members and allMembers are skipped, and the
        // teams list is added whole.
        for (GroupMembership member : members) {
            if (teamsEnabled && member.isFromTeam()) {
                continue;
            }
            MemberItem item = MemberItem.of(member);
            item.setCustomNameEnabled(true);
            items.add(item);
        }

        for (GroupMembership member : allMembers) {
            if (teamsEnabled && member.isFromTeam()) {
                continue;
            }
            MemberItem item = MemberItem.of(member);
            item.setCustomNameEnabled(true);
            items.add(item);
        }

        if (teamsEnabled) {
            for (GroupMembership team : teams) {
                MemberItem item = MemberItem.of(team);
                item.setCustomNameEnabled(true);
                items.add(item);
            }
        }
        Collections.sort(items, memberOrder);

        List<GroupMembership> grouped = new ArrayList<>();
        for (MemberItem item : items) {
            item.setCustomNameEnabled(false);
            grouped.add(item.getMember());
        }

        // The split is chosen from the bound board's type, not the snapshot's; the count handed on
        // is always members.size().
        if (board.isRelation() || board.isConversation() || board.isInbox()) {
            showSegmented(grouped, members.size());
        } else if (board.isBoardType100()) {
            showSelectedFirst(grouped, members.size());
        } else {
            publishList(grouped, members.size());
        }
    }

    private void showSegmented(List<GroupMembership> membership, int extra) {
        if (membership != null && !membership.isEmpty()) {
            int count = 0;
            List<GroupMembership> invitedList = new ArrayList<GroupMembership>();
            Iterator<GroupMembership> it = membership.iterator();
            while (it.hasNext()) {
                GroupMembership item = it.next();
                // Expired or pending rows form the invited segment, and count takes those not
                // deleted plus deleted pending ones on a meet channel. For example, with extra 5
                // and two counted invited rows, compact mode publishes the remaining rows with 3
                // and otherwise the invited rows with 2. An empty or null list publishes nothing.
                if (item.isExpired() || item.isPending()) {
                    invitedList.add(item);
                    if (!item.isBoardUserDeleted() || item.isPending() && BoardMeetUtil.isMeetChannelType(board)) {
                        count++;
                    }
                }
            }
            membership.removeAll(invitedList);
            if (compact) {
                publishList(membership, extra - count);
            } else {
                publishList(invitedList, count);
            }
        }
    }

    private void showSelectedFirst(List<GroupMembership> membership, int extra) {
        if (membership != null && !membership.isEmpty()) {
            List<String> allIds = teamMemberIds(boardSnapshot.getLastWorkflow());
            List<GroupMembership> selectedUsers = new ArrayList<GroupMembership>();
            int selectedActive = 0;
            for (GroupMembership user : membership) {
                // Collects rows whose user id is a workflow assignee and stops once there are as
                // many rows as ids; with no ids the loop stops at once and no row is selected.
                // Deleted rows are selected but not counted in selectedActive.
                if (selectedUsers.size() == allIds.size()) {
                    break;
                }
                for (String userId : allIds) {
                    if (userId.equals(user.getUserId())) {
                        selectedUsers.add(user);
                        if (!user.isBoardUserDeleted()) {
                            selectedActive++;
                        }
                    }
                }
            }
            membership.removeAll(selectedUsers);
            if (compact) {
                // Compact mode publishes the unselected rest with extra minus the active selected
                // rows; otherwise it publishes the selected rows with the number of assignee ids.
                publishList(membership, extra - selectedActive);
            } else {
                publishList(selectedUsers, allIds.size());
            }
        }
    }

    private void reloadMembers() {
        if (memberService != null) {
            // Unlike fetchMembers this asks for listItems; both feed applyMembers and ignore
            // errors.
            memberService.listItems(true, new ResultListener<List<GroupMembership>>() {
                @Override
                public void onSuccess(List<GroupMembership> result) {
                    applyMembers(result);
                }

                @Override
                public void onError2(int code, String message) {

                }
            });
        }
    }

    private void publishList(List<GroupMembership> members, int count) {
        if (view != null) {
            view.showMembersWithCount(members, count);
        }
        // shownMembers is replaced even with no view attached, so presence changes still land on
        // the rows last published.
        shownMembers.clear();
        shownMembers.addAll(members);
    }

    private List<String> teamMemberIds(Workflow workflow) {
        if (workflow == null) {
            return Collections.emptyList();
        }
        // The ArraySet drops ids repeated across steps, so each user appears once.
        ArraySet<String> ids = new ArraySet<>();
        for (WorkflowStep step : workflow.getSteps()) {
            for (GroupMembership preAssignInfo : step.getAssignees()) {
                ids.add(preAssignInfo.getUserId());
            }
        }
        return new ArrayList<>(ids);
    }
}
