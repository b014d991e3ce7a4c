package app.util6;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.meet3.ResultListener;
import session.ServiceLocator;

/**
 * Board requests made for the current user.
 */
public class ContactRequest {

    /**
     * Syncs a board kept only on this device to the server; the listener gets the server's board id.
     */
    public static void syncLocalBoard(String boardId, ResultListener<String> callback) {
        ApiRequest request = new ApiRequest("SYNC_LOCAL_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(boardId);
        ServiceLocator.getSdkApi().sendRequest(request, (response, requestId) -> {
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                callback.onSuccess(response.getData() == null ? null : response.getData().getString("board_id"));
            } else {
                callback.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }
}
