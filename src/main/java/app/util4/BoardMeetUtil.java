/*
 * Static helpers that answer questions about chats (Board) and meets (UserBinder): who the peer
 * member is, whether a chat or meet is blocked, editable, joinable or restartable, when it starts
 * and ends, what title it shows, and whether a member list and a contact list agree. Most checks
 * come in pairs, one reading a Board and one reading a UserBinder through parallel accessors such
 * as getOwner and getItem, or findSelfMember and findSelfMember2. Each call reads current session
 * state from singletons such as SessionManager and MyProfileInteractorImpl. The time checks
 * compare against System.currentTimeMillis, so results can change between calls. The class holds
 * no mutable state of its own, and its request helpers send an ApiRequest through ServiceLocator
 * and report back only through the listener passed in.
 */
package app.util4;

import android.content.Context;
import android.text.TextUtils;

import app.chat3.Chat;
import app.chatconfig.ChatConfig;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.util.Log;
import app.meet.config.MeetFeatureConfig;
import app.core.TermsManager;
import app.core.UserLookup;
import app.meet3.BinderInteractorImpl;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.RelationInteractorImpl;
import app.meet3.ResultListener;
import app.chat.item.ContactInfo;
import api.json.ApiRequest;
import api.json.JsonResponse;
import app.kit.ApplicationDelegate;
import app.chat.live.MEPChat;
import app.chat.live.MepClientDelegate;
import app.model.UserBoard;
import app.model.BinderItem;
import app.model.BinderEntity;
import app.model.BinderTransaction;
import app.model.Board;
import app.model.SignDocument;
import app.model.Feed;
import app.model.GenericObject;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.UserRelation;
import app.model.Workflow;
import app.model.WorkflowTask;
import res.ClientDelegate;
import app.res.MepClient;
import app.res.StringRes;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;
import app.sync.ContactManager;
import app.sync.SessionManager;
import app.sync.UnreadBinderIndex;
import app.sync.UserRelationManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BoardMeetUtil {
    /**
     * Grace period of 8 hours, 1000 * 60 * 60 * 8 = 28,800,000 ms, added to a scheduled end time
     * by isExpired and canJoinMeetNow; the trailing L makes the last product a long before boxing.
     */
    public static final Long eightHoursMillis = 1000 * 60 * 60 * 8L;

    /**
     * Delegates to UnreadBinderIndex.findFallbackMember; the result can be null, which
     * isConversationBlocked and isMeetBlocked test for before using it.
     */
    public static GroupMembership getChatOwner(Board board) {
        return UnreadBinderIndex.findFallbackMember(board);
    }

    public static GroupMembership getMeetOwner(UserBinder meet) {
        return UnreadBinderIndex.findFallbackMember(meet.getBoard());
    }

    /**
     * Returns the board owner unless the owner is a host, in which case getChatOwner picks the
     * member instead; the owner must be non-null, since isHost is called on it directly.
     */
    public static GroupMembership getPeerMember(Board board) {
        GroupMembership owner = board.getOwner();
        return owner.isHost() ? getChatOwner(board) : owner;
    }

    /**
     * Meet form of getPeerMember: the item member stands in for the owner, and getMeetOwner
     * supplies the replacement when that member is a host.
     */
    public static GroupMembership getPeerMemberOfMeet(UserBinder meet) {
        GroupMembership owner = meet.getItem();
        return owner.isHost() ? getMeetOwner(meet) : owner;
    }

    /**
     * Looks the user up by id first among contacts, then among known users, and falls back to the
     * profile passed in, so the result is non-null whenever the input is; the blocked checks read
     * isDisabled from whichever record is found first.
     */
    private static UserProfile resolveLatestRelation(UserProfile profile) {
        ContactManager contactManager = SessionManager.getInstance().getConferenceManager();

        UserRelation relation = contactManager.getContactById(profile.getUserId());
        if (relation != null) {
            return relation;
        }

        GenericObject user = contactManager.getUserById(profile.getUserId());
        if (user != null) {
            return user;
        }

        return profile;
    }

    /**
     * Two passes with the same test, over getMembers and then getFilteredMembers; the second list
     * is scanned only when the first holds no member that is not a host, not isMember and
     * restricted, and null comes back when neither list has one.
     */
    public static GroupMembership findFirstActiveMember(Board board) {
        for (GroupMembership boardMember : board.getMembers()) {
            if (!boardMember.isHost() &&
                    !boardMember.isMember() &&
                    boardMember.isRestricted()) {
                return boardMember;
            }
        }

        for (GroupMembership boardMember : board.getFilteredMembers()) {
            if (!boardMember.isHost() &&
                    !boardMember.isMember() &&
                    boardMember.isRestricted()) {
                return boardMember;
            }
        }
        return null;
    }

    /**
     * Picks the member created most recently but strictly before the timestamp. Example: created
     * times 100, 250 and 300 with timestamp 300 give the member at 250, because 300 is not below
     * 300; on equal times the first in list order is kept, and an empty list or no earlier member
     * yields null.
     */
    private static GroupMembership findLatestMemberBefore(long timestamp, List<GroupMembership> members) {
        GroupMembership latest = null;
        for (GroupMembership member : members) {
            if (member.getMemberCreatedTime() < timestamp &&
                    (latest == null || latest.getMemberCreatedTime() < member.getMemberCreatedTime())) {
                latest = member;
            }
        }
        return latest;
    }

    /**
     * Chooses a peer in one of two ways: a user whose profile is an owner gets their own member in
     * the board from findSelfMember, while other users get, for an inactive board, the last member
     * deleted before the inactive time, or else the board owner. A peer that is found is then
     * swapped for the matching contact record when the contact manager has one; with no peer at
     * all, a warning is logged and null returned.
     */
    public static UserProfile getPeerRelation(Board board) {
        UserProfile peer = null;

        boolean isOwner = MyProfileInteractorImpl.getInstance().getConfig().isOwner();
        if (isOwner) {
            peer = UserRelationManager.findSelfMember(board);
        } else {
            if (board.isInactive()) {
                // Only deleted members created before the board went inactive are candidates, so a
                // member added after that moment cannot become the peer.
                peer = findLatestMemberBefore(board.getInactiveTime(), board.getDeletedMembers());
            }

            if (peer == null) {
                peer = board.getOwner();
            }
        }

        if (peer == null) {
            Log.w("BinderUtil", "Can not find peer from my relation conversation(id={})",
                    board.getEntityId());
            return null;
        }

        // Resolve to the latest state
        UserRelation relation = SessionManager.getInstance().getConferenceManager().getContactById(peer.getUserId());
        if (relation != null) {
            peer = relation;
        }
        return peer;
    }

    /**
     * Same steps as getPeerRelation for a meet: findSelfMember2 for an owner profile, the board's
     * deleted members for an inactive meet, and the meet's item member as the last resort.
     */
    public static UserProfile getPeerRelationOfMeet(UserBinder meet) {
        UserProfile peer = null;

        boolean isOwner = MyProfileInteractorImpl.getInstance().getConfig().isOwner();
        if (isOwner) {
            peer = UserRelationManager.findSelfMember2(meet);
        } else {
            if (meet.isInactive()) {
                peer = findLatestMemberBefore(meet.getInactiveTime(), meet.getBoard().getDeletedMembers());
            }

            if (peer == null) {
                peer = meet.getItem();
            }
        }

        if (peer == null) {
            Log.w("BinderUtil", "Can not find peer from my relation conversation(id={})",
                    meet.getEntityId());
            return null;
        }

        // Resolve to the latest state
        UserRelation relation = SessionManager.getInstance().getConferenceManager().getContactById(peer.getUserId());
        if (relation != null) {
            peer = relation;
        }
        return peer;
    }

    /**
     * True only when the board is none of the nine kinds tested; isEditableChat accepts any such
     * board once it is not blocked.
     */
    public static boolean isPlainConversation(Board board) {
        return !board.isAcd() &&
                !board.isConversation() &&
                !board.isInbox() &&
                !board.isRelation() &&
                !board.isSr() &&
                !board.isSubscription() &&
                !board.isUserType() &&
                !board.isTransaction() &&
                !board.isGroupType();
    }

    /**
     * Null on either side gives false and the same object gives true; otherwise the two match only
     * when both board ids are non-empty and equal, so two distinct binders that lack board ids
     * never count as the same.
     */
    public static boolean isSameBinder(UserBinder left, UserBinder right) {
        if (right == null ||
                left == null) {
            return false;
        }

        if (left == right) {
            return true;
        }

        if (!TextUtils.isEmpty(left.getBoardId()) &&
                !TextUtils.isEmpty(right.getBoardId())) {
            return left.getBoardId().equals(right.getBoardId());
        }

        return false;
    }

    /**
     * Unlike isSameBinder, both the id and the entity id must be equal; left.getId() and
     * left.getEntityId() must be non-null for the equals calls.
     */
    public static boolean isSameMeet(UserBoard left, UserBoard right) {
        if (right == null || left == null) {
            return false;
        }

        if (left == right) {
            return true;
        }

        return left.getId().equals(right.getId()) && left.getEntityId().equals(right.getEntityId());
    }

    /**
     * Any non-zero social type marks a channel; 0 is the only non-channel value.
     */
    public static boolean isChannelType(Board board) {
        return board.getSocialType() != 0;
    }

    public static boolean isMeetChannelType(UserBinder meet) {
        return meet.getSocialType() != 0;
    }

    /**
     * Returns -1, 0, 10 or 20. A channel needs both a relation record and a self member, or it
     * gets -1; a deleted self member gives 20, self status 0 gives 0, and any other status gives
     * 10. For other boards the relation status maps 200 to 0 and 100 to 10, while a missing
     * relation or any other status is logged and gives -1. isChannelChat accepts only 10 and 20.
     */
    public static int getChannelStatus(Board relation) {
        if (isChannelType(relation)) {
            UserRelation profile = SessionManager.getInstance().getConferenceSession().getRelationOf(relation);
            if (profile == null) {
                return -1;
            }
            GroupMembership selfBoardUser = UserRelationManager.findSelfMember(relation);
            if (selfBoardUser == null) {
                Log.w("BinderUtil", "Get channel[id={}] status failed, no client member", relation.getEntityId());
                return -1;
            }
            // The deleted check comes before the status check, so a deleted self member reports 20
            // whatever its status.
            if (selfBoardUser.isBoardUserDeleted()) {
                return 20;
            }
            return selfBoardUser.getStatus() == 0 ? 0 : 10;
        } else {
            UserRelation profile = SessionManager.getInstance().getConferenceSession().getRelationOf(relation);
            if (profile != null) {
                int status = profile.getRelationStatus();

                if (status == 200) {
                    return 0;
                } else if (status == 100) {
                    return 10;
                }
            }

            Log.w("BinderUtil", "Get channel[id={}] status failed, relation={}",
                    relation.getEntityId(), profile);
            return -1;
        }
    }

    /**
     * Meet form of getChannelStatus with the same codes; the self member comes from
     * findSelfMember2, and the log lines carry the board id instead of the entity id.
     */
    public static int getMeetChannelStatus(UserBinder meet) {
        if (isMeetChannelType(meet)) {
            UserRelation profile = SessionManager.getInstance().getConferenceSession().getRelationOf(meet);
            if (profile == null) {
                return -1;
            }
            GroupMembership selfBoardUser = UserRelationManager.findSelfMember2(meet);
            if (selfBoardUser == null) {
                Log.w("BinderUtil", "Get channel[id={}] status failed, no client member", meet.getBoardId());
                return -1;
            }
            if (selfBoardUser.isBoardUserDeleted()) {
                return 20;
            }
            return selfBoardUser.getStatus() == 0 ? 0 : 10;
        } else {
            UserRelation profile = SessionManager.getInstance().getConferenceSession().getRelationOf(meet);
            if (profile != null) {
                int status = profile.getRelationStatus();

                if (status == 200) {
                    return 0;
                } else if (status == 100) {
                    return 10;
                }
            }

            Log.w("BinderUtil", "Get channel[id={}] status failed, relation={}",
                    meet.getBoardId(), profile);
            return -1;
        }
    }

    /**
     * False when the self member is deleted or is an owner delegate. A null board or a missing
     * self member counts as not restricted.
     */
    public static boolean isNotRestricted(Board relation) {
        boolean currentBoardUserDeleted = false;
        boolean currentBoardUserOwnerDelegate = false;
        if (relation != null) {
            GroupMembership selfBoardUser = relation.getSelfBoardUser();
            currentBoardUserDeleted = selfBoardUser != null && selfBoardUser.isBoardUserDeleted();
            currentBoardUserOwnerDelegate = selfBoardUser != null && selfBoardUser.isOwnerDelegate();
        }
        return !(currentBoardUserDeleted || currentBoardUserOwnerDelegate);
    }

    /**
     * Gives the self member's invited time only for a board in the user's own conversation or one
     * that isPendingCall accepts; any other board, or a missing self member, gives 0.
     */
    public static long getBoardInvitedTime(Board board) {
        if (UserRelationManager.isInOwnConversation(board) ||
                isPendingCall(board)) {
            GroupMembership self = UserRelationManager.findSelfMember(board);
            if (self != null) {
                return self.getInvitedTime();
            }
        }
        return 0;
    }

    /**
     * Merges two limits in which -1 means none: the meet duration from the message manager and the
     * config's modify expire time. When both are set the smaller wins; for example 900 and 600
     * give 600, -1 and 600 give 600, and 900 and -1 give 900. A null config returns the message
     * manager value unchanged, so -1 comes back only when neither side sets a limit.
     */
    public static long getEarliestEndTime(ChatConfig config) {
        long endTime = SessionManager.getInstance().getMessageManager().getMeetDuration();
        if (config != null) {
            long modifyExpireTime = config.getModifyExpireTime();
            if (endTime == -1) {
                endTime = modifyExpireTime;
            } else if (modifyExpireTime != -1) {
                endTime = Math.min(endTime, modifyExpireTime);
            }
        }
        return endTime;
    }

    /**
     * Same merge as getEarliestEndTime, but the config side is getAnnotationToolsConfigValue.
     */
    public static long getEarliestDeadline(ChatConfig config) {
        long syncLimit = SessionManager.getInstance().getMessageManager().getMeetDuration();
        if (config != null) {
            long annotationDeletionSchedule = config.getAnnotationToolsConfigValue();
            if (syncLimit == -1) {
                syncLimit = annotationDeletionSchedule;
            } else if (annotationDeletionSchedule != -1) {
                syncLimit = Math.min(syncLimit, annotationDeletionSchedule);
            }
        }
        return syncLimit;
    }

    /**
     * Returns 0 at once when MeetFeatureConfig.isDefaultEnabled is false, before any limit is
     * read, so callers see 0 instead of -1 in that case; otherwise it does the same merge with
     * getModifyExpireTimeValue.
     */
    public static long getEarliestDeadlineIfEnabled(ChatConfig config) {
        if (!MeetFeatureConfig.isDefaultEnabled()) {
            return 0;
        }

        long syncLimit = SessionManager.getInstance().getMessageManager().getMeetDuration();
        if (config != null) {
            long annotationDeletionSchedule = config.getModifyExpireTimeValue();
            if (syncLimit == -1) {
                syncLimit = annotationDeletionSchedule;
            } else if (annotationDeletionSchedule != -1) {
                syncLimit = Math.min(syncLimit, annotationDeletionSchedule);
            }
        }
        return syncLimit;
    }

    /**
     * buildMemberNames
     *
     * @param boardMembers List of GroupMembership
     * @return Board name of member.
     */
    private static String buildMemberNames(List<GroupMembership> boardMembers) {
        // The default string resource replaces names at the end whenever nothing was added, which
        // covers an empty list, a single non-host or null entry, and a list whose entries were all
        // skipped.
        String names = "";

        // A single entry is named only when it is a host; this is the reverse of the case with
        // several members below, where hosts other than self are left out.
        if (boardMembers.size() == 1) {
            GroupMembership boardMember = boardMembers.get(0);
            if (boardMember != null && (boardMember.isHost())) {
                names = ActorNameUtils.getUserFallbackName(boardMember);
            }
        } else {
            // Collections.sort reorders the caller's list in place: expired members come first,
            // then members by ascending sequence.
            Collections.sort(boardMembers, memberComparator);

            int count = 0;
            for (GroupMembership boardMember : boardMembers) {
                // Null entries and members flagged isMember are skipped and do not count toward
                // the limit of three.
                if (boardMember == null || boardMember.isMember()) {
                    continue;
                }
                String memberName = ActorNameUtils.getUserFallbackName(boardMember);
                // Only self or non-host members are named. Example: A not a host, B a host but not
                // self, then C and D not hosts give "A, C, D", and an E after D is never reached.
                if (boardMember.isSelf() || !boardMember.isHost()) {
                    if (TextUtils.isEmpty(names)) {
                        names = String.format("%s", memberName);
                    } else {
                        names = String.format("%s, %s", names, memberName);
                    }
                    count++;
                }

                // The limit is checked after every entry, so the loop stops as soon as the third
                // name is added.
                if (count >= 3) {
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(names)) {
            names = ApplicationDelegate.getStringResource(StringRes.wb);
        }
        return names;
    }

    /**
     * Orders expired members before the others and breaks ties by ascending sequence; Long.compare
     * gives the sign without subtracting.
     */
    private static final Comparator<GroupMembership> memberComparator = new Comparator<GroupMembership>() {
        @Override
        public int compare(GroupMembership left, GroupMembership right) {
            if (left.isExpired() && !right.isExpired()) {
                return -1;
            } else if (!left.isExpired() && right.isExpired()) {
                return 1;
            } else {
                // Early members first
                return Long.compare(left.getSequence(), right.getSequence());
            }
        }
    };

    /**
     * getSortTime
     *
     * @param meet binder of chat
     * @return startTime for chat
     */
    public static long getSortTime(UserBinder meet) {
        // Sorting by start time alone means a meet with no schedule sorts by its actual start,
        // while a scheduled meet that is not expired sorts by its planned start;
        // canRestartMeetInSeries relies on this order.
        return getStartTime(meet);
    }

    /**
     * getStartTime
     *
     * @param meet binder of chat
     * @return startTime for chat. A meet that is not expired returns its meetStartTime when it has no
     * schedule, else its scheduledStartTime; an expired meet returns its meetStartTime, or its
     * scheduledStartTime when it never started
     */
    public static long getStartTime(UserBinder meet) {
        long startTime;
        if (isNotExpired(meet)) {
            if (hasNoEndTime(meet)) {
                startTime = meet.getMeetStartTime();
            } else {
                startTime = meet.getScheduledStartTime();
            }
        } else {
            startTime = meet.getMeetStartTime();
            if (startTime == 0) {
                startTime = meet.getScheduledStartTime();
            }
        }
        return startTime;
    }

    /**
     * isExpired
     *
     * @param meet binder of chat
     * @return is the chat is expired
     */
    public static boolean isExpired(UserBinder meet) {
        // An ended meet is expired, and a started meet is not, however late it runs; otherwise a
        // meet is expired once its scheduled end plus eight hours has passed. Example: a scheduled
        // end at 10:00 is not expired at 17:59 and is expired at 18:01. A meet that has not
        // started and has scheduled end 0 counts as expired, since 0 + 28,800,000 is long past.
        if (meet.isMeetEnded()) {
            return true;
        } else {
            return !meet.isMeetStarted() && meet.getScheduledEndTime() + BoardMeetUtil.eightHoursMillis < System.currentTimeMillis();
        }
    }

    public static boolean isNotExpired(UserBinder meet) {
        return !isExpired(meet);
    }

    /**
     * The scheduled end must be positive, which keeps out the meets with end 0 that isExpired
     * counts as expired.
     */
    public static boolean isPastScheduled(UserBinder meet) {
        return meet.getScheduledEndTime() > 0L && isExpired(meet);
    }

    /**
     * getEndTime
     *
     * @param meet binder of chat
     * @return endTime for chat. A meet that is not expired returns one hour after its meetStartTime when
     * it has no schedule, else its scheduledEndTime; an expired meet returns its meetEndTime, or its
     * scheduledEndTime when that is missing. With no end time at all, one hour after meetStartTime
     */
    public static long getEndTime(UserBinder meet) {
        long endTime;
        if (isNotExpired(meet)) {
            if (hasNoEndTime(meet)) {
                endTime = meet.getMeetStartTime() + 3600000L;
            } else {
                endTime = meet.getScheduledEndTime();
            }
        } else {
            endTime = meet.getMeetEndTime();
            if (endTime == 0) {
                endTime = meet.getScheduledEndTime();
            }
        }
        if (endTime == 0) {
            endTime = meet.getMeetStartTime() + 3600000L;
        }
        return endTime;
    }

    /**
     * hasNoEndTime
     *
     * @param meet binder of chat
     * @return whether the chat has no scheduled start time
     */
    public static boolean hasNoEndTime(UserBinder meet) {
        if (meet == null) {
            // A null meet is treated as having a schedule.
            return false;
        }
        return meet.getScheduledStartTime() == 0;
    }


    /**
     * True for a non-null meet with status 10 and RSVP status 0 that is either recurring or not
     * yet expired; a recurring meet passes even when isExpired would report it as expired.
     */
    public static boolean isAutoJoinPending(UserBinder meet) {
        return meet != null
                && meet.getStatus() == 10
                && meet.getRsvpStatus() == 0
                && (meet.isRecurringMeet() || isNotExpired(meet));
    }

    /**
     * The checks run in a fixed order: null is not blocked, an inactive board is blocked, and so
     * is an inbox holding a restricted member (see hasAdminMember). Conversations and relations
     * are then blocked unless both the owner and the getChatOwner member exist, are not deleted,
     * and are not disabled in their latest record; any other kind of board is not blocked.
     */
    public static boolean isConversationBlocked(Board relation) {
        if (relation == null) {
            return false;
        }

        if (relation.isInactive()) {
            return true;
        }

        if (hasAdminMember(relation)) {
            return true;
        }

        if (relation.isConversation()) {
            GroupMembership owner = relation.getOwner();
            GroupMembership peer = getChatOwner(relation);

            // The chain short-circuits left to right, so resolveLatestRelation runs only on a
            // member already known to be non-null and not deleted.
            return owner == null ||
                    owner.isBoardUserDeleted() ||
                    resolveLatestRelation(owner).isDisabled() ||
                    peer == null ||
                    peer.isBoardUserDeleted() ||
                    resolveLatestRelation(peer).isDisabled();
        }

        if (relation.isRelation()) {
            // A relation board whose channel status is 10 or 20 is never blocked by member state;
            // the inactive and inbox checks above still apply to it.
            if (isChannelChat(relation)) {
                return false;
            }

            GroupMembership owner = relation.getOwner();
            GroupMembership peer = getChatOwner(relation);

            return owner == null ||
                    owner.isBoardUserDeleted() ||
                    resolveLatestRelation(owner).isDisabled() ||
                    peer == null ||
                    peer.isBoardUserDeleted() ||
                    resolveLatestRelation(peer).isDisabled();
        }
        return false;
    }

    /**
     * Meet form of isConversationBlocked: the item member serves as owner, getMeetOwner as peer,
     * hasAdminMemberOfMeet handles inboxes, and isChannelMeet grants the relation exemption.
     */
    public static boolean isMeetBlocked(UserBinder meet) {
        if (meet == null) {
            return false;
        }

        if (meet.isInactive()) {
            return true;
        }

        if (hasAdminMemberOfMeet(meet)) {
            return true;
        }

        if (meet.isConversation()) {
            GroupMembership owner = meet.getItem();
            GroupMembership peer = getMeetOwner(meet);

            return owner == null ||
                    owner.isBoardUserDeleted() ||
                    resolveLatestRelation(owner).isDisabled() ||
                    peer == null ||
                    peer.isBoardUserDeleted() ||
                    resolveLatestRelation(peer).isDisabled();
        }

        if (meet.isRelation()) {
            if (isChannelMeet(meet)) {
                return false;
            }

            GroupMembership owner = meet.getItem();
            GroupMembership peer = getMeetOwner(meet);

            return owner == null ||
                    owner.isBoardUserDeleted() ||
                    resolveLatestRelation(owner).isDisabled() ||
                    peer == null ||
                    peer.isBoardUserDeleted() ||
                    resolveLatestRelation(peer).isDisabled();
        }
        return false;
    }

    /**
     * Needs a non-null board with an access type of at least 200 that isConversationBlocked does
     * not block; the cheaper tests run first and short-circuit.
     */
    public static boolean isEnabledChat(Board relation) {
        return relation != null
                && relation.getAccessType() >= 200
                && !isConversationBlocked(relation);
    }

    /**
     * Meet form, with the same 200 threshold and isMeetBlocked.
     */
    public static boolean isEnabledMeet(UserBinder meet) {
        return meet != null
                && meet.getAccessType() >= 200
                && !isMeetBlocked(meet);
    }

    /**
     * The flag passed to UnreadBinderIndex.isVisibleGroup is the current user's isRestricted
     * value, read fresh on each call.
     */
    public static boolean isPendingCall(Board relation) {
        boolean includeExpired = MyProfileInteractorImpl.getInstance().getConfig().isRestricted();
        return UnreadBinderIndex.isVisibleGroup(relation, includeExpired);
    }

    public static boolean isPendingMeet(UserBinder meet) {
        boolean includeExpired = MyProfileInteractorImpl.getInstance().getConfig().isRestricted();
        return UnreadBinderIndex.isVisibleBinder(meet, includeExpired);
    }

    /**
     * A relation board counts as active without the isPendingCall lookup, which runs only for
     * other kinds of board.
     */
    public static boolean isChatActive(Board relation) {
        return relation != null && (relation.isRelation() || isPendingCall(relation));
    }

    public static boolean isMeetActive(UserBinder meet) {
        return meet != null && (meet.isRelation() || isPendingMeet(meet));
    }

    /**
     * True only for conversation, relation and inbox binders; the binder must be non-null.
     */
    public static boolean isMeetBinder(UserBinder binder) {
        return binder.isConversation() || binder.isRelation() || binder.isInbox();
    }

    public static GroupMembership findActiveMemberOfMeet(UserBinder meet) {
        return findFirstActiveMember(meet.getBoard());
    }

    /**
     * Only a meet with exactly two members is considered. The first member that is neither a host
     * nor self is returned, and null otherwise, including when both members are hosts or self.
     */
    public static GroupMembership findGuestMember(UserBinder meet) {
        if (meet == null || !meet.isMeet() || meet.getTotalMembers() != 2) {
            return null;
        }

        for (GroupMembership boardMember : meet.getBoard().getMembers()) {
            if (!boardMember.isHost() && !boardMember.isSelf()) {
                return boardMember;
            }
        }
        return null;
    }

    /**
     * Blocked chats are never editable. Otherwise a transaction is editable only while its last
     * workflow exists with status 10, a plain conversation always is, a relation is unless it is a
     * channel, and anything else is editable only if it is a conversation.
     */
    public static boolean isEditableChat(Board relation) {
        if (isConversationBlocked(relation)) {
            return false;
        }

        if (relation.isTransaction()) {
            Workflow workflow = relation.getLastWorkflow();
            return workflow != null && workflow.getStatus() == 10;
        } else if (isPlainConversation(relation)) {
            return true;
        } else if (relation.isRelation()) {
            return !isChannelType(relation);
        }
        return relation.isConversation();
    }

    /**
     * Meet form of isEditableChat: board type 100 reads the board's last workflow, a regular board
     * is accepted, and the relation and conversation rules are the same.
     */
    public static boolean canAcceptMeet(UserBinder meet) {
        if (isMeetBlocked(meet)) {
            return false;
        }

        if (meet.isBoardType100()) {
            Workflow workflow = meet.getBoard().getLastWorkflow();
            return workflow != null && workflow.getStatus() == 10;
        } else if (meet.isRegularBoard()) {
            return true;
        } else if (meet.isRelation()) {
            return !isMeetChannelType(meet);
        }
        return meet.isConversation();
    }

    /**
     * A meet can be entered now when it has not started, is not an exception meet and isExpired is
     * false; null gives false.
     */
    private static boolean isJoinableNow(UserBinder meet) {
        return meet != null && !meet.isMeetStarted() && !meet.isExceptionMeet() && isNotExpired(meet);
    }

    /**
     * An RSVP status of 20 rules out every caller, owners included. Owners then need only
     * isJoinableNow; other users must also appear in the board as self board user or self member,
     * and the meet must not be recurring.
     */
    public static boolean canStartCall(UserBinder meet) {
        if (meet == null) {
            return false;
        }

        if (meet.getRsvpStatus() == 20) {
            return false;
        }

        if (meet.isOwner()) {
            return isJoinableNow(meet);
        }

        if (meet.getBoard().getSelfBoardUser() == null && meet.getBoard().getSelfMember() == null) {
            return false;
        }

        if (meet.isRecurringMeet()) {
            return false;
        }

        return isJoinableNow(meet);
    }

    /**
     * Applies to owners only, who get isJoinableNow; unlike canStartCall, it ignores the RSVP
     * status.
     */
    public static boolean canRestartMeet(UserBinder meet) {
        if (meet == null) {
            return false;
        }
        if (meet.isOwner()) {
            return isJoinableNow(meet);
        }
        return false;
    }

    /**
     * Gives the same result as canRestartMeet for every input, written as a single condition.
     */
    public static boolean canRestartOwnedMeet(UserBinder meet) {
        if (meet != null && meet.isOwner()) {
            return isJoinableNow(meet);
        }
        return false;
    }

    /**
     * Because canRestartMeet ignores RSVP, an owner with RSVP status 20 still passes here when
     * isJoinableNow holds, although canStartCall alone would refuse.
     */
    public static boolean canStartOrRestartMeet(UserBinder meet) {
        return canRestartMeet(meet) || canStartCall(meet);
    }

    /**
     * Only conversation binders qualify, and then only for a restricted user or the binder's
     * owner; the binder must be non-null.
     */
    public static boolean canJoinMeet(UserBinder binder) {
        if (!binder.isConversation()) {
            return false;
        }
        final boolean isRestricted = MyProfileInteractorImpl.getInstance().getConfig().isRestricted();
        return isRestricted || binder.isOwner();
    }

    /**
     * Stops quietly for channel meets, meets that canJoinMeet rejects, a missing peer, or a peer
     * not found among contacts. Otherwise a new RelationInteractorImpl is built and initialized
     * for this one call, and shareTimeSlot is invoked with false and null as given; no result
     * reaches the caller.
     */
    public static void refreshPeerRelation(UserBinder meet) {
        if (isMeetChannelType(meet)) {
            return;
        }
        if (!canJoinMeet(meet)) {
            return;
        }
        UserProfile peer = getPeerMemberOfMeet(meet);
        if (peer == null) {
            return;
        }
        UserRelation relation = SessionManager.getInstance().getConferenceManager().getContactById(peer.getUserId());
        if (relation == null) {
            return;
        }
        RelationInteractorImpl interactor = new RelationInteractorImpl();
        interactor.init(ServiceLocator.getInstance(), null);
        interactor.shareTimeSlot(relation, false, null);
    }

    /**
     * Rules out null, exception meets and meets without a positive scheduled start. The RSVP
     * status is read with dismissals ignored; the meet qualifies with status 10 and RSVP 0, or
     * with RSVP 30, and it must not be expired.
     */
    public static boolean isJoinable(UserBinder meet) {
        if (meet == null || meet.isExceptionMeet()) {
            return false;
        }
        if (meet.getScheduledStartTime() <= 0L) {
            return false;
        }

        int rsvpStatus = meet.getRsvpStatusIgnoringDismiss(true);
        return ((meet.getStatus() == 10 && rsvpStatus == 0) || rsvpStatus == 30)
                && isNotExpired(meet);
    }

    /**
     * Open when the RSVP status, read with the given dismiss flag, is 10, or when the meet status
     * is 0; null and exception meets are closed.
     */
    public static boolean isRsvpOpen(UserBinder meet, boolean ignoreDismiss) {
        if (meet == null) {
            return false;
        }
        if (meet.isExceptionMeet()) {
            return false;
        }
        return meet.getRsvpStatusIgnoringDismiss(ignoreDismiss) == 10 || meet.getStatus() == 0;
    }

    /**
     * The gates run in order: null, exception, expired and RSVP status 20 give false, and without
     * force the RSVP must also be open. A started meet is then joinable. A meet that has neither
     * started nor ended is joinable only for a non-owner and only when it is starting soon.
     */
    public static boolean canJoinMeetNow(UserBinder meet, boolean force, boolean ignoreDismiss) {
        if (meet == null) {
            return false;
        }
        if (meet.isExceptionMeet()) {
            return false;
        }
        if (isExpired(meet)) {
            return false;
        }
        if (meet.getRsvpStatusIgnoringDismiss(ignoreDismiss) == 20) {
            return false;
        }
        if (!force && !isRsvpOpen(meet, ignoreDismiss)) {
            return false;
        }
        if (meet.isMeetStarted()) {
            return true;
        }
        if (!meet.isMeetEnded()) {
            long scheduledStartTime = meet.getScheduledStartTime();
            long scheduledEndTime = meet.getScheduledEndTime();
            long currentTimeMillis = System.currentTimeMillis();
            // Scheduled to start within 30 minutes and not more than 8 hours past its end
            boolean startingSoon = meet.isScheduledMeet()
                    && scheduledStartTime - currentTimeMillis <= 1800000L
                    && scheduledEndTime + eightHoursMillis > currentTimeMillis;
            boolean noHostMember = true;
            if (MepClient.isHostCheckEnabled()) {
                for (GroupMembership member : meet.getMembers()) {
                    if (member.isHost()) {
                        noHostMember = false;
                        break;
                    }
                }
            }
            // Example: a start at 10:00 seen at 9:40 leaves 1,200,000 ms, within 1,800,000, so the
            // meet is starting soon; at 9:20 the gap of 2,400,000 ms fails. A start already in the
            // past gives a negative gap, which passes for as long as the eight-hour window after
            // the scheduled end lasts.
            if (startingSoon && !meet.isOwner() && (noHostMember || force || isRsvpOpen(meet, ignoreDismiss))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for the owner of a meet that is not an exception meet, not expired and not started;
     * null gives false.
     */
    public static boolean isScheduledMeetStartable(UserBinder meet) {
        return meet != null && !meet.isExceptionMeet() && !isExpired(meet) && meet.isOwner() && !meet.isMeetStarted();
    }

    /**
     * True for an archived or auto-archived binder unless it has board type 100.
     */
    public static boolean isMeetVisible(UserBinder meet) {
        return (meet.isArchive() || meet.isAutoArchive())
                && !meet.isBoardType100();
    }

    /**
     * Only inbox boards are checked: any restricted entry in getAllMembers counts, and other kinds
     * of board give false.
     */
    public static boolean hasAdminMember(Board relation) {
        if (relation.isInbox()) {
            List<GroupMembership> boardMembers = relation.getAllMembers();
            for (GroupMembership boardMember : boardMembers) {
                if (boardMember.isRestricted()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Meet form, which also tolerates a null member list.
     */
    public static boolean hasAdminMemberOfMeet(UserBinder meet) {
        if (meet.isInbox()) {
            List<GroupMembership> boardMembers = meet.getBoard().getAllMembers();
            if (boardMembers != null) {
                for (GroupMembership boardMember : boardMembers) {
                    if (boardMember.isRestricted()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Only an inbox with a non-null member list can give true, and it does when no member is an
     * owner, including when the list is empty; other boards and a null list give false.
     */
    public static boolean isInboxWithoutOwner(Board board) {
        if (board.isInbox()) {
            List<GroupMembership> boardMembers = board.getMembers();
            if (boardMembers != null) {
                for (GroupMembership boardMember : boardMembers) {
                    if (boardMember.isOwner()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True when the binder has more than one member in total; null gives false.
     */
    public static boolean hasMultipleMembers(UserBinder binder) {
        return binder != null && binder.getTotalMembers() > 1;
    }

    public static boolean isOwnedChannel(Board relation) {
        return UnreadBinderIndex.hasActiveMember(relation);
    }

    public static boolean isOwnedMeetChannel(UserBinder meet) {
        return UnreadBinderIndex.isActiveBinder(meet);
    }

    /**
     * getChannelStatus may run twice, each time repeating its lookups and possibly logging, when
     * the first call returns something other than 20.
     */
    public static boolean isChannelChat(Board relation) {
        return relation != null
                && isChannelType(relation)
                && (getChannelStatus(relation) == 20 || getChannelStatus(relation) == 10);
    }

    public static boolean isChannelMeet(UserBinder meet) {
        return meet != null
                && isMeetChannelType(meet)
                && (getMeetChannelStatus(meet) == 20 || getMeetChannelStatus(meet) == 10);
    }

    /**
     * For an inbox, false as soon as any owner member is not disabled, and true otherwise,
     * including for an empty member list; other boards give false.
     */
    public static boolean allMembersActive(Board relation) {
        if (relation.isInbox()) {
            for (GroupMembership boardMember : relation.getMembers()) {
                if (boardMember.isOwner() && !boardMember.isDisabled()) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Same outcome as canRestartMeet: owners only, then isJoinableNow.
     */
    public static boolean isRestartable(UserBinder meet) {
        if (meet == null || !meet.isOwner()) {
            return false;
        }

        return isJoinableNow(meet);
    }

    /**
     * False for null or for RSVP status 20; otherwise true for the owner of a meet that has
     * neither started nor ended. No clock check is made, so a meet long past its schedule still
     * qualifies.
     */
    public static boolean isMeetInProgress(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        if (binder.getRsvpStatus() == 20) {
            return false;
        }
        return binder.isOwner() &&
                !binder.isMeetStarted() &&
                !binder.isMeetEnded();
    }

    /**
     * Decides whether an ended meet in a series may be restarted. The meet must have a schedule,
     * have ended, have a host as item member, and have a scheduled end still ahead. Any series
     * meet that has started, or that has not ended and is scheduled on the day this meet started,
     * blocks the restart. Among the ended series meets this one must come last by getSortTime. A
     * recurring meet also needs a series meet scheduled that day if it did not start on its
     * scheduled day, and must not have ended before its scheduled start if it did.
     */
    public static boolean canRestartMeetInSeries(UserBinder meet, List<UserBinder> meets) {
        if (!hasNoEndTime(meet) && meet.isMeetEnded() && meet.getItem().isHost()
                && meet.getScheduledEndTime() > System.currentTimeMillis()) {
            Log.d("BinderUtil", "isMeetCanRestart topic = {}", meet.getTopic());
            boolean startedOnScheduledDay;
            // startedOnScheduledDay records whether the actual start fell on the scheduled day; it
            // feeds the two recurring checks after the scan.
            if (!DateTimeUtils.isSameDay(meet.getMeetStartTime(), meet.getScheduledStartTime())) {
                Log.d("BinderUtil", "isMeetCanRestart meetStartTime = {}, scheduledStartTime = {}",
                        DateTimeUtils.formatDateTime(meet.getMeetStartTime()), DateTimeUtils.formatDateTime(meet.getScheduledStartTime()));
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(meet.getMeetStartTime());
                // The scheduled end time moved onto the day the meet was started
                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTimeInMillis(meet.getScheduledEndTime());
                // Calendar.set with year, month and day keeps the hour, minute, second and
                // millisecond of the scheduled end. Example: a meet started on the 5th at 09:00
                // with a scheduled end on the 7th at 14:30 gives 14:30 on the 5th, and a recurring
                // meet is refused once that moment has passed.
                endCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH),
                        startCalendar.get(Calendar.DAY_OF_MONTH));
                if (meet.isRecurringMeet() && endCalendar.getTimeInMillis() <= System.currentTimeMillis()) {
                    Log.d("BinderUtil",
                            "isMeetCanRestart meet's schedule date is not today and meet is past the today's schedule end time");
                    return false;
                }
                startedOnScheduledDay = false;
            } else {
                startedOnScheduledDay = true;
            }
            // endedMeets holds the series meets that have ended, and sameDayMeets holds every
            // series meet scheduled on the day this meet started, ended or not; null entries are
            // skipped.
            List<UserBinder> endedMeets = new ArrayList<>();
            List<UserBinder> sameDayMeets = new ArrayList<>();
            for (UserBinder other : meets) {
                if (other == null) {
                    continue;
                }
                // This list is filled before the started check, but a started meet returns false
                // at once, so only a scan that completes uses it.
                if (DateTimeUtils.isSameDay(meet.getMeetStartTime(), other.getScheduledStartTime())) {
                    sameDayMeets.add(other);
                }
                if (other.isMeetStarted()) {
                    Log.d("BinderUtil", "isMeetCanRestart meet ({}) is started ", other.getTopic());
                    return false;
                }
                if (other.isMeetEnded()) {
                    endedMeets.add(other);
                    continue;
                }
                // A meet that reaches this check has neither started nor ended, so being scheduled
                // for that day means it is still to come, and it blocks the restart.
                if (DateTimeUtils.isSameDay(meet.getMeetStartTime(), other.getScheduledStartTime())) {
                    Log.d("BinderUtil", "isMeetCanRestart meet ({}) is scheduled ", other.getTopic());
                    return false;
                }
            }
            // With no ended series meets the method falls through to false.
            if (!endedMeets.isEmpty()) {
                if (meet.isRecurringMeet() && !startedOnScheduledDay && sameDayMeets.isEmpty()) {
                    Log.d("BinderUtil", "isMeetCanRestart no today's schedule time's meet ({})", meet.getTopic());
                    return false;
                }
                if (meet.isRecurringMeet() && meet.getMeetEndTime() < meet.getScheduledStartTime() && startedOnScheduledDay) {
                    Log.d("BinderUtil", "isMeetCanRestart meet ({}) is ended before schedule start time", meet.getTopic());
                    return false;
                }
                // Ascending getSortTime puts the ended meet with the latest start last; the match
                // uses UserBinder.equals on that entry, and since the sort is stable, equal times
                // keep the order of the list passed in.
                Collections.sort(endedMeets, (left, right) -> Long.compare(getSortTime(left), getSortTime(right)));
                if (meet.equals(endedMeets.get(endedMeets.size() - 1))) {
                    Log.d("BinderUtil", "isMeetCanRestart meet ({}) is the last ended meet and show restart", meet.getTopic());
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The client delegate must be a MepClientDelegate, or the cast throws. Without a chat action
     * handler, or for a null meet, the answer is true; otherwise the handler's test on a MEPChat
     * wrapping a new Chat decides.
     */
    public static boolean canAddUserInMeet(UserBinder meet) {
        ClientDelegate.EntityPredicate chatActionHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getChatActionHandler();

        boolean result = true;
        if (chatActionHandler != null && meet != null) {
            Log.d("BinderUtil", "canAddUserInChat: callback to third-party");
            result = chatActionHandler.test(new MEPChat(new Chat(meet)));
        }

        Log.d("BinderUtil", "canAddUserInChat: result={}", result);
        return result;
    }

    /**
     * Chat form: the binder is looked up by board id first, and when none is found the answer
     * stays true even if a handler is set.
     */
    public static boolean canAddUserInChat(Board relation) {
        ClientDelegate.EntityPredicate chatActionHandler = ((MepClientDelegate) MepClient.getClientDelegate()).getChatActionHandler();
        boolean result = true;
        if (chatActionHandler != null && relation != null) {
            Log.d("BinderUtil", "canAddUserInChat: callback to third-party");

            UserBinder binder = UserLookup.findUser(relation.getBoardId());
            if (binder != null) {
                result = chatActionHandler.test(new MEPChat(new Chat(binder)));
            }
        }

        Log.d("BinderUtil", "canAddUserInChat: result={}", result);
        return result;
    }

    /**
     * Builds text from string resources by frequency type. Type 1 uses a plain string for an
     * interval of 1 or less and a string formatted with the interval otherwise. Types 2 and 3 need
     * at least one selected day; type 2 passes the interval as text when it is above 1, and type 3
     * ignores it. A null rule, any other type, or no selected days give an empty string.
     */
    public static String formatRepeatRule(RepeatEntity repeat) {
        String formattedStr = "";
        if (repeat != null) {
            if (repeat.getFreqType() == 1) {
                if (repeat.getInterval() <= 1) {
                    formattedStr = ApplicationDelegate.getStringResource(StringRes.Ug);
                } else {
                    formattedStr = ApplicationDelegate.getFormattedString(StringRes.Yg, repeat.getInterval());
                }
            } else if (repeat.getFreqType() == 2 || repeat.getFreqType() == 3) {
                // The list text has its first and last characters cut off and a space put after
                // every comma; it is built before the size check, so an empty list is converted
                // too, but the result is not used.
                String weekMonStr = repeat.getSelectDays().toString();
                String weekMonDay = weekMonStr.substring(1, weekMonStr.length() - 1).replaceAll(",", ", ");
                if (repeat.getSelectDays().size() > 0) {
                    if (repeat.getFreqType() == 2) {
                        if (repeat.getInterval() <= 1) {
                            formattedStr = ApplicationDelegate.getFormattedString(StringRes.ch, weekMonDay);
                        } else {
                            formattedStr = ApplicationDelegate.getFormattedString(StringRes.ah, String.valueOf(repeat.getInterval()), weekMonDay);
                        }
                    } else if (repeat.getFreqType() == 3) {
                        formattedStr = ApplicationDelegate.getFormattedString(StringRes.Wg, weekMonDay);
                    }
                }
            }
        }

        return formattedStr;
    }

    /**
     * Same structure as formatRepeatRule, drawing on a separate set of string resources.
     */
    public static String formatRepeatSummary(RepeatEntity repeat) {
        String formattedStr = "";
        if (repeat != null) {
            if (repeat.getFreqType() == 1) {
                if (repeat.getInterval() <= 1) {
                    formattedStr = ApplicationDelegate.getStringResource(StringRes.Vg);
                } else {
                    formattedStr = ApplicationDelegate.getFormattedString(StringRes.Zg, repeat.getInterval());
                }
            } else if (repeat.getFreqType() == 2 ||
                    repeat.getFreqType() == 3) {
                String weekMonStr = repeat.getSelectDays().toString();
                String weekMonDay = weekMonStr.substring(1, weekMonStr.length() - 1).replaceAll(",", ", ");
                if (repeat.getSelectDays().size() > 0) {
                    if (repeat.getFreqType() == 2) {
                        if (repeat.getInterval() <= 1) {
                            formattedStr = ApplicationDelegate.getFormattedString(StringRes.dh, weekMonDay);
                        } else {
                            formattedStr = ApplicationDelegate.getFormattedString(StringRes.bh, String.valueOf(repeat.getInterval()), weekMonDay);
                        }
                    } else if (repeat.getFreqType() == 3) {
                        formattedStr = ApplicationDelegate.getFormattedString(StringRes.Xg, weekMonDay);
                    }
                }
            }
        }

        return formattedStr;
    }

    /**
     * A meet shows its actual start once it has started, and its creation time before that. Other
     * binders use the last feed time, then the board's update time, then the binder's own update
     * time, each fallback taken when the previous value is zero or negative.
     */
    public static long getDisplayTime(UserBinder meet) {
        long displayTime;
        if (meet.isMeet()) {
            if (meet.isMeetStarted()) {
                displayTime = meet.getMeetStartTime();
            } else {
                displayTime = meet.getCreatedTime();
            }
        } else {
            displayTime = meet.getLastFeedTimestamp();
            if (displayTime <= 0) {
                displayTime = meet.getBoard().getUpdatedTime();
                if (displayTime <= 0) {
                    displayTime = meet.getUpdatedTime();
                }
            }
        }
        return displayTime;
    }

    /**
     * All four must hold: board editing enabled in the message manager (taken as on when there is
     * no message manager), a session service type that is empty or exactly SERVICE_DEFAULT,
     * service requests enabled in settings, and an owner profile for the current user.
     */
    public static boolean isMeetingFeatureEnabled() {
        boolean messageFeatureEnabled = true;

        if (SessionManager.getInstance().getMessageManager() != null) {
            messageFeatureEnabled = SessionManager.getInstance().getMessageManager().isBoardEditable();
        }

        String type = SessionManager.getInstance().getMessageCache().getGroup().getSessionServiceType();
        boolean serviceTypeFeatureEnabled = TextUtils.isEmpty(type) || TextUtils.equals(type, "SERVICE_DEFAULT");
        boolean appServiceFeatureEnabled = SessionManager.getInstance().getMessageCache().getSettings().isServiceRequestEnabled();
        return messageFeatureEnabled
                && serviceTypeFeatureEnabled
                && appServiceFeatureEnabled
                && MyProfileInteractorImpl.getInstance().getConfig().isOwner();
    }

    /**
     * A new BinderInteractorImpl serves each call, and the result reaches only the listener.
     */
    public static void fetchBinder(String boardToken, ResultListener<UserBinder> listener) {
        new BinderInteractorImpl().getItemByToken(boardToken, listener);
    }

    /**
     * Groups digits by length: 8 or 9 characters become 3, 3 and the rest, and 10 become 3, 4 and
     * 3. Example: 5551234567 gives 555 1234 567. Empty or null input gives an empty string, and
     * other lengths come back unchanged.
     */
    public static String formatPhoneNumber(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum)) {
            return "";
        }

        if (phoneNum.length() == 8) {
            return String.format("%s %s %s", phoneNum.substring(0, 3), phoneNum.substring(3, 6),
                    phoneNum.substring(6));
        } else if (phoneNum.length() == 9) {
            return String.format("%s %s %s", phoneNum.substring(0, 3), phoneNum.substring(3, 6),
                    phoneNum.substring(6));
        } else if (phoneNum.length() == 10) {
            return String.format("%s %s %s", phoneNum.substring(0, 3), phoneNum.substring(3, 7),
                    phoneNum.substring(7));
        } else {
            return phoneNum;
        }
    }

    /**
     * A binder with status 10 is accepted first through TermsManager; any other status completes
     * at once, on the calling thread. The listener must be non-null.
     */
    public static void initializeBinder(UserBinder binder, ResultListener<Void> listener) {
        if (binder.getStatus() == 10) {
            Log.i("BinderUtil", "initialize: auto join to the chat");
            TermsManager.getInstance().newFileService().acceptBinder(binder, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void value) {
                    Log.i("BinderUtil", "acceptBinder: success");
                    listener.onSuccess(null);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.w("BinderUtil", "acceptBinder: errorCode={}, message={}", errorCode, message);
                    // A failed accept is logged and still reported as success, so callers proceed
                    // either way and never receive onError2 from here.
                    listener.onSuccess(null);
                }
            });
        } else {
            listener.onSuccess(null);
        }
    }

    /**
     * Relations and channels show the owner's first name, a plus sign and the first restricted
     * member's first name, and end with the plus sign when no member is restricted. Conversations
     * put the owner first when the getChatOwner member is restricted or the owner is a host, and
     * the other member first otherwise. Inboxes use the user's own first name, and any other board
     * wraps buildChatTitle in a different resource.
     */
    public static String getDisplayName(Board chatBoard) {
        Context context = ApplicationDelegate.getContext();
        UserProfile self = MyProfileInteractorImpl.getInstance().getConfig();

        String displayName;
        if (chatBoard.isRelation() || isChannelType(chatBoard)) {
            String names = chatBoard.getOwner().getFirstName() + "+";
            for (GroupMembership member : chatBoard.getMembers()) {
                if (member.isRestricted()) {
                    names += member.getFirstName();
                    break;
                }
            }
            displayName = context.getString(StringRes.gv, names);
        } else if (chatBoard.isConversation()) {
            UserProfile owner = chatBoard.getOwner();
            UserProfile peer = getChatOwner(chatBoard);

            String names;
            if (peer.isRestricted()) {
                names = owner.getFirstName() + "+" + peer.getFirstName();
            } else if (owner.isHost()) {
                names = owner.getFirstName() + "+" + peer.getFirstName();
            } else {
                names = peer.getFirstName() + "+" + owner.getFirstName();
            }
            displayName = context.getString(StringRes.gv, names);
        } else if (chatBoard.isInbox()) {
            displayName = context.getString(StringRes.gv, self.getFirstName());
        } else {
            displayName = context.getString(StringRes.BE, buildChatTitle(chatBoard));
        }
        return displayName;
    }

    /**
     * Meet form of getDisplayName, using the item member as owner, getMeetOwner as peer, and
     * buildMeetTitle for the fallback.
     */
    public static String buildMeetDisplayName(UserBinder meet) {
        Context context = ApplicationDelegate.getContext();
        UserProfile self = MyProfileInteractorImpl.getInstance().getConfig();

        String displayName;
        if (meet.isRelation() || isMeetChannelType(meet)) {
            String names = meet.getItem().getFirstName() + "+";
            for (GroupMembership member : meet.getBoard().getMembers()) {
                if (member.isRestricted()) {
                    names += member.getFirstName();
                    break;
                }
            }
            displayName = context.getString(StringRes.gv, names);
        } else if (meet.isConversation()) {
            UserProfile owner = meet.getItem();
            UserProfile peer = getMeetOwner(meet);

            String names;
            if (peer.isRestricted()) {
                names = owner.getFirstName() + "+" + peer.getFirstName();
            } else if (owner.isHost()) {
                names = owner.getFirstName() + "+" + peer.getFirstName();
            } else {
                names = peer.getFirstName() + "+" + owner.getFirstName();
            }
            displayName = context.getString(StringRes.gv, names);
        } else if (meet.isInbox()) {
            displayName = context.getString(StringRes.gv, self.getFirstName());
        } else {
            displayName = context.getString(StringRes.BE, buildMeetTitle(meet));
        }
        return displayName;
    }

    /**
     * Resolves a title in stages. Null gives an empty string, and an ACD board returns its routing
     * channel's display name when that channel is found. An inbox returns the default chat name
     * for a user whose profile is not an owner; for an owner it returns the first active member's
     * name with a suffix, and falls through when there is no such member. Later stages pick a peer
     * name or the board name and then append a suffix chosen by social type.
     */
    public static String buildChatTitle(Board board) {
        Context context = ApplicationDelegate.getContext();

        String title = "";
        if (board == null) {
            return title;
        }

        // When the routing channel is not found, the ACD board continues through the later stages.
        if (board.isAcd()) {
            UserBoard binder = ItemLookup.findItemById(board.getRoutingChannel());
            if (binder != null) {
                return binder.getDisplayName();
            }
        }

        // Resolve title for inbox chat
        if (board.isInbox()) {
            UserProfile selfUser = MyProfileInteractorImpl.getInstance().getConfig();
            boolean isEnterpriseUser = selfUser != null && selfUser.isOwner();
            if (!isEnterpriseUser) {
                return SessionManager.getInstance().getMessageCache().getSettings().getDefaultChatName();
            } else {
                GroupMembership firstActiveMember = BoardMeetUtil.findFirstActiveMember(board);
                if (firstActiveMember != null) {
                    String peerName = ActorNameUtils.getFallbackName(firstActiveMember);
                    return peerName + " (" + context.getString(StringRes.fy) + ")";
                }
            }
        }

        UserProfile peer;
        // In the user's own conversation a channel uses getPeerMember and any other board uses
        // getPeerRelation, with the owner's name as fallback; an owned channel falls back to the
        // user's own profile.
        if (UserRelationManager.isInOwnConversation(board)) {
            if (isChannelType(board)) {
                peer = getPeerMember(board);
            } else {
                peer = BoardMeetUtil.getPeerRelation(board);
            }
            if (peer == null) {
                title = ActorNameUtils.getFallbackName(board.getOwner());
            } else {
                title = ActorNameUtils.getFallbackName(peer);
            }
        } else if (isOwnedChannel(board)) {
            peer = getPeerMember(board);
            if (peer == null) {
                peer = MyProfileInteractorImpl.getInstance().getConfig();
            }
            title = ActorNameUtils.getFallbackName(peer);
        } else {
            // Conversations and relations never read the board name, so their title stays empty
            // here and the reset below replaces it with member names. Example: a relation board
            // outside both earlier branches gets its title from buildMemberNames.
            if (!board.isConversation() && !board.isRelation()) {
                title = board.getName();
            }

            // The default names match regardless of case, so CHAT or new chat also count.
            boolean isDefaultName = "Conversation".equalsIgnoreCase(title) ||
                    "Chat".equalsIgnoreCase(title) ||
                    "New Chat".equalsIgnoreCase(title);
            // Reset title if it's empty, or a conversation with a default name or at most two members
            if (TextUtils.isEmpty(title) || (board.isConversation() && (isDefaultName || board.getMembersCount() <= 2))) {
                title = buildMemberNames(board.getMembers());
            }
        }

        // Social types 10, 30 and 20 each add their own bracketed suffix, and any other value adds
        // none; the early returns above skip this step.
        if (board.getSocialType() == 10) {
            title = title + " (" + context.getString(StringRes.JA) + ")";
        } else if (board.getSocialType() == 30) {
            title = title + " (" + context.getString(StringRes.KA) + ")";
        } else if (board.getSocialType() == 20) {
            title = title + " (" + context.getString(StringRes.IA) + ")";
        }
        return title;
    }

    /**
     * Meet form of buildChatTitle. Member names are built only when the binder has a board, so an
     * empty title can survive that step for a meet without one.
     */
    public static String buildMeetTitle(UserBinder meet) {
        Context context = ApplicationDelegate.getContext();

        String title = "";
        if (meet == null) {
            return title;
        }

        if (meet.isAcd()) {
            UserBoard binder = ItemLookup.findItemById(meet.getRoutingChannel());
            if (binder != null) {
                return binder.getDisplayName();
            }
        }

        // Resolve title for inbox chat
        if (meet.isInbox()) {
            UserProfile selfUser = MyProfileInteractorImpl.getInstance().getConfig();
            boolean isEnterpriseUser = selfUser != null && selfUser.isOwner();
            if (!isEnterpriseUser) {
                return SessionManager.getInstance().getMessageCache().getSettings().getDefaultChatName();
            } else {
                GroupMembership firstActiveMember = findActiveMemberOfMeet(meet);
                if (firstActiveMember != null) {
                    String peerName = ActorNameUtils.getFallbackName(firstActiveMember);
                    return peerName + " (" + context.getString(StringRes.fy) + ")";
                }
            }
        }

        UserProfile peer;
        if (UserRelationManager.isInOwnConversation(meet.getBoard())) {
            if (isMeetChannelType(meet)) {
                peer = getPeerMemberOfMeet(meet);
            } else {
                peer = getPeerRelationOfMeet(meet);
            }
            if (peer == null) {
                title = ActorNameUtils.getFallbackName(meet.getItem());
            } else {
                title = ActorNameUtils.getFallbackName(peer);
            }
        } else if (isOwnedMeetChannel(meet)) {
            peer = getPeerMemberOfMeet(meet);
            if (peer == null) {
                peer = MyProfileInteractorImpl.getInstance().getConfig();
            }
            title = ActorNameUtils.getFallbackName(peer);
        } else {
            if (!meet.isConversation() && !meet.isRelation()) {
                title = meet.getName();
            }

            boolean isDefaultName = "Conversation".equalsIgnoreCase(title) ||
                    "Chat".equalsIgnoreCase(title) ||
                    "New Chat".equalsIgnoreCase(title);
            // Reset title if it's empty, or a conversation with a default name or at most two members
            if ((TextUtils.isEmpty(title) || (meet.isConversation() && (isDefaultName || meet.getTotalMembers() <= 2)))
                    && meet.getBoard() != null) {
                title = buildMemberNames(meet.getBoard().getMembers());
            }
        }

        int socialType = meet.getSocialType();
        if (socialType == 10) {
            title = title + " (" + context.getString(StringRes.JA) + ")";
        } else if (socialType == 30) {
            title = title + " (" + context.getString(StringRes.KA) + ")";
        } else if (socialType == 20) {
            title = title + " (" + context.getString(StringRes.IA) + ")";
        }
        return title;
    }

    /**
     * Uses the feed's board name, replaced by member names when it is empty, or when the board is
     * a conversation with a default name or at most two members; buildMemberNames sorts the
     * board's member list in place.
     */
    public static String getConversationTitle(Feed feed) {
        if (feed == null) {
            return "";
        }
        String name = feed.getBoardName();
        boolean hasDefaultTitle = "Conversation".equalsIgnoreCase(name) || "Chat".equalsIgnoreCase(name) || "New Chat".equalsIgnoreCase(name);
        Board board = feed.getUserboardMeet();
        if (TextUtils.isEmpty(name) || (board.isConversation() && (hasDefaultTitle || board.getMembersCount() <= 2))) {
            name = buildMemberNames(board.getMembers());
        }
        return name;
    }

    public static void increaseContentUseCount(BinderEntity entity, final ResultListener<Void> listener) {
        ApiRequest req = new ApiRequest("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setObjectId(entity.getEntityId());

        if (entity instanceof SignDocument) {
            req.putData("type", "signature");
            req.putData("sequence", ((SignDocument) entity).getSequence());
        } else if (entity instanceof BinderTransaction) {
            req.putData("type", "transaction");
            req.putData("sequence", ((BinderTransaction) entity).getSequence());
        } else if (entity instanceof WorkflowTask) {
            req.putData("type", "todo");
            req.putData("sequence", ((WorkflowTask) entity).getSequence());
        } else if (entity instanceof BinderItem) {
            req.putData("type", "file");
            req.putData("sequence", ((BinderItem) entity).getSequence());
        } else {
            Log.w("BinderUtil", "increaseUseCount: entity not recognized!!");
            return;
        }

        Log.d("BinderUtil", "increaseUseCount: req={}", req);
        // On success the listener gets null; any other status passes the error code and
        // description to onError2. A null listener is skipped in both cases.
        ServiceLocator.getInstance().sendRequest(req, (response, msg) -> {
            Log.d("BinderUtil", "increaseUseCount: response={}", response);

            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                if (listener != null) {
                    listener.onSuccess(null);
                }
            } else {
                if (listener != null) {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * The request is sent even with a null listener, and the response is then dropped; on success
     * the view_token string is read from the response data.
     */
    public static void generateViewToken(String binderId, ResultListener<String> listener) {
        ApiRequest req = new ApiRequest("CREATE_BOARD_VIEW_TOKEN");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setObjectId(binderId);

        Log.i("BinderUtil", "generateViewToken: req={}", req);
        ServiceLocator.getInstance().sendRequest(req, (response, msg) -> {
            if (listener == null) {
                return;
            }
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                listener.onSuccess(response.getData().getString("view_token"));
            } else {
                listener.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }

    public static void downloadBinderResource(String binderId, String sequence,
                                              final ResultListener<String> listener) {
        // An empty binder id stops before any request is made, and the listener is not called.
        if (TextUtils.isEmpty(binderId)) {
            Log.w("BinderUtil", "downloadBinderResource: invalid binder id");
            return;
        }

        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(java.util.UUID.randomUUID().toString());
        req.setObjectId(binderId);
        // Integer.valueOf throws on text that is not a whole number, including null; the error is
        // logged and the request goes out without a sequence.
        try {
            req.putData("sequence", Integer.valueOf(sequence));
        } catch (Exception e) {
            Log.e("BinderUtil", "sequence is non digital");
        }

        Log.d("BinderUtil", "downloadBinderResource: req={}", req);
        // Both outcomes arrive through onError, and the response status decides between them. A
        // success without data or properties calls no listener method.
        ServiceLocator.getInstance().sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.d("BinderUtil", "downloadBinderResource: response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (response.getData() != null && response.getData().getObject("properties") != null) {
                        if (listener != null) {
                            listener.onSuccess(response.getData().getObject("properties").getString("resource"));
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Each contact is compared on the first key that both sides carry: email, then user id, then
     * board id. Differing emails end that comparison without trying the ids, so equal user ids
     * with two different non-empty emails do not match. For the self member the user id comes from
     * getTally, and a contact has a board id only when its value is a BinderEntity.
     */
    public static boolean containsMatchingMember(List<ContactInfo> contacts, GroupMembership member) {
        if (member == null) {
            return false;
        }

        int count = contacts.size();

        String mEmail = member.getEmail();
        String mId = member.getUserId();
        if (member.isSelf()) {
            mId = member.getTally().getUserId();
        }

        String mBoardId = member.getId();

        for (int i = 0; i < count; ++i) {
            ContactInfo contact = contacts.get(i);
            if (contact == null) {
                continue;
            }

            String cEmail = contact.getEmail2();
            String cId = contact.getUserId2();

            String cBoardId = null;
            if (contact.getValue() instanceof BinderEntity) {
                cBoardId = ((BinderEntity) contact.getValue()).getId();
            }

            if (!TextUtils.isEmpty(mEmail) && !TextUtils.isEmpty(cEmail)) {
                if (TextUtils.equals(mEmail, cEmail)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(mId) && !TextUtils.isEmpty(cId)) {
                if (TextUtils.equals(mId, cId)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(mBoardId) && !TextUtils.isEmpty(cBoardId)) {
                if (TextUtils.equals(mBoardId, cBoardId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Mirror of containsMatchingMember, with one contact against a list of members, using the same
     * key order and the same self and BinderEntity rules.
     */
    public static boolean containsMatchingEntity(List<GroupMembership> members, ContactInfo contact) {
        if (contact == null) {
            return false;
        }

        int count = members.size();

        String cEmail = contact.getEmail2();
        String cId = contact.getUserId2();

        String cBoardId = null;
        if (contact.getValue() instanceof BinderEntity) {
            cBoardId = ((BinderEntity) contact.getValue()).getId();
        }

        for (int i = 0; i < count; ++i) {
            GroupMembership member = members.get(i);
            if (member == null) {
                continue;
            }

            String mEmail = member.getEmail();
            String mId = member.getUserId();
            if (member.isSelf()) {
                mId = member.getTally().getUserId();
            }
            String mBoardId = member.getId();

            if (!TextUtils.isEmpty(cEmail) && !TextUtils.isEmpty(mEmail)) {
                if (TextUtils.equals(cEmail, mEmail)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(cId) && !TextUtils.isEmpty(mId)) {
                if (TextUtils.equals(cId, mId)) {
                    return true;
                }
            } else if (!TextUtils.isEmpty(cBoardId) && !TextUtils.isEmpty(mBoardId)) {
                if (TextUtils.equals(cBoardId, mBoardId)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain user-id equality; a null or empty list or a null profile gives false, and each
     * member's user id must be non-null for the equals call.
     */
    public static boolean containsUser(List<GroupMembership> members, UserProfile profile) {
        if (members != null && members.size() > 0 && profile != null) {
            for (GroupMembership member : members) {
                if (member.getUserId().equals(profile.getUserId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null on either side counts as in sync. Otherwise every contact must match some member, and
     * every member except non-self hosts and members flagged isMember must match some contact; the
     * first miss in either pass gives false. Both passes compare every pair, so the cost grows
     * with the product of the two list sizes.
     */
    public static boolean areMembersSynced(List<GroupMembership> members, List<ContactInfo> contacts) {
        if (members == null || contacts == null) {
            return true;
        }

        for (ContactInfo contact : contacts) {
            if (!containsMatchingEntity(members, contact)) {
                return false;
            }
        }

        for (GroupMembership member : members) {
            if ((!member.isSelf() && member.isHost())
                    || member.isMember()) {
                continue;
            }

            if (!containsMatchingMember(contacts, member)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isSocialBoard(Board board) {
        return isChannelType(board);
    }

    public static boolean isSocialBinder(UserBinder binder) {
        return isMeetChannelType(binder);
    }

    public static boolean isReadOnlyBoard(Board board) {
        return isConversationBlocked(board);
    }

    public static boolean isReadOnlyBinder(UserBinder binder) {
        return isMeetBlocked(binder);
    }

    /**
     * True only when a chat action handler exists and rejects the binder found for this board;
     * with no handler, or with no binder found, it is false.
     */
    public static boolean isInviteRestrictedBoard(Board board) {
        return !canAddUserInChat(board);
    }

    /**
     * Meet form; a null meet or a missing handler also gives false.
     */
    public static boolean isInviteRestrictedBinder(UserBinder binder) {
        return !canAddUserInMeet(binder);
    }

    public static boolean canEditMembers(UserBinder binder) {
        return canAddUserInMeet(binder);
    }

    public static boolean canManageBoard(Board board) {
        return isEditableChat(board);
    }

    public static boolean isFlowBoard(Board board) {
        return board.isTransaction();
    }

    public static boolean isFlowBinder(Board board) {
        return board.isTransaction();
    }

    public static boolean isFlowBinder(UserBinder binder) {
        return binder.isTransaction();
    }

    /** The status of the board's last workflow, 0 without one. */
    public static int getFlowType(Board board) {
        Workflow workflow = board.getLastWorkflow();
        return workflow == null ? 0 : workflow.getStatus();
    }

    public static boolean isActiveMeet(UserBinder meet) {
        return isMeetActive(meet);
    }

    /** A scheduled meet of the user's that has neither started nor ended. */
    public static boolean isMeetPending(UserBinder meet) {
        return isMeetInProgress(meet);
    }

    /**
     * Private replies follow isEnabledMeet, so they need an access type of at least 200 and a
     * binder that is not blocked.
     */
    public static boolean isPrivateReplyAllowed(UserBinder binder) {
        return isEnabledMeet(binder);
    }

    public static String getBoardTitle(Board board) {
        return buildChatTitle(board);
    }

    public static String getBinderTitle(UserBinder binder) {
        return buildMeetTitle(binder);
    }

    /**
     * The assignee is the peer from getPeerRelation, which can be null.
     */
    public static UserProfile getAssignee(Board board) {
        return getPeerRelation(board);
    }

    /**
     * 0 when the board has no self member.
     */
    public static int getAccessLevel(Board board) {
        GroupMembership self = board.getMyself();
        return self == null ? 0 : self.getAccessLevel();
    }

    /**
     * Null when the binder has no board or getMyself returns null.
     */
    public static GroupMembership getCurrentMember(UserBinder binder) {
        return binder.getBoard() == null ? null : binder.getBoard().getMyself();
    }

    /**
     * 0 when the board has no last feed; otherwise that feed's sequence.
     */
    public static long getFeedId(Board board) {
        Feed feed = board.getLastFeed();
        return feed == null ? 0 : feed.getFeedSequence();
    }

    public static String getPinText(Feed feed) {
        return feed == null ? null : feed.getTitle();
    }

    /**
     * A new ChatPermissions is built for each call, with false as given.
     */
    public static boolean canPin(Board board) {
        return new ChatPermissions(board, false).canPin();
    }

    /**
     * Runs initializeBinder with a listener that ignores the result, so the caller gets no signal
     * when an accept finishes.
     */
    public static void initBinder(UserBinder binder) {
        initializeBinder(binder, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
            }
        });
    }

    /**
     * False when the board has no user binder.
     */
    public static boolean isArchived(Board board) {
        UserBinder userBoard = board.getUserBoard();
        return userBoard != null && userBoard.isArchive();
    }

    public static boolean isPersonal(Board board) {
        return board.isPersonalRoom();
    }

    /**
     * Leaving is restricted for channel chats whose channel status is 10 or 20.
     */
    public static boolean isLeaveRestricted(Board board) {
        return isChannelChat(board);
    }

    public static boolean isMemberMenuHidden(Board board) {
        UserBinder userBoard = board.getUserBoard();
        return userBoard != null && userBoard.isSocialSuspended();
    }

    public static boolean isOwnerDelegateSupported(Board board) {
        return board.isOwnerDelegateEnabled();
    }

    /** The edit, delete and recall windows, and the file owner window, of a chat's settings. */
    public static long getEditWindow(ChatConfig config) {
        return getEarliestDeadlineIfEnabled(config);
    }

    /**
     * Returns -1 when neither the message manager nor the config sets a limit.
     */
    public static long getDeleteWindow(ChatConfig config) {
        return getEarliestDeadline(config);
    }

    public static long getRecallWindow(ChatConfig config) {
        return getEarliestEndTime(config);
    }

    public static long getMyId(ChatConfig config) {
        return getEarliestEndTime(config);
    }

    public static long getReminderTimeLimit(ChatConfig config) {
        return getEarliestDeadlineIfEnabled(config);
    }

    public static long getPinTimeLimit(ChatConfig config) {
        return getEarliestEndTime(config);
    }

    public static long getStateTimeLimit(ChatConfig config) {
        return getEarliestDeadline(config);
    }

    /**
     * Same as isConversationBlocked, so a null board reads as not read-only.
     */
    public static boolean isReadOnly(Board board) {
        return isConversationBlocked(board);
    }

    public static String getDisplayTitle(UserBinder binder) {
        return buildMeetTitle(binder);
    }

    /**
     * The name comes from getDisplayName, which wraps the names in string resources instead of
     * returning the raw title.
     */
    public static String getBoardName(Board board) {
        return getDisplayName(board);
    }
}
