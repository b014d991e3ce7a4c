/*
 * Loads the boards shared with a user through one RETRIEVE_SHARED_BOARDS request. subscribe stores
 * the SDK client and profile that loadBoards reads, so it must come first. The response becomes
 * UserBinder objects, with generic channels, quick links and boards flagged by isAcd or isSr left
 * out. release does nothing.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.model.UserBinder;
import app.model.UserProfile;
import app.sdk.BinderSdkApi;
import app.util6.BoardUtils;

public class SharedBinderLoader implements BoardLoader {
    private static final String TAG = "b4";
    private BinderSdkApi sdk;
    /**
     * Protected, so subclasses can read the profile set by subscribe.
     */
    protected UserProfile user;

    @Override
    public void subscribe(BinderSdkApi sdk, UserProfile user) {
        this.sdk = sdk;
        this.user = user;
    }

    @Override
    public void release() {
    }

    @Override
    public void loadBoards(final ResultCallback<List<UserBinder>> callback) {
        // Request the boards shared with the user
        ApiRequest request = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        // The object id is the SDK's own user id, while user_id carries the stored profile's id;
        // the two come from different sources.
        request.setObjectId(sdk.getUserId());
        request.putData("user_id", user.getUserId());
        Log.d(TAG, "fetchSharedBinders(), request={}", request);
        // One ErrorListener callback receives both outcomes, and the response status decides
        // between onSuccess and onError2.
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String msg) {
                Log.d(TAG, "fetchSharedBinders(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    final JsonData data = response.getData();
                    List<UserBinder> binders = new ArrayList<>();
                    // An answer without data (no shared boards) is reported as an empty list.
                    List<JsonData> jsonBinders = data != null ? data.getObjectList("boards") : new ArrayList<JsonData>();
                    if (jsonBinders != null) {
                        for (final JsonData jsonBinder : jsonBinders) {
                            String binderId = jsonBinder.getString("id");
                            UserBinder binder = new UserBinder();
                            binder.setId(binderId);
                            // Each board gets its id and the SDK user's id before the BoardUtils
                            // and flag checks. Only boards passing all four checks are returned,
                            // in response order.
                            binder.setBinderId(sdk.getUserId());
                            if (!BoardUtils.isGenericChannel(binder) && !BoardUtils.isQuickLink(binder) && !binder.isAcd() && !binder.isSr()) {
                                binders.add(binder);
                            }
                        }

                        if (callback != null) {
                            callback.onSuccess(binders);
                        }
                    }
                } else if (callback != null) {
                    callback.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
