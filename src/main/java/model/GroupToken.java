package model;

import app.model.BinderEntity;

/**
 * A view token of a binder, read from the store by the binder's object id and the token's item
 * id: whether it backs a share link, whether the link is for members only, its token string and
 * its sequence.
 */
public class GroupToken extends BinderEntity {

    public GroupToken(String objectId, String entityId) {
        super(objectId, entityId);
    }

    public boolean isShareToken() {
        return super.getBoolean("is_share_token");
    }

    public boolean isMemberOnly() {
        return super.getBoolean("member_only");
    }

    public String getToken() {
        return super.getString("token");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }
}
