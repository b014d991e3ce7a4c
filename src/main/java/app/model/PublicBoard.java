/*
 * A user binder for an organization's public board. It reads ownership from its own field and
 * always reports itself as an org public board. Marking it read sends an update request through
 * the shared store, then reports the result to an optional listener.
 */
package app.model;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import app.meet3.ResultListener;

/**
 * A PublicBoard entity which provides
 * all the PublicBoard attributes.
 */
public class PublicBoard extends UserBinder {

    /**
     * Maps the source's object id to the user id and its id to the group id, in that order.
     */
    public static PublicBoard fromBoard(UserBoard userBoard) {
        return new PublicBoard(userBoard.getObjectId(), userBoard.getId());
    }

    public PublicBoard(String userId, String groupId) {
        super(userId, groupId);
    }

    /**
     * Gets whether the current client user is the owner.
     */
    @Override
    public boolean isOwner() {
        // Read from "is_board_owner" instead of the inherited owner check.
        return getBoolean("is_board_owner");
    }

    @Override
    public boolean isOrgPublicBoard(){
        return true;
    }

    /**
     * Resets the accessed time of this board for current client user.
     *
     * @param callback ResultListener<Void>
     */
    @Override
    public void markAsRead3(final ResultListener<Void> callback) {
        // The request targets the current user's object (store.getUserId()) with this board as the
        // item, and sets accessed_time to 0 to reset it.
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(store.getUserId());
        request.setItemId(getId());
        request.putData("accessed_time", 0L);

        store.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorMessage) {
                // This one handler branches on the response status. SUCCESS calls onSuccess(null),
                // and any other status forwards the error code and description to onError2.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    // A null callback is allowed; the request is still sent and the result is
                    // dropped.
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
}
