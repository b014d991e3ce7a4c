package com.belrazo.isdk.core;

import android.content.Context;

import com.belrazo.isdk.BinderSdkConfig;

import java.util.ArrayList;

import api.json.ApiRequest;
import app.util.LookupService;
import app.util.TimeCalculator;

/**
 * Stand-in for the maker's native SDK core, which can't be had: the calls BinderSdkClient makes on
 * it. MxBinderSdkCoreWrapper does the work in the app's process.
 */
public interface SdkCoreApi {
    int RESULT_SUCCESS = 10000;
    int RESULT_PENDING = 10001;
    int RESULT_FAILED = 10002;

    interface ResponseListener {
        void onResponse(String result, String requestId);
    }

    /** The code of a send: 10000 done, 10001 the answer follows through the response listener. */
    class Result {
        private final int code;

        Result(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    class SendResult {
        private final Result result;
        private final String body;

        SendResult(int code, String body) {
            this.result = new Result(code);
            this.body = body;
        }

        public Result getResult() {
            return result;
        }

        public String getBody() {
            return body;
        }
    }

    boolean init(Context context, BinderSdkConfig config);

    void setKeyChainStore(LookupService store);

    void setRecurrenceCallback(TimeCalculator calculator);

    void registerOnResponseListener(String requestId, ResponseListener listener);

    void unregisterOnResponseListener(String requestId);

    SendResult sendRequest(ApiRequest request, boolean sync);

    void reconnectWithProxy(boolean enabled, boolean http, boolean socks5, boolean https, boolean succeeded,
                            int tries, String proxy, int port, boolean authentication, String name, String pass);

    void setReachabilityNetworkStatus(int networkType);

    void cleanup();

    String getPropertyStringValue(String objectId, String entityId, String property);

    int getPropertyIntValue(String objectId, String entityId, String property);

    long getPropertyLongValue(String objectId, String entityId, String property);

    boolean getPropertyBoolValue(String objectId, String entityId, String property);

    ArrayList<String> getPropertyStringArrayValue(String objectId, String entityId, String property);
}
