/*
 * Tracks presence for the signed-in user and for other users by wrapping a PresenceInteractor and
 * an EntryStore. Pushed updates arrive through presenceListener. The self entry updates the config
 * profile's display order and is sent to presence listeners, and the whole batch goes to list
 * listeners. The connected flag decides whether queries about the user themself go to the server
 * or are answered with the fixed offline status. Presence templates are stored as a JSON array
 * under one config key, and configListener re-parses them on each change. After release() detaches
 * from both services and drops all listeners, the instance should not be reused.
 */
package app.sync;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.collection.ArraySet;
import app.meet3.EntryStore;
import app.meet3.MxTag;
import app.meet3.PresenceInteractor;
import app.meet3.PresenceInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserProfile;
import app.sdk.BinderSdkApi;

/**
 * Manages users' presence
 */
public final class PresenceManager {
    private static final String TAG = "r";
    private static final String PRESENCE_TEMPLATE = "MXPRESENCE_TEMPLATES";
    private final Set<PresenceListener> presenceListeners = new ArraySet<>();
    private final Set<PresenceListListener> listListeners = new ArraySet<>();
    private final Set<TemplateListener> templateListeners = new ArraySet<>();
    private final PresenceInteractor presenceService;
    private final EntryStore configService;
    private final String selfId;
    /**
     * Set in the constructor and by onNetworkStateChanged, and read at call time by the self
     * checks in the query methods.
     */
    private boolean connected;

    /**
     * Reported for the current user while disconnected: status 300 for selfId, with the other
     * fields zero, empty, false or null.
     */
    private final PresenceInteractor.PresenceData offlineStatus;

    PresenceManager(BinderSdkApi sdk, EntryStore configService) {
        selfId = sdk.getUserId();
        connected = sdk.getConnectionState() == BinderSdkApi.ConnectionState.CONNECTED;
        offlineStatus = new PresenceInteractor.PresenceData(selfId, 300,
                0, 0, "", false, 0, false, 0, null);
        presenceService = new PresenceInteractorImpl(sdk);
        // Field initializers run before this constructor body, so presenceListener and
        // configListener already exist when they are registered here.
        presenceService.addPresenceListener(presenceListener);
        this.configService = configService;
        configService.addObserver(configListener);
    }

    private final PresenceInteractor.PresenceCallback presenceListener = new PresenceInteractor.PresenceCallback() {

        @Override
        public void onPresenceChanged(List<PresenceInteractor.PresenceData> result) {
            // Only the first entry whose userId equals selfId is applied, and the break ends the
            // scan there.
            for (PresenceInteractor.PresenceData status : result) {
                // Apply the user's own status to the local profile.
                if (status.userId.equals(selfId)) {
                    Log.d(TAG, "Self presence status updated: " + status);
                    configService.getConfig().setDisplayOrder(status.status);
                    for (PresenceListener listener : presenceListeners) {
                        listener.onPresenceChanged(status);
                    }
                    break;
                }
            }

            // List listeners get every update, including batches with no self entry.
            // A copy, as a listener may remove itself while it is told (PingUserAlertsManager).
            for (PresenceListListener listener : new ArrayList<>(listListeners)) {
                listener.onPresenceListChanged(result);
            }
        }
    };

    private final EntryStore.EntryObserver configListener = new EntryStore.EntryObserver() {
        @Override
        public void onEntryAdded(MxTag config) {
            // Config entries under any other key are ignored.
            if (!PRESENCE_TEMPLATE.equals(config.getKey())) {
                return;
            }
            // The whole stored value is parsed again and the full list is sent, so listeners
            // always get the complete set, not a delta.
            dispatchTemplates(PresenceTemplate.parseTemplates(config.getValue()));
        }

        @Override
        public void onEntryUpdated(MxTag config) {
            if (!PRESENCE_TEMPLATE.equals(config.getKey())) {
                return;
            }
            dispatchTemplates(PresenceTemplate.parseTemplates(config.getValue()));
        }

        @Override
        public void onEntryRemoved(MxTag config) {
            if (!PRESENCE_TEMPLATE.equals(config.getKey())) {
                return;
            }
            // Removing the entry reaches listeners as an empty list, so they see no templates.
            dispatchTemplates(Collections.emptyList());
        }

        private void dispatchTemplates(List<PresenceTemplate> templates) {
            for (TemplateListener listener : templateListeners) {
                listener.onTemplatesChanged(templates);
            }
        }
    };

    public interface PresenceListener {
        void onPresenceChanged(PresenceInteractor.PresenceData status);
    }

    public interface PresenceListListener {
        void onPresenceListChanged(Collection<PresenceInteractor.PresenceData> list);
    }

    public interface TemplateListener {
        void onTemplatesChanged(List<PresenceTemplate> templates);
    }

    /**
     * The new state is stored before the early return, so later self queries use it even when no
     * presence listener is registered. When connected, the user's own status is fetched, written
     * to the config profile and pushed. When disconnected, listeners get offlineStatus with no
     * server call.
     */
    void onNetworkStateChanged(boolean connected) {
        Log.d(TAG, "onNetworkStateUpdated: " + connected);
        this.connected = connected;
        if (presenceListeners.isEmpty()) {
            return;
        }
        if (connected) {
            // connected was just set to true, so queryPresence goes to the server rather than
            // answering with offlineStatus.
            queryPresence(new UserProfile(selfId, null),
                    new ResultListener<PresenceInteractor.PresenceData>() {
                @Override
                public void onSuccess(PresenceInteractor.PresenceData status) {
                    configService.getConfig().setDisplayOrder(status.status);
                    for (PresenceListener listener : presenceListeners) {
                        listener.onPresenceChanged(status);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {

                }
            });
        } else {
            for (PresenceListener listener : presenceListeners) {
                listener.onPresenceChanged(offlineStatus);
            }
        }
    }

    void release() {
        presenceService.removePresenceListener(presenceListener);
        presenceService.release();
        configService.removeObserver(configListener);
        presenceListeners.clear();
        listListeners.clear();
        templateListeners.clear();
    }

    /**
     * Writes fetched presence into the given profile objects in place, then reports success with
     * null. Entries returned for ids that were not requested are skipped.
     */
    public <T extends UserProfile> void updateUsersPresence(List<T> users, ResultListener<Void> callback) {
        Log.d(TAG, "query, users size = {}", users == null ? 0 : users.size());

        // Keyed by user id, so if two profiles share an id, the later one replaces the earlier and
        // only it is updated. Null profiles and empty ids are left out of the request.
        final Map<String, UserProfile> binderMap = new HashMap<>();
        for (T u : users) {
            if (u == null || TextUtils.isEmpty(u.getUserId())) {
                continue;
            }
            binderMap.put(u.getUserId(), u);
        }
        presenceService.fetchPresence(
                binderMap.keySet(),
                new ResultListener<List<PresenceInteractor.PresenceData>>() {

                    @Override
                    public void onSuccess(List<PresenceInteractor.PresenceData> result) {
                        for (PresenceInteractor.PresenceData presence : result) {
                            UserProfile p = binderMap.get(presence.userId);
                            if (p == null) {
                                continue;
                            }
                            // The connected flag is read when the result arrives. If the
                            // connection dropped during the fetch, the user's own profile gets
                            // offlineStatus and not the server's value.
                            if (!connected && TextUtils.equals(selfId, p.getUserId())) {
                                p.setDisplayOrder(offlineStatus.status);
                                p.setRole(offlineStatus);
                            } else {
                                p.setDisplayOrder(presence.status);
                                p.setRole(presence);
                            }
                        }
                        binderMap.clear();
                        // The callback is optional, so a null one means fire-and-forget.
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError2(errorCode, errorMsg);
                        }
                    }
                });
    }

    /**
     * Uses the same id filtering as updateUsersPresence but hands back the raw presence list
     * without touching the profiles.
     */
    public <T extends UserProfile> void queryPresenceList(List<T> users, ResultListener<List<PresenceInteractor.PresenceData>> callback) {
        Log.d(TAG, "query, users size = {}", users == null ? 0 : users.size());

        final Map<String, UserProfile> binderMap = new HashMap<>();
        for (T u : users) {
            if (u == null || TextUtils.isEmpty(u.getUserId())) {
                continue;
            }
            binderMap.put(u.getUserId(), u);
        }
        presenceService.fetchPresence(
                binderMap.keySet(),
                new ResultListener<List<PresenceInteractor.PresenceData>>() {

                    @Override
                    public void onSuccess(List<PresenceInteractor.PresenceData> result) {
                        binderMap.clear();
                        // An empty result is only logged. The callback then gets neither success
                        // nor error.
                        if (result.isEmpty()) {
                            Log.w(TAG, "Users({}) presence status query result empty!", users);
                        } else if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError2(errorCode, errorMsg);
                        }
                    }
                });
    }

    /**
     * u must be non-null, since its id is read unconditionally. With a null callback the fetch
     * still runs, with a null listener. With a callback, the user's own status while offline is
     * answered at once with offlineStatus and no fetch.
     */
    public void queryPresence(final UserProfile u, final ResultListener<PresenceInteractor.PresenceData> callback) {
        ResultListener<List<PresenceInteractor.PresenceData>> listener = null;
        if (callback != null) {
            if (!connected && TextUtils.equals(selfId, u.getUserId())) {
                callback.onSuccess(offlineStatus);
                return;
            }
            listener = new ResultListener<List<PresenceInteractor.PresenceData>>() {
                @Override
                public void onSuccess(List<PresenceInteractor.PresenceData> list) {
                    // Only the first element of the result is delivered. An empty list is logged
                    // and the callback is never called.
                    if (list.isEmpty()) {
                        Log.w(TAG, "User({}) presence status query result empty!", u.getUserId());
                    } else {
                        Log.d(TAG, "User({}) presence status query result: {}", u.getUserId(), list.get(0));
                        callback.onSuccess(list.get(0));
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    callback.onError2(errorCode, errorMsg);
                }
            };
        }
        presenceService.fetchPresence(Collections.singletonList(u.getUserId()), listener);
    }

    public void setPresence(long begin, long end, int status, String title, String description,
                            final ResultListener<Void> callback) {
        presenceService.setCustomPresence(begin, end, status, title, description, callback);
    }

    public void clearStatus(final ResultListener<Void> callback) {
        // Sends zero begin and end, status -1 and empty title and description through the same
        // call that setPresence uses.
        presenceService.setCustomPresence(0, 0, -1, "", "", callback);
    }

    public void updatePresenceInfo(int status, String title, String description, String deviceInfo, ResultListener<Void> listener) {
        presenceService.setPresence(status, title, description, deviceInfo, listener);
    }

    public void fetchPresence(ResultListener<List<PresenceInteractor.PresenceData>> listener) {
        presenceService.getPresenceList(listener);
    }

    /**
     * Reads the current config on each call. When no template entry exists, it returns a new empty
     * mutable list.
     */
    public List<PresenceTemplate> getTemplates() {
        MxTag config = findTemplateConfig();
        if (config != null) {
            return PresenceTemplate.parseTemplates(config.getValue());
        }
        return new ArrayList<>();
    }

    /**
     * Scans every entry linearly and returns the first with the template key, or null.
     */
    private MxTag findTemplateConfig() {
        MxTag pc = null;
        for (MxTag config : configService.getAllEntries()) {
            if (PRESENCE_TEMPLATE.equals(config.getKey())) {
                pc = config;
                break;
            }
        }
        return pc;
    }

    /**
     * Updates the existing entry through attachTag, or creates one through setPreference. Template
     * listeners are not notified here directly.
     */
    public void setTemplates(final List<PresenceTemplate> templates, ResultListener<Void> callback) {
        final MxTag config = findTemplateConfig();
        String value = PresenceTemplate.toJson(templates);
        if (config != null) {
            configService.attachTag(config, value, callback);
        } else {
            configService.setPreference(PRESENCE_TEMPLATE, value, callback);
        }
    }

    /**
     * Listener collections are sets, so adding the same listener twice has no extra effect.
     */
    public void addListListener(PresenceListListener listener) {
        listListeners.add(listener);
    }

    public void removeListListener(PresenceListListener listener) {
        listListeners.remove(listener);
    }

    public void addPresenceListener(PresenceListener listener) {
        presenceListeners.add(listener);
    }

    public void removePresenceListener(PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    public void addTemplateListener(TemplateListener listener) {
        templateListeners.add(listener);
    }

    public void removeTemplateListener(TemplateListener listener) {
        templateListeners.remove(listener);
    }

    /**
     * Immutable value type. equals and hashCode compare all three fields.
     */
    public static final class PresenceTemplate {
        public final int status;
        public final String title;
        public final String description;

        public PresenceTemplate(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        public boolean isError() {
            return status == 400;
        }

        /**
         * Entries without "status" or "title" are skipped, and a missing description becomes ""
         * through optString. A JSONException stops parsing but keeps the templates already read.
         * For example, [{"status":1,"title":"A"},{"title":"B"}] yields one template (1, "A", "").
         */
        private static List<PresenceTemplate> parseTemplates(String json) {
            final List<PresenceTemplate> result = new ArrayList<>();
            try {
                final JSONArray ts = new JSONArray(json);
                for (int i = 0; i < ts.length(); ++i) {
                    final JSONObject t = ts.getJSONObject(i);
                    if (!t.has("status") || !t.has("title")) {
                        continue;
                    }
                    result.add(new PresenceTemplate(t.getInt("status"), t.getString("title"), t.optString("description")));
                }
            } catch (final JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * A null or empty description is left out of the JSON. So (2, "Away", null) becomes
         * {"status":2,"title":"Away"} and parses back as (2, "Away", ""), which does not equal the
         * original. A null title also removes its key in org.json, and parseTemplates would then
         * skip that entry.
         */
        private static String toJson(List<PresenceTemplate> presenceTemplates) {
            final JSONArray result = new JSONArray();
            try {
                for (PresenceTemplate t : presenceTemplates) {
                    final JSONObject obj = new JSONObject();
                    obj.put("status", t.status);
                    obj.put("title", t.title);
                    if (!TextUtils.isEmpty(t.description)) {
                        obj.put("description", t.description);
                    }
                    result.put(obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            PresenceTemplate that = (PresenceTemplate) o;

            return status == that.status
                    && Objects.equals(title, that.title)
                    && Objects.equals(description, that.description);
        }

        @Override
        public int hashCode() {
            return Objects.hash(status, title, description);
        }
    }
}
