package app.local;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.meet3.ResultListener;
import session.ServiceLocator;

/**
 * Boards kept only on this device (not yet synced to the server), addressed by their local id,
 * the board's client uuid.
 */
public final class LocalBoardStore {

    private LocalBoardStore() {
    }

    /**
     * Deletes a local board from the device; the listener is told once the SDK has removed it.
     */
    public static void delete(String localId, ResultListener<Void> listener) {
        ApiRequest request = new ApiRequest("DELETE_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("client_uuid", localId);
        ServiceLocator.getSdkApi().sendRequest(request, (response, requestId) -> {
            if (listener == null) {
                return;
            }
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                listener.onSuccess(null);
            } else {
                listener.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }
}
