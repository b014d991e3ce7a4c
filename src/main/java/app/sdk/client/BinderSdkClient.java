/*
 * Wraps a native SDK core behind the BinderSdkApi interface. init4 creates the core, registers a
 * network broadcast receiver and a NetworkNotifier observer, then opens four long-lived
 * subscriptions: connection, user state, group state and storage. Pushed JSON for those
 * subscriptions arrives through onResponse and is routed by request id to ProgressListener
 * callbacks kept in responseListeners; those callbacks update shared fields such as
 * connectionState, userState, userId and userDetailCode and fan changes out to registered
 * listeners. One-shot calls go through sendRequestInternal or fire-and-forget sends. shutdown
 * unsubscribes, cleans up the core and resets state; while no core exists, calls log, do nothing
 * or return fixed defaults.
 */
package app.sdk.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.isdk.core.SdkCoreApi;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.util.LookupService;
import app.util.TimeCalculator;
import app.util2.NetUtil;
import app.util2.StringUtil;
import util.StringUtils;

public class BinderSdkClient implements BinderSdkApi, SdkCoreApi.ResponseListener, Observer {

    /**
     * Assigned in the static block after the native libraries load, so every instance method can
     * use it.
     */
    private static final String logTag;

    static {
        // Load the tracer and the native SDK core libraries
        MXTracer.init();
        System.loadLibrary("mxtp");
        System.loadLibrary("mxisdkcore");
        logTag = BinderSdkClient.class.getSimpleName() + "_JAVA_JNI";
    }

    /**
     * When true, assertMainThread throws for calls from any thread other than the main looper's;
     * it starts false, so the check is off unless a caller turns it on.
     */
    public static boolean strictThreadCheck = false;

    /**
     * Copied from the config on every init4 call and used by getSessionToken as the root of the
     * per-user temp folder; null until init4 runs.
     */
    private java.lang.String cachePath;

    /**
     * Set only by the first init4 call that passes a non-null context; later calls with another
     * context keep this one.
     */
    private Context context;

    public Context getContext() {
        return context;
    }

    /**
     * Null before init4 and after shutdown; nearly every method checks it and then logs, does
     * nothing or returns a default.
     */
    private SdkCoreApi coreSdk;

    /**
     * Receives onSession only when a USER_STATE_NONE push carries a non-empty user_id.
     */
    private SessionListener userStateListener;

    /**
     * These three fields hold the last values decoded from the SUBSCIBE_NETWORK_STATE push and are
     * always passed together to each ConnectionListener.
     */
    private ConnectionState connectionState = ConnectionState.NONE;

    private ProxyError proxyError = ProxyError.NONE;

    private ErrorType errorType = ErrorType.NONE;

    private String userId;

    /**
     * Null until subscribeUserStateUpdate first runs and sets NONE; afterwards changed only by
     * user-state pushes and by shutdown.
     */
    private SyncState userState;

    /**
     * Last detail_code from a non-offline user-state push; a change in it alone is enough to
     * notify sync listeners.
     */
    private int userDetailCode = 0;

    private NetworkType networkType = NetworkType.WIFI;

    /**
     * Each subscription id is also the key in responseListeners and in the core's listener
     * registry; a non-empty notificationRequestId marks the notification subscription as live.
     */
    private String notificationRequestId;

    private String groupStateRequestId;

    private String storageRequestId;

    private String userStateRequestId;

    private String connectionRequestId;

    private CompleteListener notificationListener;

    private NotifyListener groupStateListener;

    private MessageListener storageListener;

    /**
     * Kept so that a core created later in init4 still receives handlers that were set before it
     * existed.
     */
    private LookupService requestHandler;

    private TimeCalculator eventHandler;

    private ArrayList<Object> pendingObjects = new ArrayList();

    private ArrayList<SyncListener> userStateListeners = new ArrayList();

    private ArrayList<ConnectionListener> connectionListeners = new ArrayList();

    /**
     * Maps a subscription request id to its callback: loadBinder fills it, onResponse reads it,
     * and leaveBinder and shutdown remove entries.
     */
    private HashMap<String, ProgressListener> responseListeners = new HashMap();

    /**
     * Written by setNotifyEnabled and read by isJoined, where a missing key counts as false.
     */
    private Map<String, Boolean> featureFlags = new HashMap();

    private boolean initialized = false;

    /**
     * Registered in init4 for connectivity and Wi-Fi state broadcasts; each broadcast re-reads the
     * network type and hands it to NetworkNotifier.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BinderSdkClient.this.updateNetworkType(context);
        }
    };

    /**
     * Looper.myLooper() is null on a thread without a looper, so such threads also count as
     * non-main.
     */
    private void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper() && strictThreadCheck) {
            throw new RuntimeException("Running on non-main thread is not allowed!");
        }
    }

    /**
     * Iterates over an array copy, so a listener may add or remove listeners inside its callback
     * without breaking the loop; every listener gets the same state, proxy error and error type.
     */
    private void notifyConnectionListeners() {
        if (this.connectionListeners != null && !this.connectionListeners.isEmpty()) {
            ConnectionListener[] result = this.connectionListeners.toArray(new ConnectionListener[0]);
            ConnectionListener[] listeners = result;
            int count = result.length;

            for (int index = 0; index < count; ++index) {
                ConnectionListener listener = listeners[index];
                listener.onConnectionChanged(this.connectionState, this.proxyError, this.errorType);
            }

        }
    }

    /**
     * Same copy-then-iterate scheme as the connection listeners, passing the current user state
     * and detail code.
     */
    private void notifyUserStateListeners() {
        if (this.userStateListeners != null && !this.userStateListeners.isEmpty()) {
            SyncListener[] result = this.userStateListeners.toArray(new SyncListener[0]);
            SyncListener[] listeners = result;
            int count = result.length;

            for (int index = 0; index < count; ++index) {
                SyncListener l = listeners[index];
                l.onSyncStateChanged(this.userState, this.userDetailCode);
            }

        }
    }

    /**
     * Returns null when there is no core. A response can arrive on two paths: the immediate
     * SendResult and later asynchronous messages to the per-request listener. On either path a
     * completed response unregisters the listener and goes to the caller's onError, while a
     * pending one is forwarded only if the request asks for progress reports. The caller's
     * listener gets success and failure alike, so it must inspect the response itself.
     */
    private JsonResponse sendRequestInternal(ApiRequest request, final ErrorListener listener, boolean sync) {
        this.assertMainThread();
        if (this.coreSdk == null) {
            Log.e(logTag, "sendRequest->Invalid SDK!");
            return null;
        } else {
            Log.d(logTag, "sendRequest: request={}", new Object[]{request});
            // Registering before the send means a response delivered while sendRequest is still
            // running already has a listener to reach.
            this.coreSdk.registerOnResponseListener(request.getRequestId(), new SdkCoreApi.ResponseListener() {
                @Override
                public void onResponse(String result, String requestId) {
                    Log.d(logTag, "sendRequest: response={}", new Object[]{result});
                    JsonResponse response = new JsonResponse(result);
                    if (response.isCompleted()) {
                        // Unregistering on completion stops later messages for this id from
                        // reaching the caller.
                        BinderSdkClient.this.coreSdk.unregisterOnResponseListener(requestId);
                        if (listener != null) {
                            listener.onError(response, requestId);
                        }
                    } else if (response.isPending()) {
                        if (listener != null && request.getReportProgress()) {
                            listener.onError(response, request.getRequestId());
                        }
                    }

                }
            });
            // sync is false when called through sendRequest and true through postRequest.
            SdkCoreApi.SendResult result = this.coreSdk.sendRequest(request, sync);
            // The immediate result is built from a code and a body, whereas asynchronous responses
            // are parsed from a single JSON string.
            JsonResponse response = new JsonResponse(result.getResult().getCode(), result.getBody());
            if (response.isCompleted()) {
                this.coreSdk.unregisterOnResponseListener(request.getRequestId());
                if (listener != null) {
                    listener.onError(response, request.getRequestId());
                }
            } else if (response.isPending()) {
                if (listener != null && request.getReportProgress()) {
                    listener.onError(response, request.getRequestId());
                }
            }

            return response;
        }
    }

    /**
     * Registers the decoding callback under a fresh id before cancelRequest sends the
     * subscription, so the first push finds a handler. Each push maps the state string, ERROR_CODE
     * and ERROR_CODE_TYPE onto the three connection fields, then notifies all connection listeners
     * even when nothing changed.
     */
    private void subscribeConnectionStates() {
        Log.d(logTag, "subscribeConnectionStates");
        ApiRequest request = new ApiRequest("SUBSCIBE_NETWORK_STATE");
        this.connectionRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.connectionRequestId);
        request.setSubscribe(true);
        this.loadBinder(this.connectionRequestId, new ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                Log.w(logTag, "onResponse response=" + response);
                JsonData data = response.getData();
                String stateStr = data.getString("state");
                int errorCode = data.getInt("ERROR_CODE");
                int errorCodeType = data.getInt("ERROR_CODE_TYPE");
                ConnectionState userState = ConnectionState.NONE;
                // Any state string other than the three listed leaves NONE.
                switch (stateStr) {
                    case "NETWORK_STATE_CONNECTED":
                        userState = ConnectionState.CONNECTED;
                        break;
                    case "NETWORK_STATE_RECONNECTING":
                        userState = ConnectionState.RECONNECTING;
                        break;
                    case "NETWORK_STATE_DISCONNECTED":
                        userState = ConnectionState.DISCONNECTED;
                }

                connectionState = userState;
                // Unlisted codes fall back to NONE, the same as 0; for example ERROR_CODE 9 gives
                // PROXY_FAILED and 5 gives NONE.
                switch (errorCode) {
                    case 0:
                        proxyError = ProxyError.NONE;
                        break;
                    case 4:
                        proxyError = ProxyError.PROXY_DENIED;
                        break;
                    case 9:
                        proxyError = ProxyError.PROXY_FAILED;
                        break;
                    case 13:
                        proxyError = ProxyError.PROXY_PASSWD;
                        break;
                    case 100:
                        proxyError = ProxyError.OTHER;
                        break;
                    default:
                        proxyError = ProxyError.NONE;
                }

                // The error category follows the same scheme; for example 30 gives
                // ERROR_TYPE_PROXY and 35 gives NONE.
                switch (errorCodeType) {
                    case 0:
                        errorType = ErrorType.NONE;
                        break;
                    case 10:
                        errorType = ErrorType.ERROR_TYPE_APPLICATION;
                        break;
                    case 20:
                        errorType = ErrorType.ERROR_TYPE_NETWORK;
                        break;
                    case 30:
                        errorType = ErrorType.ERROR_TYPE_PROXY;
                        break;
                    case 40:
                        errorType = ErrorType.ERROR_TYPE_SYSTEM;
                        break;
                    case 50:
                        errorType = ErrorType.ERROR_TYPE_PROTOBUF;
                        break;
                    default:
                        errorType = ErrorType.NONE;
                }

                Log.w(logTag, "subscribeConnectionStates onReponse userState" + userState);
                // Listeners are notified only after all three fields are set, so they see a
                // consistent triple.
                BinderSdkClient.this.notifyConnectionListeners();
            }
        });
        this.cancelRequest(request);
    }

    /**
     * Forwards org_id and org_name from successful pushes that carry data to groupStateListener;
     * other pushes are dropped. Each call creates a new id and overwrites groupStateRequestId.
     */
    private void subscribeGroupState2() {
        Log.w(logTag, "subscribeGroupState()");
        ApiRequest request = new ApiRequest("SUBSCRIBE_GROUP_STATE");
        this.groupStateRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.groupStateRequestId);
        request.setSubscribe(true);
        this.loadBinder(this.groupStateRequestId, new ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String id = data.getString("org_id");
                        String name = data.getString("org_name");
                        if (BinderSdkClient.this.groupStateListener != null) {
                            BinderSdkClient.this.groupStateListener.onNotify(id, name);
                        }
                    }
                }

            }
        });
        this.cancelRequest(request);
    }

    /**
     * Only one notification subscription can exist at a time: unsubscribeNotification2 must clear
     * the id before a new one can be made. Each push that carries data is flattened into a Bundle
     * and passed to notificationListener.
     */
    private void subscribeNotification2() {
        Log.w(logTag, "subscribeNotification()");
        if (!StringUtil.isEmpty(this.notificationRequestId)) {
            Log.w(logTag, "Notification already subscribed, please clean up first!");
        } else {
            ApiRequest req = new ApiRequest("SUBSCIBE_GCM_PUSH_NOTIFICATION");
            this.notificationRequestId = UUID.randomUUID().toString();
            req.setRequestId(this.notificationRequestId);
            req.setSubscribe(true);
            this.loadBinder(this.notificationRequestId, new ProgressListener() {
                @Override
                public void onProgress(JsonResponse response, String requestId) {
                }

                @Override
                public void onError(JsonResponse response, String requestId) {
                    if (BinderSdkClient.this.notificationListener != null) {
                        JsonData data = response.getData();
                        if (data != null) {
                            Bundle bundle = new Bundle();
                            List<String> keys = data.keys();
                            int idx;
                            // Every value is stored with putString under the same key name it had
                            // in the data.
                            if (keys != null && keys.size() > 0) {
                                for (idx = 0; idx < keys.size(); ++idx) {
                                    String k = keys.get(idx);
                                    String v = data.getString(k);
                                    bundle.putString(k, v);
                                }
                            }

                            Log.d(logTag, "onNotification(), payload = " + bundle);
                            BinderSdkClient.this.notificationListener.onComplete(bundle);
                        }
                    }

                }
            });
            this.cancelRequest(req);
        }
    }

    /**
     * Only responses with ERROR status are handled. EXCEET_CLOUD_STORAGE_LIMITATION goes to
     * onFailure with the code and message, EXCEED_MONTHLY_UPLOAD_LIMITATION packs the usage
     * figures into a Bundle for onSuccess, and any other error_type is ignored.
     */
    private void subscribeStorageStatus2() {
        Log.w(logTag, "subscribeStorageStatus()");
        ApiRequest request = new ApiRequest("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
        this.storageRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.storageRequestId);
        request.setSubscribe(true);
        this.loadBinder(this.storageRequestId, new ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseStatus.ERROR) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String errorType = data.getString("error_type");
                        int detailCode = data.getInt("detail_code");
                        String message = data.getString("message");
                        if ("EXCEET_CLOUD_STORAGE_LIMITATION".equals(errorType)) {
                            if (BinderSdkClient.this.storageListener != null) {
                                BinderSdkClient.this.storageListener.onFailure(detailCode, message);
                            }
                        } else if ("EXCEED_MONTHLY_UPLOAD_LIMITATION".equals(errorType)) {
                            // Bundle keys match the data field names, so a receiver reads
                            // monthly_upload_current and monthly_upload_max directly.
                            Bundle bundle = new Bundle();
                            bundle.putInt("detail_code", detailCode);
                            bundle.putString("message", message);
                            boolean isOrg = data.getBoolean("is_org");
                            bundle.putBoolean("is_org", isOrg);
                            String orgName = data.getString("org_name");
                            bundle.putString("org_name", orgName);
                            long usage = data.getLong("monthly_upload_current");
                            bundle.putLong("monthly_upload_current", usage);
                            long limit = data.getLong("monthly_upload_max");
                            bundle.putLong("monthly_upload_max", limit);
                            if (BinderSdkClient.this.storageListener != null) {
                                BinderSdkClient.this.storageListener.onSuccess(bundle);
                            }
                        }
                    }
                }

            }
        });
        this.cancelRequest(request);
    }

    /**
     * Registers the callback and sends the subscription, then makes sure userState is non-null.
     * Each push decodes the state string, records or clears userId, and notifies sync listeners
     * only when the state or the detail code changed.
     */
    private void subscribeUserStateUpdate() {
        Log.d(logTag, "subscribeUserStateUpdate");
        ApiRequest request = new ApiRequest("SUBSCRIBE_USER_STATE");
        this.userStateRequestId = UUID.randomUUID().toString();
        request.setRequestId(this.userStateRequestId);
        request.setSubscribe(true);
        this.loadBinder(this.userStateRequestId, new ProgressListener() {
            @Override
            public void onProgress(JsonResponse response, String requestId) {
            }

            @Override
            public void onError(JsonResponse response, String requestId) {
                String strUserState = response.getData().getString("state");
                Log.d(logTag, "strUserState=" + strUserState);
                SyncState userState = SyncState.NONE;
                JsonData data = response.getData();
                boolean notify = false;
                // Offline pushes never change the detail code. Otherwise, with a stored code of 0,
                // a push with detail_code 2 stores 2 and notifies even if the state is unchanged.
                if (!"USER_STATE_OFFLINE".equals(strUserState) && data.has("detail_code")) {
                    int detailCode = data.getInt("detail_code");
                    if (detailCode != BinderSdkClient.this.userDetailCode) {
                        BinderSdkClient.this.userDetailCode = detailCode;
                        notify = true;
                    }
                }

                // ONLINE and OFFLINE both record user_id; NONE clears it after passing a non-empty
                // value to the session listener; any other string leaves userId untouched and
                // yields SyncState.NONE.
                if ("USER_STATE_ONLINE".equals(strUserState)) {
                    userState = SyncState.ONLINE;
                    BinderSdkClient.this.userId = data.getString("user_id");
                } else if ("USER_STATE_OFFLINE".equals(strUserState)) {
                    userState = SyncState.OFFLINE;
                    BinderSdkClient.this.userId = data.getString("user_id");
                } else if ("USER_STATE_NONE".equals(strUserState)) {
                    String userId = data.getString("user_id");
                    if (!StringUtil.isEmpty(userId) && BinderSdkClient.this.userStateListener != null) {
                        BinderSdkClient.this.userStateListener.onSession(userId);
                    }

                    BinderSdkClient.this.userId = null;
                }

                Log.d(logTag, "subscribeUserStateUpdate onResponse userState" + userState);
                // Two consecutive ONLINE pushes with the same detail code notify only once.
                if (BinderSdkClient.this.userState != userState || notify) {
                    BinderSdkClient.this.userState = userState;
                    BinderSdkClient.this.notifyUserStateListeners();
                }

            }
        });
        this.cancelRequest(request);
        // Only the first call after construction sees null here, because shutdown sets NONE; this
        // gives listeners a defined starting state before any push arrives.
        if (this.userState == null) {
            this.userState = SyncState.NONE;
            this.notifyUserStateListeners();
        }

    }

    /**
     * Sends the unsubscribe under the subscription's own id, then drops both the core listener and
     * the local callback and clears the id; does nothing when no id is stored.
     */
    private void unsubscribeGroupState2() {
        Log.w(logTag, "unsubscribeGroupState(), mGroupStateRequestId = " + this.groupStateRequestId);
        if (!StringUtil.isEmpty(this.groupStateRequestId)) {
            ApiRequest request = new ApiRequest("UNSUBSCRIBE_GROUP_STATE");
            request.setRequestId(this.groupStateRequestId);
            this.sendRequest(request, (ErrorListener) null);
            this.leaveBinder(this.groupStateRequestId);
            this.groupStateRequestId = null;
        }

    }

    /**
     * Clearing the id is what allows subscribeNotification2 to subscribe again.
     */
    private void unsubscribeNotification2() {
        Log.w(logTag, "unsubscribeNotification(), mNotificationRequestId = " + this.notificationRequestId);
        if (!StringUtil.isEmpty(this.notificationRequestId)) {
            ApiRequest request = new ApiRequest("UNSUBSCIBE_GCM_PUSH_NOTIFICATION");
            request.setRequestId(this.notificationRequestId);
            this.sendRequest(request, (ErrorListener) null);
            this.leaveBinder(this.notificationRequestId);
            this.notificationRequestId = null;
        }

    }

    /**
     * Sends the unsubscribe and clears the id without calling leaveBinder, so the callback stays
     * in responseListeners until shutdown clears the map.
     */
    private void unsubscribeStorageStatus2() {
        Log.w(logTag, "unsubscribeStorageStatus(), mStorageRequestId = " + this.storageRequestId);
        if (!StringUtil.isEmpty(this.storageRequestId)) {
            ApiRequest request = new ApiRequest("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");
            request.setRequestId(this.storageRequestId);
            this.sendRequest(request, (ErrorListener) null);
            this.storageRequestId = null;
        }

    }

    /**
     * NET_WIFI maps to WIFI, NET_NO maps to NONE, and every other status maps to WAN.
     */
    private void updateNetworkType(Context ctx) {
        NetUtil.NetworkType status = NetUtil.getNetworkType(ctx);
        NetworkType nt = NetworkType.WAN;
        switch (status) {
            case NET_WIFI:
                nt = NetworkType.WIFI;
                break;
            case NET_NO:
                nt = NetworkType.NONE;
        }

        NetworkNotifier.getInstance().setNetworkType(nt);
    }

    /**
     * Sends SAVE_CACHE with a fresh id and no response listener, discarding the result; without a
     * core nothing is sent.
     */
    @Override
    public void reset() {
        Log.d(logTag, "saveCacheToDisk() start");
        ApiRequest request = new ApiRequest("SAVE_CACHE");
        request.setRequestId(UUID.randomUUID().toString());
        if (this.coreSdk != null) {
            this.coreSdk.sendRequest(request, false);
        }

    }

    /**
     * Adding the same listener twice keeps a single entry, but the listener is still called with
     * the current state on every call.
     */
    @Override
    public void addConnectionListener(ConnectionListener l) {
        if (l != null) {
            if (!this.connectionListeners.contains(l)) {
                this.connectionListeners.add(l);
            }

            l.onConnectionChanged(this.connectionState, this.proxyError, this.errorType);
        }
    }

    @Override
    public void login(String accountId, String appToken, String vendor, String vendorExt, String appId, ErrorListener l) {
        Log.d(logTag, "updateDeviceTokenWithAccount(), vendor=" + vendor + ", extra=" + vendorExt + ", packageName=" + appId);
        ApiRequest request = new ApiRequest(!TextUtils.isEmpty(accountId) ? "UPDATE_DEVICE_TOKEN_BY_ACCOUNT" : "UPDATE_DEVICE_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            request.putData("account_id", accountId);
        }

        if (!StringUtil.isEmpty(vendor)) {
            request.putData("vendor", vendor);
        }

        request.putData("device_token", appToken);
        if (!StringUtil.isEmpty(vendorExt)) {
            request.putData("vendor_ext", vendorExt);
        }

        if (!StringUtil.isEmpty(appId)) {
            request.putData("app_id", appId);
        }

        Log.d(logTag, "updateDeviceTokenWithAccount: req={}", new Object[]{request});
        this.sendRequest(request, l);
    }

    /**
     * Sends app_background fire-and-forget with a fresh id; does nothing without a core.
     */
    @Override
    public void logout() {
        Log.d(logTag, "setAppBackground() start");
        ApiRequest request = new ApiRequest("app_background");
        request.setRequestId(UUID.randomUUID().toString());
        if (this.coreSdk != null) {
            this.coreSdk.sendRequest(request, false);
        }
    }

    /**
     * Builds cachePath/userId/tmp/ with a trailing separator, substituting anonymous for an empty
     * user id, and creates the folders if they are missing. For example, cachePath /data/cache and
     * user u1 give /data/cache/u1/tmp/. Returns an empty string before init4 has set cachePath.
     */
    @Override
    public String getSessionToken() {
        String rootFolder = this.cachePath;
        if (rootFolder == null) {
            Log.w(logTag, "root folder is null!");
            return "";
        } else {
            String userId = StringUtil.isEmpty(this.getUserId()) ? "anonymous" : this.getUserId();
            StringBuffer pathBuffer = new StringBuffer();
            pathBuffer.append(rootFolder);
            // Prevents a doubled separator when cachePath already ends with one.
            if (!rootFolder.endsWith(File.separator)) {
                pathBuffer.append(File.separator);
            }

            pathBuffer.append(userId);
            pathBuffer.append(File.separator);
            pathBuffer.append("tmp");
            pathBuffer.append(File.separator);
            File folder = new File(pathBuffer.toString());
            if (!folder.exists()) {
                folder.mkdirs();
            }

            return pathBuffer.toString();
        }
    }

    /**
     * Marks the request as a subscription and registers this object as the core's listener for its
     * id, so later pushes go through onResponse. The immediate result body goes to the callback's
     * onProgress, which the subscriptions in this class leave empty. loadBinder must already hold
     * a callback for the same id, or both paths find nothing.
     */
    @Override
    public void cancelRequest(ApiRequest request) {
        this.assertMainThread();
        if (this.coreSdk == null) {
            Log.e(logTag, "sendLongRequest invalid SDK or listener");
        } else {
            Log.v("###", "sendLongRequest: request={}", new Object[]{request});
            request.setSubscribe(true);
            this.coreSdk.registerOnResponseListener(request.getRequestId(), this);
            SdkCoreApi.SendResult result = this.coreSdk.sendRequest(request, false);
            ProgressListener progressListener = this.responseListeners.get(request.getRequestId());
            if (progressListener != null) {
                progressListener.onProgress(new JsonResponse(result.getBody()), request.getRequestId());
            }

        }
    }

    /**
     * Sends UPLOAD_CRASH_REPORT_FILE with the given path as crash_file; a null path is logged and
     * ignored.
     */
    @Override
    public void joinBinder(String filePath) {
        if (filePath == null) {
            Log.w(logTag, "<filePath> cannot be null!");
        } else {
            ApiRequest request = new ApiRequest("UPLOAD_CRASH_REPORT_FILE");
            request.setRequestId(UUID.randomUUID().toString());
            request.putData("crash_file", filePath);
            Log.d(logTag, "uploadCrashReport(), req=" + request);
            if (this.coreSdk != null) {
                this.coreSdk.sendRequest(request, false);
            }

        }
    }

    /**
     * Without a core the local callback is not removed either, so the map entry stays until
     * shutdown.
     */
    @Override
    public void leaveBinder(String requestId) {
        Log.d(logTag, "unregisterLongRequest requestId=" + requestId);
        if (this.coreSdk != null) {
            this.coreSdk.unregisterOnResponseListener(requestId);
            this.responseListeners.remove(requestId);
        }

    }

    /**
     * The first callback registered for an id wins; a later one for the same id is ignored rather
     * than replacing it.
     */
    @Override
    public void loadBinder(String requestId, ProgressListener l) {
        Log.d(logTag, "registerSubscribeListener requestId=" + requestId + " listener=" + l);
        ProgressListener pl = this.responseListeners.get(requestId);
        if (pl == null) {
            this.responseListeners.put(requestId, l);
        }

    }

    @Override
    public void pauseConnection() {
        ApiRequest request = new ApiRequest("PAUSE_CONNECTION");
        request.setRequestId(UUID.randomUUID().toString());
        if (this.coreSdk != null) {
            this.coreSdk.sendRequest(request, false);
        }
    }

    /**
     * Passing null leaves the subscription live, and pushes are then dropped by the null check in
     * the callback. A second non-null listener reuses the existing subscription, and because the
     * callback reads this field, the new listener receives the pushes.
     */
    @Override
    public void addCompleteListener(CompleteListener l) {
        this.notificationListener = l;
        if (l != null) {
            this.subscribeNotification2();
        }

    }

    /**
     * Names that were never set read as false.
     */
    @Override
    public boolean isJoined(String name) {
        Boolean enabled = this.featureFlags.get(name);
        return enabled == null ? false : enabled.booleanValue();
    }

    /**
     * Refreshes the network type from the stored context, then sends enter_foreground
     * fire-and-forget.
     */
    @Override
    public void clearCache() {
        Log.d(logTag, "statisticUserEnterForground() start");
        this.updateNetworkType(this.context);
        ApiRequest request = new ApiRequest("enter_foreground");
        request.setRequestId(UUID.randomUUID().toString());
        if (this.coreSdk != null) {
            this.coreSdk.sendRequest(request, false);
        }

    }

    /**
     * A non-null config passes its fields through with the enable flag set to true; null
     * reconnects with the proxy disabled and all values zero or empty.
     */
    @Override
    public void setProxyConfig(BinderSdkProxyConfig cfg) {
        if (this.coreSdk == null) {
            Log.w(logTag, "reconnectWithProxy: invalid core sdk");
        } else {
            if (cfg != null) {
                this.coreSdk.reconnectWithProxy(true, cfg.httpEnabled, cfg.socket5Enabled, cfg.httpsEnabled, cfg.isSuccessed, cfg.tryCounts, cfg.proxy, cfg.port, cfg.authentication, cfg.name, cfg.pass);
            } else {
                this.coreSdk.reconnectWithProxy(false, false, false, false, false, 0, "", 0, false, "", "");
            }

        }
    }

    /**
     * A new listener is called at once with the current state, which is still null if
     * subscribeUserStateUpdate has not run yet.
     */
    @Override
    public void addSyncListener(SyncListener l) {
        if (l != null) {
            if (!this.userStateListeners.contains(l)) {
                this.userStateListeners.add(l);
            }

            l.onSyncStateChanged(this.userState, this.userDetailCode);
        }
    }

    /**
     * Receives pushes for ids registered through cancelRequest; every push goes to the callback's
     * onError whatever its status, and ids without a callback are dropped.
     */
    @Override
    public void onResponse(String responseString, String requestId) {
        JsonResponse response = new JsonResponse(responseString);
        ProgressListener l = this.responseListeners.get(requestId);
        if (l != null) {
            l.onError(response, requestId);
        }

    }

    /**
     * Resets userDetailCode even when not initialized. Unsubscribe requests are sent before core
     * cleanup because they need a live core. Connection and user-state listeners are only
     * unregistered locally, with no request sent. The network receiver and context stay
     * registered, so a later init4 does not register them again.
     */
    @Override
    public void shutdown() {
        Log.d(logTag, "cleanup() mIsInitialized=" + this.initialized);
        this.assertMainThread();
        this.userDetailCode = 0;
        if (!this.initialized) {
            Log.w(logTag, "cleanup() SDK is invalid state!");
        } else {
            if (this.coreSdk != null) {
                this.unsubscribeNotification2();
                this.unsubscribeGroupState2();
                this.unsubscribeStorageStatus2();
                if (this.connectionRequestId != null) {
                    this.coreSdk.unregisterOnResponseListener(this.connectionRequestId);
                }

                if (this.userStateRequestId != null) {
                    this.coreSdk.unregisterOnResponseListener(this.userStateRequestId);
                }

                this.coreSdk.cleanup();
                this.coreSdk = null;
            }

            this.userStateListeners.clear();
            this.connectionListeners.clear();
            this.responseListeners.clear();
            this.featureFlags.clear();
            NetworkNotifier.getInstance().deleteObserver(this);
            this.connectionState = ConnectionState.NONE;
            this.proxyError = ProxyError.NONE;
            this.errorType = ErrorType.NONE;
            this.userState = SyncState.NONE;
            this.initialized = false;
            Log.d(logTag, "cleanup() end");
        }
    }

    /**
     * Property getters forward to the core; without one they return fixed defaults: null here and
     * in getStringValue, 0 for int, -1 for long and false for checkPermission.
     */
    @Override
    public ArrayList<String> queryItems(String sectionName, String propertyName, String defVal) {
        return this.coreSdk == null ? null : this.coreSdk.getPropertyStringArrayValue(sectionName, propertyName, defVal);
    }

    @Override
    public String getStringValue(String sectionName, String propertyName, String defVal) {
        return this.coreSdk == null ? null : this.coreSdk.getPropertyStringValue(sectionName, propertyName, defVal);
    }

    @Override
    public int getIntValue(String sectionName, String propertyName, String defVal) {
        return this.coreSdk == null ? 0 : this.coreSdk.getPropertyIntValue(sectionName, propertyName, defVal);
    }

    @Override
    public long getLongValue(String sectionName, String propertyName, String defVal) {
        return this.coreSdk == null ? -1L : this.coreSdk.getPropertyLongValue(sectionName, propertyName, defVal);
    }

    /**
     * Forwards only NetworkType arguments from NetworkNotifier, as their code, to the core's
     * reachability status; other arguments are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof NetworkType) {
            Log.d(logTag, "update(), network type: " + arg);
            if (this.coreSdk != null) {
                this.coreSdk.setReachabilityNetworkStatus(((NetworkType) arg).getCode());
            }
        }

    }

    /**
     * The core is created only once and is given any handlers set earlier. Each call re-runs core
     * init, takes cachePath from the config and opens all four subscriptions again. The init
     * result is only logged, and initialized becomes true either way.
     */
    @Override
    public void init4(Context context, BinderSdkConfig sdkConfig) {
        Log.d(logTag, "init config=" + sdkConfig);
        this.assertMainThread();
        if (this.context == null && context != null) {
            this.context = context;
            this.updateNetworkType(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            this.context.registerReceiver(this.networkReceiver, filter);
        }

        if (this.coreSdk == null) {
            this.coreSdk = new MxBinderSdkCoreWrapper();
            this.coreSdk.setKeyChainStore(this.requestHandler);
            this.coreSdk.setRecurrenceCallback(this.eventHandler);
        }

        boolean bRet = this.coreSdk.init(this.context, sdkConfig);
        this.cachePath = sdkConfig.cachePath;
        Log.d(logTag, "init(), bRet=" + bRet);
        // java.util.Observable ignores an observer that is already registered, so repeated init4
        // calls do not produce duplicate updates.
        NetworkNotifier.getInstance().addObserver(this);
        // Subscriptions are made only after core init, since each one sends through the core.
        this.subscribeConnectionStates();
        this.subscribeUserStateUpdate();
        this.subscribeGroupState2();
        this.subscribeStorageStatus2();
        this.initialized = true;
    }

    /**
     * Stores the handler for a core created later and applies it at once if a core already exists.
     */
    @Override
    public void setEventListener(LookupService l) {
        this.requestHandler = l;
        if (this.coreSdk != null) {
            this.coreSdk.setKeyChainStore(l);
        }

    }

    /**
     * Same store-then-apply pattern as setEventListener, for the recurrence callback.
     */
    @Override
    public void setStateListener(TimeCalculator l) {
        this.eventHandler = l;
        if (this.coreSdk != null) {
            this.coreSdk.setRecurrenceCallback(l);
        }

    }

    @Override
    public boolean checkPermission(String sectionName, String propertyName, String defVal) {
        return this.coreSdk == null ? false : this.coreSdk.getPropertyBoolValue(sectionName, propertyName, defVal);
    }

    @Override
    public void removeConnectionListener(ConnectionListener l) {
        if (l != null) {
            this.connectionListeners.remove(l);
        }

    }

    @Override
    public void removeSyncListener(SyncListener l) {
        if (l != null) {
            this.userStateListeners.remove(l);
        }

    }

    @Override
    public void register(String appToken, String vendor, String vendorExt, String appId, ErrorListener l) {
        // Delegates to login with a null account id, which selects UPDATE_DEVICE_TOKEN.
        this.login((String) null, appToken, vendor, vendorExt, appId, l);
    }

    @Override
    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * Asynchronous variant; postRequest is the same call with sync set to true.
     */
    @Override
    public JsonResponse sendRequest(ApiRequest request, ErrorListener l) {
        return this.sendRequestInternal(request, l, false);
    }

    /**
     * Only replaces the listener; the storage subscription itself is opened in init4.
     */
    @Override
    public void addMessageListener(MessageListener l) {
        this.storageListener = l;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public void setSessionListener(SessionListener l) {
        this.userStateListener = l;
    }

    @Override
    public SyncState getSyncState() {
        return this.userState;
    }

    /**
     * True for OFFLINE as well as ONLINE; NONE or a null state gives false.
     */
    @Override
    public boolean isOnline() {
        return this.userState == SyncState.OFFLINE || this.userState == SyncState.ONLINE;
    }

    @Override
    public JsonResponse postRequest(ApiRequest request, ErrorListener l) {
        return this.sendRequestInternal(request, l, true);
    }

    /**
     * Overwrites any earlier value for the key; shutdown clears all flags.
     */
    @Override
    public void setNotifyEnabled(String key, boolean enabled) {
        this.featureFlags.put(key, enabled);
    }

    /**
     * Only replaces the listener; the group-state subscription is opened in init4.
     */
    @Override
    public void addNotifyListener(NotifyListener l) {
        this.groupStateListener = l;
    }
}
