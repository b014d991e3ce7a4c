/*
 * Presenter that decides which file-import entries are offered and sends them to an
 * ImportEntriesView, or to a PreloadListener when no view is attached. reloadEntries rebuilds two
 * lists from the id mapping. allEntries holds every supported entry with its stored enabled flag.
 * visibleEntries holds only the enabled entries, with entry 10 placed before them and the default
 * key after them. An entry counts as supported only if it passes each check in isEntrySupported,
 * one of which uses the current loader's session. Reloads happen on preload, on a change to the
 * "ids-v2" preference once bindModel has registered the listener, and when the online state
 * changes. destroy disconnects the loader and unregisters the listener.
 */
package addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.chat.item.FeedKey;

import app.model.GroupMembership;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;

import app.sync.SessionManager;

public class FileImportPresenterImpl implements FileImportPresenter,
        SharedPreferences.OnSharedPreferenceChangeListener, ApiClient.EventListener2 {

    private final String binderId;
    /**
     * aclConfig and pageConfig are built once from entrySource, whereas orgConfig is replaced on
     * every refreshConfig.
     */
    private final AddFileUtils.AclConfig aclConfig;
    private final AddFileUtils.EntryVisibilityMap pageConfig;
    private final SharedPreferences preferences;

    /**
     * The view and listener receive this same list object, which is cleared and refilled on each
     * reload.
     */
    private final List<FeedKey> visibleEntries = new ArrayList<>();
    private final List<FeedKey> allEntries = new ArrayList<>(20);

    private ImportEntriesView view;
    private PreloadListener listener;
    /**
     * Until refreshConfig runs, orgConfig is built from a null group.
     */
    private AddFileUtils.AddFileOptions orgConfig = new AddFileUtils.AddFileOptions(null);
    private ApiClient loader;

    public FileImportPresenterImpl(Context context,
                    String binderId, String entrySource) {
        Log.d("FileImportPresenter",
                "FileImportPresenterImpl: currentBinderId={}, uploadFrom={}", binderId, entrySource);
        this.binderId = binderId;
        this.pageConfig = new AddFileUtils.EntryVisibilityMap(entrySource);
        this.preferences = context.getSharedPreferences("apps", 0);
        this.aclConfig = new AddFileUtils.AclConfig(entrySource);
    }

    /**
     * The checks run in a fixed order, and the first one that fails logs its source and rejects
     * the entry.
     */
    private boolean isEntrySupported(int entryType) {
        if (!pageConfig.isEnabled(entryType)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by PageConfig", entryType);
            return false;
        }
        if (!orgConfig.isOptionEnabled(entryType)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by OrgConfig", entryType);
            return false;
        }
        if (!aclConfig.isAllowed(entryType)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by ACLConfig", entryType);
            return false;
        }
        if (!AddFileUtils.AclVisibility.isPermitted(entryType)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by ProductConfig", entryType);
            return false;
        }
        if (!AddFileUtils.SdkVersionCheck.isSdkSupported(entryType)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by DeviceConfig", entryType);
            return false;
        }
        // The binder check is skipped while there is no loader, which is the case whenever
        // binderId is empty.
        if (loader != null) {
            if (!AddFileUtils.ChatEntryFilter.isEntryAllowed(loader.getSession(), entryType)) {
                Log.d("FileImportPresenter", "entry(id={}) is not supported by BinderConfig", entryType);
                return false;
            }
        }
        if (!AddFileUtils.EntryFeatureCheck.isTypeEnabled(entryType)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by OthersConfig", entryType);
            return false;
        }
        return true;
    }

    private void refreshConfig() {
        // The group is read from the session's message cache at the time of the call, and the
        // entries are rebuilt against it.
        orgConfig = new AddFileUtils.AddFileOptions(SessionManager.getInstance().getMessageCache().getGroup());
        reloadEntries();
    }

    private void reloadEntries() {
        // The id set is read fresh on each reload, so changes saved by the entry list screen are
        // picked up.
        SparseBooleanArray idSet = AddFileUtils.EntryIdMapping.loadIdSet(this.preferences);
        visibleEntries.clear();
        allEntries.clear();
        // entry 10 always comes before the configurable entries
        if (isEntrySupported(10)) {
            visibleEntries.add(new FeedKey(10, false));
        }
        int size = AddFileUtils.EntryIdMapping.idMapping.size();
        int key;
        boolean enabledFlag;
        FeedKey feedKey;
        for (int i = 0; i < size; i++) {
            key = AddFileUtils.EntryIdMapping.idMapping.keyAt(i);
            if (isEntrySupported(key)) {
                // The enabled flag comes from the stored id set; the entry goes into allEntries
                // whether or not it is enabled.
                enabledFlag = AddFileUtils.EntryIdMapping.isIdEnabled(key, idSet);
                feedKey = new FeedKey(key, enabledFlag/*enabled*/);
                allEntries.add(feedKey);
                // only enabled entries are shown
                if (enabledFlag) {
                    // An enabled entry of a type that is not visible is still shown, but it is
                    // marked invisible.
                    if (!AddFileUtils.isVisibleType(key)) {
                        feedKey.setVisible(false);
                    }
                    visibleEntries.add(feedKey);
                }
            }
        }
        // entry 500 always comes after the configurable entries
        if (isEntrySupported(500)) {
            visibleEntries.add(FeedKey.DEFAULT_KEY);
        }
        // The view takes priority; the preload listener is called only when no view is attached.
        if (view != null) {
            view.setListItems(visibleEntries);
        } else if (listener != null) {
            listener.onEntriesPreloaded(visibleEntries);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("FileImportPresenter", "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids-v2" key triggers a reload; other preference changes are ignored.
        if ("ids-v2".equals(key)) {
            reloadEntries();
        }
    }

    @Override
    public List<FeedKey> getEntries() {
        // Returns the live list, which the next reload clears and refills.
        return allEntries;
    }

    @Override
    public void attachView(ImportEntriesView view) {
        this.view = view;
        // Attaching runs a preload with no listener, so the results go to the view.
        addPreloadListener(null);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void addPreloadListener(PreloadListener listener) {
        Log.d("FileImportPresenter", "preloadEntries: ");
        this.listener = listener;
        visibleEntries.clear();
        // With an empty binderId, entries are built here and then built again by refreshConfig
        // using the fresh org config. Otherwise any previous loader is disconnected before a new
        // one fetches the binder details.
        if (TextUtils.isEmpty(binderId)) {
            reloadEntries();
        } else {
            if (loader != null) {
                loader.disconnect();
            }
            loader = new BinderActionsFactory();
            loader.setEventListener(this);
            loader.fetchDetails(binderId, null);
        }
        refreshConfig();
    }

    @Override
    public void bindModel(String data) {
        // The data argument is ignored; this only registers for preference changes, which destroy
        // removes again.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void destroy() {
        if (loader != null) {
            loader.disconnect();
            loader = null;
        }
        listener = null;
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    //=========================================================================
    //region ApiClient.EventListener2
    //=========================================================================
    @Override
    public void onItemChanged(ApiClient.ItemRecord item) {

    }

    @Override
    public void onItemsUpdated(List<GroupMembership> items) {

    }

    @Override
    public void onItemsRemoved(List<GroupMembership> items) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onProgress(GroupMembership item, long progressPercent) {
        // do nothing
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onStatus(int statusCode) {

    }

    @Override
    public void onWarning(int warningCode, String detailedMessage) {

    }

    @Override
    public void onErrorCode(int errorCode, String detailedMessage) {

    }

    @Override
    public void onFailure(int errorCode, String detailedMessage) {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onLogin() {

    }

    @Override
    public void onItemsLoaded(List<GroupMembership> items) {

    }

    @Override
    public void onOnlineChanged(boolean online) {
        // A change in online state rebuilds the entries, so the binder-based check is evaluated
        // again.
        reloadEntries();
    }

    //endregion
}
