/*
 * Wraps a BinderSdkApi client to read, watch and update user presence through JSON API requests
 * addressed to the current user's id. Every response that carries contacts goes through
 * parseContacts, which turns each entry into a PresenceData. Pushed updates reach the registered
 * PresenceCallback set through one subscription, which is opened when the first listener is added
 * and left when the last one is removed or release runs; subscriptionId is the state those calls
 * share. fetchPresence falls back to a local-only query when the server query fails, and
 * getPresenceList keeps only entries whose status is 100.
 */
package app.meet3;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import api.json.ApiRequest;
import api.json.JsonResponse;
import api.json.JsonData;
import app.model.UserProfile;
import app.sdk.BinderSdkApi;

public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "x4";
    private final BinderSdkApi client;
    /**
     * Registered listeners. Duplicates are ignored, and the size going from zero to one is what
     * opens a subscription. androidx ArraySet is not synchronized and nothing here locks it.
     */
    private final Set<PresenceCallback> listeners = new androidx.collection.ArraySet<>();
    /**
     * Id of the open subscription, used as both the loadBinder key and the subscribe request id.
     * It is null while no subscription is open.
     */
    private String subscriptionId = null;

    public PresenceInteractorImpl(BinderSdkApi client) {
        this.client = client;
    }

    /**
     * Response handler for getPresenceList. On failure, or with no callback, it returns without
     * notifying anyone. Otherwise it parses the contacts and drops every entry whose status is not
     * 100; for example, statuses [100, 400, 100] leave two entries.
     */
    private void onContactsQueried(ResultListener callback, JsonResponse res, String apiCallId) {
        Log.d(TAG, "queryContacts return " + res.getStatus());
        if (!res.isSuccess() || callback == null) {
            return;
        }
        List<PresenceData> presenceList = parseContacts(res.getData());
        // Removing through the Iterator lets the list shrink while it is walked, without a
        // ConcurrentModificationException.
        Iterator<PresenceData> it = presenceList.iterator();
        while (it.hasNext()) {
            if (it.next().status != 100) {
                it.remove();
            }
        }
        callback.onSuccess(presenceList);
    }

    /**
     * Builds one PresenceData per object in the contacts array, in response order. A null data
     * object yields an empty list rather than null, so callers can always iterate the result.
     */
    private List<PresenceData> parseContacts(JsonData data) {
        List<PresenceData> presenceList = new ArrayList<>();
        if (data != null) {
            List<JsonData> contactList = data.getObjectList("contacts");
            for (JsonData contact : contactList) {
                int status = contact.getInt("presence_status");
                // Status 400 keeps its message under the out-of-office key
                String message = contact.getString(status == 400 ? "ooo_message" : "presence_message");
                String backupPlusId = contact.getString("ooo_backup_user");
                // The backup profile stays null unless an ooo_backup_user id is present and the
                // UserProfile built for it is not disabled. A disabled backup user is dropped, but
                // the rest of the entry is kept.
                UserProfile oooBackupProfile = null;
                if (!TextUtils.isEmpty(backupPlusId)) {
                    UserProfile tmpBackupUser = new UserProfile(this.client.getUserId(), backupPlusId);
                    if (!tmpBackupUser.isDisabled()) {
                        oooBackupProfile = tmpBackupUser;
                    }
                }
                // Missing numeric or boolean fields come back with whatever default the getters of
                // JsonData use.
                presenceList.add(new PresenceData(contact.getString("user_id"), status, contact.getLong("ooo_start_time"), contact.getLong("ooo_end_time"), message, contact.getBoolean("is_customized"), contact.getLong("accessed_time"), contact.getBoolean("has_push_notification"), contact.getLong("updated_time"), oooBackupProfile));
            }
        }
        return presenceList;
    }

    /**
     * Fallback for fetchPresence. It sends the same QUERY_USER_PRESENCE with only_query_local set
     * and passes no listener, so it reads the response that sendRequest returns. An empty id
     * collection returns without calling the callback.
     */
    private void queryFromLocal2(Collection<String> ids, final ResultListener<List<PresenceData>> callback) {
        if (ids.isEmpty()) {
            return;
        }
        ApiRequest request = new ApiRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("user_ids", ids);
        request.putData("only_query_local", Boolean.TRUE);
        Log.d(TAG, "queryFromLocal(), req={}", request);
        JsonResponse response = this.client.sendRequest(request, null);
        Log.d(TAG, "query return " + response);
        if (response == null || !response.isSuccess()) {
            if (callback != null) {
                callback.onError2(response.getErrorCode(), response.getErrorDescription());
                return;
            }
            return;
        }
        List<PresenceData> presenceList = parseContacts(response.getData());
        if (callback != null) {
            callback.onSuccess(presenceList);
        }
    }

    /**
     * Null and already-registered listeners are ignored. Only the first listener creates a
     * subscription: a fresh UUID becomes subscriptionId, a loadBinder handler is attached under
     * it, and a SUBSCRIBE_USER_PRESENCE request with that id is built and passed to the client.
     * Later listeners just join the set that the handler iterates.
     */
    @Override // app.meet3.PresenceInteractor
    public void addPresenceListener(PresenceCallback callback) {
        if (callback == null || !this.listeners.add(callback)) {
            return;
        }
        if (this.listeners.size() == 1) {
            this.subscriptionId = UUID.randomUUID().toString();
            this.client.loadBinder(this.subscriptionId, new BinderSdkApi.ProgressListener() {
                // Receives pushed responses for the subscription. Unsuccessful ones are only
                // logged; successful ones are parsed once and delivered to every current listener.
                @Override // app.sdk.BinderSdkApi.ProgressListener
                public void onError(JsonResponse response, String apiCallId) {
                    if (!response.isSuccess()) {
                        Log.d(PresenceInteractorImpl.TAG, "subscribe response " + response.getStatus());
                        return;
                    }
                    Log.d(PresenceInteractorImpl.TAG, "subscribe updated: " + response.json);
                    List<PresenceData> presenceList = PresenceInteractorImpl.this.parseContacts(response.getData());
                    for (PresenceCallback listener : PresenceInteractorImpl.this.listeners) {
                        // Each listener gets its own copy of the list, so one listener changing
                        // what it receives cannot affect the others.
                        listener.onPresenceChanged(new ArrayList(presenceList));
                    }
                }

                @Override // app.sdk.BinderSdkApi.ProgressListener
                public void onProgress(JsonResponse response, String apiCallId) {
                }
            });
            ApiRequest request = new ApiRequest("SUBSCRIBE_USER_PRESENCE");
            request.setRequestId(this.subscriptionId);
            request.setObjectId(this.client.getUserId());
            request.setSubscribe(true);
            Log.d(TAG, "subscribe(), request={}", request);
            this.client.cancelRequest(request);
        }
    }

    /**
     * Once the set is empty, this leaves the subscription and clears subscriptionId, so the next
     * addPresenceListener opens a fresh one. If subscriptionId is already null, the empty-id check
     * stops it from doing anything more.
     */
    @Override // app.meet3.PresenceInteractor
    public void removePresenceListener(PresenceCallback callback) {
        this.listeners.remove(callback);
        if (!this.listeners.isEmpty()) {
            return;
        }
        if (TextUtils.isEmpty(this.subscriptionId)) {
            return;
        }
        this.client.leaveBinder(this.subscriptionId);
        this.subscriptionId = null;
    }

    /**
     * An empty id collection returns with no callback. A successful server response is passed on
     * unfiltered, unlike getPresenceList. Any other response falls back to queryFromLocal2 with
     * the same ids and callback, so errors the caller sees come from the local query.
     */
    @Override // app.meet3.PresenceInteractor
    public void fetchPresence(final Collection<String> ids, final ResultListener<List<PresenceData>> callback) {
        if (ids.isEmpty()) {
            return;
        }
        ApiRequest request = new ApiRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("user_ids", ids);
        Log.d(TAG, "query(), req={}", request);
        this.client.sendRequest(request, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.v(PresenceInteractorImpl.TAG, "query return " + response.toString());
                if (response.isSuccess()) {
                    List<PresenceData> presenceList = PresenceInteractorImpl.this.parseContacts(response.getData());
                    ResultListener resultListener = callback;
                    if (resultListener != null) {
                        resultListener.onSuccess(presenceList);
                        return;
                    }
                    return;
                }
                PresenceInteractorImpl.this.queryFromLocal2(ids, callback);
            }
        });
    }

    /**
     * message, customId and customColor are packed into a PresenceCustomData JSON string and sent
     * as presence_message. The second slot is -1 here, the slot that setCustomPresence fills with
     * daysToAutomaticReturn. The callback receives null on success, or the error code and
     * description.
     */
    @Override // app.meet3.PresenceInteractor
    public void setPresence(int status, String message, String customId, String customColor, final ResultListener<Void> callback) {
        PresenceCustomData customData = new PresenceCustomData(message, -1, customId, customColor);
        String apiCallId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(apiCallId);
        req.setObjectId(this.client.getUserId());
        req.putData("presence_status", status);
        req.putData("presence_message", customData.toJsonString());
        Log.d(TAG, "update status: req={}", req);
        this.client.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.d(PresenceInteractorImpl.TAG, "update status: " + response.toString());
                ResultListener resultListener = callback;
                if (resultListener != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(null);
                    } else {
                        resultListener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Start and end times go as raw longs. daysToAutomaticReturn and backupContactId are packed
     * into the ooo_message JSON, while oooRelationBoardId is sent separately as
     * ooo_backup_user_id. Results reach the callback as in setPresence.
     */
    @Override // app.meet3.PresenceInteractor
    public void setCustomPresence(long startTime, long endTime, int daysToAutomaticReturn, String backupContactId, String oooRelationBoardId, final ResultListener<Void> callback) {
        PresenceCustomData oooMsg = new PresenceCustomData(null, daysToAutomaticReturn, backupContactId, null);
        String apiCallId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.setRequestId(apiCallId);
        req.setObjectId(this.client.getUserId());
        req.putData("ooo_start_time", startTime);
        req.putData("ooo_end_time", endTime);
        req.putData("ooo_message", oooMsg.toJsonString());
        req.putData("ooo_backup_user_id", oooRelationBoardId);
        Log.d(TAG, "update OOO: req={}", req);
        this.client.sendRequest(req, new BinderSdkApi.ResponseListener() {
            @Override // app.sdk.BinderSdkApi.ResponseListener
            public void onError(JsonResponse response, String apiCallerId) {
                Log.d(PresenceInteractorImpl.TAG, "update OOO " + response.toString());
                ResultListener resultListener = callback;
                if (resultListener != null) {
                    if (response.isSuccess()) {
                        callback.onSuccess(null);
                    } else {
                        resultListener.onError2(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Both filters are set to true, and onContactsQueried then trims the result further to status
     * 100.
     */
    @Override // app.meet3.PresenceInteractor
    public void getPresenceList(ResultListener<List<PresenceData>> callback) {
        ApiRequest request = new ApiRequest("QUERY_ALL_CONTACTS_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(this.client.getUserId());
        request.putData("filter_online", Boolean.TRUE);
        request.putData("filter_client", Boolean.TRUE);
        Log.d(TAG, "queryContacts(), req={}", request);
        this.client.sendRequest(request, (response, apiCallId) -> onContactsQueried(callback, response, apiCallId));
    }

    /**
     * Drops every listener at once and leaves any open subscription. A second call finds
     * subscriptionId null and stops there.
     */
    @Override // app.meet3.PresenceInteractor
    public void release() {
        this.listeners.clear();
        if (TextUtils.isEmpty(this.subscriptionId)) {
            return;
        }
        this.client.leaveBinder(this.subscriptionId);
        this.subscriptionId = null;
    }
}
