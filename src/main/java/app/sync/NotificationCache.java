/*
 * Caches the current user's notifications by id on top of SubscribableCache. A full list from the
 * subscription rebuilds notificationMap from scratch. Pushed changes are sorted into created,
 * updated or deleted against that map, and getItems returns a copy of its values.
 */
package app.sync;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import api.json.ApiRequest;
import api.json.JsonData;
import app.model.NotificationEntity;
import app.sdk.BinderSdkApi;

/**
 * Caches the notifications of the current user.
 */

class NotificationCache extends SubscribableCache<NotificationEntity> {
    /**
     * Keyed by notification id; rebuilt by parseItems and edited by applyUpdates.
     */
    private final HashMap<String, NotificationEntity> notificationMap = new HashMap<>();

    /**
     * An entry without an id yields null, and both parsing loops skip it.
     */
    private static NotificationEntity parseNotification(JsonData data, String userId) {
        String itemId = data.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new NotificationEntity(userId, itemId);
    }

    NotificationCache(BinderSdkApi client) {
        super(client);
        tag = NotificationCache.class.getSimpleName();
    }

    @Override
    protected ApiRequest createSubscribeRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(client.getUserId());
        req.putData("property", "user_notifications");
        return req;
    }

    /**
     * Never returns null: a missing data object or list becomes an empty list, which matters
     * because SubscribableCache calls size() on the update list.
     */
    @Override
    protected Collection<JsonData> extractItems(JsonData data) {
        Collection<JsonData> dataList = null;
        if (data != null) {
            dataList = data.getObjectList("user_notifications");
        }
        if (dataList == null) {
            dataList = Collections.emptyList();
        }
        return dataList;
    }

    /**
     * The map is cleared first so the result reflects only this full list. Duplicate ids keep the
     * last entry, so three entries with ids a, b, a yield two notifications.
     */
    @Override
    protected Collection<NotificationEntity> parseItems(Collection<JsonData> data) {
        NotificationEntity create;
        clearNotifications();
        for (JsonData itemData : data) {
            create = parseNotification(itemData, client.getUserId());
            if (create == null) {
                continue;
            }
            notificationMap.put(create.getId(), create);
        }
        return new ArrayList<>(notificationMap.values());
    }

    /**
     * ADD and UPDATE are handled alike. An unknown id is stored and reported as created; a known
     * id reports the cached instance as updated and leaves the map unchanged. DELETE of a known id
     * removes and reports it, while DELETE of an unknown id, or any other operation, does nothing.
     */
    @Override
    protected void applyUpdates(Collection<JsonData> update, Collection<NotificationEntity> created, Collection<NotificationEntity> updated, Collection<NotificationEntity> deleted) {
        NotificationEntity entity;
        NotificationEntity existedEntity;
        String entityId;
        for (JsonData itemData : update) {
            entity = parseNotification(itemData, client.getUserId());
            if (entity == null) {
                continue;
            }
            entityId = entity.getId();
            existedEntity = notificationMap.get(entityId);
            String operation = itemData.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (existedEntity == null) {
                    notificationMap.put(entityId, entity);
                    created.add(entity);
                } else {
                    updated.add(existedEntity);
                }
            } else if ("DELETE".equals(operation)) {
                if (existedEntity != null) {
                    // Remove from internal cache
                    notificationMap.remove(entityId);
                    deleted.add(existedEntity);
                }
            }
        }
    }

    private void clearNotifications() {
        notificationMap.clear();
    }

    @Override
    protected Collection<NotificationEntity> getItems() {
        return new ArrayList<>(notificationMap.values());
    }

    @Override
    protected void clearCache() {
        clearNotifications();
    }
}
