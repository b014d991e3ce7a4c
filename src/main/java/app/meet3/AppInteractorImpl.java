/*
 * Sends an app statistics string to the server as an UPDATE_APP_STATISTICS request, then reports
 * success as Boolean.TRUE or passes on the server's error code and description.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class AppInteractorImpl implements AppInteractor {
    private final BinderSdkApi sdk;

    public AppInteractorImpl() {
        sdk = ServiceLocator.getSdk();
    }

    /**
     * Update the app statistics
     *
     * @param body     The request body string
     * @param callback The callback to be invoked when the asynchronous operation completes
     */
    @Override
    public void updateAppStatistics2(String body, final ResultCallback<Boolean> callback) {
        Log.d("AppInteractorImpl", "updateAppStatistics()");
        // A missing SDK throws IllegalStateException synchronously instead of reaching the
        // callback.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest request = new ApiRequest("UPDATE_APP_STATISTICS");
        request.setRequestId(UUID.randomUUID().toString());
        // The body goes under app_stats as given, without parsing or checks.
        request.putData("app_stats", body);

        Log.v("AppInteractorImpl", "updateAppStatistics(), req={}", request);
        // The listener runs for every reply; a successful status always yields TRUE, so the
        // callback never receives FALSE.
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String content) {
                Log.d("AppInteractorImpl", "updateAppStatistics, response={}", response.toString());
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onSuccess(Boolean.TRUE);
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
