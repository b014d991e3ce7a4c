package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;

import app.meet3.ResultListener;
import app.sync.UnreadBinderIndex;
import util.StringUtils;

/**
 * A user's board: the user board entity (object id: the user, entity id: the user board) read
 * through the UserBoard getters, plus the members its callers name differently.
 */
public class UserBinder extends UserBoard {

    public static final Parcelable.Creator<UserBinder> CREATOR = new Parcelable.Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel source) {
            return new UserBinder(source);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };

    /** Told of this binder's property values; set to null to clear it. */
    private AssigneeListener listener;

    public UserBinder() {
    }

    public UserBinder(String objectId, String itemId) {
        super(objectId, itemId);
    }

    protected UserBinder(Parcel in) {
        super(in);
    }

    @Override
    public UserBinder createRecurrentCopy() {
        UserBinder copy = new UserBinder();
        copy.setObjectId(getObjectId());
        copy.setItemId(getString("original_recurrent_meet_userboard"));
        return copy;
    }

    public void setListener(AssigneeListener listener) {
        this.listener = listener;
    }

    public void setUserId(String userId) {
        setObjectId(userId);
    }

    public String getName() {
        return getString("name");
    }

    public String getTopic() {
        return getMeetTopic();
    }

    public int getBoardType() {
        return getInt("board_type");
    }

    public int getBinderType() {
        return getBoardType();
    }

    public MeetRoom getBinder() {
        return getBoard();
    }

    /** Asks the server for the inner board when the store does not hold it yet. */
    public void ensureLoaded() {
        if (StringUtils.isEmpty(getInnerBoardId())) {
            requestProperty("inner_board_id", UUID.randomUUID().toString(), null);
        }
    }

    /** The other member of a one-to-one chat. */
    public GroupMembership getPeer() {
        return UnreadBinderIndex.findFallbackMember(getBoard());
    }

    /** The binder this entry of the user's list stands for (its object is the user): the board. */
    @Override
    public String getBinderId() {
        return getBoardId();
    }

    /** The chat controller is registered under the board id. */
    public String getControllerId() {
        return getBoardId();
    }

    public boolean getAutoRecording() {
        return getBoard().isAutoRecording();
    }

    /** Clears the unread badge; keepUnread keeps the unread feed timestamp. */
    public void setNotificationsEnabled(boolean keepUnread, ResultListener<Void> listener) {
        markAsRead2(keepUnread, listener);
    }

    public int getLastPosition() {
        return getFeedUnreadCount();
    }

    /** A chat whose only member is the user. */
    public boolean isSelfChat() {
        return isConversation() && getTotalMembers() == 1;
    }

    public GroupMembership getOwner() {
        return getBoard() == null ? null : getBoard().getOwner();
    }

    public List<GroupMembership> getMembers() {
        return getBoard() == null ? null : getBoard().getMembers();
    }

    /** The files attached to the board; null when it has none. */
    public List<BoardFile> getAttachments() {
        List<BoardFile> files = getBoard() == null ? null : getBoard().getFiles();
        return files == null || files.isEmpty() ? null : files;
    }

    public int getMemberCount() {
        return getTotalMembers();
    }

    public int getUnreadCount() {
        return getFeedUnreadCount();
    }

    public boolean isRelationChat() {
        return isRelation();
    }

    public boolean isWorkflowChat() {
        return getWorkflow() != null;
    }

    public boolean isArchived() {
        return isArchive();
    }

    public boolean isPinned() {
        return isFavorite();
    }

    public boolean isScheduledMeet() {
        return getScheduledStartTime() > 0 && !isMeetEnded();
    }

    public boolean hasCallFlag() {
        return isMxCallFlagOn();
    }


    public boolean isPending() {
        return getItem() != null && getItem().isPending();
    }

    public int getBadgeCount() {
        return getFeedUnreadCount();
    }

    public boolean isChannel() {
        return getSocialType() != 0;
    }

    public boolean isSupportChat() {
        return isAcd() || isSr();
    }

    public boolean isMeetInProgress() {
        return isMeetStarted() && !isMeetEnded();
    }

    public boolean isUpcoming() {
        return getScheduledStartTime() > System.currentTimeMillis() && !isMeetStarted();
    }

    public boolean isExpired() {
        return getScheduledEndTime() > 0 && getScheduledEndTime() < System.currentTimeMillis() && !isMeetStarted();
    }

    public String getMeetHostId() {
        return getString("meet_host_id");
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public long getCompletedTime() {
        return getLong("completed_time");
    }

    public boolean isRenameRestricted() {
        return getBoolean("is_rename_restricted");
    }

    public boolean usesSecondaryCover() {
        return getBoolean("use_secondary_cover");
    }

    public boolean isLocked() {
        return getBoolean("is_locked");
    }

    public boolean isSharedChat() {
        return getBoolean("is_shared");
    }

    public boolean canOwnerJoin() {
        return getBoolean("can_owner_join");
    }

    public boolean canMemberJoin() {
        return getBoolean("can_member_join");
    }

    public boolean showsDuration() {
        return getScheduledEndTime() > getScheduledStartTime();
    }

    public long getRecurrenceId() {
        return getLong("recurrence_id");
    }

    public long getOriginalStartTime() {
        return getLong("original_start_time");
    }

    public boolean isCancelled() {
        return getBoolean("is_cancelled");
    }
}
