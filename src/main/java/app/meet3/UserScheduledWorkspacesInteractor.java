/*
 * Keeps the current user's scheduled boards as UserBinder objects keyed by board id and reports
 * them through callbacks and an item listener. retrieveRange sends a one-off load whose reply
 * handleScheduledBoardsResponse turns into a list of just those boards. retrieveAll opens a
 * subscription: its progress responses go to onScheduledBoardsLoaded, which merges boards and
 * reports the whole map; its error-channel responses go to handleWorkspacesUpdate, which applies
 * ADD, UPDATE and DELETE entries and notifies the listener. Both paths write into the same map, so
 * boards from one load appear in the other's results.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBinder;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

/**
 * To be called interactor class of "user scheduled workspaces"
 */
public class UserScheduledWorkspacesInteractor implements ItemProvider {

    /**
     * Set through setListener and may stay null; only the incremental updates in
     * handleWorkspacesUpdate are reported to it.
     */
    private ItemProvider.ItemListener listener;
    /**
     * Shared cache across every load and update. Boards are added on load and ADD and removed on
     * DELETE; nothing in this class clears it.
     */
    private Map<String, UserBinder> boardsById = new HashMap<>();
    /**
     * Taken from the ServiceLocator once, when the instance is created; its user id is stamped on
     * every UserBinder made here.
     */
    private BinderSdkApi sdkApi = session.ServiceLocator.getBinderSdkApi();
    /**
     * Each subscription's request id is appended here.
     */
    private List<String> requestIds = new ArrayList<>();

    /**
     * Reports the whole map rather than just this response. If the map already held board A and
     * the response lists B, the callback receives A and B. The collection passed is the HashMap's
     * live values view, so it reflects later changes. On failure the callback gets code 0 and the
     * response's text.
     */
    private void onScheduledBoardsLoaded(JsonResponse response, ResultCallback<Collection<UserBinder>> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            List<JsonData> scheduledBoards = data.getObjectList("scheduled_boards");
            // When the list is absent the callback still succeeds, with whatever the map already
            // holds.
            if (scheduledBoards != null) {
                for (JsonData scheduledBoard : scheduledBoards) {
                    String boardId = scheduledBoard.getString("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(boardId);
                    userBinder.setUserId(sdkApi.getUserId());
                    boardsById.put(boardId, userBinder);
                }
            }
            if (callback != null) {
                callback.onSuccess(boardsById.values());
            }
        } else {
            if (callback != null) {
                callback.onError2(0, response.toString());
            }
        }
    }

    private void handleWorkspacesUpdate(JsonResponse response) {
        Log.d("UserScheduledWorkspacesInteractor", "handleWorkspacesUpdate response = {}", response);
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData data = response.getData();
            // Without a "scheduled_boards" list nothing is changed and the listener hears nothing.
            List<JsonData> scheduledBoards = data.getObjectList("scheduled_boards");
            if (scheduledBoards != null) {
                List<UserBinder> addedList = null;
                List<UserBinder> updatedList = null;
                List<UserBinder> removedList = null;
                for (JsonData jsonData : scheduledBoards) {
                    String boardId = jsonData.getString("id");
                    String operation = jsonData.getString("operation");
                    // An ADD for a known board reuses the stored instance, so the listener sees
                    // the same object it was given before; an id repeated within one batch is
                    // added to the list twice.
                    if ("ADD".equals(operation)) {
                        UserBinder userBinder = boardsById.get(boardId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(boardId);
                            userBinder.setUserId(sdkApi.getUserId());
                            boardsById.put(boardId, userBinder);
                        }
                        if (addedList == null) {
                            addedList = new ArrayList<>();
                        }
                        addedList.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder userBinder = boardsById.get(boardId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(boardId);
                            userBinder.setUserId(sdkApi.getUserId());
                        }
                        if (updatedList == null) {
                            updatedList = new ArrayList<>();
                        }
                        userBinder.clearCaches();
                        updatedList.add(userBinder);
                    } else if ("DELETE".equals(operation)) {
                        UserBinder userBinder = boardsById.remove(boardId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(boardId);
                            userBinder.setUserId(sdkApi.getUserId());
                        }
                        if (removedList == null) {
                            removedList = new ArrayList<>();
                        }
                        removedList.add(userBinder);
                    }
                }
                // Entries with any other operation are skipped. Empty or unused lists are not
                // reported, and with no listener the map is still updated.
                if (listener != null) {
                    if (addedList != null && !addedList.isEmpty()) {
                        listener.onUpdated(addedList);
                    }
                    if (updatedList != null && !updatedList.isEmpty()) {
                        listener.onAdded(updatedList);
                    }
                    if (removedList != null && !removedList.isEmpty()) {
                        listener.onRemoved(removedList);
                    }
                }
            }
        }
    }

    /**
     * Unlike onScheduledBoardsLoaded, the callback gets only the boards in this response, though
     * they are also merged into the shared map. A failure passes the response's own error code and
     * description.
     */
    private void handleScheduledBoardsResponse(ResultCallback callback, JsonResponse response, String str) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            ArrayList arrayList = new ArrayList();
            JsonData data = response.getData();
            List<JsonData> objectList = data.getObjectList("scheduled_boards");
            if (objectList != null) {
                for (JsonData jsonData : objectList) {
                    String string = jsonData.getString("id");
                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(string);
                    userBinder.setUserId(this.sdkApi.getUserId());
                    arrayList.add(userBinder);
                    this.boardsById.put(string, userBinder);
                }
            }

            if (callback != null) {
                callback.onSuccess(arrayList);
            }
        } else if (callback != null) {
            callback.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * The time window is sent only when both bounds are positive, so (0, 1000) loads without a
     * window; originalBoardId is sent only when non-empty. There is no check that start precedes
     * end.
     */
    public void retrieveScheduledWorkspaces(long startTime, long endTime, String originalBoardId,
                                            ResultCallback<Collection<UserBinder>> callback) {
        ApiRequest request = new ApiRequest("USER_LOAD_DURATION_SCHEDULED_BOARDS");
        String id = UUID.randomUUID().toString();
        request.setRequestId(id);
        request.setObjectId(this.sdkApi.getUserId());
        if (startTime > 0 && endTime > 0) {
            request.putData("from_timestamp", startTime);
            request.putData("to_timestamp", endTime);
        }
        if (!TextUtils.isEmpty(originalBoardId)) {
            request.putData("original_board_id", originalBoardId);
        }
        Log.d("UserScheduledWorkspacesInteractor", "retrieveScheduleWorkspacesList(), request={}", request);

        // One-off request: nothing is subscribed, and the listener is never notified from this
        // path.
        this.sdkApi.sendRequest(request, (response, requestId) -> {
            handleScheduledBoardsResponse(callback, response, requestId);
        });
    }

    public void subscribeScheduledWorkspaces(long startTime, long endTime,
                                             ResultCallback<Collection<UserBinder>> callback) {
        // Rejects only start greater than end; (0, 0) passes and, failing the positivity test
        // below, asks for no window.
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");
        }
        // The same id keys both the progress listener and the request, which is how responses are
        // routed to this subscription.
        String requestId = UUID.randomUUID().toString();
        requestIds.add(requestId);

        // The listener is registered before the request is built.
        this.sdkApi.loadBinder(requestId, new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse jsonResponse, String requestId) {
                onScheduledBoardsLoaded(jsonResponse, callback);
            }

            @Override
            public void onError(JsonResponse jsonResponse, String requestId) {
                handleWorkspacesUpdate(jsonResponse);
            }
        });
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setSubscribe(true);
        request.setObjectId(this.sdkApi.getUserId());
        request.putData("property", "scheduled_boards");
        // Here the window goes into the request options, whereas retrieveScheduledWorkspaces puts
        // it into the request data.
        if (startTime > 0 && endTime > 0) {
            request.putOption("from_timestamp", startTime);
            request.putOption("to_timestamp", endTime);
        }

        Log.d("UserScheduledWorkspacesInteractor", "subscribeScheduleWorkspaces(), request={}", request);
        this.sdkApi.cancelRequest(request);
    }

    @Override
    public void setListener(ItemProvider.ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void retrieveAll(ResultCallback<Collection<UserBinder>> callback) {
        // Passes (0, 0), which skips the window, so all scheduled boards are subscribed to.
        subscribeScheduledWorkspaces(0, 0, callback);
    }

    @Override
    public void retrieveRange(long startTime, long endTime, ResultCallback<Collection<UserBinder>> callback) {
        // Uses the one-off load with no original board filter; the range is not validated on this
        // path.
        retrieveScheduledWorkspaces(startTime, endTime, null, callback);
    }
}
