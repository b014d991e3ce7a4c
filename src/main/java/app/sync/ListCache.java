/*
 * Keeps an in-memory list of one property's items for a user and keeps it in step with the cloud
 * through a subscription. The subscription is open only while at least one listener is registered.
 * The first addListener call runs subscribe, whose initial response fills items through
 * parseItems. Later pushed responses go through applyUpdates and reach listeners as removed,
 * updated and added batches. Removing the last listener, or calling clear, empties items and
 * leaves the subscription, while retrieve serves items when present and otherwise sends a one-off
 * request.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import androidx.collection.ArraySet;

/**
 * The base class to subscribe something from cloud.
 */
abstract class ListCache<T> {
    /**
     * Library level log TAG
     */
    private static final String TAG = "l";

    /**
     * The listeners notified of item changes
     */
    private final Set<ItemChangeListener<T>> listeners = new ArraySet<>();
    /**
     * The items be loaded from cloud.
     */
    protected final List<T> items = new ArrayList<>();

    /**
     * The subscription id
     */
    private String subscriptionId;
    protected final String userId;
    /**
     * Used both as the "property" value of each request and as the key under which response data
     * holds the object list, so requests and parsing refer to the same list.
     */
    private final String propertyName;
    private final BinderSdkApi client;

    ListCache(BinderSdkApi client, String userId, String propertyName) {
        this.client = client;
        this.userId = userId;
        this.propertyName = propertyName;
    }

    /**
     * Returns the list stored under propertyName, or null when the response carries no data;
     * callers treat null as nothing to add and only log it.
     */
    private Collection<JsonData> extractData(JsonResponse resp) {
        Collection<JsonData> objects = null;
        JsonData data = resp.getData();
        if (data != null) {
            // Always use the target property name
            objects = data.getObjectList(propertyName);
        }
        return objects;
    }

    protected abstract Collection<T> parseItems(Collection<JsonData> dataList);

    /**
     * Apply update data and fire callback if necessary
     *
     * @param update  The updated json data object list
     * @param created The collection need to be outputted as create item while parsed from above
     *                json data list.
     * @param updated The collection need to be outputted as update item while parsed from above
     *                json data list.
     * @param deleted The collection need to be outputted as delete item while parsed from above
     *                json data list.
     */
    protected abstract void applyUpdates(Collection<JsonData> update, Collection<T> created, Collection<T> updated, Collection<T> deleted);

    /**
     * Customize subscribe request
     */
    protected void configureRequest(ApiRequest req) {
        // Do nothing
    }

    /**
     * items is emptied first so the initial load does not append onto stale entries, and a new
     * random id both keys the progress listener and tags the request. The listener is handed to
     * loadBinder before client.subscribe runs at the end, so responses for that id have a handler.
     */
    private void subscribe() {
        items.clear();
        ApiRequest addReq = new ApiRequest("RETRIEVE_LIST");
        subscriptionId = UUID.randomUUID().toString();
        client.loadBinder(subscriptionId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String requestId) {
                Log.d(TAG, "subscribe execute, resp={}", resp.getStatus());
                if (resp.isSuccess()) {
                    Collection<JsonData> objects = extractData(resp);
                    if (objects == null) {
                        Log.w(TAG, "subscribe, data is empty! resp={}", resp);
                    } else {
                        items.addAll(parseItems(objects));
                        Log.d(TAG, "subscribe execute, objects={}", items.toArray());
                    }
                } else {
                    Log.w(TAG, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onError(JsonResponse resp, String requestId) {
                // Pushed changes arrive through this callback as well as errors: an unsuccessful
                // response is only logged, and a successful one carries the changed objects under
                // propertyName.
                if (!resp.isSuccess()) {
                    Log.w(TAG, "subscribe update failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                JsonData objectData = resp.getData();
                if (objectData == null) {
                    Log.w(TAG, "subscribe update, no data content!");
                    return;
                }
                List<JsonData> update = objectData.getObjectList(propertyName);
                if (update == null) {
                    Log.w(TAG, "subscribe update, no {} content!", propertyName);
                    return;
                }
                List<T> created = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> deleted = new ArrayList<>();
                // The subclass fills the three lists. Each non-empty list gives one callback per
                // listener, in the order removed, updated, added, and empty lists give none.
                applyUpdates(update, created, updated, deleted);

                // Listeners are copied so a callback may add or remove listeners without
                // disturbing the loops below.
                Set<ItemChangeListener<T>> listenerSet = new ArraySet<>(listeners);
                if (!deleted.isEmpty()) {
                    // Callback deleted items
                    for (ItemChangeListener<T> listener : listenerSet) {
                        listener.onItemsRemoved(deleted);
                    }
                    Log.d(TAG, "subscribe update, deleted={}", deleted.toArray());
                }
                if (!updated.isEmpty()) {
                    for (ItemChangeListener<T> listener : listenerSet) {
                        listener.onItemsUpdated(updated);
                    }
                    Log.d(TAG, "subscribe update, updated={}", updated.toArray());
                }
                if (!created.isEmpty()) {
                    for (ItemChangeListener<T> listener : listenerSet) {
                        listener.onItemsAdded(created);
                    }
                    Log.d(TAG, "subscribe update, created={}", created.toArray());
                }
            }
        });

        addReq.setRequestId(subscriptionId);
        addReq.setObjectId(userId);
        addReq.putData("property", propertyName);
        addReq.setSubscribe(true);
        // Runs after the id, object id, property and subscribe flag are set, so a subclass can
        // adjust any of them before the request goes out.
        configureRequest(addReq);
        Log.d(TAG, "subscribe, req={}", addReq);
        client.subscribe(addReq);
    }

    /**
     * Acts only while an id is held and then forgets it, so a second call, or a call before any
     * subscribe, does nothing.
     */
    private void unsubscribe() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.leaveBinder(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Clears all cache data and listeners
     */
    protected void clear() {
        listeners.clear();
        items.clear();
        unsubscribe();
    }

    /**
     * Retrieve all items from cache or cloud
     */
    public List<T> retrieve() {
        // A non-empty cache is copied without contacting the cloud. When items is empty, a one-off
        // request without the subscribe flag is sent. Its parsed objects are appended to the
        // returned list inside onResponse, and items itself is left as it was. Whether they are
        // present when the caller reads the list depends on when the client invokes the listener.
        final ArrayList<T> result = new ArrayList<>();
        if (!items.isEmpty()) {
            result.addAll(items);
        } else {
            ApiRequest retrieveReq = new ApiRequest("RETRIEVE_LIST");
            retrieveReq.setRequestId(UUID.randomUUID().toString());
            retrieveReq.setObjectId(userId);
            retrieveReq.putData("property", propertyName);
            configureRequest(retrieveReq);
            Log.d(TAG, "retrieve, req={}", retrieveReq);
            client.sendRequest(retrieveReq, new BinderSdkApi.ResponseListener() {
                @Override
                public void onResponse(JsonResponse resp, String requestId) {
                    if (resp.isSuccess()) {
                        Collection<JsonData> objects = extractData(resp);
                        if (objects == null) {
                            Log.w(TAG, "retrieve, data is empty! resp={}", resp);
                        } else {
                            result.addAll(parseItems(objects));
                            Log.d(TAG, "retrieve, objects={}", result.toArray());
                        }
                    } else {
                        Log.w(TAG, "retrieve failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            });
        }
        return result;
    }

    public void addListener(ItemChangeListener<T> listener) {
        // subscribed is read before the add, so only the first listener starts a subscription. A
        // listener that is already present makes add return false, and then nothing is subscribed.
        boolean subscribed = !listeners.isEmpty();
        if (!listeners.add(listener)) {
            Log.i(TAG, "subscribe failed, add listener error!");
        } else if (subscribed) {
            Log.d(TAG, "subscribe successfully, count={}", listeners.size());
        } else {
            subscribe();
        }
    }

    /**
     * When the set ends up empty, cached items are dropped and the subscription is left;
     * unsubscribe does nothing if no id is held.
     */
    public void removeListener(ItemChangeListener<T> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            items.clear();
            unsubscribe();
        }
    }

}
