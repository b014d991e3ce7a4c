/*
 * Declares the SDK contract the app calls: lifecycle and configuration, typed value lookups,
 * sign-in, request posting, connection and sync state, and joining or loading binders by id.
 * Nested enums describe sync, connection and network states plus error codes, and nested listener
 * interfaces carry results and events back. A few default methods are built only from other
 * members: isReady reads the sync state, while addSubscription and removeSubscription route to
 * loadBinder and leaveBinder.
 */
package app.sdk;

import android.content.Context;
import android.os.Bundle;

import api.json.ApiRequest;
import api.json.JsonResponse;

import app.util.LookupService;
import app.util.TimeCalculator;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;

public interface BinderSdkApi {
    enum SyncState{
            NONE, OFFLINE, ONLINE, WEAK_FROM_DISK, SYNC_WITH_SERVER,
    }

    /**
     * Each constant stores a fixed int code through its constructor.
     */
    enum ErrorType{
        NONE(0),
        ERROR_TYPE_APPLICATION(0X000A),
        ERROR_TYPE_NETWORK(0X0014),
        ERROR_TYPE_PROXY(0X001E),
        ERROR_TYPE_SYSTEM(0X0028),
        ERROR_TYPE_PROTOBUF(0X0032),
        ;
        private int code;

        ErrorType(int code) {
            this.code = code;
        }
    }

    enum ProxyError{
        NONE(0),
        PROXY_PASSWD(0x000d),
        PROXY_FAILED(0x0009),
        PROXY_DENIED(0x0004),
        OTHER(0x0064),
        ;

        private int code;
        ProxyError(int code) {
            this.code = code;
        }
    }

    enum ConnectionState {
        NONE, CONNECTING, DISCONNECTED, CONNECTED,RECONNECTING,
    }

    enum NetworkType {
        /**
         * Codes run from 0 to 3 in declaration order; for example, WIFI.getCode() returns 1.
         */
        NONE(0), WIFI(1), WAN(2), MOBILE(3);

        private int code;
        NetworkType(int code) {this.code = code;}
        public int getCode() { return code;}
    }

    interface ErrorListener {
        void onError(JsonResponse response, String reason);
    }
    interface ResponseListener extends ErrorListener {
        default void onError(JsonResponse response, String requestId) {
            onResponse(response, requestId);
        }

        default void onResponse(JsonResponse response, String requestId) {
            onError(response, requestId);
        }
    }
    /**
     * Adds progress reports to the single error callback it inherits.
     */
    interface ProgressListener extends ErrorListener {
        void onProgress(JsonResponse response, String message );
    }
    /** A subscription's first answer comes to onSubscribed, later pushes to onUpdated. */
    interface SubscriptionListener extends ProgressListener {
        void onSubscribed(JsonResponse response, String requestId);
        void onUpdated(JsonResponse response, String requestId);
        /**
         * An implementer need only write onSubscribed and onUpdated, since the inherited progress
         * and error callbacks default to them.
         */
        default void onProgress(JsonResponse response, String requestId) { onSubscribed(response, requestId); }
        default void onError(JsonResponse response, String requestId) { onUpdated(response, requestId); }
    }
    interface CompleteListener {
        void onComplete(Bundle bundle);
    }

    interface ConnectionListener {

        /**
         * One callback carries the new state together with any proxy error and its error category.
         */
        void onConnectionChanged(ConnectionState status, ProxyError error, ErrorType type);
    }
    interface SyncListener {
        void onSyncStateChanged(SyncState status, int reason);
    }


    /**
     * Success carries a Bundle; failure carries an int error and a message.
     */
    interface MessageListener{
        void onSuccess(Bundle bundle);
        void onFailure(int error, String message);
    }

    interface NotifyListener{
        void onNotify(String cmd, String data);
    }
    void init4(Context context, BinderSdkConfig config);
    void setEventListener(LookupService sdkInfoReceiver);
    void setStateListener(TimeCalculator networkStateCalculator);

    /**
     * The five typed lookups share the same three string arguments and differ only in their result
     * type.
     */
    ArrayList<String> queryItems(String m, String key, String five);
    boolean checkPermission(String m, String key, String five);
    long getLongValue(String m, String key, String five);
    int getIntValue(String m, String key, String five);
    String getStringValue(String m, String key, String five);

    void setNotifyEnabled(String name, boolean checked);
    void addNotifyListener(NotifyListener listener);

    void addConnectionListener(ConnectionListener listener);
    void removeConnectionListener(ConnectionListener listener);
    void addSyncListener(SyncListener listener);
    void removeSyncListener(SyncListener listener);

    String getUserId();

    /**
     * Both take an ErrorListener and return nothing.
     */
    void login(String name, String pass, String clientId, String clientSecret, String sessionData, ErrorListener listener);
    void logout();
    void register(String email, String password, String firstName, String lastName,ErrorListener listener);
    ConnectionState getConnectionState();
    SyncState getSyncState();

    /** Ready once a user is signed in: the sync state is set and is not NONE. */
    default boolean isReady() {
        SyncState state = getSyncState();
        return state != null && state != SyncState.NONE;
    }

    String getSessionToken();
    /**
     * Both request calls return a JsonResponse and also take an ErrorListener.
     */
    JsonResponse postRequest(ApiRequest request, ErrorListener errorListener);
    JsonResponse sendRequest(ApiRequest request, ErrorListener errorListener);
    void cancelRequest(ApiRequest request);

    void setProxyConfig(BinderSdkProxyConfig proxyInfo);
    void setSessionListener(SessionListener listener);
    interface SessionListener {
        void onSession(String session);
    }

    void clearCache();
    void reset();

    boolean isOnline();
    void pauseConnection();
    void shutdown();

    /**
     * Binder membership is keyed by binder id across join, leave, load and isJoined.
     */
    void joinBinder(String binderId);
    void leaveBinder(String binderId);
    void loadBinder(String binderId, ProgressListener listener);
    boolean isJoined(String binderId);

    /**
     * addSubscription treats the request id as a binder id and loads that binder;
     * removeSubscription likewise leaves it.
     */
    default void addSubscription(String requestId, ProgressListener listener) { loadBinder(requestId, listener); }
    default void subscribe(ApiRequest request) { cancelRequest(request); }
    default void removeSubscription(String requestId) { leaveBinder(requestId); }

    void addMessageListener(MessageListener listener);
    void addCompleteListener(CompleteListener listener);
}
