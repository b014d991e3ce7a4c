package app.util6;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.meet3.ResultListener;
import app.model.UserProfile;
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
        send(request, callback);
    }

    /**
     * Opens a conversation with the user (a direct one when asked); the listener gets its board id.
     */
    public static void createDirectConversation(UserProfile user, boolean isLocal, boolean direct, ResultListener<String> callback) {
        ApiRequest request = new ApiRequest("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("user_id", user.getUserId());
        request.putData("is_local", isLocal);
        request.putData("is_direct", direct);
        send(request, callback);
    }

    public static void createConversation(UserProfile user, ResultListener<String> callback) {
        createDirectConversation(user, true, false, callback);
    }

    /**
     * Opens a live chat with the contact; the listener gets the chat's board id.
     */
    public static void requestChannelId(ResultListener<String> callback, String name, String contactId) {
        ApiRequest request = new ApiRequest("ACD_SR_CREATE");
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("name", name);
        request.putData("contact_id", contactId);
        send(request, callback);
    }

    private static void send(ApiRequest request, ResultListener<String> callback) {
        ServiceLocator.getSdkApi().sendRequest(request, (response, requestId) -> {
            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                callback.onSuccess(response.getData() == null ? null : response.getData().getString("board_id"));
            } else {
                callback.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }
}
