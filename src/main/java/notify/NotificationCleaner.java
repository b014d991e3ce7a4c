/*
 * Keeps the app's status-bar notifications in step with binder changes and tracks which binder and
 * user the UI currently shows. registerListeners must run first: it obtains the
 * NotificationManager, stores the NotificationFilter and subscribes binderListener to session
 * sources, and until then every cancel method returns early. Binder additions and removals from
 * those sources flow through binderListener into cancelNotification or cancelBinderNotifications,
 * which ask the filter which active notifications match. The foreground listener and the setters
 * hold the shared state that getActiveBinderId reads and that is passed to the
 * BinderSelectionListener.
 */
package notify;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import app.kit.ApplicationDelegate;
import app.model.UserBinder;
import app.sync.PagedChangeListener;
import app.sync.SessionManager;

/**
 *
 * NotificationCleaner is used to remove notifications.
 */
public final class NotificationCleaner {
    private static final String TAG = "b";
    /**
     * Eagerly built single instance; the private constructor leaves getInstance as the only
     * access, so all callers share the manager, filter and selection state below.
     */
    private static final NotificationCleaner INSTANCE = new NotificationCleaner();

    /**
     * Set by registerListeners and cleared by unregisterListeners; while it is null every cancel
     * method, and clearAllLegacy, does nothing.
     */
    private NotificationManager notificationManager;

    /**
     * Decides which notifications are cancelled; both cancel paths return without action while it
     * is null.
     */
    private NotificationFilter filter;

    /**
     * Receives selection callbacks; it is cleared on unregister, and setSelectedId and both notify
     * methods skip it while it is null.
     */
    private BinderSelectionListener listener;

    /**
     * Current selected user id; compared with Objects.equals, so null is a valid value.
     */
    private String selectedId;
    /**
     * Last opened binder id; reported by getActiveBinderId only while inForeground is true.
     */
    private String openedBinderId;

    /**
     * Seeded from Foreground at registration and then kept current by fgListener.
     */
    private boolean inForeground;

    /**
     * One instance is subscribed to the sync manager, contact cache and profile manager, so the
     * same object must be added to and removed from each.
     */
    private final PagedChangeListener<UserBinder> binderListener = new PagedChangeListener<UserBinder>() {
        @Override
        public void onItemsAdded(Collection<UserBinder> binders) {
            for (UserBinder b : binders) {
                // A binder with no unread feed entries gets all its notifications cleared;
                // otherwise only those the filter matches against the binder's accessed time are
                // cleared.
                if (b.getFeedUnreadCount() == 0) {
                    NotificationCleaner.this.cancelBinderNotifications(b.getBoardId());
                } else {
                    NotificationCleaner.this.cancelNotification(b.getBoardId(), b.getAccessedTime());
                }
            }
        }

        @Override
        public void onItemsRemoved(Collection<UserBinder> binders) {
            // Removed binders have every notification for their board id cleared, regardless of
            // access time.
            for (UserBinder b : binders) {
                NotificationCleaner.this.cancelBinderNotifications(b.getBoardId());
            }
        }

        // Loaded and updated batches leave notifications untouched.
        @Override
        public void onItemsLoaded(Collection<UserBinder> binders) {

        }

        @Override
        public void onItemsUpdated(Collection<UserBinder> binders) {

        }
    };

    /**
     * Only flips inForeground; openedBinderId is kept across background periods and becomes
     * visible again on return to the foreground.
     */
    private final Foreground.ForegroundListener fgListener = new Foreground.ForegroundListener() {

        @Override
        public void onBecameBackground2() {
            Log.d(TAG, "onBecameBackground: ");
            inForeground = false;
        }

        @Override
        public void onBecameForeground2() {
            Log.d(TAG, "onBecameForeground: ");
            inForeground = true;
        }
    };

    /**
     * Supplied to registerListeners; filterActive picks notifications to drop in bulk at
     * registration, and isMatching is asked per notification by cancelNotification.
     */
    public interface NotificationFilter {
        /**
         * return the list of StatusBarNotification to be cancelled
         * @param notifications the active notifications
         */
        @NonNull
        List<StatusBarNotification> filterActive(@NonNull StatusBarNotification[] notifications);

        /**
         * check if notification match current
         * @param notification
         * @param binderId
         * @param accessedTime
         * @return
         */
        boolean isMatching(@NonNull StatusBarNotification notification, String binderId, long accessedTime);
    }

    /**
     * Set through setListener; receives binder events from notifyBinderSelected and
     * notifyBinderDeselected, and user events from setSelectedId.
     */
    public interface BinderSelectionListener {
        void onBinderSelected(@NonNull String boardId);
        void onBinderDeselected(@NonNull String boardId);

        void onUserSelected(@NonNull String userId);
        void onUserDeselected(@NonNull String userId);
    }


    private NotificationCleaner() {}

    public static NotificationCleaner getInstance() {
        return INSTANCE;
    }

    /**
     * register binder filter and listeners
     * @param obj
     */
    public void registerListeners(@NonNull NotificationFilter obj) {
        // Each early return leaves the filter and listeners unregistered, so the cancel methods
        // stay no-ops.
        final Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return;
        }
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        this.filter = obj;
        SessionManager sessionManager = SessionManager.getInstance();
        // The sync manager is always subscribed; the contact cache and profile manager only when
        // the group's binder or profile push flag is set.
        sessionManager.getSyncManager().addListener(binderListener);

        if (sessionManager.getMessageCache().getGroup().isBinderPushEnabled()) {
            sessionManager.getContactCache().addListener(binderListener);
        }
        if (sessionManager.getMessageCache().getGroup().isProfilePushEnabled()) {
            sessionManager.getProfileManager().addListener(binderListener);
        }

        // The state is read before the listener is added so inForeground starts correct instead of
        // waiting for the next transition.
        this.inForeground = Foreground.getInstance().isForegroundState();
        Foreground.getInstance().addListener(fgListener);

        // Runs last because cancelFilteredNotifications needs both the manager and the filter set
        // above.
        cancelFilteredNotifications();
    }

    /**
     * unregister binder listeners
     */
    public void unregisterListeners() {
        // Selection callbacks stop first; the push flags are read again to decide which sources to
        // unsubscribe from.
        this.listener = null;
        Foreground.getInstance().removeListener(fgListener);
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.getSyncManager().removeListener(binderListener);
        if (sessionManager.getMessageCache().getGroup().isBinderPushEnabled()) {
            sessionManager.getContactCache().removeListener(binderListener);
        }
        if (sessionManager.getMessageCache().getGroup().isProfilePushEnabled()) {
            sessionManager.getProfileManager().removeListener(binderListener);
        }
        // Nulling the manager and filter turns later cancel calls into no-ops.
        this.notificationManager = null;
        this.filter = null;
    }

    public void setListener(@NonNull BinderSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * cancel all notifications selected by the filter
     */
    private void cancelFilteredNotifications() {
        if (notificationManager == null) {
            return;
        }
        // NotificationManager.getActiveNotifications exists only from API 23 (M), so older devices
        // skip this; clearAllLegacy covers them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        if (statusBarNotifications == null || statusBarNotifications.length == 0) {
            return;
        }
        if (filter == null) {
            return;
        }
        // The filter returns the subset to drop, and each one is cancelled by its tag and id pair,
        // the key it was posted under.
        List<StatusBarNotification> list = filter.filterActive(statusBarNotifications);
        for (StatusBarNotification notification : list) {
            Log.d(TAG, "filter out notification[tag={}, id={}]", notification.getTag(), notification.getId());
            notificationManager.cancel(notification.getTag(), notification.getId());
        }
    }

    public void cancelBinderNotifications(String boardId) {
        // Passes Long.MAX_VALUE as the access time, the same call the added-binder path makes for
        // a binder with zero unread count; which notifications that matches is up to the filter.
        cancelNotification(boardId, Long.MAX_VALUE);
    }

    public void cancelNotification(String binderId, long accessedTime) {
        // Empty or null binder ids are ignored before any system call.
        if (TextUtils.isEmpty(binderId)) {
            return;
        }
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        if (statusBarNotifications == null) {
            return;
        }
        if (filter == null) {
            return;
        }
        // Every active notification is checked, so several can be cancelled for one binder.
        for (StatusBarNotification notification: statusBarNotifications) {
            if (filter.isMatching(notification, binderId, accessedTime)) {
                notificationManager.cancel(notification.getTag(), notification.getId());
                Log.d(TAG, "remove notification[tag={}, id={}], time={}", notification.getTag(), notification.getId(), accessedTime);
            }
        }
    }

    public void clearAllLegacy() {
        if (notificationManager == null) {
            return;
        }
        // Runs only below API 23, where the per-notification cancel paths return early; there it
        // cancels all of this app's notifications at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        notificationManager.cancelAll();
    }

    public String getActiveBinderId() {
        // Returns null in the background, so callers see no active binder then, even if one was
        // opened.
        if (inForeground) {
            return openedBinderId;
        }
        return null;
    }

    public void setOpenedBinderId(String binderId) {
        this.openedBinderId = binderId;
        Log.d(TAG, "opened binder id, " + this.openedBinderId);
    }

    public void setSelectedId(String id) {
        // Equal ids, including both null, produce no callbacks.
        if (Objects.equals(this.selectedId, id)) {
            return;
        }
        String previousId = this.selectedId;
        this.selectedId = id;
        // Example: going from "a" to "b" calls onUserDeselected("a") then onUserSelected("b");
        // from null to "a" calls only onUserSelected("a"); from "a" to "" calls only
        // onUserDeselected("a"). The field is updated first, so getSelectedId already returns the
        // new id inside these callbacks.
        if (listener != null) {
            if (!TextUtils.isEmpty(previousId)) {
                listener.onUserDeselected(previousId);
            }
            if (!TextUtils.isEmpty(selectedId)) {
                listener.onUserSelected(selectedId);
            }
        }
    }

    public String getSelectedId() {
        return selectedId;
    }

    /**
     * Forwards the id as given, without checking it, and only when a listener is set.
     */
    public void notifyBinderSelected(String boardId) {
        if (listener != null) {
            listener.onBinderSelected(boardId);
        }
    }

    public void notifyBinderDeselected(String boardId) {
        if (listener != null) {
            listener.onBinderDeselected(boardId);
        }
    }
}
