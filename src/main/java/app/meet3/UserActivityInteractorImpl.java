/*
 * Reports one user activity to the server as a POST_USER_ACTIVITY request, then relays success or
 * error to the callback. The request carries the fixed platform Android, the group and type ids,
 * the client IP, and the board and account ids when they are given. The detail string lands in a
 * field chosen by the action type.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class UserActivityInteractorImpl implements AccountOperation {
    private static final String TAG = "k";

    private BinderSdkApi sdk = ServiceLocator.getSdk();

    @Override
    public void addAccountWithCredentials(final String accountId,
                                          String actionGroupId,
                                          String actionTypeId,
                                          String clientIp,
                                          String boardId,
                                          String detail,
                                          final ResultListener<Void> callback) {
        ApiRequest request = new ApiRequest("POST_USER_ACTIVITY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());

        request.putData("action_group_id", actionGroupId);
        request.putData("action_type_id", actionTypeId);
        request.putData("platform", "Android");
        request.putData("client_ip", clientIp);

        // TextUtils.isEmpty treats null and empty alike, so either one leaves the field out.
        if (!TextUtils.isEmpty(boardId)) {
            request.putData("board_id", boardId);
        }
        if (!TextUtils.isEmpty(accountId)) {
            request.putData("account_id", accountId);
        }
        if (TextUtils.equals(actionTypeId, "TO_DO_CREATED")) {
            request.putData("todo_name", detail);
        } else if (TextUtils.equals(actionTypeId, "TRANSACTION_CREATED")) {
            try {
                Integer value = Integer.valueOf(detail);
                request.putData("transaction_sequence", value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            request.putData("detail", detail);
        }

        Log.i(TAG, "subscribe: req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String content) {
                // The reply's status, not the listener's name, decides between onSuccess(null) and
                // onError2.
                if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                    callback.onSuccess(null);
                } else {
                    callback.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void cancel() {

    }
}
