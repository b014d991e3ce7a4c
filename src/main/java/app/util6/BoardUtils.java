/*
 * Decides whether default notification settings may be applied to a board, and looks up a board by
 * its binder id through the SDK. The eligibility check is pure and synchronous: it rules out
 * several board kinds, two of them found by scanning the board's key/value tags. The lookup checks
 * its input, sends a request through the SDK returned by ServiceLocator, and returns at once. The
 * answer later reaches the caller's listener through onQueryBoardResponse.
 */
package app.util6;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import app.model.BinderEntity;
import app.model.KeyValueEntry;
import app.model.UserBoard;

import app.meet3.ResultListener;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import app.sdk.BinderSdkApi;

import session.ServiceLocator;

public class BoardUtils {

    /**
     * Returns true only for a non-null board that is not meet, ACD, SR, generic channel, quick
     * link or social (a non-zero social type). The checks run in this order, and the first match
     * logs and returns false.
     */
    public static boolean canApplyDefaultNotificationSettings(UserBoard binder) {
        if (binder == null) {
            return false;
        }
        // check for meet board
        if (binder.isMeet()) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore meet board");
            return false;
        }

        // check for ACD board
        if (binder.isAcd()) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore ACD board");
            return false;
        }

        // check for SR board
        if (binder.isSr()) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore SR board");
            return false;
        }

        // check for generic or quicklink boards
        if (isGenericChannel(binder) || isQuickLink(binder)) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore subscription board");
            return false;
        }

        // check for social board
        if (binder.getSocialType() != 0) {
            Log.d("CoreSdkUtils", "canApplyDefaultNotificationSettings: ignore social board");
            return false;
        }

        return true;
    }

    /**
     * Looks for a tag with key "API_Is_Generic_Channel" and value exactly "1". A null tag list and
     * null entries are skipped, but binder itself must not be null. A value of "true" does not
     * count here, unlike in isQuickLink.
     */
    public static boolean isGenericChannel(UserBoard binder) {
        List<KeyValueEntry> tagList = binder.getTags();
        if (tagList != null) {
            for (KeyValueEntry entry : tagList) {
                if (entry != null && "API_Is_Generic_Channel".equals(entry.getKey()) && "1".equals(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan for the key "API_IS_QUICK_LINK", accepting "true" or "1". Matching is
     * case-sensitive, so "TRUE" gives false.
     */
    public static boolean isQuickLink(UserBoard binder) {
        List<KeyValueEntry> tagList = binder.getTags();
        if (tagList != null) {
            for (KeyValueEntry entry : tagList) {
                if (entry != null && "API_IS_QUICK_LINK".equals(entry.getKey()) && ("true".equals(entry.getValue()) || "1".equals(entry.getValue()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On success the listener receives a bare UserBoard holding just the id and user id, or null
     * when the response has no id; a success with null still calls onSuccess.
     */
    private static void onQueryBoardResponse(String userId, ResultListener resultCallback, JsonResponse response, String requestId) {

        Log.d("CoreSdkUtils", "queryWithBinderId(), requestId={} response={}", requestId, response);

        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            BinderEntity binder = null;

            JsonData data = response.getData();
            if (data != null) {
                String id = data.getString("id");
                // An empty or missing id leaves binder null, and the listener still gets
                // onSuccess(null).
                if (!TextUtils.isEmpty(id)) {
                    binder = new UserBoard();
                    binder.setId(id);
                    // userId is the id resolved in queryBoardByBinderId, so the board carries the
                    // same object id that was sent in the request.
                    binder.setObjectId(userId);
                }
            }

            if (resultCallback != null) {
                resultCallback.onSuccess(binder);
            }

        } else {
            if (resultCallback != null) {
                resultCallback.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Errors found before sending are reported synchronously through onError2: 400 for an empty
     * binder id and 500 when no SDK is available. Otherwise the method returns right after
     * sending, and the outcome arrives asynchronously. A null listener is allowed at every step.
     */
    public static void queryBoardByBinderId(String binderId, String userId, ResultListener<UserBoard> resultCallback) {

        if (TextUtils.isEmpty(binderId)) {
            Log.w("CoreSdkUtils", "queryWithBinderId(), invalid binder id!");
            if (resultCallback != null) {
                resultCallback.onError2(400, "invalid binder id");
            }
            return;
        }

        BinderSdkApi sdk = ServiceLocator.getSdkApi();
        if (sdk == null) {
            Log.w("CoreSdkUtils", "queryWithBinderId(), invalid core sdk!");
            if (resultCallback != null) {
                resultCallback.onError2(500, "invalid core sdk");
            }
            return;
        }
        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_BOARD_ID");
        // Each call gets a fresh random request id, which comes back with the response and is
        // logged there.
        request.setRequestId(UUID.randomUUID().toString());
        // An empty userId falls back to the SDK's current user. The lambda captures this final
        // value, so the request and the built board use the same id.
        final String uid = TextUtils.isEmpty(userId) ? sdk.getUserId() : userId;
        request.setObjectId(uid);
        request.putData("id", binderId);

        Log.d("CoreSdkUtils", "queryWithBinderId(), req={}", request);

        sdk.sendRequest(request, (response, requestId) -> onQueryBoardResponse(uid, resultCallback, response, requestId));
    }

}
