/*
 * Defines the client contract for binders, items, tags, files and the account session. Nearly
 * every operation returns at once and reports its outcome later through a ResultListener, typed
 * Void when only success or failure comes back. A few members return their value directly, such as
 * the account, session, token, connection flag and member lists. Pushed changes reach callers
 * through the nested listener interfaces, which are registered with the add and set methods. The
 * two adapter classes supply empty callbacks so a listener overrides only what it needs, and the
 * default methods keep no state and only forward to abstract ones.
 */
package app.meet3;

import java.util.List;
import java.util.Map;

import app.model.BinderEntity;
import app.model.BinderItem;
import app.model.Board;
import app.model.BinderTransaction;
import app.model.Bot;
import app.model.SignDocument;
import app.model.Feed;
import app.model.Folder;
import app.model.GroupMembership;
import app.model.KeyValueEntry;
import app.model.Resource;
import app.model.SessionRoster;
import app.model.Task;
import app.model.UserBinder;
import app.model.Workflow;
import app.sync.PagedChangeListener;
import session.BinderDetails;
import session.RosterStatus;
import query.BinderQuery;

public interface ApiClient {
    /**
     * Receives connection, login, sync and item-change events, and every callback returns void, so
     * a listener can observe events but not alter them. Three callbacks share the signature (int
     * code, String message), so an implementation can tell errors, failures and warnings apart
     * only by which method was called.
     */
    public static abstract interface EventListener2
    {
        public abstract void onErrorCode(int code, String message);
    
        public abstract void onOnlineChanged(boolean online);
    
        public abstract void onItemChanged(ApiClient.ItemRecord record);
    
        public abstract void onFailure(int code, String message);
    
        public abstract void onItemsUpdated(List<GroupMembership> items);
    
        public abstract void onItemsLoaded(List<GroupMembership> items);
    
        public abstract void onItemsRemoved(List<GroupMembership> items);
    
        public abstract void onSyncStarted();
    
        public abstract void onWarning(int code, String message);
    
        public abstract void onSyncFinished();
    
        public abstract void onReset();
    
        public abstract void onStatus(int status);
    
        public abstract void onLogout();
    
        public abstract void onLogin();
    
        /**
         * Reports progress for one item as a long; nothing here fixes the unit or range of value.
         */
        public abstract void onProgress(GroupMembership item, long value);
        public abstract void onConnected();
        public abstract void onDisconnected();
    }
    
    /**
     * Each callback receives the whole affected GroupMembership list rather than one item at a
     * time.
     */
    public static abstract interface BatchObserver
    {
        public abstract void onBatchStart(List<GroupMembership> items);
        
        public abstract void onBatchFailed(List<GroupMembership> items);
        
        public abstract void onBatchWarning(List<GroupMembership> items);
    }
    
    
    /**
     * Handed to addListener together with an EventListener2; it reports KeyValueEntry lists that
     * were loaded, saved or deleted.
     */
    public static abstract interface LoadListener
    {
        public abstract void onLoaded(List<KeyValueEntry> entries);
    
        public abstract void onSaved(List<KeyValueEntry> entries);
    
        public abstract void onDeleted(List<KeyValueEntry> entries);
    }
    
    
    /**
     * Registered through setListsCallback; each callback carries the BinderTransaction records
     * grouped by whether they were added, changed or removed.
     */
    public static abstract interface ListsCallback
    {
        public abstract void onListsAdded(List<BinderTransaction> lists);
        
        public abstract void onListsChanged(List<BinderTransaction> lists);
        
        public abstract void onListsRemoved(List<BinderTransaction> lists);
    }
    
    /**
     * The callbacks take no arguments, so a listener learns only that a workflow changed and must
     * ask the client for details.
     */
    public static abstract interface StatusListener
    {
        public abstract void onWorkflowCreated();
        
        public abstract void onWorkflowUpdated();
        
        public abstract void onWorkflowDeleted();
    }
    
    public static abstract interface QueryListener
    {
        public abstract void onQueryError(List<SessionRoster> rosters);
    
        public abstract void onQueryStart(List<SessionRoster> rosters);
    
        public abstract void onQueryResult(List<SessionRoster> rosters);
    }
    
    /**
     * Mutable holder passed to onItemChanged and returned by loadItems; its fields are public
     * and not copied, so a receiver that keeps it sees any later writes.
     */
    public static class ItemRecord {
        /**
         * The class declares no constructor or initializers, so these fields start as null, false
         * and 0 until a producer assigns them.
         */
        public GroupMembership item;
        public boolean archived;
        public long timestamp;
    }
    
    /**
     * Concrete no-op listener: all seventeen EventListener2 callbacks have empty bodies, so it can
     * be registered as is to ignore everything. A subclass overrides only the events it cares
     * about, and the rest are dropped.
     */
    public static class BasicListenerAdapter
            implements EventListener2
    {
        @Override
        public void onProgress(GroupMembership item, long value) {}
        
        @Override
        public void onOnlineChanged(boolean online) {}
        
        @Override
        public void onConnected() {}
        @Override
        public void onDisconnected() {}
        
        @Override
        public void onLogin() {}
        
        @Override
        public void onLogout() {}
        
        @Override
        public void onStatus(int status) {}
        
        @Override
        public void onSyncFinished() {}
        
        @Override
        public void onSyncStarted() {}
        
        @Override
        public void onWarning(int code, String message) {}
        
        @Override
        public void onReset() {}
        
        @Override
        public void onItemChanged(ApiClient.ItemRecord record) {}
        
        @Override
        public void onItemsLoaded(List<GroupMembership> items) {}
        
        @Override
        public void onItemsRemoved(List<GroupMembership> items) {}
        
        @Override
        public void onItemsUpdated(List<GroupMembership> items) {}
        
        @Override
        public void onErrorCode(int code, String message) {}
        
        @Override
        public void onFailure(int code, String message) {}
    }
    
    // Leaves onOnlineChanged to subclasses.
    public static abstract class FullListenerAdapter
            implements EventListener2
    {
        /**
         * The bodies match BasicListenerAdapter except that onOnlineChanged is missing, so the
         * class stays abstract and the compiler makes each concrete subclass supply it.
         */
        @Override
        public void onProgress(GroupMembership item, long value) {}
        
        @Override
        public void onLogin() {}
        
        @Override
        public void onLogout() {}
        
        @Override
        public void onConnected() {}
        @Override
        public void onDisconnected() {}
        
        @Override
        public void onStatus(int status) {}
        
        @Override
        public void onSyncFinished() {}
        
        @Override
        public void onSyncStarted() {}
        
        @Override
        public void onWarning(int code, String message) {}
        
        @Override
        public void onReset() {}
        
        @Override
        public void onItemChanged(ApiClient.ItemRecord record) {}
        
        @Override
        public void onItemsLoaded(List<GroupMembership> items) {}
        
        @Override
        public void onItemsRemoved(List<GroupMembership> items) {}
        
        @Override
        public void onItemsUpdated(List<GroupMembership> items) {}
        
        @Override
        public void onErrorCode(int code, String message) {}
        
        @Override
        public void onFailure(int code, String message) {}
    }
    
    
    /**
     * Returns at once; completion or failure arrives later through the callback, which carries no
     * payload.
     */
    void deleteTodo(Task task, ResultListener<Void> callback);
    
    void attachToItem(BinderItem file, String value, ResultListener<Void> callback);
    
    /**
     * The three String arguments are positional and share a type, so swapping two of them still
     * compiles but sends different values.
     */
    void changePassword(String first, String second, String third, ResultListener<Void> callback);
    
    void clearCache(ResultListener<Void> callback);
    
    /**
     * Looks up by numeric id and returns the Resource directly instead of through a callback; what
     * comes back for an unknown id is up to the implementation.
     */
    Resource findEntry(long id);

    /**
     * Forwards the id unchanged to findEntry, so the two names always give the same answer for the
     * same id.
     */
    default Resource findResource(long id) {
        return findEntry(id);
    }
    
    void fetchDetails(String id, ResultListener<BinderDetails> callback);
    
    void fetchLists(ResultListener<List<BinderTransaction>> callback);
    
    void fetchPage(BinderEntity entity, ResultListener<Task> callback);
    
    void fetchProfile(UserBinder account, ResultListener<BinderDetails> callback);
    
    void fetchQuota(String id, long value, ResultListener<BinderEntity> callback);
    
    void fetchRecord(Feed feed, ResultListener<Void> callback);
    
    void flush(ResultListener<Void> callback);
    
    /**
     * This getter and the next three return their value directly rather than through a
     * ResultListener, so they can be used in expressions without waiting on a callback.
     */
    UserBinder getAccount();
    
    Board getSession();
    
    String getToken();
    
    boolean isConnected();
    
    void listSubscriptions(ResultListener<List<KeyValueEntry>> callback);
    
    void lookupValue(String key, ResultListener<String> callback);
    
    void moveEntry(Resource entry, UserBinder account, Folder folder, String value, ResultListener<Void> callback);
    
    void removeMembers(List<String> first, List<String> second, ResultListener<Void> callback);
    
    void deleteItem(BinderItem file, ResultListener<Void> callback);
    
    void markRead(GroupMembership item, ResultListener<Void> callback);
    
    void mergeLists(List<SessionRoster> rosters, RosterStatus status, ResultListener<Void> callback);
    
    void addItem(String first, String second, ResultListener<Void> callback);
    
    /**
     * Takes an event listener and a LoadListener as a pair; setListeners forwards here unchanged.
     */
    void addListener(ApiClient.EventListener2 listener, ApiClient.LoadListener loadListener);

    /**
     * Despite the set prefix it only calls addListener, so whether an earlier pair is replaced or
     * kept depends on that implementation.
     */
    default void setListeners(ApiClient.EventListener2 listener, ApiClient.LoadListener loadListener) {
        addListener(listener, loadListener);
    }
    
    void downloadFile(BinderItem file, boolean flag, String value, ResultListener<SignDocument> callback);
    
    void disconnect();
    
    void putPreferences(Map<String, String> data, ResultListener<Void> listener);
    
    void requestAccessPassword(ResultListener<String> callback);
    
    /**
     * Returns the list directly, unlike listAll and the other list methods that deliver
     * GroupMembership lists through callbacks; retrieveMembers has the same shape.
     */
    List<GroupMembership> retrieveRequestingUsers();
    
    List<Resource> getEntries();
    
    List<GroupMembership> retrieveMembers();
    
    void getSettingsMap(ResultListener<Map<String, Object>> listener);
    
    void login(String username, String password, ResultListener<Workflow> listener);
    
    /**
     * Takes a PagedChangeListener for GroupMembership items instead of a ResultListener.
     */
    void observeItems(PagedChangeListener<GroupMembership> listener);
    
    void queryLists(String query, ResultListener<List<SessionRoster>> listener);
    
    void reconnect();
    
    void listAll(ResultListener<List<GroupMembership>> callback);
    
    void listArchived(boolean flag, ResultListener<List<GroupMembership>> listener);
    
    void listDrafts(ResultListener<List<GroupMembership>> listener);
    
    void listFavorites(ResultListener<List<GroupMembership>> listener);
    
    void listItems(boolean flag, ResultListener<List<GroupMembership>> listener);
    
    void listLists(ResultListener<List<SessionRoster>> listener);
    
    void listRecent(ResultListener<List<GroupMembership>> listener);
    
    void listTags(ResultListener<List<Bot>> listener);
    
    void listByFilter(UserBinder account, List<String> filters, boolean flag, ResultListener<Map<String, Integer>> listener);
    
    void addEntry(String title, String content, String folderId, ResultListener<Void> callback);
    
    void removeFile(BinderItem file, String pageId, ResultListener<Void> listener);
    
    void saveBoard(String oldKey, String newKey, ResultListener<Void> listener);
    
    void removeItem(String itemKey, ResultListener<Void> listener);
    
    void removeTag(String tag, ResultListener<Void> listener);
    
    void saveMap(Map<String, String> map, ResultListener<Void> listener);
    
    /**
     * Three unnamed booleans follow an int and a String, and they can be misordered at a call site
     * without a compile error.
     */
    void saveSettings(BinderQuery query, int flags, String extras, boolean flag1, boolean flag2, boolean flag3, ResultListener<Void> listener);
    
    void sendBatch(Resource item, List<String> recipients, String subject, ResultListener<Void> listener);
    
    void setBatchObserver(BatchObserver observer);
    
    void setListsCallback(ApiClient.ListsCallback callback);
    
    void setStatusListener(ApiClient.StatusListener listener);
    
    void setEnabled(boolean flag);
    
    void syncAll(ResultListener<Void> listener);
    
    /** Sends the binder's SUBSCRIBE_BOARD request once more, so its content is brought up to date. */
    void syncBinder(ResultListener<Void> listener);
    
    void syncTags(List<String> tags, boolean flag1, boolean flag2, boolean flag3, ResultListener<Void> listener);
    
    void trashItem(GroupMembership item, ResultListener<Void> listener);
    
    void rename(String fileId, ResultListener<Void> listener);
    
    void updateItemField(int field, String first, String second, ResultListener<Void> callback);
    
    void updateTag(String oldName, String newName, ResultListener<Void> callback);
    
    void uploadBatch(BinderQuery query, int flags, String section, boolean flag1, boolean flag2, ResultListener<Void> listener);
    
    void uploadSettings(BinderQuery query, int flags, String prefix, boolean flag, ResultListener<Void> listener);
    
    /**
     * Reports through an EventNotifier rather than a ResultListener, unlike the other operations.
     */
    void submitEntry(Resource entry, EventNotifier notifier);
    
    /**
     * Takes an EventListener2 on its own, whereas addListener and setListeners take it paired with
     * a LoadListener.
     */
    void setEventListener(EventListener2 listener);

    /** While the user types, the board is sent a typing indication (flush); stopping sends nothing. */
    default void setTypingState(boolean typing) {
        // flush gets a null callback, so its implementation must accept null, and no result or
        // error from this flush reaches the caller.
        if (typing) {
            flush(null);
        }
    }
    
    void setQueryListener(QueryListener listener);

    /**
     * Like fetchPage but with an explicit count; what the count means is left to the
     * implementation.
     */
    void queryPage(BinderEntity entity, int count, ResultListener<Task> listener);

    /**
     * Delivers ItemRecord holders, each pairing a GroupMembership with its archived flag and
     * timestamp.
     */
    void loadItems(Feed feed, ResultListener<List<ApiClient.ItemRecord>> callback);

    /**
     * Eleven parameters in all: four String lists, a list of maps, an int, a String, three
     * booleans and the callback. Neighbours of the same type can be swapped without a compile
     * error.
     */
    void createItem(List<String> first, List<String> second, List<String> third, List<String> fourth, List<Map<String, Object>> entries, int number, String value, boolean flag1, boolean flag2, boolean flag3, ResultListener<Void> callback);
}
