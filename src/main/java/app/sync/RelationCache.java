/*
 * Caches the current user's relations on top of SubscribableCache, indexed both by relation id and
 * by user id. The constructor starts the subscription at once. Full lists rebuild both maps, and
 * pushed ADD, UPDATE and DELETE entries edit both maps together and are sorted into created,
 * updated and deleted for the base class to dispatch.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

import api.json.ApiRequest;
import api.json.JsonData;
import app.model.UserRelation;
import app.sdk.BinderSdkApi;

/**
 * Manages Users/Relation
 */
final class RelationCache extends SubscribableCache<UserRelation> {
    /**
     * Both maps hold the same relations and are changed together; getRelation reads this one.
     */
    private final HashMap<String, UserRelation> relationsByUserId = new HashMap<>();
    private final HashMap<String, UserRelation> relationsById = new HashMap<>();

    private static UserRelation parseRelation(JsonData data, String userId) {
        String id = data.getString("id");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return new UserRelation(userId, id);
    }

    RelationCache(BinderSdkApi client) {
        super(client);
        tag = RelationCache.class.getSimpleName();
        // A null listener adds nothing to the base class's set, but since no subscription id
        // exists yet, subscribe runs, so loading starts on construction.
        addListener(null);
    }

    @Override
    protected ApiRequest createSubscribeRequest() {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(client.getUserId());
        req.putData("property", "relations");
        return req;
    }

    /**
     * A missing data object or list becomes an empty list, never null, because the base class
     * calls size() on the update list.
     */
    @Override
    protected Collection<JsonData> extractItems(JsonData data) {
        Collection<JsonData> dataList = null;
        if (data != null) {
            dataList = data.getObjectList("relations");
        }
        if (dataList == null) {
            dataList = Collections.emptyList();
        }
        return dataList;
    }

    /**
     * Both maps are cleared and refilled from the full list; the result holds one relation per
     * distinct id.
     */
    @Override
    protected Collection<UserRelation> parseItems(Collection<JsonData> data) {
        UserRelation create;
        clearRelations();
        for (JsonData itemData : data) {
            create = parseRelation(itemData, client.getUserId());
            if (create == null) {
                continue;
            }
            relationsById.put(create.getId(), create);
            relationsByUserId.put(create.getUserId(), create);
        }
        return new ArrayList<>(relationsById.values());
    }

    /**
     * ADD or UPDATE of an unknown id stores the relation in both maps as created. For a known id,
     * the cached instance is reported as updated and the maps are untouched. DELETE removes a
     * known relation from both maps, keying the user-id map by the cached instance's user id.
     */
    @Override
    protected void applyUpdates(Collection<JsonData> update, Collection<UserRelation> created, Collection<UserRelation> updated, Collection<UserRelation> deleted) {
        UserRelation relation;
        UserRelation existedRelation;
        String relationId;
        for (JsonData itemData : update) {
            relation = parseRelation(itemData, client.getUserId());
            if (relation == null) {
                continue;
            }
            relationId = relation.getId();
            existedRelation = relationsById.get(relationId);
            String operation = itemData.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (existedRelation == null) {
                    relationsById.put(relationId, relation);
                    relationsByUserId.put(relation.getUserId(), relation);
                    created.add(relation);
                } else {
                    updated.add(existedRelation);
                }
            } else if ("DELETE".equals(operation)) {
                if (existedRelation != null) {
                    // Remove from internal cache
                    relationsById.remove(relationId);
                    relationsByUserId.remove(existedRelation.getUserId());
                    deleted.add(existedRelation);
                }
            }
            // Checked after every item. Two relations sharing a user id leave one entry here but
            // two in relationsById, and the mismatch is only logged.
            if (relationsByUserId.size() != relationsById.size()) {
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}", relationsByUserId.size(), relationsById.size());
            }
        }
    }

    @Override
    protected Collection<UserRelation> getItems() {
        return new ArrayList<>(relationsById.values());
    }

    @Override
    protected void clearCache() {
        clearRelations();
    }

    private void clearRelations() {
        relationsById.clear();
        relationsByUserId.clear();
    }

    /**
     * Gets relation with aimed user id.
     */
    UserRelation getRelation(String userId) {
        // Returns null when no relation for that user is cached, including before the first load.
        return relationsByUserId.get(userId);
    }
}
