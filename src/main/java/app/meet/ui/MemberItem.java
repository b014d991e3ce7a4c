/*
 * Wraps one profile for the member list, with an optional RSVP flag and a display name computed on
 * first use and then cached.
 */
package app.meet.ui;

import app.model.UserProfile;
import app.util4.ActorNameUtils;

public class MemberItem<T extends UserProfile> {
    private String displayName;
    private T entity;
    /**
     * A null value means no RSVP flag; MembersAdapter then derives the status from the
     * membership's access level.
     */
    private Boolean rsvp = null;

    public MemberItem(T entity) {
        this.entity = entity;
    }

    /**
     * Returns the cached name once one is set. A null entity caches "". Any non-null entity passes
     * the instanceof check, since T extends UserProfile, so its name is computed with
     * ActorNameUtils.
     */
    public String getName() {
        if (displayName != null) {
            return displayName;
        }
        if (entity == null) {
            displayName = "";
            return displayName;
        }
        if (entity instanceof UserProfile) {
            displayName = ActorNameUtils.getDisplayName(entity);
        }

        return displayName;
    }

    public static MemberItem<UserProfile> of(UserProfile profile) {
        return new MemberItem<>(profile);
    }

    public T getEntity() {
        return entity;
    }

    public Boolean getRsvp() {
        return rsvp;
    }

    public void setRsvp(Boolean rsvp) {
        this.rsvp = rsvp;
    }
}
