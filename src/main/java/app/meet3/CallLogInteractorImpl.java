/*
 * Keeps the signed-in user's call logs in step with the server and updates the status of single
 * logs. subscribeCallLogs opens a RETRIEVE_LIST subscription, and its replies go through
 * handleCallLogsResponse, which maps each listed id to one cached UserCallLog object.
 * updateCallLog and updateCallLogInSession send USER_UPDATE_CALL_LOG for a single log. All three
 * need the user read from the profile interactor at construction; without it they log and return
 * without touching the callback.
 */
package app.meet3;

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
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

import app.model.UserCallLog;
import app.model.UserProfile;

public class CallLogInteractorImpl implements CallLogInteractor {
    private static final String TAG = "m6";

    private final BinderSdkApi sdk;

    /**
     * Keyed by log id and filled only under a lock on itself, so one id always maps to the same
     * UserCallLog instance across replies. Entries are never removed.
     */
    private final Map<String, UserCallLog> callLogCache = new HashMap<>();

    /**
     * Read once in the constructor and never reassigned, so a null here disables every operation
     * for the life of this instance.
     */
    private UserProfile currentUser;

    public CallLogInteractorImpl() {
        sdk = ServiceLocator.getSdk();
        currentUser = MyProfileInteractorImpl.getInstance().getConfig();
    }

    private boolean isUserValid() {
        if (currentUser == null) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }

        return true;
    }

    private void handleCallLogsResponse(
            JsonResponse response,
            ResultCallback<List<UserCallLog>> callback
    ) {
        // A null response ends here without calling the callback, so the caller hears nothing for
        // that reply.
        if (response == null) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            List<UserCallLog> list = null;
            JsonData data = response.getData();
            // When data or call_logs is missing, list stays null and onSuccess receives null
            // rather than an empty list.
            if (data != null) {
                List<JsonData> logs = data.getObjectList("call_logs");
                if (logs != null) {
                    list = new ArrayList<>();
                    synchronized (callLogCache) {
                        for (JsonData log : logs) {
                            String id = log.getString("id");
                            // Example: a first reply with ids A and B creates two objects; a later
                            // reply with A and C reuses A's object, adds one for C, and B stays
                            // cached. New objects get only an entity id and an owner id, and the
                            // owner id comes from the profile interactor at this moment, not from
                            // currentUser.
                            UserCallLog callLog = callLogCache.get(id);
                            if (callLog == null) {
                                callLog = new UserCallLog();
                                callLog.setEntityId(id);
                                callLog.setObjectId(MyProfileInteractorImpl.getInstance().getConfig().getUserId());
                                callLogCache.put(id, callLog);
                            }

                            list.add(callLog);
                        }
                    }
                }
            }

            if (callback != null) {
                callback.onSuccess(list);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }


    @Override
    public void updateCallLog(final UserCallLog callLog, int callStatus, final ResultCallback<Void> callback) {
        if (callLog == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!isUserValid()) {
            return;
        }

        ApiRequest request = new ApiRequest("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(callLog.getId());
        request.setObjectId(currentUser.getUserId());
        request.putData("call_status", callStatus);
        // call_client_type is the same constant 10 in both update methods.
        request.putData("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);
        this.sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                Log.i(TAG, "updateCallLog: response={}", response);
                // This listener fires for every reply; the status decides which callback method
                // runs, and a success carries null.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void subscribeCallLogs(ResultCallback<List<UserCallLog>> callback) {
        if (!isUserValid()) {
            return;
        }

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(currentUser.getUserId());
        request.putData("property", "call_logs");
        request.setSubscribe(true);

        Log.i(TAG, "subscribeCallLogs: req={}", request);
        // The list and each later change of it (a log added or its status changed) go through
        // handleCallLogsResponse, which also fills the cache.
        sdk.addSubscription(request.getRequestId(), new BinderSdkApi.ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
                handleCallLogsResponse(response, callback);
            }

            // Errors take the same path, and handleCallLogsResponse reads the status and calls
            // onError2.
            @Override
            public void onError(JsonResponse response, String requestId) {
                handleCallLogsResponse(response, callback);
            }
        });
        // Sent only after the listener is registered under this request id, so a listener is
        // already in place when the first reply arrives.
        sdk.subscribe(request);
    }

    @Override
    public void updateCallLogInSession(final UserCallLog callLog, int callStatus, String sessionKey, String sessionID, final ResultCallback<Void> callback) {
        if (callLog == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!isUserValid()) {
            return;
        }

        ApiRequest request = new ApiRequest("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(callLog.getId());
        request.setObjectId(currentUser.getUserId());
        request.putData("call_status", callStatus);
        // board_id and session_key are added only when non-empty, so with both empty this sends
        // the same fields as updateCallLog.
        if (!StringUtils.isEmpty(sessionID)) {
            request.putData("board_id", sessionID);
        }

        if (!StringUtils.isEmpty(sessionKey)) {
            request.putData("session_key", sessionKey);
        }

        request.putData("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);
        this.sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String message) {
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

}
