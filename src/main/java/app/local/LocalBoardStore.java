package app.local;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.meet3.ResultListener;
import session.ServiceLocator;

/**
 * Boards kept only on this device, not yet synced to the server.
 */
public class LocalBoardStore {

    /**
     * Removes the local board with the given local id from the device.
     */
    public static void delete(String localId, ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("DELETE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(localId);
        ServiceLocator.getSdkApi().sendRequest(request, (response, requestId) -> {
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                callback.onSuccess(null);
            } else {
                callback.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }
}
