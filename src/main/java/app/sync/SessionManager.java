/*
 * Process-wide singleton that owns one set of sync managers and rebuilds or releases them as the
 * SDK reports sync and connection changes. start records context and account, detaches from any
 * previous client and attaches both handlers to the client from ServiceLocator. It then builds
 * every manager, releasing them again at once if the client is offline. The sync handler stops
 * everything on the change to NONE and rebuilds on the change away from it. The connection handler
 * informs the presence manager and the registered ConnectionListeners when connectivity flips.
 */
package app.sync;

import android.content.Context;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.TeamRepository;
import app.sdk.BinderSdkApi;
import androidx.collection.ArraySet;
import session.ServiceLocator;

/**
 * The manager which receive services of a {@link BinderSdkApi}.
 */
public final class SessionManager {
    /**
     * Receives true on entering CONNECTED and false on leaving it; other connection changes are
     * not reported.
     */
    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    /**
     * Library level log TAG
     */
    private static final String TAG = "j";

    // region Static members
    private static final class InstanceHolder {
        /**
         * Created on the first getInstance call; JVM class initialization makes that happen once
         * even when threads race.
         */
        static final SessionManager INSTANCE = new SessionManager();
    }

    /**
     * Gets singleton instance
     */
    public static SessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }
    // endregion Static members

    // region Manager
    private Context context;
    /**
     * Each manager field is null until initManagers first runs and is replaced on each later run.
     * Releasing a manager does not null its field, so getters can return released instances.
     */
    private MeetFeatures messageManager;
    private ContactManager conferenceManager;
    private GroupManager messageCache;
    private AcdBoardSync contactCache;
    private BoardFeedLoader inviteManager;
    private UnreadBinderIndex syncManager;
    private ActionItemSync groupManager;
    private BoardSync profileManager;
    private TransactionBoardSync userManager;
    private SubscriptionBoardSync calendarManager;
    private UserNotificationManager searchManager;
    private PresenceManager presenceManager;
    private RelationBinderSync fileManager;
    private TeamMemberManager teamMemberManager;
    private final ArraySet<ConnectionListener> connectionListeners = new ArraySet<>();
    // endregion Manager

    private BinderSdkApi client;
    private String accountId;
    /**
     * Null until the first sync callback and again after stop.
     */
    private BinderSdkApi.SyncState userState;
    private BinderSdkApi.ConnectionState connectionState;
    private final ArraySet<BinderSdkApi.SyncListener> userStateListeners = new ArraySet<>();
    private final BinderSdkApi.SyncListener userStateHandler = new BinderSdkApi.SyncListener() {
        @Override
        public void onSyncStateChanged(BinderSdkApi.SyncState state, int type) {
            Log.d(TAG, "onUserStateChanged: " + state + ", " + type);
            boolean triggered = false;

            // While userState is null, the first callback only records the state. After that,
            // moving to NONE stops all managers, moving from NONE builds new ones, and a change
            // between two other states only notifies.
            if (userState != null && userState != state) {
                triggered = true;
                if (BinderSdkApi.SyncState.NONE == state) {
                    // User has been signed out.
                    stopAll();
                } else if (BinderSdkApi.SyncState.NONE == userState) {
                    // Ready to start to work for a new signed in user
                    initManagers();
                }
            }
            userState = state;
            if (triggered) {
                notifyUserStateChanged(userState, type);
            }
        }
    };

    private final BinderSdkApi.ConnectionListener connectionStateHandler = new BinderSdkApi.ConnectionListener() {
        @Override
        public void onConnectionChanged(BinderSdkApi.ConnectionState state, BinderSdkApi.ProxyError proxyError, BinderSdkApi.ErrorType errorType) {
            Log.d(TAG, "onConnectionStateChanged: " + state);
            boolean triggered = false;

            // Listeners are notified only when CONNECTED is entered or left; a change between two
            // non-connected states is stored silently. The presence manager is told before the
            // listeners.
            if (connectionState != state) {
                if (BinderSdkApi.ConnectionState.CONNECTED == state) {
                    // Change from disconnected to connected
                    triggered = true;
                    if (presenceManager != null) {
                        presenceManager.onNetworkStateChanged(true);
                    }
                } else if (BinderSdkApi.ConnectionState.CONNECTED == connectionState) {
                    // Change from connected to disconnected
                    triggered = true;
                    if (presenceManager != null) {
                        presenceManager.onNetworkStateChanged(false);
                    }
                }
            }
            connectionState = state;
            if (triggered) {
                notifyConnectionChanged(connectionState == BinderSdkApi.ConnectionState.CONNECTED);
            }
        }
    };

    private SessionManager() {
    }

    /**
     * Registers both SDK listeners and builds every manager; calling it again first detaches the
     * handlers and releases the managers of the previous start.
     */
    public void start(final Context context, String userId) {
        // Kept so restart can repeat this call with the same values.
        this.context = context;
        this.accountId = userId;
        // A repeated start detaches both handlers and stops the old managers before a new client
        // is fetched, so no handler stays attached twice.
        if (client != null) {
            client.removeConnectionListener(connectionStateHandler);
            client.removeSyncListener(userStateHandler);
            stopAll();
        }
        client = ServiceLocator.getSdkApi();
        client.addSyncListener(userStateHandler);
        client.addConnectionListener(connectionStateHandler);

        // Init all managers
        initManagers();
        // Managers are built first and then released when offline; the released instances stay
        // assigned, and messageCache is not released on this path.
        if (!client.isOnline()) {
            // release all managers if we are now go offline here
            releaseManagers();
        }
    }

    /**
     * Both remembered states are reset, so after a later start the first sync callback only
     * records its state. client is nulled so that start skips the detach step.
     */
    public void stop() {
        if (client != null) {
            client.removeConnectionListener(connectionStateHandler);
            client.removeSyncListener(userStateHandler);
        }

        connectionListeners.clear();
        userStateListeners.clear();
        connectionState = null;
        userState = null;
        stopAll();
        client = null;
    }

    public void restart() {
        start(context, accountId);
    }

    /**
     * Build order follows constructor arguments. messageCache comes before messageManager, and
     * fileManager, profileManager and contactCache before syncManager. syncManager comes before
     * conferenceManager, and client must already be set.
     */
    private void initManagers() {
        EntryStore mepDataSource = MyProfileInteractorImpl.getInstance();

        // Message related managers
        messageCache = new GroupManager(client, accountId, mepDataSource.getConfig().getOrgId());

        fileManager = new RelationBinderSync(client, mepDataSource.getConfig().getRelationConfig());

        messageManager = new MeetFeatures(messageCache, mepDataSource);

        presenceManager = new PresenceManager(client, mepDataSource);

        // User related managers
        userManager = new TransactionBoardSync(client);
        contactCache = new AcdBoardSync(client);
        profileManager = new BoardSync(client);
        calendarManager = new SubscriptionBoardSync(client);
        inviteManager = new BoardFeedLoader(client);

        syncManager = new UnreadBinderIndex(fileManager, profileManager, contactCache, this.context);

        // Conference related managers
        conferenceManager = new ContactManager(client, syncManager);

        // Group related managers
        groupManager = new ActionItemSync(client);

        // Team related manager
        teamMemberManager = new TeamMemberManager(new TeamRepository());

        // Search related managers
        searchManager = new UserNotificationManager(client, mepDataSource.getConfig());
    }

    /**
     * The only path that releases messageCache, followed by every other manager.
     */
    private void stopAll() {
        if (messageCache != null) {
            messageCache.release();
        }
        releaseManagers();
    }

    /**
     * Each manager is skipped while null, so this is callable before initManagers has ever run.
     */
    private void releaseManagers() {
        if (userManager != null) {
            userManager.clear();
        }
        if (conferenceManager != null) {
            conferenceManager.release();
        }
        if (syncManager != null) {
            syncManager.close();
        }
        if (presenceManager != null) {
            presenceManager.release();
        }
        if (messageManager != null) {
            messageManager.reset();
        }
        if (fileManager != null) {
            fileManager.reset();
        }
        if (contactCache != null) {
            contactCache.clear();
        }
        if (profileManager != null) {
            profileManager.clear();
        }
        if (calendarManager != null) {
            calendarManager.clear();
        }
        if (inviteManager != null) {
            inviteManager.clear();
        }
        if (groupManager != null) {
            groupManager.clear();
        }
        if (searchManager != null) {
            searchManager.release();
        }
    }

    /**
     * Copied so a listener may add or remove listeners during its callback.
     */
    private void notifyConnectionChanged(boolean connected) {
        // Clone the listener set for iterating
        ArrayList<ConnectionListener> list = new ArrayList<>(connectionListeners);
        for (ConnectionListener listener : list) {
            listener.onConnectionChanged(connected);
        }
    }

    private void notifyUserStateChanged(BinderSdkApi.SyncState state, int type) {
        // Clone the listener set for iterating
        ArrayList<BinderSdkApi.SyncListener> list = new ArrayList<>(userStateListeners);
        BinderSdkApi.SyncListener listener;
        for (Iterator<BinderSdkApi.SyncListener> iterator = list.iterator(); iterator.hasNext(); ) {
            listener = iterator.next();
            listener.onSyncStateChanged(state, type);
        }
    }

    // region Getters
    public SubscriptionBoardSync getCalendarManager() {
        return this.calendarManager;
    }

    public TeamMemberManager getTeamMemberManager() {
        return this.teamMemberManager;
    }

    public GroupManager getMessageCache() {
        return messageCache;
    }

    public TransactionBoardSync getUserManager() {
        return userManager;
    }

    /**
     * Dereferences conferenceManager, so initManagers must have run first.
     */
    public UserRelationManager getConferenceSession() {
        return conferenceManager.getSubscriber();
    }

    public UnreadBinderIndex getBinderManager() {
        return getSyncManager();
    }

    public UnreadBinderIndex getSyncManager() {
        return syncManager;
    }

    public MeetFeatures getMessageManager() {
        return messageManager;
    }

    public UserNotificationManager getSearchManager() {
        return searchManager;
    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public AcdBoardSync getContactCache() {
        return contactCache;
    }

    public BoardSync getProfileManager() {
        return profileManager;
    }

    public BoardFeedLoader getInviteManager() {
        return inviteManager;
    }

    public ActionItemSync getGroupManager() {
        return groupManager;
    }

    public ContactManager getConferenceManager() {
        return conferenceManager;
    }

    public app.model.Member getCurrentUser() {
        return MyProfileInteractorImpl.getInstance().getConfig();
    }

    /**
     * False before any connection callback and after stop, since connectionState is then null.
     */
    public boolean isConnected() {
        return connectionState == BinderSdkApi.ConnectionState.CONNECTED;
    }

    /**
     * Null listeners are ignored, and the set keeps each listener once.
     */
    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }
    // endregion Getters
}
