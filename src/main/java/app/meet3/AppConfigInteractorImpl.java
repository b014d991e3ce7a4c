/*
 * Looks up a web app's configuration through the SDK and derives the universal flag from it.
 * fetchAppConfig2 sends a READ_APP_CONFIG request and turns a successful reply into an AppConfig.
 * isM0App2 wraps that call and passes on only isUniversal. getWebAppId2 asks the SDK once, using
 * the profile interactor's title as the session token, and keeps the answer in an instance map
 * afterwards.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

import model.AppConfig;

public class AppConfigInteractorImpl implements AppConfigInteractor {

    private BinderSdkApi sdk;
    /**
     * Holds only the key webapp_id; once that key is present, even with a null value, the SDK is
     * not asked again.
     */
    private Map<String, Object> cache;

    public AppConfigInteractorImpl() {
        sdk = ServiceLocator.getSdk();
        cache = new HashMap<>();
    }

    /**
     * Returns null when MyProfileInteractorImpl has no instance, and that null is then passed as
     * the token to the SDK lookup.
     */
    private String getSessionToken() {
        String sessionToken = null;
        EntryStore profileInteractor = MyProfileInteractorImpl.getInstance();
        if (profileInteractor != null) {
            sessionToken = profileInteractor.getTitle();
        }

        return sessionToken;
    }

    @Override
    public void isM0App2(String webAppId, final ResultCallback<Boolean> callback) {
        Log.d("AppConfigInteractorImpl", "isM0App(), webAppId={}", webAppId);
        // Errors from the fetch are forwarded with the same code and message; only a success is
        // reduced to the boolean.
        fetchAppConfig2(webAppId, new ResultCallback<AppConfig>() {
            @Override
            public void onSuccess(AppConfig response) {
                Log.d("AppConfigInteractorImpl", "isM0App() onCompleted, resposne={}", response.toString());

                if (callback != null) {
                    callback.onSuccess(response.isUniversal());
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.w("AppConfigInteractorImpl", "isM0App() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (callback != null) {
                    callback.onError2(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Get the web app id, cached after the first lookup
     *
     * @return The web app id
     */
    @Override
    public String getWebAppId2() {
        String webAppId = null;
        // Uses containsKey rather than a null check, so a null id stored on the first lookup is
        // returned as is. With a null SDK nothing is stored and every call returns null.
        if (cache.containsKey("webapp_id")) {
            webAppId = (String) cache.get("webapp_id");
        } else if (sdk != null) {
            webAppId = sdk.getStringValue(getSessionToken(), "", "webapp_id");
            cache.put("webapp_id", webAppId);
        }
        Log.d("AppConfigInteractorImpl", "getWebAppId(), return {}", webAppId);
        return webAppId;
    }

    @Override
    public void fetchAppConfig2(String webAppId, final ResultCallback<AppConfig> callback) {
        Log.d("AppConfigInteractorImpl", "fetchAppConfig(), webAppId={}", webAppId);
        // Thrown on the caller's thread before any request exists, so the callback is never
        // invoked in this case.
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest request = new ApiRequest("READ_APP_CONFIG");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("webapp_id", webAppId);

        // Called for every reply, success or not, and isSuccess picks the branch. A success reads
        // webapp_client_id, webapp_id, webapp_name and is_universal into a new AppConfig.
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String content) {
                Log.d("AppConfigInteractorImpl", "fetchAppConfig, response={}", response.toString());
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    String clientId = data.getString("webapp_client_id");
                    String appId = data.getString("webapp_id");
                    String name = data.getString("webapp_name");
                    boolean isUniversal = data.getBoolean("is_universal");
                    AppConfig config = new AppConfig(clientId, appId, name, isUniversal);
                    if (callback != null) {
                        callback.onSuccess(config);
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
