/*
 * Wraps a GroupMembership for list display, adding hidden and enabled flags, an optional custom
 * display name and identity rules. of() is the only public way to wrap a member; it returns null
 * for a null entity or for any entity that is not a GroupMembership. equals and hashCode key on
 * the group id for self entries and on the user id otherwise, so items can be deduplicated in
 * hash-based collections.
 */
package app.conversation;

import app.util2.StringUtil;

import java.util.Objects;

import app.util4.ActorNameUtils;

import app.model.BinderEntity;
import app.model.GroupMembership;
import app.model.UserProfile;

public class MemberItem<T extends GroupMembership> {

    private T member;

    private boolean hidden = false;

    private boolean enabled = true;

    private boolean customNameEnabled = false;
    private String displayName = "";

    public MemberItem() {
    }

    private MemberItem(T member) {
        setMember(member);
    }

    public static MemberItem of(BinderEntity member) {
        if (member == null) {
            return null;
        }
        MemberItem memberItem = null;
        if (member instanceof GroupMembership) {
            memberItem = new MemberItem((GroupMembership) member);
        }
        return memberItem;
    }

    private void setMember(T member) {
        this.member = member;
    }

    public T getMember() {
        return member;
    }

    public void setCustomNameEnabled(boolean customNameEnabled) {
        this.customNameEnabled = customNameEnabled;
    }

    /**
     * The custom name is returned only when enabled and non-empty. Otherwise a name is computed
     * and stored in displayName: the team name for self entries and the user fallback name for
     * others. Because it is stored, a later call with custom names enabled returns that computed
     * name.
     */
    public String getDisplayName() {
        if (customNameEnabled && !StringUtil.isEmpty(displayName)) {
            return displayName;
        } else {
            if (member instanceof GroupMembership) {
                GroupMembership m = (GroupMembership) member;
                if (m.isSelf()) {
                    displayName = m.getTeamName();
                } else {
                    displayName = ActorNameUtils.getUserFallbackName(m);
                }
            }
            return displayName;
        }
    }

    /**
     * Returns the member's board-user-deleted flag, or false when no GroupMembership is held.
     */
    public boolean isMemberActive() {
        if (member instanceof GroupMembership) {
            return ((GroupMembership) member).isBoardUserDeleted();
        }

        return false;
    }

    public boolean isTeamMember () {
        if (member instanceof GroupMembership) {
            return ((UserProfile) member).isDisabled();
        }
        return false;
    }

    /**
     * Self entries are never verified; for others the result is the host flag.
     */
    public boolean isVerified() {
        if (member instanceof GroupMembership) {
            GroupMembership m = (GroupMembership) member;
            if (!m.isSelf()) {
                return m.isHost();
            }
        }
        return false;
    }

    /**
     * Self entries are never blocked; for others the result is the expired flag.
     */
    public boolean isBlocked() {
        if (member instanceof GroupMembership) {
            GroupMembership m = (GroupMembership) member;
            if (!m.isSelf()) {
                return m.isExpired();
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares: group id for self entries, user id otherwise.
        if (member == null) {
            return 0;
        }
        return member.isSelf() ? Objects.hashCode(member.getGroupId()) : Objects.hashCode(member.getUserId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof MemberItem) {
            T member1 = getMember();
            T member2 = ((MemberItem<T>) obj).getMember();
            // Self entries match by group id and others by user id; a self entry never equals a
            // non-self entry. Items with a null member only equal each other.
            if (member1 == null || member2 == null) {
                return member1 == member2;
            }
            if (member1.isSelf() && member2.isSelf()) {
                return Objects.equals(member1.getGroupId(), member2.getGroupId());
            } else if (!member1.isSelf() && !member2.isSelf()) {
                return Objects.equals(member1.getUserId(), member2.getUserId());
            } else return false;
        }
        return false;
    }
}
