package app.model;

/**
 * The team a member stands for in a binder (object id: the binder, entity id: the member).
 */
public class UserTeam extends Group {

    public UserTeam(String objectId, String entityId) {
        super(objectId, entityId);
    }

    public int getMemberCount() {
        return getInt("member_count");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public String getUserId() {
        return getString("user_id");
    }
}
