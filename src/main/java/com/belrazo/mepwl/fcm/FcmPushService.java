/*
 * Acts as the app's push and meeting-ring manager on Firebase Cloud Messaging, plus a Play
 * Integrity device check. join fetches an FCM token and registers it for the user, or sends an
 * empty token when notifications are off; stop deletes the token and detaches notification
 * filtering. Rings wait in scheduleNormalMia and are posted by MessageHandler unless
 * cancelNormalMia or the NotificationCleaner listener intervenes; ringIntent holds one withheld
 * ring to show again. init starts the chain prepareIntegrityToken, requestIntegrityVerdict,
 * onIntegrityTokenReceived, IntegrityVerifyTask, IntegrityVerdictCallback, checkVerdict, which can
 * end in an alert that kills the process.
 */
package com.belrazo.mepwl.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import app.meet.api.MeetSessionBase;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.OrgConfig;
import app.model.UserBinder;

import app.res.MepClient;
import app.res.MepClientInternal;

import app.sync.SessionManager;

import app.kit.ApplicationDelegate;

import notify.NotificationCleaner;

import app.meet3.ResultListener;

import com.google.android.gms.tasks.Task;

/**
 * MeetManager backed by Firebase Cloud Messaging.
 */

public class FcmPushService extends MeetSessionBase {

    /**
     * The one ring withheld while a user is selected; set by onUserSelected from the pending ring
     * and shown again or dropped when that session is deselected.
     */
    private Intent ringIntent;
    private int retryCount = 1;

    /**
     * Lets NotificationCleaner pick out stale posted notifications; each notification tag is read
     * through MessageTag as a session key and an optional timestamp.
     */
    private final NotificationCleaner.NotificationFilter notificationFilter = new NotificationCleaner.NotificationFilter() {
        @Override
        public boolean isMatching(StatusBarNotification notification, String binderId, long subTime) {
            MessageTag tag = MessageTag.parse(notification.getTag());
            Long timestamp = tag.timestamp;
            // Matches a notification of the given session posted before subTime; a tag without a
            // timestamp never matches. Example: tag abc_100 with binderId abc and subTime 200
            // matches.
            return tag.sessionKey.equals(binderId) && (timestamp != null) && (timestamp < subTime);
        }

        @Override
        public List<StatusBarNotification> filterActive(StatusBarNotification[] activeNotifications) {
            // A null or empty array returns an empty list before any session data is read.
            int numActive = activeNotifications == null ? 0 : activeNotifications.length;
            if (numActive == 0) {
                return Collections.emptyList();
            }

            // Each tag is parsed once here and looked up per binder below instead of being
            // reparsed inside the nested loop.
            androidx.collection.SimpleArrayMap<StatusBarNotification, MessageTag> tags = new androidx.collection.ArrayMap<>(numActive);
            for (StatusBarNotification notification : activeNotifications) {
                tags.put(notification, MessageTag.parse(notification.getTag()));
            }

            SessionManager session = SessionManager.getInstance();
            OrgConfig config = session.getMessageCache().getOrgConfig();
            List<UserBinder> m1Binders = session.getSyncManager().getBinders();
            List<UserBinder> liveDTBinders;
            // Binders from the contact cache and the profile manager are considered only when the
            // matching org feature is enabled.
            if (config.isAcdEnabled()) {
                liveDTBinders = session.getContactCache().retrieve();
            } else {
                liveDTBinders = Collections.emptyList();
            }
            List<UserBinder> serviceRequestBinders;
            if (config.isServiceRequestEnabled()) {
                serviceRequestBinders = session.getProfileManager().retrieve();
            } else {
                serviceRequestBinders = Collections.emptyList();
            }
            List<UserBinder> allBinders = new ArrayList<>(m1Binders.size()
                    + liveDTBinders.size() + serviceRequestBinders.size());
            allBinders.addAll(m1Binders);
            allBinders.addAll(liveDTBinders);
            allBinders.addAll(serviceRequestBinders);
            List<StatusBarNotification> filtered = new ArrayList<>(numActive);
            // For each binder, its notifications are selected when it has no unread feed items, or
            // when their timestamp is older than its accessed time. Example: unread 3, accessed
            // 500: tag id_400 is selected, id_600 is kept, and a tag without timestamp is kept.
            for (UserBinder binder : allBinders) {
                String binderId = binder.getBoardId();
                Integer gotFeedUnreadCount = null;
                Long accessedTime = null;

                for (StatusBarNotification noti : activeNotifications) {
                    MessageTag tag = tags.get(noti);
                    if (tag != null && binderId.equals(tag.sessionKey)) {
                        // Unread count and accessed time are fetched at most once per binder, and
                        // only once a notification for it is found.
                        if (gotFeedUnreadCount == null) {
                            // get FeedUnreadCount lazily
                            gotFeedUnreadCount = binder.getFeedUnreadCount();
                        }
                        if (gotFeedUnreadCount == 0) {
                            // viewed
                            filtered.add(noti);
                        } else if (tag.timestamp != null) {
                            if (accessedTime == null) {
                                accessedTime = binder.getAccessedTime();
                            }
                            if (tag.timestamp < accessedTime) {
                                filtered.add(noti);
                            }
                        }
                    }
                }
            }
            return filtered;
        }
    };


    /**
     * Both maps are keyed by notification id: the ring intent waiting for its delayed post, and
     * the status monitor started for it.
     */
    private final androidx.collection.ArrayMap<Integer, Intent> ringIntents = new androidx.collection.ArrayMap<>();
    private final androidx.collection.ArrayMap<Integer, MeetStatusMonitor> miaTasks = new androidx.collection.ArrayMap<>();
    /**
     * Built with the default Handler constructor, so it runs on the looper of the thread that
     * constructs this service.
     */
    private final Handler handler = new MessageHandler();
    private final NotificationCleaner.BinderSelectionListener meetRingListener = new NotificationCleaner.BinderSelectionListener() {

        @Override
        public void onBinderSelected(String sessionKey) {
            Log.d("FCM", "cancelMeet: sessionKey={}", sessionKey);
            // A selected session's ring is dropped entirely: the pending delayed post and monitor
            // are cancelled and its MIA notification removed.
            int m1Id = FCMService.getNotificationId(sessionKey);
            cancelNormalMia(m1Id);
            FCMService.cancelMiaNotification(ApplicationDelegate.getContext(), sessionKey);
        }

        @Override
        public void onBinderDeselected(String binderId) {
            Log.d("FCM", "onMeetRingHandled: mRingIntent={}, sessionKey={}", ringIntent, binderId);
            if (ringIntent == null) {
                return;
            }
            // Forgets the withheld ring only when it belongs to the deselected session; nothing is
            // shown.
            if (binderId.equals(ringIntent.getStringExtra("session_key"))) {
                ringIntent = null;
            }
        }

        @Override
        public void onUserSelected(String binderId) {
            FCMService.cancelMiaNotification(ApplicationDelegate.getContext(), binderId);
            Log.d("FCM", "onMeetRingStarted: Meet[{}] ringing, remove MIA notification.", binderId);
            int m1Id = FCMService.getNotificationId(binderId);

            // Stores the pending ring, or null if none was scheduled, so onUserDeselected can show
            // it again.
            ringIntent = cancelNormalMia(m1Id);
        }

        @Override
        public void onUserDeselected(String binderId) {
            Log.d("FCM", "onMeetRingEnded: mRingIntent={}, sessionKey={}", ringIntent, binderId);
            if (ringIntent == null) {
                return;
            }
            // Shows the withheld ring again only for the same session key, then clears it so it is
            // shown at most once.
            if (binderId.equals(ringIntent.getStringExtra("session_key"))) {
                Context context = ApplicationDelegate.getContext();
                FCMService.showNormalMia(context, ringIntent);
                ringIntent = null;
            }
        }
    };

    public FcmPushService() {
        // The ring listener is attached for the object's whole life; nothing in this class
        // detaches it.
        NotificationCleaner.getInstance().setListener(meetRingListener);
    }

    /**
     * Parsed notification tag: the text before the underscore as the session key and an optional
     * numeric timestamp after it.
     */
    private static final class MessageTag {
        final String sessionKey;
        final Long timestamp;

        private MessageTag(String binderId, Long timestamp) {
            this.sessionKey = binderId;
            this.timestamp = timestamp;
        }

        /**
         * True only for a non-empty string made wholly of digits; a sign or space fails.
         */
        private static boolean isDigits(String str) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            int len = str.length();
            for (int i = 0; i < len; i += 1) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Never returns null. Examples: "abc_123" gives key abc and timestamp 123; "abc" or
         * "a_b_1" gives a null timestamp; an empty tag gives an empty key; a digit run too long
         * for a long makes Long.valueOf throw and also ends with a null timestamp.
         */
        static MessageTag parse(String tag) {
            if (TextUtils.isEmpty(tag)) {
                return new MessageTag("", null);
            }
            String[] segments = tag.split("_");
            if ((segments.length != 2) || !isDigits(segments[1])) {
                return new MessageTag(segments[0], null);
            }
            try {
                return new MessageTag(segments[0], Long.valueOf(segments[1]));
            } catch (Exception e) {
                Log.d("FCM", "unexpected tag " + tag, e);
                return new MessageTag(segments[0], null);
            }
        }
    }

    @Override
    public int getState() {
        return retryCount;
    }

    @Override
    public void init(Context context) {
        // Reads the Cloud project number from resources; a blank value skips the integrity check,
        // and a non-numeric one is logged and skipped.
        String projectNum = context.getString(R.string.cloud_project_number);
        projectNum = projectNum.trim();
        if (!TextUtils.isEmpty(projectNum)) {
            try {
                long projectNumber = Long.parseLong(projectNum);
                prepareIntegrityToken(context, projectNumber);
            } catch (Exception e) {
                Log.w("FCM", "Play Integrity: invalid project number");
            }
        }
    }

    @Override
    public void join(String userId) {
        Log.d("FCM", "register: accountId={}", userId);
        Context context = ApplicationDelegate.getContext();
        String packageName = ApplicationDelegate.getInstance().getClientIdentifier();
        // A token is fetched only when the app's notifications are enabled; otherwise
        // updateDeviceToken sends an empty token instead.
        boolean bn = AndroidUtils.areNotificationsEnabled(context, packageName);
        if (bn) {
            Log.d("FCM", "register: notification on");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            // The token arrives asynchronously; onInstanceIdComplete stores it as meetId and
            // uploads it.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> onInstanceIdComplete(userId, task));
            NotificationCleaner.getInstance().registerListeners(notificationFilter);
        } else {
            Log.w("FCM", "register: notification off!");
            updateDeviceToken(userId, "");
        }
    }

    @Override
    public void stop() {
        Log.d("FCM", "unregister: ");
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // Deletes only when a token was stored; meetId is cleared right away while the deletion
        // runs on the AsyncTask's background thread.
        if (!TextUtils.isEmpty(meetId)) {
            new DeleteTokenTask().execute();
            meetId = null;
        }
        NotificationCleaner.getInstance().unregisterListeners();
    }

    /**
     * Posts a delayed ring when its timer fires, unless another message for the same id is still
     * queued, in which case that later message posts it.
     */
    private final class MessageHandler extends Handler {
        private MessageHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!(msg.obj instanceof Intent)) {
                return;
            }
            if (hasMessages(msg.what)) {
                Log.d("FCM", "has more what = {}", msg.what);
                return;
            }
            // The intent leaves ringIntents before it is shown, so cancelNormalMia no longer
            // returns it.
            ringIntents.remove(msg.what);
            Context context = ApplicationDelegate.getContext();
            FCMService.showNormalMia(context, (Intent) msg.obj);
        }
    }

    private static class DeleteTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                FirebaseMessaging.getInstance().deleteToken();
                Log.d("FCM", "token deleted!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * First step of the integrity chain: success hands the token provider to
     * requestIntegrityVerdict, while failure, cancel and completion are only logged.
     */
    private void prepareIntegrityToken(final Context context, long cloudProjectNumber) {
        Log.d("FCM", "Play Integrity: prepareIntegrityToken...");

        // Request the token.
        Task<com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider> integrityTokenResponse =
                com.google.android.play.core.integrity.IntegrityManagerFactory.createStandard(context).prepareIntegrityToken(com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                        // Set the Google Cloud project number.
                        .setCloudProjectNumber(cloudProjectNumber)
                        .build());

        integrityTokenResponse
                .addOnSuccessListener(tokenProvider ->
                        requestIntegrityVerdict(context, tokenProvider)
                )
                .addOnFailureListener(FcmPushService::logPrepareFailure)
                .addOnCanceledListener(FcmPushService::logPrepareCanceled)
                .addOnCompleteListener(FcmPushService::logPrepareCompleted);
    }

    private static void logPrepareCanceled() {
        Log.d("FCM", "Play Integrity: prepareIntegrityToken canceled");
    }

    private static void logPrepareFailure(Exception e) {
        Log.w("FCM", "Play Integrity: prepareIntegrityToken failed", e);
    }

    private static void logPrepareCompleted(Task<com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider> lTask) {
        Log.d("FCM", "Play Integrity: prepareIntegrityToken completed");
    }

    private void requestIntegrityVerdict(final Context context, com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        // Create a nonce.
        String nonce = UUID.randomUUID().toString();

        Log.d("FCM", "Play Integrity: request...");

        tokenProvider
                .request(com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                        .setRequestHash(nonce)
                        .build())
                .addOnSuccessListener(integrityToken -> onIntegrityTokenReceived(context, integrityToken))
                .addOnFailureListener(FcmPushService::logIntegrityRequestFailure);
    }

    private static void logIntegrityRequestFailure(Exception e) {
        Log.w("FCM", "Play Integrity: request failed", e);
    }

    private void onIntegrityTokenReceived(Context context, com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken integrityTokenResponse) {
        // Get the token from integrityTokenResponse.
        final String integrityToken = integrityTokenResponse.token();

        Log.d("FCM", "Play Integrity: request successfully");
        // The token goes to the server through IntegrityVerifyTask; the verdict text returned
        // comes back to checkVerdict through the callback.
        ResultListener<String> listener = new IntegrityVerdictCallback(this, context);
        new IntegrityVerifyTask(this, integrityToken, listener).send();
    }

    /**
     * Expects JSON with tokenPayloadExternal.deviceIntegrity.deviceRecognitionVerdict. A missing
     * payload or deviceIntegrity ends quietly; a missing or empty verdict array shows the alert;
     * any parse error is logged and ignored.
     */
    final void checkVerdict(Context context, String verdict) {
        Log.d("FCM", "Play Integrity: checkVerdict...");
        try {
            JSONObject decodedToken = new JSONObject(verdict);
            JSONObject deviceIntegrity;
            JSONObject payload = decodedToken.optJSONObject("tokenPayloadExternal");
            deviceIntegrity = payload == null ? null : payload.optJSONObject("deviceIntegrity");
            if (deviceIntegrity == null) {
                Log.d("FCM", "Play Integrity: checkVerdict aborted, deviceIntegrity is absent.");
                return;
            }

            JSONArray deviceRecognitionVerdict = deviceIntegrity.optJSONArray("deviceRecognitionVerdict");
            if (deviceRecognitionVerdict == null || deviceRecognitionVerdict.length() == 0) {
                Log.w("FCM", "Play Integrity: The app is running on a device that has signs of attack (such as API hooking) or system compromise (such as being rooted), or the app is not running on a physical device (such as an emulator that does not pass Google Play integrity checks)");
                showRootedAlert(context);
            } else {
                Log.d("FCM", "Play Integrity: checkVerdict {} passed", deviceRecognitionVerdict.toString());
            }
        } catch (Exception e) {
            Log.d("FCM", "Play Integrity: checkVerdict error", e);
        }
    }


    /**
     * The alert's only button ends the process through killApp.
     */
    private static void showRootedAlert(Context context) {
        MXAlertDialog.showPositiveAlert(context,
                context.getString(R.string.device_rooted_alert),
                R.string.OK,
                FcmPushService::killApp);
    }

    private static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * On failure nothing is uploaded and meetId keeps its previous value.
     */
    private void onInstanceIdComplete(String userId, Task<String> task) {
        if (!task.isSuccessful()) {
            Log.i("FCM", "getInstanceId failed", task.getException());
            return;
        }
        String deviceToken = task.getResult();
        setMeetId(deviceToken);

        updateDeviceToken(userId, deviceToken);
    }

    private void updateDeviceToken(String userId, String deviceToken) {
        // The token itself is never logged; a non-empty one appears as ***.
        Log.d("FCM", "updateDeviceToken: accountId={}, secret={}", userId,
                TextUtils.isEmpty(deviceToken) ? "" : "***");
        String clientId = ApplicationDelegate.getInstance().getClientIdentifier();
        // With a user id the token is registered for that user; with a null or empty one it goes
        // to MepClient.openBoard instead.
        if (!TextUtils.isEmpty(userId)) {
            MepClientInternal.registerPushToken(userId, deviceToken, clientId, "belrazo.intent.action.FCM_NOTIFICATION");
        } else {
            MepClient.openBoard(deviceToken, clientId, "belrazo.intent.action.FCM_NOTIFICATION");
        }
    }

    /**
     * Replaces any earlier schedule for the same id: an older monitor is cancelled and the old
     * delayed message removed, then the ring is posted after 30000 ms (30 seconds) unless
     * cancelNormalMia runs first.
     */
    void scheduleNormalMia(int notificationId, Intent intent) {
        String userId = intent.getStringExtra("user_id");
        String sessionKey = intent.getStringExtra("session_key");
        Log.d("FCM", "scheduleNormalMIA: userId={}, sessionKey={}", userId, sessionKey);
        // The status monitor starts only when both ids are present; the delayed post below is
        // scheduled either way.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(sessionKey)) {
            Context context = ApplicationDelegate.getContext();
            MeetStatusMonitor task = new MeetStatusMonitor(context, userId, sessionKey);
            task.execute(intent);
            MeetStatusMonitor previous = miaTasks.put(notificationId, task);
            if (previous != null) {
                previous.cancel(true);
            }
        }
        handler.removeMessages(notificationId);
        Message message = handler.obtainMessage(notificationId, intent);
        handler.sendMessageDelayed(message, 30000L);
        ringIntents.put(notificationId, intent);
        Log.d("FCM", "schedule Normal MIA [{}]", notificationId);
    }

    /**
     * Cancels the delayed post and any monitor for this id and returns the intent that was
     * waiting, or null when none was.
     */
    Intent cancelNormalMia(int notificationId) {
        Log.d("FCM", "cancel Normal MIA [{}]", notificationId);
        handler.removeMessages(notificationId);
        MeetStatusMonitor task = miaTasks.remove(notificationId);
        if (task != null) {
            task.cancel(true);
        }
        return ringIntents.remove(notificationId);
    }
}
