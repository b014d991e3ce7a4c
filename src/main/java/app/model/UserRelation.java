/*
 * Typed reads of a user relation's properties on top of UserProfile: order number, relation and
 * group statuses, invitation time and an exclusion flag, plus a debug string.
 */
package app.model;

/*
* 实体类
* 用户的信息
* */
public final class UserRelation extends UserProfile {

    public UserRelation(String itemId, String userId) {
        super(itemId, userId);
    }

    public int getOrderNumber() {
        // Parsing failures, including a missing value since parseInt rejects null, give
        // Integer.MAX_VALUE; for example "7" gives 7, while "" or "x" give the maximum, so they
        // compare above every parsed number.
        try {
            String num = super.getString("order_number");
            return Integer.parseInt(num);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public int getRelationStatus() {
        return getInt("relation_status");
    }

    public long getInvitedTime() {
        return getLong("invited_time");
    }

    public int getGroupUserStatus() {
        return getInt("group_user_status");
    }

    public boolean isGroupUserAccepted() {
        // Only group user status 40 counts as accepted; every other value, including 0 when unset,
        // is false.
        return getGroupUserStatus() == 40;
    }

    /** A relation left out of the user's relation lists. */
    public boolean isExcluded() {
        return getBoolean("is_excluded");
    }

    @Override
    public String toString() {
        // Debug output reports the item id, the user id and the relation status.
        return "UserRelation{" +
                "mItemId='" + entityId + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getRelationStatus() + '\'' +
                '}';
    }
}
