/*
 * Sends notification requests about the client's user to the server: removing one notification,
 * removing those before a time, and stamping when notifications were last seen. Each of the three
 * requests gets a random UUID as its request id and the client's user id as its object id. Results
 * arrive asynchronously through the sendRequest callback, which hands them to a static handler.
 * The NotificationCache built in the constructor backs the notification listeners, and release
 * clears it.
 */
package app.sync;

import com.belrazo.util.Log;

import java.util.Collections;
import java.util.UUID;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonResponse;

import app.model.Member;
import app.model.NotificationEntity;

import app.meet3.ResultListener;

/**
 * The model object to make notification related operations.
 */
public final class UserNotificationManager {
    private static final String TAG = "j0";
    private final BinderSdkApi client;
    private final Member notificationStore;
    private final NotificationCache notificationCache;

    UserNotificationManager(BinderSdkApi client, Member store) {
        this.client = client;
        this.notificationStore = store;
        this.notificationCache = new NotificationCache(client);
    }

    /**
     * Logs the reply, then reports success with null or the server's error code and description;
     * with a null listener the result is only logged.
     */
    private static void handleDismissResponse(ResultListener<Void> listener, JsonResponse response,
                                              String description) {
        Log.d(TAG, "dismiss: response={}", response);
        if (listener == null) return;

        if (response.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    private static void handleDismissAllResponse(ResultListener<Void> listener, JsonResponse response,
                                                 String description) {
        Log.d(TAG, "dismissAll: response={}", response);
        if (listener == null) return;

        if (response.isSuccess()) {
            listener.onSuccess(null);
        } else {
            listener.onError2(response.getErrorCode(), response.getErrorDescription());
        }
    }

    /**
     * The single notification goes in as a one-element set of its id under "notifications", in a
     * USER_REMOVE_NOTIFICATIONS request.
     */
    public void dismissNotification(NotificationEntity notification, final ResultListener<Void> listener) {
        ApiRequest request = new ApiRequest("USER_REMOVE_NOTIFICATIONS");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());

        request.putData("notifications", Collections.singleton(notification.getId()));

        client.sendRequest(request, (response, description) ->
                handleDismissResponse(listener, response, description));
    }

    /**
     * Same USER_REMOVE_NOTIFICATIONS action as dismissNotification, but the request carries a
     * before_time cutoff instead of a list of ids.
     */
    public void dismissNotificationsBefore(long time, final ResultListener<Void> listener) {
        ApiRequest request = new ApiRequest("USER_REMOVE_NOTIFICATIONS");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());
        request.putData("before_time", time);

        client.sendRequest(request, (response, description) ->
                handleDismissAllResponse(listener, response, description));
    }

    /**
     * Writes the device clock, in epoch milliseconds, as notification_accessed_time through
     * UPDATE_ME; the reply is only logged, so no caller learns of a failure.
     */
    public void updateActionAccessTime() {
        ApiRequest request = new ApiRequest("UPDATE_ME");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(client.getUserId());
        request.putData("notification_accessed_time", System.currentTimeMillis());

        Log.d(TAG, "updateActionAccessTime: req={}", request);
        client.sendRequest(request, (response, description) ->
                handleAccessTimeResponse(response, description));
    }

    private static void handleAccessTimeResponse(JsonResponse response, String description) {
        Log.d(TAG, "updateAccessedTime: response={}", response);
    }

    void release() {
        notificationCache.clearCache();
    }

    public void addNotificationListener(PagedChangeListener<NotificationEntity> listener) {
        notificationCache.addListener(listener);
    }

    public void removeNotificationListener(PagedChangeListener<NotificationEntity> listener) {
        notificationCache.removeListener(listener);
    }
}
