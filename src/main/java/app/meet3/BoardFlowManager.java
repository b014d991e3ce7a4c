/*
 * Keeps two server subscriptions for one flow board: flow events through SUBSCRIBE_BOARD_FLOW, and
 * the board's activities list through a subscribed RETRIEVE_LIST. subscribe only stores the board
 * and listeners, and it must run before initialize, loadActivities or setEnabled, because all
 * three read the board. Each subscription is a loadBinder listener keyed by a fresh UUID held in a
 * field. Starting a subscription again leaves the old id first, and release leaves both. Activity
 * replies and updates share the activities map, so the same Feed object is handed out for an id
 * across loads and updates.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.Board;
import app.model.Feed;
import app.model.Task;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;
import util.StringUtils;

/**
 * The manager that handles binder flow operations.
 *
 */
public class BoardFlowManager implements BoardFlowService {

    private static final String logTag = "d0";

    private final BinderSdkApi client;
    /**
     * Built by subscribe, with its object id taken from the board's board id.
     */
    private Board flowSettings;
    private Task board;

    private BoardFlowService.ActivityListener activityListener;
    private BoardFlowService.FlowEventListener flowListener;

    /**
     * Request id of the live flow subscription, or null; its presence also decides whether
     * unsubscribeBoardFlow sends anything.
     */
    private String flowSubscriptionId;
    private String activitySubscriptionId;

    /**
     * Cache of activity feeds keyed by activity id; entries are created on a load or an ADD and
     * dropped only on a DELETE.
     */
    private Map<String, Feed> activities = new HashMap<>();

    public BoardFlowManager() {
        client = ServiceLocator.getClient();
    }

    /**
     * Handle flow events.
     */
    private void handleFlowEvents(JsonResponse response) {
        // Non-success replies are ignored. Events are handled in list order, so a reply with two
        // matching events calls the listener twice. FLOW_UPDATED, FLOW_SET_BOOKMARK_UPDATE and
        // FLOW_TODO_UPDATED all map to onFlowUpdated, FLOW_DELETED maps to onFlowDeleted, and any
        // other name is skipped.
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData content = response.getData();
            if (content != null && content.has("event")) {
                List<JsonData> events = content.getObjectList("event");
                if (events != null) {
                    for (JsonData e : events) {
                        String name = e.getString("name");
                        if ("FLOW_UPDATED".equals(name)) {
                            if (flowListener != null) {
                                flowListener.onFlowUpdated();
                            }
                        } else if ("FLOW_DELETED".equals(name)) {
                            if (flowListener != null) {
                                flowListener.onFlowDeleted();
                            }
                        } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                            if (flowListener != null) {
                                flowListener.onFlowUpdated();
                            }
                        } else if ("FLOW_TODO_UPDATED".equals(name)) {
                            if (flowListener != null) {
                                flowListener.onFlowUpdated();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancel activities subscription
     */
    private void cancelActivitiesSubscription() {
        if (StringUtils.isNotEmpty(activitySubscriptionId)) {
            client.leaveBinder(activitySubscriptionId);
            activitySubscriptionId = null;
        }
    }

    /**
     * Cancel flow subscription.
     */
    private void unsubscribeBoardFlow() {
        if (StringUtils.isNotEmpty(flowSubscriptionId)) {
            // The server is told to stop before the local listener is left; the request goes with
            // a null listener, so its reply is not awaited.
            ApiRequest apiRequest = new ApiRequest("UNSUBSCRIBE_BOARD_FLOW");
            apiRequest.setObjectId(board.getObjectId());
            apiRequest.setRequestId(UUID.randomUUID().toString());
            client.sendRequest(apiRequest, null);
            client.leaveBinder(flowSubscriptionId);
            flowSubscriptionId = null;
        }
    }

    /**
     * Subscribe flow events.
     */
    @Override
    public void initialize(ResultListener<Void> callback) {
        // Cancel the previous subscription if any.
        unsubscribeBoardFlow();
        // The new id is stored before loadBinder, so a later initialize or release can leave this
        // subscription.
        flowSubscriptionId = UUID.randomUUID().toString();
        client.loadBinder(flowSubscriptionId, new BinderSdkApi.ProgressListener() {
            // Each progress reply reports the subscribe outcome to the callback; flow events
            // arrive through onError and go to handleFlowEvents.
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if(callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handleFlowEvents(response);
            }
        });

        // The listener is already in place when the request with the same id, carrying the board's
        // item and object ids with subscribe set, is passed to cancelRequest.
        ApiRequest request = new ApiRequest("SUBSCRIBE_BOARD_FLOW");
        request.setRequestId(flowSubscriptionId);
        request.setSubscribe(true);
        request.setItemId(board.getId());
        request.setObjectId(board.getObjectId());
        Log.i(logTag, "subscribe(), request={}", request);
        client.cancelRequest(request);
    }

    /**
     * Handle activities list response.
     */
    private void handleActivities(JsonResponse response, ResultListener<List<Feed>> callback) {
        // A null reply is only logged; the callback is not called.
        if (response == null) {
            Log.w(logTag, "no response");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> result = new ArrayList<>();
            JsonData content = response.getData();
            if (content != null) {
                List<JsonData> activities = content.getObjectList("activities");
                if (activities != null) {
                    // An id already cached keeps its Feed, so a reload returns the same objects
                    // that earlier updates referred to. The result follows the server's order, and
                    // an id listed twice yields the same object twice.
                    for (JsonData a : activities) {
                        String id = a.getString("id");
                        Feed activity = this.activities.get(id);
                        if (activity == null) {
                            activity = new Feed();
                            activity.setId(id);
                            activity.setObjectId(board.getObjectId());
                            this.activities.put(id, activity);
                        }
                        result.add(activity);
                    }
                }
            }
            // A missing or empty activities list still succeeds, with an empty list.
            if (callback != null) {
                callback.onSuccess(result);
            }
        } else if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * Handle activities updates response.
     */
    private void handleActivitiesUpdate(JsonResponse response) {
        if (response == null) {
            Log.w(logTag, "handleActivitiesUpdate(), no response content!");
            return;
        }
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<Feed> addedList = new ArrayList<>();
            List<Feed> activitiesToUpdate = new ArrayList<>();
            List<Feed> activitiesToRemove = new ArrayList<>();
            final JsonData data = response.getData();
            if (data != null) {
                final List<JsonData> activities = data.getObjectList("activities");
                if (activities != null) {
                    // Each entry sorts into one of three lists. ADD creates or reuses a cached
                    // Feed. UPDATE counts only ids already cached. DELETE removes the id from the
                    // cache and reports it only if it was there. Other operations are dropped. For
                    // example, ADD a, UPDATE b with b uncached, then DELETE a gives added [a],
                    // updated [] and deleted [a].
                    for (final JsonData jsonData : activities) {
                        final String id = jsonData.getString("id");
                        final String operation = jsonData.getString("operation");
                        if ("ADD".equals(operation)) {
                            Feed feed = this.activities.get(id);
                            if (feed == null) {
                                feed = new Feed();
                                feed.setId(id);
                                feed.setObjectId(board.getObjectId());
                                this.activities.put(id, feed);
                            }
                            addedList.add(feed);
                        } else if ("UPDATE".equals(operation)) {
                            final Feed feed = this.activities.get(id);
                            if (feed != null) {
                                activitiesToUpdate.add(feed);
                            }
                        } else if ("DELETE".equals(operation)) {
                            final Feed feed = this.activities.remove(id);
                            if (feed != null) {
                                activitiesToRemove.add(feed);
                            }
                        }
                    }
                }
            }

            // Listeners are told in the order added, updated, deleted, and an empty list is not
            // reported; with no listener the cache is still changed.
            if (activityListener != null) {
                if (!addedList.isEmpty()) {
                    activityListener.onActivitiesAdded(addedList);
                }
                if (!activitiesToUpdate.isEmpty()) {
                    activityListener.onActivitiesUpdated(activitiesToUpdate);
                }
                if (!activitiesToRemove.isEmpty()) {
                    activityListener.onActivitiesDeleted(activitiesToRemove);
                }
            }
        }
    }

    @Override
    public void loadActivities(ResultListener<List<Feed>> callback) {
        Log.i(logTag, "subscribeActivities");
        // Only one activities subscription is kept, so the previous one is left before a new id is
        // made.
        cancelActivitiesSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        activitySubscriptionId = UUID.randomUUID().toString();
        client.loadBinder(activitySubscriptionId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                handleActivities(response, callback);
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                handleActivitiesUpdate(response);
            }
        });

        req.setRequestId(activitySubscriptionId);
        req.setItemId(board.getId());
        req.setObjectId(board.getObjectId());
        req.setSubscribe(true);
        // Asks for the activities property, which handleActivities reads back under the activities
        // key.
        req.putData("property", "activities");
        Log.i(logTag, "subscribeActivities(), req={}", req);
        client.cancelRequest(req);
    }

    @Override
    public void setEnabled(boolean bookmarked, ResultListener<Void> callback) {
        Log.i(logTag, "setBookmarked: bookmarked={}", bookmarked);
        ApiRequest req = new ApiRequest("FLOW_BOOKMARK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(board.getId());
        req.setObjectId(board.getObjectId());
        req.putData("is_bookmarked", bookmarked);

        Log.i(logTag, "setBookmarked: req={}", req);
        // This is a single request through postRequest, not a subscription; the reply status picks
        // onSuccess or onError.
        client.postRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void subscribe(Task board, BoardFlowService.FlowEventListener flowListener, BoardFlowService.ActivityListener activityListener) {
        // Only stores state; no request is sent until initialize or loadActivities runs.
        this.board = board;
        flowSettings = new Board();
        flowSettings.setObjectId(board.getBoardId());
        this.flowListener = flowListener;
        this.activityListener = activityListener;
    }

    @Override
    public void release() {
        // Each step does nothing when its subscription was never started; the activities cache is
        // not cleared.
        unsubscribeBoardFlow();
        cancelActivitiesSubscription();
    }
}
