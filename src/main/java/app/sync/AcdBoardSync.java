/*
 * Caches the current user's binder list under the acd_boards key, building each UserBinder from
 * just the user ID and the item's id field. It applies incremental ADD, UPDATE and DELETE changes
 * to that list. It also sends a leave-message request for a binder and reports the server's answer
 * to a listener.
 */
package app.sync;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.model.UserBinder;

import app.sdk.BinderSdkApi;

import app.meet3.ResultListener;

public final class AcdBoardSync extends ListCache<UserBinder> {

    private BinderSdkApi client2;

    /**
     * The same client backs the inherited cache and is kept to send leave-message requests.
     */
    public AcdBoardSync(BinderSdkApi apiClient) {
        super(apiClient, apiClient.getUserId(), "acd_boards");
        client2 = apiClient;
    }

    @Override
    protected Collection<UserBinder> parseItems(Collection<JsonData> response) {
        Collection<UserBinder> binders = new ArrayList<>();
        for (JsonData element : response) {
            String binderId = element.getString("id");
            UserBinder binder = new UserBinder(userId, binderId);
            binders.add(binder);
        }
        return binders;
    }

    @Override
    protected void applyUpdates(Collection<JsonData> updates,
                                Collection<UserBinder> added,
                                Collection<UserBinder> updated,
                                Collection<UserBinder> deleted) {
        for (JsonData json : updates) {
            String boardId = json.getString("id");
            UserBinder binder = new UserBinder(userId, boardId);
            String op = json.getString("operation");
            // ADD and UPDATE are handled alike: an item already present per UserBinder.equals is
            // reported as updated, otherwise it is appended and reported as added. So an UPDATE
            // for an unknown ID adds it. Operations other than these three are ignored.
            if ("ADD".equals(op) || "UPDATE".equals(op)) {
                if (items.contains(binder)) {
                    updated.add(binder);
                } else {
                    items.add(binder);
                    added.add(binder);
                }
            } else if ("DELETE".equals(op)) {
                // Every equal item is removed and reported, not only the first. A DELETE for an
                // unknown ID changes nothing.
                Iterator<UserBinder> it = items.iterator();
                while (it.hasNext()) {
                    UserBinder item = it.next();
                    if (binder.equals(item)) {
                        it.remove();
                        deleted.add(item);
                    }
                }
            }
        }
    }

    /**
     * Sends leave message.
     *
     * @param binderId       The binder ID.
     * @param todoSequence   The todo sequence number.
     * @param routingChannel The communication channel for the leave message.
     * @param listener       The response listener.
     */
    public void leaveMessage(String binderId, long todoSequence, long routingChannel,
                             final ResultListener<JsonResponse> listener) {
        final ApiRequest req = new ApiRequest("ACD_SR_LEAVE_MESSAGE");
        // Each request gets a fresh random UUID as its ID.
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("temp_board_id", binderId);
        req.putData("todo_sequence", todoSequence);
        req.putData("routing_channel", routingChannel);
        Log.i("ACDManager", "leaveMessage req={}", req);
        client2.sendRequest(req, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String error) {
                Log.i("ACDManager", "leaveMessage response={}", response);
                // The response arrives through the error callback for both outcomes, so isSuccess
                // decides the path. Failures pass the server's code and description to the
                // listener.
                if (response.isSuccess()) {
                    listener.onSuccess(response);
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
