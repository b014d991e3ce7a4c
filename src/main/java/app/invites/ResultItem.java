/*
 * Row model for the invite list that wraps either a user relation or a binder with its membership
 * stats. The no-argument constructor wraps neither, and the adapter uses such an item as its
 * header row. Name and timestamps come from the relation first and fall back to the binder side.
 * Identity follows whichever object is wrapped, so items can serve as map keys for per-row state.
 */
package app.invites;

import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserRelation;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;

public class ResultItem {
    private UserRelation relation;
    private UserBinder binder;
    private GroupMembership stats;

    public ResultItem() {
    }

    public String getName() {
        if (relation != null) {
            return ActorNameUtils.getNameOrEmpty(relation);
        }

        if (binder != null) {
            return BoardMeetUtil.buildMeetTitle(binder);
        }

        return "";
    }

    /**
     * Returns the invite timestamp shown on the row: the relation's own invited time when it is
     * positive, else the stats' invited time, else 0, which hides the date. Example: a relation
     * with invited time 0 and stats present gives the stats value.
     */
    public long getCount() {
        if (relation != null) {
            long invitedTime = relation.getInvitedTime();
            if (invitedTime > 0) {
                return invitedTime;
            }

            if (stats != null) {
                return stats.getInvitedTime();
            }

            return 0L;
        }

        if (binder != null) {
            return stats.getInvitedTime();
        }

        return 0;
    }

    /**
     * Uses the same order as getCount, except that a relation with no positive invited time and no
     * stats falls back to its creation time instead of 0.
     */
    public long getTotalCount() {
        if (relation != null) {
            long invitedTime = relation.getInvitedTime();
            if (invitedTime > 0) {
                return invitedTime;
            }

            if (stats != null) {
                return stats.getInvitedTime();
            }

            return relation.getCreatedTime();
        }

        if (binder != null) {
            return stats.getInvitedTime();
        }

        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null){
            return false;
        }
        if (getClass() != obj.getClass()){
            return false;
        }
        if (relation != null) {
            return relation.equals(((ResultItem) obj).getRelation());
        }

        if (binder != null) {
            return binder.equals(((ResultItem) obj).getBinder());
        }

        return false;
    }

    @Override
    public int hashCode() {
        if (relation != null) {
            return relation.hashCode();
        }
        if (binder != null) {
            return binder.hashCode();
        }
        return super.hashCode();
    }

    public ResultItem(UserBinder binder, GroupMembership stats) {
        this.binder = binder;
        this.stats = stats;
    }

    public ResultItem(UserRelation relation) {
        this.relation = relation;
    }

    public GroupMembership getStats() {
        return stats;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public UserRelation getRelation() {
        return relation;
    }

    public void setStats(GroupMembership stats) {
        this.stats = stats;
    }
}
