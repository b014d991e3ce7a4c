/*
 * Asks the server, with an AGENT_REQUEST_UPLOAD_RESOURCE request, to put one entry into a
 * destination binder, using a StubItem's id and object id. It reports only success or the server's
 * error. initialize stores the profile and the listener, and release leaves the binder held in
 * sessionKey, if there is one.
 */
package app.meet3;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import util.StringUtils;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

import app.model.NestedEntity;
import app.model.StubItem;
import app.model.UserProfile;

public class ImportInteractorImpl implements ImportInteractor {
    private static final String TAG = "o7";

    private BinderSdkApi sdk = ServiceLocator.getSdk();

    private ImportListener listener;

    private UserProfile currentUser;

    private Map<String, StubItem> agents = new HashMap<>();

    private String sessionKey;

    /**
     * Leaves the binder only when sessionKey is non-empty and then nulls the key, so repeated
     * release calls leave at most once.
     */
    private void clearSessionKey() {
        if (!StringUtils.isEmpty(sessionKey)) {
            sdk.leaveBinder(sessionKey);
            sessionKey = null;
        }
    }

    @Override
    public void importEntryTo2(StubItem binderBe,
                               NestedEntity binderContentBe,
                               String appsBinderId,
                               final ResultCallback<Void> callback) {
        // Invalid input returns after a warning without invoking the callback, so the caller gets
        // no reply in that case.
        if (binderBe == null || binderContentBe == null) {
            Log.w(TAG, "<agent> or <entry> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(appsBinderId)) {
            Log.w(TAG, "<destBinderId> cannot be empty!");
            return;
        }

        ApiRequest request = new ApiRequest("AGENT_REQUEST_UPLOAD_RESOURCE");
        request.setRequestId(UUID.randomUUID().toString());
        // The request's item and object ids come from the StubItem, while the destination id and
        // the entry id travel in the data.
        request.setItemId(binderBe.getId());
        request.setObjectId(binderBe.getObjectId());
        request.putData("board_id", appsBinderId);
        request.putData("entry_id", binderContentBe.getId());

        Log.i(TAG, "importEntryTo(), req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String content) {
                // Runs for every reply; a success status yields onSuccess(null), and anything else
                // passes on the server's code and description.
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
    public void initialize(UserProfile userProfile, ImportListener listener) {
        currentUser = userProfile;
        this.listener = listener;
    }


    @Override
    public void release() {
        clearSessionKey();
    }

}
