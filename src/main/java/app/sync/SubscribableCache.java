package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import androidx.collection.ArraySet;

/**
 * Something to cache data from cloud
 */
abstract class SubscribableCache<T> {
    protected String tag = SubscribableCache.class.getSimpleName();
    /**
     * Snapshotted before each notification, so listeners may add or remove themselves from
     * callbacks.
     */
    private final Collection<PagedChangeListener<T>> listeners = new ArraySet<>();
    private String subscriptionId;
    protected final BinderSdkApi client;

    SubscribableCache(BinderSdkApi client) {
        this.client = client;
    }

    /**
     * Creates the subscribe request
     */
    protected abstract ApiRequest createSubscribeRequest();

    /**
     * Gets cached data set
     *
     * @return The cached data set
     */
    protected abstract Collection<T> getItems();

    /**
     * Clears cache data
     */
    protected abstract void clearCache();

    /**
     * Extract json item list from response data
     *
     * @param data The response data
     * @return JsonData list
     */
    protected abstract Collection<JsonData> extractItems(JsonData data);

    /**
     * Parse cache items from json data list
     *
     * @param data The json item list
     * @return The cache list
     */
    protected abstract Collection<T> parseItems(Collection<JsonData> data);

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

    private void subscribe() {
        ApiRequest req = createSubscribeRequest();
        subscriptionId = UUID.randomUUID().toString();
        req.setRequestId(subscriptionId);
        req.setSubscribe(true);
        client.loadBinder(subscriptionId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String requestId) {
                if (resp.isSuccess()) {
                    JsonData data = resp.getData();
                    // Subclasses map a null or missing list to an empty one, so parsing never gets
                    // null.
                    Collection<JsonData> itemDataList = extractItems(data);
                    Collection<T> items = parseItems(itemDataList);
                    Log.d(tag, "subscribe execute, size={}", items.size());
                    // Clone for iterate
                    ArrayList<PagedChangeListener<T>> list = new ArrayList<>(listeners);
                    for (PagedChangeListener<T> listener : list) {
                        listener.onItemsLoaded(new ArrayList<>(items));
                    }
                } else {
                    // Clearing the id on failure means the next addListener subscribes again.
                    subscriptionId = null;
                    Log.w(tag, "subscribe execute failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorDescription());
                }
            }

            @Override
            public void onError(JsonResponse resp, String requestId) {
                if (!resp.isSuccess()) {
                    Log.w(tag, "subscribe update failed, code={}, msg={}", resp.getErrorCode(), resp.getErrorDescription());
                    return;
                }
                JsonData data = resp.getData();
                Collection<JsonData> update = extractItems(data);

                // All three lists are sized to the update count, which is their upper bound.
                int size = update.size();
                Collection<T> created = new ArrayList<>(size);
                Collection<T> updated = new ArrayList<>(size);
                Collection<T> deleted = new ArrayList<>(size);

                applyUpdates(update, created, updated, deleted);

                Log.d(tag, "subscribe update, created={}, updated={}, deleted={}", created.size(), updated.size(), deleted.size());
                ArrayList<PagedChangeListener<T>> list;
                if (!deleted.isEmpty()) {
                    // Callback deleted items
                    // Clone for iterate
                    list = new ArrayList<>(listeners);
                    for (PagedChangeListener<T> listener : list) {
                        // Each listener gets its own copy, so changes by one listener never reach
                        // another.
                        listener.onItemsRemoved(new ArrayList<>(deleted));
                    }
                }
                if (!updated.isEmpty()) {
                    // Clone for iterate
                    list = new ArrayList<>(listeners);
                    for (PagedChangeListener<T> listener : list) {
                        listener.onItemsUpdated(new ArrayList<>(updated));
                    }
                }
                if (!created.isEmpty()) {
                    // Clone for iterate
                    list = new ArrayList<>(listeners);
                    for (PagedChangeListener<T> listener : list) {
                        listener.onItemsAdded(new ArrayList<>(created));
                    }
                }
            }
        });
        Log.d(tag, "subscribe, req={}", req);
        client.subscribe(req);
    }

    /**
     * Releases the subscription and clears the cache
     */
    private void releaseSubscription() {
        if (!TextUtils.isEmpty(subscriptionId)) {
            client.leaveBinder(subscriptionId);
            subscriptionId = null;
        }
        clearCache();
    }

    /**
     * Drops all listeners as well as the subscription and cached data.
     */
    final void reset() {
        listeners.clear();
        releaseSubscription();
    }

    /**
     * Gets all data items
     */
    public final Collection<T> getAllItems() {
        return getItems();
    }

    /**
     * Add a listener to receive data change notification
     */
    public final void addListener(PagedChangeListener<T> listener) {
        // Stays false for a null or duplicate listener, which then gets no loaded callback.
        boolean isLoaded = false;
        if (listener != null) {
            isLoaded = listeners.add(listener);
            if (!isLoaded) {
                Log.i(tag, "subscribe failed, add listener error!");
            }
        }
        Log.d(tag, "subscribe successfully, count={}", listeners.size());

        // Already subscribed: a new listener gets the current cache at once instead of waiting for
        // the next load.
        if (isSubscribed()) {
            if (isLoaded) {
                listener.onItemsLoaded(getItems());
            }
        } else {
            // Subscribes even when the listener is null or a duplicate.
            subscribe();
        }
    }

    /**
     * Removing the last listener keeps the subscription open and the cache alive.
     */
    public final void removeListener(PagedChangeListener<T> listener) {
        if (listener == null) {
            return;
        }

        listeners.remove(listener);
    }

    private boolean isSubscribed() {
        return !TextUtils.isEmpty(subscriptionId);
    }

}
