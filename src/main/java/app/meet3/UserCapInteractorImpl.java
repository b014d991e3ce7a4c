/*
 * Keeps capability values from the server in two maps, one for the user and one for the current
 * session, and answers reads from them. fetchUserCap2 fills the user map, while
 * fetchSessionOwnerCap2 either fills the session map or makes it share the user map.
 * handleCapResponse writes the same fixed set of keys in both cases. Both maps start empty, so
 * reads return defaults until a fetch has succeeded.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;
import app.sdk.BinderSdkApi;
import session.ServiceLocator;

public class UserCapInteractorImpl implements UserCapInteractor {
    private static final String TAG = "o6";

    private BinderSdkApi sdk = ServiceLocator.getSdk();

    /**
     * Written only by fetchUserCap2 replies, because session fetches capture their own map before
     * sending.
     */
    private final Map<String, Object> userCap = new HashMap<String, Object>();

    /**
     * Either a separate map or the very same object as userCap after a local fetch. Values persist
     * across fetches because handleCapResponse overwrites keys without clearing the map.
     */
    private Map<String, Object> sessionCap = new HashMap<String, Object>();

    @Override
    public long getLongCap(int capType, String capName, long defaultValue) {
        // type 1 always reads the user's own caps
        Map<String, Object> targetCap = (capType != 1
                && !sessionCap.isEmpty()) ? sessionCap : userCap;
        // Example: capType 2 with an empty session map reads userCap; once the session map holds
        // any entry, it reads sessionCap.
        Object obj = targetCap.get(capName);
        // Boolean capabilities are stored as 1L or 0L so they read here. A missing key, or a value
        // that is not a Long such as the file type list, yields defaultValue.
        return (obj instanceof Long) ? (Long) obj : defaultValue;
    }

    @Override
    public List<String> getListCap(int capType, String capName) {
        Map<String, Object> targetCap = (capType != 1
                && !sessionCap.isEmpty()) ? sessionCap : userCap;
        Object obj = targetCap.get(capName);
        // A list is returned as is only when it is non-empty and its first element is a String.
        // Otherwise, including for an empty stored list, a new empty list comes back, so the
        // result is never null.
        if (obj instanceof List) {
            List list = (List) obj;
            if (!list.isEmpty()) {
                Object firstObj = list.get(0);
                if (firstObj instanceof String) {
                    return list;
                }
            }
        }
        return new ArrayList<>(0);
    }

    @Override
    public void fetchSessionOwnerCap2(String ownerKey, String password, boolean fromLocal, final ResultCallback<Void> callback) {
        // An empty key returns after a warning without calling the callback.
        if (TextUtils.isEmpty(ownerKey)) {
            Log.w(TAG, "fetchSessionOwnerCap(), <sessionKey> cannot be empty!");
            return;
        }

        Log.i(TAG, "fetchSessionOwnerCap: useLocal={}", fromLocal);
        if (fromLocal) {
            // Aliases the maps rather than copying, so later fetchUserCap2 replies show up in
            // session reads too. The callback succeeds at once and no request is sent.
            sessionCap = userCap;
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            // Breaks the alias before a remote fetch so that session values are not written into
            // userCap.
            if (sessionCap == userCap) {
                sessionCap = new HashMap<String, Object>();
            }
            final Map<String, Object> targetCap = sessionCap;
            ApiRequest request = new ApiRequest("GET_MEET_OWNER_USER_CAP");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(sdk.getUserId());
            request.putData("session_key", ownerKey);

            if (!TextUtils.isEmpty(password)) {
                request.putData("password", password);
            }
            Log.i(TAG, "fetchSessionOwnerCap(), sessionKey={}", ownerKey);
            sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
                @Override
                public void onError(JsonResponse response, String content) {
                    // Writes into the session map that was current when the request was sent,
                    // never into userCap.
                    handleCapResponse(response, targetCap, callback);
                }
            });
        }
    }

    @Override
    public void fetchUserCap2(final ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("GET_USER_CAP");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdk.getUserId());
        Log.i(TAG, "fetchUserCap(), req={}", request);
        sdk.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String content) {
                handleCapResponse(response, userCap, callback);
            }
        });
    }

    protected void handleCapResponse(JsonResponse response, Map<String, Object> cap, ResultCallback<Void> callback) {
        if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
            JsonData payload = response.getData();
            if (payload != null) {
                JsonData user_cap = payload.getObject("user_cap");
                if (user_cap != null) {
                    // Each boolean capability becomes 1L or 0L so that getLongCap can read it like
                    // the numeric ones.
                    cap.put("board_history_max", user_cap.getLong("board_history_max"));
                    cap.put("allow_meet_voip", user_cap.getBoolean("allow_meet_voip") ? 1L : 0L);
                    cap.put("allow_meet_telephony", user_cap.getBoolean("allow_meet_telephony") ? 1L : 0L);

                    cap.put("team_members_max", user_cap.getLong("team_members_max"));
                    cap.put("user_boards_max", user_cap.getLong("user_boards_max"));
                    cap.put("board_users_max", user_cap.getLong("board_users_max"));
                    cap.put("board_pages_max", user_cap.getLong("board_pages_max"));
                    cap.put("session_users_max", user_cap.getLong("session_users_max"));
                    cap.put("user_cloud_max", user_cap.getLong("user_cloud_max"));
                    cap.put("monthly_upload_max", user_cap.getLong("monthly_upload_max"));
                    cap.put("monthly_upload_current", user_cap.getLong("monthly_upload_current"));
                    cap.put("monthly_upload_time_left", user_cap.getLong("monthly_upload_time_left"));
                    cap.put("client_max_body_size", user_cap.getLong("client_max_body_size"));
                    cap.put("meet_duration_max", user_cap.getLong("meet_duration_max"));
                    cap.put("allow_meet_recording", user_cap.getBoolean("allow_meet_recording") ? 1L : 0L);
                    cap.put("user_agent_max", user_cap.getLong("user_agent_max"));
                    cap.put("require_domain_suffix", user_cap.getBoolean("require_domain_suffix") ? 1L : 0L);
                    cap.put("group_boards_max", user_cap.getLong("group_boards_max"));
                    cap.put("client_allowed_file_types", user_cap.getStringList("client_allowed_file_types"));
                }
            }

            // A success without data or without user_cap still reports onSuccess and leaves the
            // map unchanged.
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Private, so the only instance is the one returned by getInstance.
     */
    private UserCapInteractorImpl() {
    }

    public static UserCapInteractor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created when InstanceHolder is first used, and JVM class
     * initialization runs that only once.
     */
    private static class InstanceHolder {
        public static final UserCapInteractor INSTANCE = new UserCapInteractorImpl();
    }

    @Override
    public void fetchSessionCap(String ownerKey, ResultCallback<Void> callback) {
        // Always a remote fetch, sent without a password.
        fetchSessionOwnerCap2(ownerKey, null, false, callback);
    }
}
