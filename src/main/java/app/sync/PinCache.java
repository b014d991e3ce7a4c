/*
 * Holds the pinned feed items of one session on top of ListCache under the "pins" key. parseItems
 * turns raw entries into FeedItems by id. applyUpdates merges ADD, UPDATE and DELETE operations
 * into the inherited items and sorts the affected items into the added, updated and removed output
 * collections. createPin2 and deletePin2 send CREATE_PIN and DELETE_PIN for the session and report
 * the outcome to an optional callback; neither method changes items itself.
 */
package app.sync;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import app.model.FeedItem;

import app.meet3.ResultListener;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

public class PinCache extends ListCache<FeedItem> {
    private final static String TAG = "q";
    private BinderSdkApi client3;
    private String sessionId;
    public PinCache(BinderSdkApi client3, String sessionId) {
        super(client3, sessionId, "pins");
        this.client3 = client3;
        this.sessionId = sessionId;
    }

    @Override
    protected Collection<FeedItem> parseItems(Collection<JsonData> update) {
        Collection<FeedItem> feedItems = new ArrayList<>();
        for (JsonData item : update) {
            String itemId = item.getString("id");
            feedItems.add(new FeedItem(userId, itemId));
        }
        return feedItems;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> update, Collection<FeedItem> addedItems, Collection<FeedItem> updatedItems, Collection<FeedItem> removedItems) {
        for (JsonData item : update) {
            String itemId = item.getString("id");
            FeedItem feedItem = new FeedItem(userId, itemId);
            String operation = item.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // Presence depends on FeedItem equality, not on object identity.
                if (items.contains(feedItem)) {
                    updatedItems.add(feedItem);
                } else {
                    items.add(feedItem);
                    addedItems.add(feedItem);
                }
            } else if ("DELETE".equals(operation)) {
                // Scans the whole collection, so every equal entry is removed and reported.
                // Removing through the iterator avoids a ConcurrentModificationException. A DELETE
                // for an item that is not present adds nothing to removedItems.
                for (Iterator<FeedItem> it = items.iterator(); it.hasNext(); ) {
                    FeedItem oldItem = it.next();
                    if (feedItem.equals(oldItem)) {
                        it.remove();
                        removedItems.add(oldItem);
                    }
                }
            }
        }
    }

    /**
     * The base object type and id are sent as given. The callback may be null, and success
     * delivers null because there is no result value.
     */
    public void createPin2(String baseObjectType, String baseObjectId, final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("CREATE_PIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionId);
        request.putData("base_object_type", baseObjectType);
        request.putData("base_object", baseObjectId);

        Log.d(TAG, "createPin(), req={}", request);
        client3.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String error) {
                Log.d(TAG, "createPin(), response={}", resp);
                // Success is decided by comparing the status with SUCCESS. Every other status goes
                // to onError2 with the server's code and description.
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Mirrors createPin2, sending DELETE_PIN with the same fields and callback handling.
     */
    public void deletePin2(String baseObjectType, String baseObjectId, final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("DELETE_PIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionId);
        request.putData("base_object_type", baseObjectType);
        request.putData("base_object", baseObjectId);

        Log.d(TAG, "deletePin(), req={}", request);
        client3.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String error) {
                Log.d(TAG, "deletePin(), response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void clear() {
        super.clear();
    }
}
