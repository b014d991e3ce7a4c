/*
 * Base for entities addressed by an objectId/entityId pair whose properties live in a BinderSdkApi
 * store. Typed getters read one property per call straight from the store, or, while caching is
 * on, from a per-instance map filled on first read; requestProperty and updateProperty send
 * ApiRequest messages through the same store. Every reader and sender returns a default or does
 * nothing when no store is set, and equality and hashing use just the two ids.
 */
package app.model;

import android.text.TextUtils;

import api.json.ApiRequest;
import app.sdk.BinderSdkApi;
import util.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import session.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class BinderEntity {
    protected boolean cacheEnabled = false;
    /**
     * Keyed by property name with values boxed by the getter that filled them, so while caching is
     * on a name must always be read through the same getter or the cast fails.
     */
    protected Map<String, Object> cache = new HashMap<>();
    protected String entityId;
    protected BinderSdkApi store;
    protected String objectId;

    /**
     * The other constructors end here; the no-argument form gives empty ids, and the two-id form
     * takes the store from ServiceLocator.
     */
    public BinderEntity(BinderSdkApi store, final String oi, final String ei) {
        this.store = store;
        this.objectId = oi;
        this.entityId = ei;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Requiring the exact same class keeps entities of different subclasses unequal even with
        // matching ids.
        if (obj == null || getClass() != obj.getClass()) return false;

        BinderEntity entity = (BinderEntity) obj;
        return new EqualsBuilder()
                .append(entityId, entity.entityId)
                .append(objectId, entity.objectId)
                .isEquals();
    }

    protected String getString(String itemProperty) {
        if (null == store) {
            return null;
        }

        String s;
        if (cacheEnabled) {
            // containsKey rather than a null check lets a cached null be returned without asking
            // the store again.
            if (cache.containsKey(itemProperty)) {
                s = (String) cache.get(itemProperty);
            } else {
                s = store.getStringValue(objectId, entityId, itemProperty);
                cache.put(itemProperty, s);
            }
        } else {
            s = store.getStringValue(objectId, entityId, itemProperty);
        }

        return s;
    }

    protected boolean getBoolean(String property) {
        if (null == store) {
            return false;
        }

        boolean checkPermission;
        if (cacheEnabled) {
            if (cache.containsKey(property)) {
                checkPermission = (Boolean) cache.get(property);
            } else {
                // Boolean properties come from the store's checkPermission call.
                checkPermission = store.checkPermission(objectId, entityId, property);
                cache.put(property, checkPermission);
            }
        } else {
            checkPermission = store.checkPermission(objectId, entityId, property);
        }

        return checkPermission;
    }

    protected float getFloat(String property, float defaultValue) {
        if (null == store) {
            return defaultValue;
        }

        float f;
        if (cacheEnabled) {
            if (cache.containsKey(property)) {
                f = (Float) cache.get(property);
            } else {
                String stringValue = store.getStringValue(objectId, entityId, property);
                // Empty text yields defaultValue and is not cached, so the store is asked again
                // next time; other text goes through Float.valueOf, which throws
                // NumberFormatException when it is not a number, while "2.5" gives 2.5f.
                if (StringUtils.isEmpty(stringValue)) {
                    f = defaultValue;
                } else {
                    f = Float.valueOf(stringValue);

                    cache.put(property, f);
                }
            }
        } else {
            String stringValue = store.getStringValue(objectId, entityId, property);
            if (StringUtils.isEmpty(stringValue)) {
                f = defaultValue;
            } else {
                f = Float.valueOf(stringValue);
            }
        }

        return f;
    }

    @Override
    public int hashCode() {
        // Built from the same two ids as equals, so changing an id with a setter while the entity
        // sits in a hash-based collection loses track of it.
        return new HashCodeBuilder(17, 37)
                .append(entityId)
                .append(objectId)
                .toHashCode();
    }

    protected int getInt(String property) {
        // A missing store yields 0, which Category reads as the default type.
        if (null == store) {
            return 0;
        }

        int i;
        if (cacheEnabled) {
            if (cache.containsKey(property)) {
                i = (Integer) cache.get(property);
            } else {
                i = store.getIntValue(objectId, entityId, property);
                cache.put(property, i);
            }
        } else {
            i = store.getIntValue(objectId, entityId, property);
        }

        return i;
    }

    protected long getLong(String itemProperty) {
        if (null == store) {
            return 0;
        }

        long l;
        if (cacheEnabled) {
            if (cache.containsKey(itemProperty)) {
                l = (Long) cache.get(itemProperty);
            } else {
                l = store.getLongValue(objectId, entityId, itemProperty);
                cache.put(itemProperty, l);
            }
        } else {
            l = store.getLongValue(objectId, entityId, itemProperty);
        }

        return l;
    }

    protected ArrayList<String> getStringList(String itemProperty) {
        if (null == store) {
            return null;
        }

        ArrayList<String> strings;
        if (cacheEnabled) {
            if (cache.containsKey(itemProperty)) {
                // The cached entry is the list object the store returned, handed out again on each
                // later call.
                strings = (ArrayList<String>) cache.get(itemProperty);
            } else {
                strings = store.queryItems(objectId, entityId, itemProperty);
                cache.put(itemProperty, strings);
            }
        } else {
            strings = store.queryItems(objectId, entityId, itemProperty);
        }

        return strings;
    }

    /**
     * 请求获取指定属性
     */
    protected void requestProperty(String item, String serial, BinderSdkApi.ErrorListener listener) {
        if (null == store) {
            // Without a store the request is silently skipped and the listener is never called.
            return;
        }

        ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
        // The caller's serial becomes the request id, and progress reporting is turned on only
        // when a listener is given.
        request.setRequestId(serial);
        request.setObjectId(objectId);
        request.setItemId(entityId);

        request.putData("properties", Arrays.asList(new String[]{item}));

        if (listener != null) {
            request.setReportProgress(true);
        }

        store.sendRequest(request, listener);
    }

    protected void updateProperty(String property, String value, BinderSdkApi.ErrorListener listener) {
        if (null == store) {
            return;
        }

        ApiRequest request = new ApiRequest("UPDATE_PROPERTY");
        // Each update gets a fresh random request id.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setItemId(entityId);
        request.putData(property, value);
        store.sendRequest(request, listener);
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;

        // Clearing on both enable and disable means turning caching on always starts from fresh
        // store reads.
        cache.clear();
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EntityBase{");
        sb.append("mId='").append(entityId).append('\'');
        sb.append(", mObjectId='").append(objectId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public BinderEntity() {
        this("", "");
    }

    public BinderEntity(String objectId) {
        this(objectId, "");
    }

    public BinderEntity(String objectId, String entityId) {
        this(ServiceLocator.getBinderSdkApi(), objectId, entityId);
    }

    public Board toReference() {
        // Only objectId is carried into the Board; entityId is dropped.
        return new Board(this.objectId);
    }

    /** The entity's "name" property (subclasses that keep the name elsewhere override this). */
    public String getName() {
        return getString("name");
    }

    /**
     * 获取对象id
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * 获取实体id
     */
    public String getId() {
        return entityId;
    }

    /** The object is marked deleted in the store ("is_deleted"). */
    public boolean isRemoved() {
        return getBoolean("is_deleted");
    }

    /**
     * 判断当前对象是否为模拟对象
     *
     * @return true表示为模拟对象
     */
    public boolean isMock() {
        // Checks for a "mock" prefix in any letter case; an empty or null id is never a mock.
        return !TextUtils.isEmpty(getId()) && getId().toLowerCase().startsWith("mock");
    }

    /**
     * setEntityId, setId and setItemId all write entityId, read back by getId, getItemId and
     * getEntityId; the binder, object and org setters likewise all write objectId.
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setId(String id) {
        this.entityId = id;
    }

    public void setItemId(String itemId) {
        this.entityId = itemId;
    }

    public String getItemId() {
        return entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getBinderId() {
        return objectId;
    }

    /** The binder that holds this entity: the object it is read under. */
    public String getBinderKey() {
        return objectId;
    }

    public void setBinderId(String binderId) {
        this.objectId = binderId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /** The object (org, user or binder) that holds this entity, under the name most callers use. */
    public void setOrgId(String objectId) {
        setObjectId(objectId);
    }

    /**
     * 按类型回调属性值
     */
    public interface AssigneeListener {
        void onStringProperty(String searchParam, String value);

        void onLongProperty(String searchParam, long organizationId, long peerUserId);

        void onIntProperty(String searchParam, int previousStatus, String eventType);
    }
}
