/*
 * Receives the Dismiss and delete broadcasts built for ringing call notifications, keyed by
 * session. When the session is already the current meet, or for any action type other than the
 * show-as-normal value, it cancels the scheduled normal MIA and removes the notification. For the
 * show-as-normal value it reposts the call as a quiet notification through FCMService.
 */
package com.belrazo.mepwl.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.res.MepClientInternal
import com.belrazo.util.Log
import meet.join.MeetSessionHolder

class HeadsUpBroadcastReceiver : BroadcastReceiver() {
    companion object HeadsUpCompanion {
        /**
         * These extra keys must match those that FCMService writes into the Dismiss and delete
         * intents.
         */
        const val MEET_ID = "meetId"
        const val USER_ID = "userId"
        const val NOTIFICATION_ID = "notificationId"
        const val NOTIFICATION_TAG = "notificationTag"
        const val ACTION_TYPE = "actionType"

        /**
         * This is the value FCMService puts on the delete intent.
         */
        const val ACTION_SHOW_AS_NORMAL_NOTIFICATION = 10
    }

    override fun onReceive(context: Context, intent: Intent) {
        val meetId = intent.getStringExtra(MEET_ID)
        // Without a meet id there is nothing to cancel or repost.
        if(meetId.isNullOrEmpty())return
        val userId = intent.getStringExtra(USER_ID)
        val meetService = MepClientInternal.getMeetManager() as FcmPushService
        Log.d("HeadsUpBroadcastReceiver", "onReceive: meetId={}, userId={}", meetId, userId)

        // A call that is already the current meet is only cleaned up and never reposted.
        val sessionKey = MeetSessionHolder.currentMeet?.getMeetSessionKey()
        if (null != sessionKey && sessionKey == meetId) {
            Log.d("HeadsUpBroadcastReceiver", "onReceive: ignore as meet is handling...")
            meetService.cancelNormalMia(FCMService.notificationIdFor(meetId));
            FCMService.cancelNotification(context, meetId)
            return
        }
        val actionType = intent.getIntExtra(ACTION_TYPE, 0)

        when (actionType) {

            ACTION_SHOW_AS_NORMAL_NOTIFICATION ->{
                meetService.cancelNormalMia(FCMService.notificationIdFor(meetId));
                FCMService.showNormalNotification(context, intent)
            }
            else -> {
                meetService.cancelNormalMia(FCMService.notificationIdFor(meetId));
                FCMService.cancelNotification(context, meetId)
            }
        }

    }
}
