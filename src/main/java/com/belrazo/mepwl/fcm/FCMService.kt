/*
 * Handles incoming Firebase push messages. It copies each data entry into an Intent, drops
 * anything that is not a MEP message or is a badge message, and then takes one of two paths. An
 * "MIA" message resolves a meet binder once connected and posts a ringing, full-screen call
 * notification with Accept and Dismiss actions. Any other message becomes an ordinary
 * notification. Call notifications use the session key as their tag and a number derived from it
 * as their id, so cancelNotification, showNormalNotification and HeadsUpBroadcastReceiver can
 * replace or remove the same entry later.
 */
package com.belrazo.mepwl.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.call2.CallScreenActivity
import app.meet3.ResultListener
import app.res.MepClient
import app.res.MepClientInternal
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.vo.MeetBinderObjectVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.notification.MEPNotificationActivity
import com.belrazo.util.Log
import app.kit.ApplicationDelegate
import meet.join.MeetSessionHolder
import app.model.BinderEntity
import app.model.Call
import app.model.UserBinder
import notify.NotificationCleaner
import org.parceler.Parcels
import app.push.BelrazoNotificationHelper
import app.util5.EarlyRequestSender

/**
 * Firebase Cloud Message Service
 */
class FCMService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Every data entry becomes a string extra, so the MepClient checks and the later
        // notification intents all read one Intent.
        val outsideIntent = Intent()
        val data = remoteMessage.getData()
        for (key in data.keys) {
            outsideIntent.putExtra(key, data[key])
        }
        Log.d(TAG, "onMessageReceived: intent={}", outsideIntent.extras)
        if (!MepClient.isMEPNotification(outsideIntent)) {
            Log.d(TAG, "it is not a MEP notification, ignore")
            return
        }
        //ignore the badge notification
        if (MepClient.isBadgeNotification(outsideIntent)) {
            Log.d(TAG, "it is a badge notification, ignore")
            return
        }
        // The constant is on the left, so a missing action_loc_key compares as false instead of
        // failing, and the message takes the ordinary path.
        if ("MIA" == outsideIntent.getStringExtra(
                "action_loc_key"
            )
        ) {
            handleMiaMessage(outsideIntent)
        } else {
            var title: String?
            var content: String?
            var binderKey: String? = null
            val pushNotification = remoteMessage.getNotification()
            if (pushNotification != null) {
                // The notification tag is used as the binder key for filtering and later as the
                // tag passed to notify.
                binderKey = pushNotification.getTag()
                if (!binderKey.isNullOrEmpty()) {
                    // ignore if current binder is opened
                    val activeBinderId = NotificationCleaner.getInstance().getActiveBinderId();
                    val meetBinderId = MeetManager.getInstance().getMeetFolderName();
                    // The match is by substring, so a tag "Bx_1" is skipped both when the active
                    // binder id is "Bx" and when it is "Bx_1".
                    if (activeBinderId != null) {
                        if (binderKey.contains(activeBinderId)) {
                            Log.d(TAG, "binder opened, ignore")
                            return
                        }
                    }
                    if (!meetBinderId.isNullOrEmpty()) {
                        if (binderKey.contains(meetBinderId)) {
                            Log.d(TAG, "binder opened, ignore")
                            return
                        }
                    }
                }
                title = pushNotification.getTitle()
                content = pushNotification.getBody()
            } else {
                // A data-only message has no notification block, so binderKey stays null and the
                // notification is posted without a tag.
                title = outsideIntent.getStringExtra("arg1")
                content = MepClient.getNotificationMessageText(this, outsideIntent)
            }

            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name)
            }
            showNormalNotification(outsideIntent, title, content, binderKey)
        }
    }

    private fun showNormalNotification(
        inputIntent: Intent,
        title: String?,
        content: String?,
        tag: String?
    ) {
        // The id comes from the current time cut to Int, so ordinary notifications normally do not
        // replace one another. Because the id also serves as the PendingIntent request code,
        // FLAG_UPDATE_CURRENT does not overwrite another notification's extras.
        val id: Int = System.currentTimeMillis().toInt()
        val channelId = ApplicationDelegate.getInstance().clientIdentifier
        val builder: NotificationCompat.Builder = buildBuilder(this, channelId, title, content)
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        builder.setContentIntent(
            PendingIntent.getActivity(
                this,
                id,
                buildLaunchIntent(this, inputIntent),
                flag
            )
        )
        // Priority 0 is the default level. Defaults 3 combines the default sound and vibration
        // bits.
        builder.setPriority(0)
        builder.setDefaults(3)
        val notification = builder.build()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(tag, id, notification)
    }

    // Passes the new token on to the push provider.
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Both calls use ?. so that nothing happens when no meet manager exists; the token is
        // handed to it through setMeetId before join.
        val meetService = MepClientInternal.getMeetManager()
        meetService?.setMeetId(token)
        MepClientInternal.getMeetManager()?.join(null)
    }

    private fun handleMiaMessage(outsideIntent: Intent) {
        // If this session is already the current meet, no ring is shown.
        val meetSessionKey = MeetSessionHolder.currentMeet?.getMeetSessionKey()
        if (null != meetSessionKey && meetSessionKey == outsideIntent.getStringExtra(
                "session_key"
            )
        ) {
            Log.d(TAG, "ignore as the meet is handling...")
            return
        }
        var title = outsideIntent.getStringExtra("title")
        val text = MepClient.getNotificationMessageText(this, outsideIntent)
        // An empty title falls back to the app name whether or not the privacy flag is set. Only a
        // present title is replaced by the generic calling text.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.app_name);
        } else {
            if (BelrazoNotificationHelper.hasPrivacyFlag(outsideIntent)) {
                title = getString(R.string.Someone_is_calling_you)
            }
        }
        val sessionKey = outsideIntent.getStringExtra("session_key")
        // An empty default keeps userId non-null for the callbacks and the account comparison in
        // send().
        val userId = outsideIntent.getStringExtra("user_id") ?: ""
        // On error both lambdas still call showMiaNotification, with a null binder, so the call is
        // announced with the default launch intent.
        val openMeetBinder: () -> Unit = {
            MeetManager.getInstance().queryMeetAndRetrieve(sessionKey,
                true,
                object : ResultListener<UserBinder> {
                    override fun onSuccess(meetBinder: UserBinder?) {
                        Log.d(TAG, "retrieveMeetBinder, ${meetBinder?.getBoardId()}")
                        showMiaNotification(outsideIntent, title, text, meetBinder)
                    }

                    override fun onError2(errorCode: Int, errorMsg: String?) {
                        Log.d(TAG, "retrieveMeetBinder, code=$errorCode, msg=$errorMsg")
                        showMiaNotification(outsideIntent, title, text, null)
                    }
                })
        }
        val retrieveMeetBinder: () -> Unit = {
            MeetManager.getInstance().retrieveMeetBinderByAccount(userId,
                sessionKey,
                object : ResultListener<Call> {
                    override fun onSuccess(meetBinder: Call?) {
                        Log.d(TAG, "retrieveMeetBinder, ${meetBinder?.getMeetKey()}")
                        showMiaNotification(outsideIntent, title, text, meetBinder)
                    }

                    override fun onError2(errorCode: Int, errorMsg: String?) {
                        Log.d(TAG, "retrieveMeetBinder, code=$errorCode, msg=$errorMsg")
                        showMiaNotification(outsideIntent, title, text, null)
                    }
                })
        }
        // The choice between the two lookups happens inside send(), so the current account is read
        // when the sender runs. With no current account the comparison is false and the other-user
        // lookup is used.
        val sender: EarlyRequestSender = object : EarlyRequestSender() {
            override fun send() {
                if (userId == AccountManager.getInstance()
                        .currentAccount?.getUserId()
                ) { // the MIA from self
                    openMeetBinder.invoke()
                } else { // the MIA from others
                    retrieveMeetBinder.invoke()
                }
            }
        }
        sender.sendWhenConnected()
    }

    private fun showMiaNotification(
        outsideIntent: Intent,
        notificationTitle: String?,
        notificationText: String,
        binder: BinderEntity?
    ) {
        // The session key drives tag, id and every action, so a message without one posts nothing.
        val sessionKey = outsideIntent.getStringExtra("session_key")
        if (sessionKey.isNullOrEmpty()) return
        // A session whose ring screen is already selected is not rung again.
        val lastCallSessionKey = NotificationCleaner.getInstance().getSelectedId()
        if (sessionKey == lastCallSessionKey) {
            Log.d(TAG, "sendMIANotification canceled, RingActivity is already started!")
            return
        }
        val activeSessionKey = MeetManager.getInstance().getSessionKey()
        // A push for the meet already in progress posts no ring.
        if (sessionKey == activeSessionKey) {
            Log.d(TAG, "sendMIANotification canceled, meet is already in progress!")
            return
        }
        val userId = outsideIntent.getStringExtra("user_id")
        // For session "12345" the tag is "12345" and the id is 12345. For "abc" the id is
        // "abc".hashCode(), which is 96354.
        val tag = tagFor(sessionKey)
        val nId = notificationIdFor(sessionKey)
        val channelId = ApplicationDelegate.getInstance().clientIdentifierHigh
        val builder = buildBuilder(this, channelId, notificationTitle, notificationText)
        val flag =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        // This default intent stays in use when the binder is null or is neither type below.
        var intent = buildLaunchIntent(this, outsideIntent)
        when (binder) {
            is UserBinder -> {
                // A UserBinder comes from the own-account path and is opened without an account
                // id. A Call also carries the caller's account id, looked up by user id.
                intent = CallScreenActivity.createIntent(this, userId, null).apply {
                    val binderVO = UserBinderVO.fromUserBinder(binder)
                    putExtra(
                        "UserBinderVO",
                        Parcels.wrap(binderVO)
                    )
                }
            }
            is Call -> {
                val accountId = AccountManager.getInstance().getAccountByUserId(userId)?.getAccountId()
                intent = CallScreenActivity.createIntent(this, userId, accountId).apply {
                    val mvObject = MeetBinderObjectVO.copyFrom(binder)
                    putExtra(
                        "MeetBinderObjectVO",
                        Parcels.wrap(mvObject)
                    )
                    putExtra("account_id", accountId)
                }
            }
        }
        // The full-screen intent and the Accept intent share request code nId. The Accept intent
        // sets an action, so the two PendingIntents do not match and neither overwrites the other.
        builder.setFullScreenIntent(PendingIntent.getActivity(this, nId, intent, flag), true)
        builder.setPriority(2)
        builder.setLights(Color.GREEN, 1000, 1000)
        // There are 32 values. The first is a delay, then 1000 ms of vibration and 1000 ms of
        // pause alternate, giving about 32 seconds per pass.
        val vibrator: LongArray = longArrayOf(
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000,
            1000, 1000
        )
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setVibrate(vibrator)
        // The ring tone is addressed as a raw resource of this package.
        builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.snd_ring_in))
        // Action type 0 sends the receiver to its branch that cancels the scheduled normal MIA and
        // this notification.
        val rejectIntent = Intent(this, HeadsUpBroadcastReceiver::class.java)
        rejectIntent.putExtra(HeadsUpBroadcastReceiver.MEET_ID, sessionKey)
        rejectIntent.putExtra(HeadsUpBroadcastReceiver.USER_ID, userId)
        rejectIntent.putExtra(HeadsUpBroadcastReceiver.NOTIFICATION_ID, nId)
        rejectIntent.putExtra(HeadsUpBroadcastReceiver.NOTIFICATION_TAG, tag)
        rejectIntent.putExtra(HeadsUpBroadcastReceiver.ACTION_TYPE, 0)
        val receiverPI = PendingIntent.getBroadcast(this, nId, rejectIntent, flag)
        // This reuses the original extras and adds the same identifiers as the Dismiss intent, so
        // the notification activity can tell which call was accepted.
        val acceptIntent = buildLaunchIntent(this, outsideIntent)
        acceptIntent.putExtra(HeadsUpBroadcastReceiver.MEET_ID, sessionKey)
        acceptIntent.putExtra(HeadsUpBroadcastReceiver.USER_ID, userId)
        acceptIntent.putExtra(HeadsUpBroadcastReceiver.NOTIFICATION_ID, nId)
        acceptIntent.putExtra(HeadsUpBroadcastReceiver.NOTIFICATION_TAG, tag)
        acceptIntent.putExtra(HeadsUpBroadcastReceiver.ACTION_TYPE, 1)
        acceptIntent.setAction("com.belrazo.action.ACCEPT_TO_JOIN_MEET")
        val acceptPI = PendingIntent.getActivity(this, nId, acceptIntent, flag)
        builder.addAction(
            R.drawable.ic_checkmark,
            getString(R.string.Accept),
            acceptPI
        ); //Accept to join meet
        builder.addAction(
            R.drawable.ic_close,
            getString(R.string.Dismiss),
            receiverPI
        ); //Refuse to join meet

        /**
         * Sent to HeadsUpBroadcastReceiver to show the MIA again as a normal notification.
         */
        val todoIntent = Intent(this, HeadsUpBroadcastReceiver::class.java)
        // The !! cannot fail here, since session_key was already read as a non-empty extra of this
        // intent.
        todoIntent.putExtras(outsideIntent.getExtras()!!);
        todoIntent.putExtra(HeadsUpBroadcastReceiver.MEET_ID, sessionKey)
        todoIntent.putExtra(HeadsUpBroadcastReceiver.USER_ID, userId)
        todoIntent.putExtra(HeadsUpBroadcastReceiver.ACTION_TYPE, 10);
        // The prefixed hash gives a request code different from nId. Otherwise this PendingIntent,
        // which targets the same receiver with no action, would match the Dismiss one and
        // overwrite its extras.
        val todoPI = PendingIntent.getBroadcast(this, ("  $sessionKey").hashCode(), todoIntent, flag)
        builder.setDeleteIntent(todoPI);

        val notification = builder.build()
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(this)
        notificationManager.notify(tag, nId, notification)
        Log.d(TAG, "sendMIANotification, show heads-up MIA [{}]", tag)

        // The meet manager must be an FcmPushService here, or the cast throws. The same nId is
        // later passed to cancelNormalMia, which pairs the two calls.
        val meetService = MepClientInternal.getMeetManager() as FcmPushService
        meetService.scheduleNormalMia(nId, outsideIntent)
    }

    companion object NotificationHelper{
        private val TAG = FCMService::class.java.simpleName

        /**
         * This is a static entry for Java callers that posts the non-ringing form of a call
         * notification.
         */
        @JvmStatic
        fun showNormalMia(ctx:Context, intent: Intent){
            showNormalNotification(ctx, intent)
        }

        @JvmStatic
        fun getTag(): String{
            return TAG
        }

        @JvmStatic
        fun getNotificationId(sessionKey: String): Int{
            return notificationIdFor(sessionKey)
        }

        @JvmStatic
        fun cancelMiaNotification(ctx: Context, sessionKey: String) {
            cancelNotification(ctx, sessionKey)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK is required because these intents start an activity from a
         * service or receiver context. All extras of the given intent are copied after
         * auto_launch, so an auto_launch extra in the source overrides the false.
         */
        private fun buildLaunchIntent(ctx: Context, extrasIntent: Intent): Intent {
            val intent = Intent(ctx, MEPNotificationActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("auto_launch", false)
            intent.putExtras(extrasIntent)
            return intent
        }

        private fun buildBuilder(
            ctx: Context,
            channelId: String,
            title: String?,
            text: String?
        ): NotificationCompat.Builder {
            val builder = NotificationCompat.Builder(ctx, channelId)
            // The title is set only when non-empty. The body text is set, used as the ticker and
            // expanded as big text even when null.
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title)
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.mxNotificationColor
                    )
                )
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setTicker(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            // With auto-cancel, tapping the notification removes it.
            builder.setAutoCancel(true)
            return builder
        }

        /**
         * A purely numeric key is used as its own number, and any other key uses its hash code.
         * Keys that overflow Int also fall back to the hash.
         */
        fun notificationIdFor(sessionKey: String): Int {
            return try {
                sessionKey.toInt()
            } catch (ex: Exception) {
                sessionKey.hashCode()
            }
        }

        fun cancelNotification(ctx: Context, sessionKey: String) {
            // An empty key is a no-op. Otherwise the tag and id match the ones used to post, so
            // the right entry is removed.
            if (TextUtils.isEmpty(sessionKey)) return
            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val tag: String = tagFor(sessionKey)
            val nId: Int = notificationIdFor(sessionKey)
            Log.d(getTag(), "remove MIA [{}]", tag)
            notificationManager.cancel(tag, nId)
        }

        /**
         * This reposts a call as a quiet notification on the ordinary channel, under the same tag
         * and id as the ringing one, so it takes that one's place.
         */
        fun showNormalNotification(ctx: Context, inputIntent: Intent) {
            var title = inputIntent.getStringExtra("title")
            var text = MepClient.getNotificationMessageText(ctx, inputIntent)
            if (TextUtils.isEmpty(title)) {
                title = ctx.getResources().getString(R.string.app_name);
            }

            val sessionKey = inputIntent.getStringExtra("session_key")
            if (sessionKey.isNullOrEmpty()) return

            // A session whose ring screen is already selected gets no notification.
            val lastCallSessionKey = NotificationCleaner.getInstance().getSelectedId()
            if (sessionKey == lastCallSessionKey) {
                Log.d(getTag(), "sendMIANotification canceled, RingActivity is already started!")
                return
            }
            val activeSessionKey = MeetManager.getInstance().getSessionKey()
            if (sessionKey == activeSessionKey) {
                Log.d(getTag(), "sendMIANotification canceled, meet is already in progress!")
            }
            val tag = tagFor(sessionKey)
            val nId = notificationIdFor(sessionKey)
            val meetService = MepClientInternal.getMeetManager() as FcmPushService
            // Any scheduled normal MIA for this id is dropped before posting, so the same call is
            // not posted twice.
            meetService.cancelNormalMia(nId)
            val channelId = ApplicationDelegate.getInstance().clientIdentifier
            val builder = buildBuilder(ctx, channelId, title, text)
            val flag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
            val intent = buildLaunchIntent(ctx, inputIntent)
            builder.setContentIntent(PendingIntent.getActivity(ctx, nId, intent, flag))
            builder.setPriority(0)
            val notification = builder.build()
            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancelling first clears the insistent heads-up entry with the same tag and id before
            // the quiet one is shown.
            notificationManager.cancel(tag, nId)
            notificationManager.notify(tag, nId, notification)
            Log.d(getTag(), "sendMIANormalNotification, show normal MIA [{}]", tag)
        }

        /**
         * The tag is the session key itself, which notificationIdFor turns into the matching id.
         */
        private fun tagFor(sessionKey: String): String {
            return sessionKey
        }
    }
}
