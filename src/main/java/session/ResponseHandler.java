package session;

import api.json.JsonData;
import api.json.JsonResponse;
import app.model.BinderEntity;
import app.sdk.BinderSdkApi;

/**
 * Hands the answer to an entity's request on to its listener: once the request succeeds, the
 * value that the answer carries for the property the request was about.
 */
public class ResponseHandler implements BinderSdkApi.ErrorListener {

    private final String property;
    private final BinderEntity.AssigneeListener listener;

    public ResponseHandler(String property, BinderEntity.AssigneeListener listener) {
        this.property = property;
        this.listener = listener;
    }

    @Override
    public void onError(JsonResponse response, String reason) {
        onResponse(response, reason);
    }

    public void onResponse(JsonResponse response, String extras) {
        if (listener == null || !response.isSuccess()) {
            return;
        }
        JsonData data = response.getData();
        listener.onStringProperty(property, data != null && data.has(property) ? data.getString(property) : null);
    }
}
