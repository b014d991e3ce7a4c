/*
 * Wraps a feed entry and reads its base_object, base_object_type and feed strings from the
 * entity's stored properties on first use, keeping them in fields. created_time is read fresh on
 * each call.
 */
package app.model;

import android.text.TextUtils;

public class FeedItem extends BinderEntity {

    private String baseObject;
    private String baseObjectType;
    private String feed;

    public FeedItem() {
        super();
    }

    /**
     * A cached value is reused only while it is non-empty, so a null or empty value triggers
     * another getString lookup on every call. getBaseObjectType and getFeed follow the same rule.
     */
    public String getBaseObject() {
        if (TextUtils.isEmpty(baseObject)) {
            this.baseObject = getString("base_object");
        }
        return this.baseObject;
    }

    public String getBaseObjectType() {
        if (TextUtils.isEmpty(baseObjectType)) {
            this.baseObjectType = getString("base_object_type");
        }
        return baseObjectType;
    }

    public String getFeed() {
        if (TextUtils.isEmpty(feed)) {
            feed = getString("feed");
        }
        return feed;
    }

    public FeedItem(String id, String objectId) {
        super(id, objectId);
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }
}
