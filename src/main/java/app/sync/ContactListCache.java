/*
 * Caches the user's contact list as GenericObjects in two maps, one keyed by item id and one by
 * the contact's user id. createSubscribeRequest asks for the "contacts" property of the current
 * user, and extractItems pulls that list out of a response. parseItems rebuilds both maps from a
 * full list, and applyUpdates applies ADD, UPDATE and DELETE events to them. getItems and
 * findByKey read the maps, and clearCache empties them.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.model.GenericObject;

import api.json.ApiRequest;
import api.json.JsonData;
import app.sdk.BinderSdkApi;

final class ContactListCache extends SubscribableCache<GenericObject> {
    // key=userId
    private final HashMap<String/* userId */, GenericObject> contactsByKey = new HashMap<>();
    // key=itemId
    private final HashMap<String /* contactId */, GenericObject> contactsById = new HashMap<>();

    ContactListCache(BinderSdkApi client) {
        super(client);
        tag = ContactListCache.class.getSimpleName();

        addListener(null);
    }

    private void clearCaches() {
        contactsById.clear();
        contactsByKey.clear();
    }

    /**
     * Entries without an id give null, and callers skip them.
     */
    private static GenericObject parseContact(JsonData jsonData, String userId) {
        final String itemId = jsonData.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        }
        return new GenericObject(userId, itemId);
    }

    @Override
    protected ApiRequest createSubscribeRequest() {
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setObjectId(client.getUserId());
        request.putData("property", "contacts");
        request.putOption("is_initall_contact", Boolean.TRUE);
        return request;
    }

    /**
     * A null response or a response without a "contacts" list gives an empty collection rather
     * than null.
     */
    @Override
    protected Collection<JsonData> extractItems(JsonData response) {
        final List<JsonData> contacts = response != null ? response.getObjectList("contacts") : null;
        return contacts != null ? contacts : Collections.<JsonData>emptyList();
    }

    @Override
    protected Collection<GenericObject> parseItems(Collection<JsonData> items) {
        // A full list replaces the cache, so the maps are emptied first. When two entries share an
        // id, the later one wins in contactsById.
        clearCaches();
        for (JsonData jsonData : items) {
            GenericObject contact = parseContact(jsonData, client.getUserId());
            if (contact == null) {
                continue;
            }
            contactsById.put(contact.getId(), contact);
            contactsByKey.put(contact.getUserId(), contact);
        }
        return new ArrayList<>(contactsById.values());
    }

    @Override
    protected void applyUpdates(Collection<JsonData> timeline,
                                Collection<GenericObject> addedItems, Collection<GenericObject> updatedItems,
                                Collection<GenericObject> removedItems) {
        // Apply updates events
        for (JsonData jsonData : timeline) {
            GenericObject contact = parseContact(jsonData, client.getUserId());
            if (contact == null) {
                continue;
            }

            final String itemId = contact.getId();
            final GenericObject existed = contactsById.get(itemId); // Find existed contact
            String eventType = jsonData.getString("operation");
            // ADD and UPDATE share one path: an unknown id is inserted into both maps and reported
            // as added, and a known id leaves the maps untouched. A DELETE for an unknown id is
            // ignored.
            if ("ADD".equals(eventType) || "UPDATE".equals(eventType)) {
                if (existed == null) {
                    contactsById.put(itemId, contact);
                    contactsByKey.put(contact.getUserId(), contact);
                    addedItems.add(contact);
                } else {
                    updatedItems.add(existed);// Update returns the old contact
                }
            } else if ("DELETE".equals(eventType) && existed != null) {
                contactsById.remove(itemId);
                contactsByKey.remove(existed.getUserId());
                removedItems.add(existed);
            }

            // The two maps are compared after every event, and a mismatch is only logged, not
            // repaired.
            if (contactsByKey.size() != contactsById.size()) {
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}", contactsByKey.size(), contactsById.size());
            }
        }

    }

    @Override
    protected Collection<GenericObject> getItems() {
        // Returns a new list each time, so changing it does not change the cache.
        return new ArrayList<>(contactsById.values());
    }

    @Override
    protected void clearCache() {
        clearCaches();
    }

    GenericObject findByKey(String userId) {
        return contactsByKey.get(userId);
    }
}
