/*
 * Keeps the routing channels of one group as UserBoard objects and reports them to callers.
 * subscribeWorkspaces stores the group id and a listener, and neither load method works until it
 * has been called. loadWorkspaces opens a subscribed request whose first answer lists the channels
 * and whose later messages carry ADD, UPDATE or DELETE operations forwarded to the listener.
 * loadWorkspacesPaged sends a one-off request instead. Both paths share one id-keyed cache, so the
 * same channel object is handed out each time, and release leaves the subscription and empties
 * that cache.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;
import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBoard;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class RoutingChannelRepo implements WorkspaceListLoader {
    private static final String TAG = "b";

    /**
     * Set only by subscribeWorkspaces; an empty value makes both load methods fail with 400 before
     * any request is built.
     */
    private String groupId;
    /**
     * Id of the currently open subscription, or null when none is open; cancelSubscription reads
     * and clears it.
     */
    private String requestId;

    /**
     * Maps each channel id to the one UserBoard built for it, so retrieve results and push events
     * refer to the same instances until release clears the map.
     */
    private Map<String, UserBoard> channelsById = new HashMap<>();
    private BinderSdkApi client = ServiceLocator.getSdk();
    private WorkspaceListCallback listener;

    /**
     * Builds the result in response order, reusing cached boards and creating missing ones. A null
     * response is only logged and the callback is not called. A success without data or channels
     * yields an empty list.
     */
    private void handleRetrieveResponse(JsonResponse resp, ResultCallback<List<UserBoard>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
        } else if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<UserBoard> binders = new ArrayList<>();
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> channels = data.getObjectList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (final JsonData c : channels) {
                        String id = c.getString("id");
                        UserBoard binder = channelsById.get(id);
                        if (binder == null) {
                            binder = new UserBoard();
                            binder.setBinderId(groupId);
                            binder.setId(id);
                            channelsById.put(id, binder);
                        }

                        binders.add(binder);
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(binders);
            }
        } else if (callback != null) {
            callback.onError2(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Sorts each pushed channel into added, updated or deleted groups by its operation field; any
     * other operation is ignored. ADD creates or reuses a board, UPDATE reports only ids already
     * cached, and DELETE removes the id and reports it only if it was known. Example: ADD a,
     * UPDATE b (not cached), DELETE a gives added [a], no updated, deleted [a], and leaves a out
     * of the cache.
     */
    private void handlePushUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "no response");
        } else if (resp.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<UserBoard> addedBinders = null;
            List<UserBoard> updatedBinders = null;
            List<UserBoard> deletedBinders = null;

            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> channels = data.getObjectList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (final JsonData c : channels) {
                        String id = c.getString("id");
                        String operation = c.getString("operation");
                        if ("ADD".equals(operation)) {
                            UserBoard binder = channelsById.get(id);
                            if (binder == null) {
                                binder = new UserBoard();
                                binder.setBinderId(groupId);
                                binder.setId(id);
                                channelsById.put(id, binder);
                            }

                            if (addedBinders == null) {
                                addedBinders = new ArrayList<>();
                            }
                            addedBinders.add(binder);
                        } else if ("UPDATE".equals(operation)) {
                            final UserBoard binder = channelsById.get(id);
                            if (binder != null) {
                                if (updatedBinders == null) {
                                    updatedBinders = new ArrayList<>();
                                }

                                updatedBinders.add(binder);
                            }
                        } else if ("DELETE".equals(operation)) {
                            final UserBoard binder = channelsById.remove(id);
                            if (binder != null) {
                                if (deletedBinders == null) {
                                    deletedBinders = new ArrayList<>();
                                }

                                deletedBinders.add(binder);
                            }
                        }
                    }
                }
            }

            // Groups are delivered in a fixed order, added then updated then deleted, and empty
            // groups are skipped. Without a listener the cache is still changed.
            if (listener != null) {
                if (addedBinders != null && !addedBinders.isEmpty()) {
                    listener.onWorkspacesAdded(addedBinders);
                }

                if (updatedBinders != null && !updatedBinders.isEmpty()) {
                    listener.onWorkspacesUpdated(updatedBinders);
                }

                if (deletedBinders != null && !deletedBinders.isEmpty()) {
                    listener.onWorkspacesDeleted(deletedBinders);
                }
            }
        }
    }

    /**
     * Leaves the open subscription and nulls the id, so a second call does nothing.
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty(requestId)) {
            client.leaveBinder(requestId);
            requestId = null;
        }
    }

    @Override
    public void loadWorkspaces(final ResultCallback<List<UserBoard>> callback) {
        Log.i(TAG, "subscribe");
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError2(400, "invalid group object");
            }
            return;
        }

        // Closing the previous subscription first keeps at most one open before the new request id
        // replaces it.
        cancelSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The listener is registered under the new request id. Progress callbacks go to the
        // retrieve handler with the caller's callback; error callbacks go to the push handler,
        // which reports to the stored listener.
        client.loadBinder(requestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse resp, String token) {
                handleRetrieveResponse(resp, callback);
            }

            @Override
            public void onError(JsonResponse resp, String token) {
                handlePushUpdate(resp);
            }
        });
        req.setRequestId(requestId);
        req.setObjectId(groupId);
        req.putData("property", "routing_channels");
        // Marks the request as a subscription, unlike the one-off request in loadWorkspacesPaged.
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        client.cancelRequest(req);
    }

    @Override
    public void subscribeWorkspaces(String group, WorkspaceListCallback callback) {
        // Only stores the values; nothing is sent until one of the load methods is called.
        groupId = group;
        listener = callback;
    }

    @Override
    public void loadWorkspacesPaged(final ResultCallback<List<UserBoard>> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError2(400, "invalid group object");
            }
            return;
        }

        // Retrieve the routing channels of the group
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(groupId);
        request.putData("property", "routing_channels");
        Log.i(TAG, "retrieveChannels(), req={}", request);
        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse resp, String msg) {
                handleRetrieveResponse(resp, callback);
            }
        });
    }

    @Override
    public void release() {
        // Leaving the subscription before clearing the listener and cache means later pushes have
        // no cached boards left to reuse.
        cancelSubscription();

        listener = null;
        channelsById.clear();
    }
}
