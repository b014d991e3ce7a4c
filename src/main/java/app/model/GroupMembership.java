/*
 * Models a member of a group or board on top of UserProfile, reading most fields from the store.
 * Member type decides the role: 1 is the current user, 2 is a pending invitee, and 4 switches
 * getUserGroupId to org_id. Access type drives the permission checks, with 100 for guest or
 * viewer, 200 for admin, and 200 or above for editor or manager. A few values live here rather
 * than in the store: an optional name override, the access level, a UserTeam built on demand, and
 * the first computed sequence.
 */
package app.model;

import android.text.TextUtils;

import java.util.List;
import java.util.Objects;

public class GroupMembership extends UserProfile {
    /**
     * Once true it stays true; while it is false, isBoardUserDeleted rereads the store.
     */
    private boolean boardUserDeleted;
    private UserTeam team;
    /**
     * Not read from the store; it stays 0 until setAccessLevel is called.
     */
    private int accessLevel;
    /**
     * Caches the first sequence read, so getSequence does not see later store changes.
     */
    private Long sequenceCache;

    public GroupMembership() {
        accessLevel = 0;
    }

    /** The name of a member made before it is in the store (an invitee); getName answers it. */
    private String localName;

    public void setName(String name) {
        this.localName = name;
    }

    @Override
    public String getName() {
        // Falls back to the stored name only when no local name has been set.
        return localName != null ? localName : super.getName();
    }

    public UserTeam getTally() {
        // Built once from the binder id and the member id, then reused.
        if (team == null) {
            team = new UserTeam(getBinderId(), getId());
        }
        return team;
    }

    public int getCount() {
        return getTally() != null ? getTally().getMemberCount() : 0;
    }

    @Override
    public long getSequence() {
        if (sequenceCache == null) {
            // For the current user, the team's sequence is used instead of the member's own.
            if (isSelf()) {
                sequenceCache = getTally().getSequence();
            } else {
                sequenceCache = super.getSequence();
            }
        }

        return sequenceCache;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        // Only an object of exactly the same class can compare equal here.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        UserProfile membership = (UserProfile)object;
        // Two current-user entries match when they belong to the same group, whatever their ids.
        if (isSelf() && ((GroupMembership) membership).isSelf()) {
            if (Objects.equals(getGroupId(), membership.getGroupId())) {
                return true;
            }
        } else if (!isUnassigned() && Objects.equals(getUserId(), membership.getUserId())) {
            return true;
        }

        return super.equals(object);
    }

    public boolean isBoardUserDeleted() {
        if (!boardUserDeleted) {
            boardUserDeleted = getBoolean("is_board_user_deleted");
        }

        return boardUserDeleted;
    }

    public boolean isExpired() {
        // The current user is never expired; any other member is expired when its access type is
        // 300.
        return isSelf() ? false : (getAccessType() == 300);
    }

    @Override
    public boolean isHost() {
        // Returns false for the current user without asking the parent.
        if (isSelf()) {
            return false;
        } else {
            return super.isHost();
        }
    }

    @Override
    public String getUserGroupId() {
        // Member type 4 reads org_id, and every other type reads board_user_group_id.
        if (super.getMemberType() == 4) {
            return super.getString("org_id");
        } else {
            return super.getString("board_user_group_id");
        }
    }

    public String getOrgId() {
        return getUserGroupId();
    }

    public GroupMembership(String object, String id) {
        super(object, id);
        accessLevel = 0;
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public int getAosm() {
        return getInt("aosm");
    }

    public long getMemberCreatedTime() {
        return super.getLong("created_time");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public int getUserGroupStatus() {
        return super.getInt("user_group_status");
    }

    public long getInvitedTime() {
        return getLong("invited_time");
    }

    public long getLastAccessedTime() {
        return super.getLong("last_accessed_time");
    }

    public int getRequestingUserStatus() {
        return getInt("requesting_user_status");
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public List<String> getTeams() {
        return super.getStringList("teams");
    }

    public String getTeamName() {
        return super.getString("team_name");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    @Override
    public String getGroupId() {
        return super.getString("group_id");
    }

    public boolean isAdmin() {
        return getAccessType() == 200;
    }

    public boolean isAvailable() {
        return isMember() && isExpired();
    }

    @Override
    public boolean isExternal() {
        // A member counts as external only when the board user is deleted and is also disabled.
        return isBoardUserDeleted() && isDisabled();
    }

    /** No user stands behind the membership, as for a role no one is assigned to yet. */
    public boolean isUnassigned() {
        return TextUtils.isEmpty(getUserId());
    }

    public boolean isFromTeam() {
        return super.getBoolean("is_from_team");
    }

    public boolean isGuest() {
        return getAccessType() == 100;
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    public boolean isPending() {
        return super.getMemberType() == 2;
    }

    public boolean isSelf() {
        return super.getMemberType() == 1;
    }

    public boolean isUserGroupSuspended() {
        // A user group status of 30 counts as suspended.
        return getUserGroupStatus() == 30;
    }

    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    public boolean isSigned() {
        return super.getBoolean("is_signed");
    }

    public boolean isDeclined() {
        return super.getBoolean("is_declined");
    }

    public boolean isJoined() {
        // Any member type other than pending (2) counts as joined, and isInviteAccepted and
        // isAcceptedInvite give the same answer.
        return !isPending();
    }

    public boolean isInviteAccepted() {
        return isJoined();
    }

    public boolean isAcceptedInvite() {
        return isJoined();
    }

    public boolean isSelfJoined() {
        return isSelf() && isJoined();
    }

    /** Can edit: an editor (200) or the owner (300), as the member permissions ask an owner to be an editor too. */
    public boolean isEditor() {
        return getAccessType() >= 200;
    }

    public boolean isViewer() {
        return getAccessType() == 100;
    }

    public boolean isManager() {
        // Uses the same threshold as isEditor, so any access type of 200 or above can manage.
        return getAccessType() >= 200;
    }

    public boolean canManage() {
        return isManager();
    }

    public boolean isInternal() {
        return !isExternal();
    }

    public boolean isClientUser() {
        return isExternal();
    }

    public boolean isTeam() {
        return getBoolean("is_team");
    }

    public boolean isBot() {
        return getBoolean("is_bot");
    }

    public boolean isAutoGenerated() {
        return getBoolean("is_auto_generated");
    }

    public boolean isAgent() {
        return getBoolean("is_agent");
    }

    public boolean isProxy() {
        return getBoolean("is_proxy");
    }

    public boolean isOnline() {
        return getBoolean("is_online");
    }

    public boolean isInactive() {
        return !isActive();
    }

    public boolean isValid() {
        // Valid means the board user has not been deleted; isAccessible also requires that the
        // member is not disabled.
        return !isBoardUserDeleted();
    }

    public boolean isAccessible() {
        return isValid() && !isDisabled();
    }

    public String getEmployeeId() {
        return getString("employee_id");
    }

    public boolean isProfileHidden() {
        return getBoolean("is_profile_hidden");
    }

    public boolean isFlagged() {
        return getBoolean("is_flagged");
    }

    public boolean hasTimeZone() {
        return !TextUtils.isEmpty(getTimezone());
    }

    public boolean isVerified() {
        return getBoolean("is_verified");
    }

    public boolean isSystemUser() {
        return getBoolean("is_system_user");
    }

    public long getLastReadTime() {
        return getLong("last_read_time");
    }

    public boolean isCurrentUser() {
        return isSelf();
    }

    public String getChatId() {
        // The chat id is this member's object id.
        return getObjectId();
    }

    public int getPresence() {
        return getInt("presence_status");
    }
}
