/*
 * Fetches and caches organization data for the signed-in user's domain. This covers group info
 * read through an SDK-proxied HTTP POST, the app config, SSO settings, and office hours parsed
 * from the group's JSON. The constructor fetches at once if SessionManager is connected; otherwise
 * a connection listener runs the same fetches on the first connect and then removes itself.
 * retrieveGroupForDomain keeps a per-domain map. For the current domain it merges concurrent calls
 * into one request, whose result goes to every queued listener and refreshes groupCache with a
 * timestamp. getGroup prefers the org set from an id, then the cached group (refreshing it in the
 * background after a day), then an empty OrgConfig.
 */
package app.sync;

import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.BinderSdkApi;

import api.json.ApiRequest;
import api.json.JsonData;
import api.json.JsonResponse;

import model.AppConfig;
import app.model.GroupInfo;
import app.model.Member;
import app.model.UserSession;
import app.model.OrgConfig;
import app.model.SsoOption;
import app.model.UserProfile;

import schedule.OfficeHour;
import schedule.SpecialHour;

import app.meet3.AppConfigInteractor;
import app.meet3.AppConfigInteractorImpl;
import app.meet3.AuthApiClient;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import androidx.collection.ArrayMap;

/**
 * The model object to make group related operations
 */
public final class GroupManager {
    private static final String TAG = "h";
    /**
     * Last group fetched for domainUrl. Together with lastFetchTime it decides expiry.
     */
    private volatile GroupInfo groupCache;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at the last successful current-domain fetch; 0
     * before any.
     */
    private volatile long lastFetchTime = 0;
    /**
     * True while a current-domain request is in flight; later callers only queue their listener.
     */
    private volatile boolean requesting = false;
    /**
     * Listeners waiting on the in-flight current-domain request. The list is emptied after success
     * or error.
     */
    private final ArrayList<ResultListener<OrgConfig>> pendingCallbacks = new ArrayList<>();
    /**
     * Results keyed by normalized domain, with the scheme included. Entries are only added in this
     * class.
     */
    private final ArrayMap<String, OrgConfig> groupCacheByDomain = new ArrayMap<>(8);
    /**
     * SsoOption cached after the first successful retrieveSettings. It stays null after errors, so
     * later calls retry.
     */
    private SsoOption settings;
    private AppConfig appConfig;
    private final BinderSdkApi client;
    private final String domainUrl;
    private final AppConfigInteractor appConfigService;
    /**
     * Org built from an explicit id (the constructor's orgId or setGroupId). Null when none was
     * given or after release().
     */
    private OrgConfig group;

    /**
     * Cached lookup: a domain already in the map is answered without a request.
     */
    public void fetchOrgConfig(String domain, ResultListener<OrgConfig> listener) {
        retrieveGroupUsingCache(domain, listener);
    }

    /**
     * Always goes to the server, adapting the result to the other callback type. callback must be
     * non-null.
     */
    public void queryOrgConfig(String domain, app.meet3.ResultCallback<OrgConfig> callback) {
        retrieveGroupNoCache(domain, new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onError2(errorCode, message);
            }
        });
    }

    public void fetchOrgConfig(ResultListener<OrgConfig> listener) {
        retrieveCurrentGroup(listener);
    }

    /**
     * An empty orgId leaves group null. The app config is then loaded with the webapp id of the
     * group fetched from the server instead.
     */
    GroupManager(BinderSdkApi client, String domain, String orgId) {
        Log.d(TAG, "GroupManager(), domainUrl={}, groupId={}", domain, orgId);
        this.client = client;
        this.domainUrl = domain;
        this.appConfigService = new AppConfigInteractorImpl();
        if (TextUtils.isEmpty(orgId)) {
            this.group = null;
        } else {
            this.group = new OrgConfig(client, orgId, true);
        }

        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isConnected()) {
            if (group != null) {
                retrieveAppConfig2(group.getWebappId(), null /* listener */);
            }
            retrieveCurrentGroup(new ResultListener<OrgConfig>() {
                @Override
                public void onSuccess(OrgConfig result) {
                    // group is read when the fetch finishes, so a setGroupId call made meanwhile
                    // skips this second app config load.
                    if (GroupManager.this.group == null) {
                        retrieveAppConfig2(result.getWebappId(), null /* listener */);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {}
            });

            retrieveSettings(null /* listener */);
        } else {
            // Offline: the same three fetches are deferred to connectionListener.
            sessionManager.addConnectionListener(connectionListener);
        }
    }

    /**
     * POSTs to domain + "/group" and expects {"object":{"group":{...}}}. For example,
     * {"object":{}} yields onError2(-1, "group field not found"). Any exception while parsing or
     * building the GroupInfo yields onError2(-1, "body is not JSON").
     */
    private void retrieveGroup2(final String domainUrl, final ResultListener<GroupInfo> listener) {
        sendHttpRequest(domainUrl + "/group", new ResultListener<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject jobject = new JSONObject(data);
                    JSONObject jobjObj = jobject.optJSONObject("object");
                    if (jobjObj == null) {
                        listener.onError2(-1, "object field not found");
                        return;
                    }

                    JSONObject jobjGroup = jobjObj.optJSONObject("group");
                    if (jobjGroup == null) {
                        listener.onError2(-1, "group field not found");
                        return;
                    }

                    GroupInfo groupInfo = new GroupInfo(client, domainUrl, jobjGroup);
                    listener.onSuccess(groupInfo);
                    Log.d(TAG, "retrieveGroup({}), data received.", domainUrl);
                } catch (Exception exception) {
                    listener.onError2(-1, "body is not JSON");
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                listener.onError2(errorCode, message);
            }
        });
    }

    /**
     * Wraps the URL in a SEND_HTTP_REQUEST SDK request with a random request id, the profile title
     * as object id, and a fixed GROUP_REQUEST_READ payload. The SDK's ErrorListener.onError is the
     * single response handler for success and failure alike. On success the response data's
     * "content" string is passed on, or null when there is no data.
     */
    private void sendHttpRequest(String url, ResultListener<String> listener) {
        ApiRequest request = new ApiRequest("SEND_HTTP_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());

        request.putData("method", "POST");
        request.putData("url", url);
        request.putData("payload", "{\"type\":\"GROUP_REQUEST_READ\"}");

        Log.d(TAG, "sendHttpRequest: req={}", request);
        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorDescription) {
                Log.d(TAG, "sendHttpRequest: resp received");
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    String result = data != null ? data.getString("content") : null;
                    listener.onSuccess(result);
                } else {
                    listener.onError2(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * On success the config is stored in appConfig before the optional listener runs. An error
     * keeps any earlier appConfig.
     */
    public void retrieveAppConfig2(String webAppId, ResultListener<AppConfig> listener) {
        Log.d(TAG, "retrieveAppConfig(), webAppId={}", webAppId);
        appConfigService.fetchAppConfig2(webAppId, new ResultListener<AppConfig>() {
            @Override
            public void onSuccess(AppConfig result) {
                Log.d(TAG, "retrieveAppConfig() onCompleted, config={}", result);
                appConfig = result;
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "retrieveAppConfig() onError, errorCode={}, message={}",
                        errorCode, message);
                if (listener != null) {
                    listener.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Gets the group info for a specified domain.
     *
     * @param domain  the domain url; "https://" is prepended when it has no scheme.
     * @param useMemCache whether to use memory cache.
     * @param listener the result callback, success = group info, fail = error code 3000 for an empty domain or no network
     */
    public void retrieveGroupForDomain(String domain, boolean useMemCache,
                                       final ResultListener<OrgConfig> listener) {
        if (!TextUtils.isEmpty(domain) && !domain.startsWith("http")) {
            domain = "https://" + domain;
        }

        if (TextUtils.isEmpty(domain)) {
            if (listener != null) {
                listener.onError2(3000, "Domain url is null");
            }
            return;
        }

        final String key = domain;

        // A cached lookup with a null listener returns at once and fetches nothing, because there
        // is nobody to deliver to.
        if (useMemCache) {
            if (listener == null) {
                return;
            }
            OrgConfig result = groupCacheByDomain.get(key);
            if (result != null) {
                Log.d(TAG, "retrieveGroup, use cache instead");
                listener.onSuccess(result);
                return;
            }
        }

        // The network check comes after the cache check, so cached domains still answer while
        // offline.
        NetworkNotifier notifier = NetworkNotifier.getInstance();
        if (notifier.getNetworkType() == BinderSdkApi.NetworkType.NONE) {
            Log.d(TAG, "retrieveGroup, network disconnected: aborted");
            if (listener != null) {
                listener.onError2(3000, "network disconnected");
            }
            return;
        }

        // Compares the normalized domain with domainUrl exactly. Merging and groupCache updates
        // therefore apply only when domainUrl starts with "http" and matches character for
        // character.
        final boolean isCurrentDomain = domain.equals(domainUrl);
        if (isCurrentDomain) {
            if (listener != null) {
                // The listener is queued before the in-flight check. For example, two calls in a
                // row send one request, and both listeners get its result.
                pendingCallbacks.add(listener);
            }
            if (requesting) {
                Log.d(TAG, "retrieveGroup, already requesting {}", pendingCallbacks.size());
                return;
            }

            requesting = true;
        }

        Log.d(TAG, "retrieveGroup, domain={}", domain);
        final ResultListener<OrgConfig> callback = listener;
        retrieveGroup2(domain, new ResultListener<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo result) {
                // Every successful domain is cached in the map, current or not.
                groupCacheByDomain.put(key, result);

                if (isCurrentDomain) {
                    groupCache = result;
                    // Stamping the time here restarts the 24-hour expiry window checked by
                    // isCacheExpired.
                    lastFetchTime = SystemClock.elapsedRealtime();

                    // All queued listeners are notified before the queue is cleared and requesting
                    // is reset. A new call only starts a fresh request after this.
                    for (final ResultListener<OrgConfig> resultListener : pendingCallbacks) {
                        resultListener.onSuccess(result);
                    }
                    pendingCallbacks.clear();
                    requesting = false;
                } else {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // On failure groupCache and lastFetchTime are left unchanged, so getGroup keeps
                // returning any older group.
                if (isCurrentDomain) {
                    for (final ResultListener<OrgConfig> resultListener : pendingCallbacks) {
                        resultListener.onError2(errorCode, message);
                    }
                    pendingCallbacks.clear();
                    requesting = false;
                } else {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Reads the field once into a local. A cached value is returned with no request; otherwise
     * AuthApiClient is asked and the result is cached on success.
     */
    public void retrieveSettings(final ResultListener<SsoOption> listener) {
        final SsoOption settings = this.settings;
        if (settings != null) {
            if (listener != null) {
                listener.onSuccess(settings);
            }
            return;
        }
        new AuthApiClient().getCurrentUser(new ResultListener<SsoOption>() {
            @Override
            public void onSuccess(SsoOption result) {
                GroupManager.this.settings = result;
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (listener != null) {
                    listener.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Empty email or phone values are left out, but both off flags are always sent. For example,
     * email "" with emailOff true sends only email_off true for email. userProfile must be
     * non-null.
     */
    public void updateUserEmailOrPhone(UserProfile userProfile, String email,
                                       boolean emailOff, String phoneNum, boolean smsOff, ResultListener<Void> listener) {
        ApiRequest request = new ApiRequest("UPDATE_MEMBER_EMAIL_PHONE");
        request.setRequestId(UUID.randomUUID().toString());

        request.setObjectId(MyProfileInteractorImpl.getInstance().getTitle());

        request.putData("user_id", userProfile.getUserId());

        if (!TextUtils.isEmpty(email)) {
            request.putData("email", email);
        }
        request.putData("email_off", emailOff);

        if (!TextUtils.isEmpty(phoneNum)) {
            request.putData("phone_number", phoneNum);
        }
        request.putData("sms_off", smsOff);

        Log.d(TAG, "updateUserEmailOrPhoneNum: req={}", request);
        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorDescription) {
                Log.d(TAG, "updateUserEmailOrPhoneNum: response={}", response);
                if (response.isSuccess()) {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Disconnect notifications do nothing. On the first connect the listener removes itself, then
     * runs the constructor's fetches: app config, current group, settings.
     */
    private final SessionManager.ConnectionListener connectionListener = new SessionManager.ConnectionListener() {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (connected) {
                SessionManager.getInstance().removeConnectionListener(connectionListener);
                if (group != null) {
                    retrieveAppConfig2(group.getWebappId(), null);
                }
                retrieveCurrentGroup(new ResultListener<OrgConfig>() {
                    @Override
                    public void onSuccess(OrgConfig result) {
                        if (group == null) {
                            retrieveAppConfig2(result.getWebappId(), null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {}
                });
                retrieveSettings(null);
            }
        }
    };

    /**
     * Removes the connection listener and releases the explicit org. groupCache is not cleared, so
     * getGroup can still return the fetched group afterwards.
     */
    void release() {
        SessionManager.getInstance().removeConnectionListener(connectionListener);
        if (group != null) {
            group.release();
            group = null;
        }
    }

    /**
     * Until retrieveAppConfig2 succeeds, every call returns a new default AppConfig.
     */
    public AppConfig getAppConfig() {
        if (appConfig != null) {
            return appConfig;
        }
        return new AppConfig("", "", "", true);
    }

    /**
     * Returns the explicit org first, then the cached group, then a new empty OrgConfig. An
     * expired cache starts a refresh with no listener and still returns the stale group right
     * away; for example, one fetched 25 hours ago is returned while the refresh runs.
     */
    public OrgConfig getGroup() {
        OrgConfig org = group;
        if (org != null) {
            return org;
        }
        GroupInfo cache = groupCache;
        if (cache != null) {
            if (isCacheExpired()) {
                retrieveGroupForDomain(domainUrl, false /* useMemCache */, null /* listener */);
            }
            return cache;
        }
        return new OrgConfig(client, "");
    }

    public OrgConfig getOrgConfig() {
        return getGroup();
    }

    /**
     * Sends READ_ORG_BY_DOMAIN with the domain as given, with no scheme normalization. An empty
     * domain omits the field. A successful response without data yields an OrgConfig with an empty
     * id.
     */
    public void fetchOrgByDomain(String domain, final ResultListener<OrgConfig> listener) {
        Log.d(TAG, "getGroupObject(), domain={}", domain);
        ApiRequest request = new ApiRequest("READ_ORG_BY_DOMAIN");
        request.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(domain)) {
            request.putData("domain", domain);
        }

        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorDescription) {
                Log.d(TAG, "getGroupObject(), response={}", response.toString());
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String id = data.getString("org_id");
                        OrgConfig orgConfig = new OrgConfig(client, id);
                        if (listener != null) {
                            listener.onSuccess(orgConfig);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSuccess(new OrgConfig(client, ""));
                        }
                    }

                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Parses the "weekdays" array from the group's office-hour JSON into one OfficeHour per
     * element. Missing keys fall back to optString's "" and optBoolean's false, so an element
     * without "is_close" counts as open. Empty text, a missing array or malformed JSON gives an
     * empty list.
     */
    public List<OfficeHour> getOfficeHours() {
        String officeHour = getGroup().getOfficeHour();
        if (!TextUtils.isEmpty(officeHour)) {
            try {
                JSONObject root = new JSONObject(officeHour);
                List<OfficeHour> officeHours = new ArrayList<>(7);
                JSONArray weekdays = root.optJSONArray("weekdays");
                Log.d(TAG, "getOfficeHours: weekDays={}", weekdays);
                if (weekdays != null) {
                    for (int i = 0; i < weekdays.length(); i++) {
                        OfficeHour hour = new OfficeHour();
                        JSONObject obj = weekdays.optJSONObject(i);
                        hour.setDayOfWeek(obj.optString("day_of_week"));
                        hour.setClosed(obj.optBoolean("is_close"));
                        hour.setStartTime(obj.optString("start_time"));
                        hour.setEndTime(obj.optString("end_time"));
                        officeHours.add(hour);
                    }
                    return officeHours;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Reads "special_days" from the same office-hour JSON as getOfficeHours. Elements whose date
     * is the string "0" are skipped; for example, a two-element array with one such date yields a
     * single SpecialHour.
     */
    public List<SpecialHour> getSpecialHours() {
        String officeHour = getGroup().getOfficeHour();
        if (!TextUtils.isEmpty(officeHour)) {
            try {
                JSONObject root = new JSONObject(officeHour);
                List<SpecialHour> specialHours = new ArrayList<>(7);
                JSONArray specialDays = root.optJSONArray("special_days");
                Log.d(TAG, "getSpecialHours: specialDays={}", specialDays);
                if (specialDays != null) {
                    for (int i = 0; i < specialDays.length(); i++) {
                        JSONObject obj = specialDays.optJSONObject(i);
                        String date = obj.optString("date");
                        if ("0".equals(date)) {
                            continue;
                        }
                        SpecialHour hour = new SpecialHour();
                        hour.setDate(date);
                        hour.setClosed(obj.optBoolean("is_close"));
                        hour.setStartTime(obj.optString("start_time"));
                        hour.setEndTime(obj.optString("end_time"));
                        specialHours.add(hour);
                    }
                    return specialHours;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns the org config, like getGroup. The SsoOption settings come from getSsoOption.
     */
    public OrgConfig getSettings() {
        return getGroup();
    }

    /**
     * Reads the status for the current org id. status starts at 0, so missing data or a value
     * Integer.valueOf cannot parse is still reported as onSuccess(0).
     */
    public void readOfficeHourStatus2(final ResultListener<Integer> listener) {
        Log.d(TAG, "readOfficeHourStatus: ");
        ApiRequest request = new ApiRequest("READ_OFFICE_HOUR");
        request.setRequestId(UUID.randomUUID().toString());

        OrgConfig org = getGroup();
        if (org != null) {
            request.setObjectId(org.getOrgId());
        }
        Log.d(TAG, "readOfficeHourStatus: req={}", request);
        client.sendRequest(request, new BinderSdkApi.ErrorListener() {
            @Override
            public void onError(JsonResponse response, String errorDescription) {
                Log.d(TAG, "readOfficeHourStatus(), response={}", response.toString());
                int status = 0;
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    if (data != null) {
                        try {
                            status = Integer.valueOf(data.getString("status"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }

                    if (listener != null) {
                        listener.onSuccess(status);
                    }
                } else {
                    if (listener != null) {
                        listener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    public void setGroupId(String groupId) {
        // A non-empty id other than the group's moves the group to that org (the previous one is
        // released); the same id or an empty one changes nothing.
        if (!TextUtils.isEmpty(groupId) && (group == null || !groupId.equals(group.getOrgId()))) {
            if (group != null) {
                group.release();
            }
            group = new OrgConfig(client, groupId, true);
        }
    }

    /**
     * Expired once 24 hours of elapsedRealtime have passed since the last fetch. For example, a
     * lastFetchTime of 1000 expires at 86,401,000. Never expired while there is no cached group.
     */
    private boolean isCacheExpired() {
        return groupCache != null && SystemClock.elapsedRealtime() - lastFetchTime >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Get a organization with specified domain.
     *
     * @param domain   the domain url, e.g. https://example.com
     * @param listener the result callback
     */
    public void retrieveGroupUsingCache(String domain, ResultListener<OrgConfig> listener) {
        retrieveGroupForDomain(domain, true /* useMemCache */, listener);
    }

    /**
     * Get organization of current signed user.
     *
     * @param listener the result callback
     */
    public void retrieveCurrentGroup(ResultListener<OrgConfig> listener) {
        // The map entry carries no age, so this is where the one-day limit applies. An expired
        // cache bypasses the map and forces a fetch.
        final boolean expired = isCacheExpired();
        retrieveGroupForDomain(domainUrl, !expired /* useMemCache */, listener);
    }

    /**
     * Uses domainUrl exactly as passed to the constructor.
     */
    public void retrieveGroupObject(final ResultListener<OrgConfig> listener) {
        fetchOrgByDomain(domainUrl, listener);
    }

    /**
     * True if either an explicit org or a fetched group is available.
     */
    public boolean hasGroup() {
        return group != null || groupCache != null;
    }

    public boolean hasSettings() {
        return settings != null;
    }

    /**
     * Gets the group info for a specified domain. the result from server always.
     *
     * @param domain   the domain url; "https://" is prepended when it has no scheme.
     * @param listener the result callback, success = group info, fail = error code 3000 for an empty domain or no network
     */
    public void retrieveGroupNoCache(String domain, ResultListener<OrgConfig> listener) {
        // Skips the map but still updates it and merges current-domain calls.
        retrieveGroupForDomain(domain, false /* useMemCache */, listener);
    }

    /**
     * Get a organization of current signed user from server always.
     *
     * @param listener the result callback
     */
    public void retrieveCurrentGroupNoCache(ResultListener<OrgConfig> listener) {
        retrieveGroupForDomain(domainUrl, false /* useMemCache */, listener);
    }

    /**
     * The current user comes from the profile interactor's config, not from the group data here.
     */
    public Member getCurrentUser() {
        return MyProfileInteractorImpl.getInstance().getConfig();
    }

    public String getUserName() {
        return getCurrentUser().getName();
    }

    /**
     * Builds a new UserSession from the current user's object id on every call.
     */
    public UserSession getUserSession() {
        return new UserSession(getCurrentUser().getObjectId());
    }

    /**
     * Null until retrieveSettings has succeeded once.
     */
    public SsoOption getSsoOption() {
        return settings;
    }
}
