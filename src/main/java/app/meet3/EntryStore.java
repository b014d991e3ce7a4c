/*
 * Declares a store that keeps MxTag entries together with account, session, profile and preference
 * state. Writes and remote lookups report through a ResultListener, while getters such as
 * getAllEntries, findEntryByKey, getConfig and the two state enums return directly. Lifecycle and
 * session events go to an EntryEvents handler, entry changes go to EntryObserver instances managed
 * with addObserver and removeObserver, and role updates go to an EntrySink. The default methods
 * only forward to abstract ones, so an implementation supplies each piece of state once.
 */
package app.meet3;

import java.util.List;

import org.json.JSONObject;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Board;
import app.model.Member;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.model.UserRole;

public interface EntryStore {
    /**
     * Only onOrgSubscriptionChanged has a default empty body, so an implementer must define the
     * other nine callbacks but may omit that one.
     */
    interface EntryEvents {
        void onStart2();
        void onPause2();
        void onResume2();
        void onStop2();
        void onEntryLoaded();
        void onRefresh();
        void onError();
        void onSession(Board session);
        void onReset();
        default void onOrgSubscriptionChanged() {}
    }

    /**
     * Each change notification carries the affected MxTag; observers are registered with
     * addObserver and dropped with removeObserver.
     */
    interface EntryObserver {
        void onEntryAdded(MxTag entry);
        void onEntryUpdated(MxTag entry);
        void onEntryRemoved(MxTag entry);
    }
    /**
     * Single-method sink for a UserRole, the same type that getRemoteStore returns.
     */
    interface EntrySink {
        void accept(UserRole store);
    }
    /**
     * Returned by getUpgradeState; the constants carry no data beyond their names.
     */
    enum UpgradeState {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }
    /**
     * Returned by getLoadState; a non-null value is either LOADING or LOAD_COMPLETE.
     */
    enum LoadState {
        LOADING,
        LOAD_COMPLETE
    }
    void moveEntry(String first, String second, String third, ResultListener<Void> callback);

    void updateUserTag2(MxTag entry, String keyItem, ResultListener<Void> callback);
    /**
     * Passes all three arguments straight to updateUserTag2.
     */
    default void attachTag(MxTag entry, String keyItem, ResultListener<Void> callback) { updateUserTag2(entry, keyItem, callback); }

    void clearHistory(ResultListener<Void> callback);

    void close();

    void sendFeedback(String id, String data1, String data2, String name, String entryId, String priority, ResultListener<Void> callback);

    void deleteEntry(String id, ResultListener<Void> callback);

    void applyJson(JSONObject config, ResultListener<Void> callback);

    void flushQueue();
    void addLink(String linkId, String linkPath, ResultListener<Void> callback);
    void changePassword(String linkId, String linkPath, ResultListener<Void> callback);
    void removeTag(String tag, ResultListener<Void> callback);

    void fetchAvatarUrl(ResultListener<String> callback);

    void resolveLink(String linkId, ResultListener<String> callback);

    MxTag findEntryByKey(String id);

    List<MxTag> getAllEntries();

    boolean isReady();

    boolean isEnabled();

    boolean isLoggedIn();

    UserBinder getAccount();

    boolean isSyncing();

    void setSessionToken(String token);

    void setTitle(String title, ResultListener<Void> callback);

    void markDeleted(String key, ResultListener<Void> callback);

    void refreshToken(ResultListener<Void> callback);

    void release();

    void renameEntry(String first, String second, ResultListener<Void> callback);

    void fetchAllBots(ResultListener<List<BizGroupMember>> callback);

    String getLastError();

    /**
     * Takes an EntryEvents, as setEventHandler does; an EmptyEntryEvents instance can be passed to
     * either when no handling is wanted.
     */
    void setStateListener(EntryEvents listener);

    UserRole getRemoteStore();

    void setEventHandler(EntryEvents handler);

    boolean isPaused();

    String getCurrentKey();
    void getCookie(ResultListener<String> callback);
    void getDeviceId(ResultListener<String> callback);
    void loadEntry(String key, ResultListener<OrgConfig> callback);

    void fetchSession( String id, ResultListener<Board> callback);
    void updateEntryFields(String key, String cc, String bcc, String subject, String body, String priority, ResultListener<Void> callback);
    void lookupName(String key, ResultListener<String> callback);
    void updateProfile(String session, ResultListener<Void> callback);

    void updateEntry(String key, String firstName, ResultListener<Void> callback);
    void setEntryStatus(String key, int mailbox, ResultListener<Void> callback);
    /**
     * Returns an int at once and also takes a callback that signals completion later; logout has
     * the same shape.
     */
    int countEntries(ResultListener<Void> callback);
    int logout(ResultListener<Void> callback);
    String getStatusMessage();
    void setNotifications(boolean enabled);
    /**
     * addEntryCallback registers an EntrySink for role changes; setEntryCallback removes it.
     */
    void setEntryCallback(EntrySink sink);
    void addEntryCallback(EntrySink sink);
    void addObserver(EntryObserver observer);
    void removeObserver(EntryObserver observer);
    Member getConfig();
    /**
     * getCurrentUser and getMyProfile both forward to getConfig. Because getMyProfile returns that
     * value as a UserProfile, Member must be a subtype of UserProfile for this to compile.
     */
    default Member getCurrentUser() { return getConfig(); }
    default app.model.UserProfile getMyProfile() { return getConfig(); }
    /**
     * Forwards to getAllEntries, so both methods return whatever list the implementation provides.
     */
    default List<MxTag> getTags() { return getAllEntries(); }
    /**
     * Returns isSyncing unchanged; no separate state backs this name.
     */
    default boolean hasInitials() { return isSyncing(); }
    /**
     * Returns isEnabled unchanged.
     */
    default boolean hasSignature() { return isEnabled(); }
    /** Whether the current user may act for a binder owner who delegated to them. */
    default boolean hasDelegatePermission() { return getConfig().isOwnerDelegateEnabled(); }
    /**
     * Returns the same path as getCachePath.
     */
    default String getSignaturePath() { return getCachePath(); }
    void setFilter(BinderEntity.AssigneeListener callback);
    void setOrder(BinderEntity.AssigneeListener callback);
    int getMaxSize();
    String getTitle();
    String getDisplayName();
    UpgradeState getUpgradeState();
    void setPageSize(int size, ResultListener<Void> callback);
    void setSession(Board session);
    LoadState getLoadState();
    int getUnreadCount();
    String getCachePath();

    void setPreference(String preferenceKey, String preferenceValue, ResultListener<Void> callback);

    JSONObject toJson();
    void updateEnableDigestEmail(boolean enabled, ResultListener<Void> callback);

    void setAutoSync(boolean enabled, ResultListener<Void> callback);


    /**
     * Empty bodies for the nine abstract callbacks, while onOrgSubscriptionChanged keeps the
     * interface's empty default, so an instance ignores every event.
     */
    class EmptyEntryEvents implements EntryEvents {

        @Override
        public void onStart2() {

        }

        @Override
        public void onPause2() {

        }

        @Override
        public void onResume2() {

        }

        @Override
        public void onStop2() {

        }

        @Override
        public void onEntryLoaded() {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onError() {

        }

        @Override
        public void onSession(Board session) {

        }

        @Override
        public void onReset() {

        }
    }
}
