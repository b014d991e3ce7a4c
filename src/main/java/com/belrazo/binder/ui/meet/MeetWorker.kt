/*
 * Work job that shows or removes an ongoing "in meeting" notification, depending on a boolean
 * input. doWork reads the flag and posts a matching BusEvent on the default EventBus. It then
 * either builds the notification through buildForegroundNotification and posts it under id -1001,
 * or cancels that same id. Tapping the notification opens an activity chosen through Navigator,
 * with extras that mark where the launch came from.
 */
package com.belrazo.binder.ui.meet

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.call3.CallManager
import app.kit.ApplicationDelegate
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.common.Navigator
import app.meetings.model.BusEvent

internal class MeetWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    private val appContext : Context

    init {
        appContext = context
    }

    private fun buildForegroundNotification(): Notification {
        // The backslash escapes the Kotlin string template, so the id ends with a literal "$meet"
        // after the package name.
        val CHANNEL_ID = ApplicationDelegate.getAppPackageName() + "\$meet"

        val builder = NotificationCompat.Builder(appContext, CHANNEL_ID)
        builder.setOngoing(true)
        builder.setAutoCancel(false)
        // A value of -1 equals NotificationCompat.PRIORITY_LOW, which keeps the ongoing notice
        // low-key on devices that rank by priority instead of by channel.
        builder.setPriority(-1)
        builder.setCategory(Notification.CATEGORY_SERVICE)

        builder.setSmallIcon(R.drawable.ic_stat_m)
        builder.color = appContext.resources.getColor(R.color.gmid_color_primarytext)
        builder.setContentTitle(appContext.getString(R.string.meet_notify_in_meeting_msg))
        builder.setContentText(appContext.getString(R.string.meet_notify_tap_to_return_msg))

        //Handle intent
        val intent = Intent(appContext, Navigator.getActivityClass(4))
        // mark the intent when a call is in progress
        if (CallManager.getInstance().call != null) {
            intent.putExtra("call_type", 0)
        }
        intent.putExtra("meet_foreground_notification", true)

        val flags: Int
        // FLAG_IMMUTABLE is only available from API 23. FLAG_UPDATE_CURRENT makes a new request
        // with the same request code 0 refresh the extras of an existing PendingIntent instead of
        // keeping stale ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getActivity(appContext, 0, intent, flags)
        builder.setContentIntent(pendingIntent)

        return builder.build()
    }

    override suspend fun doWork(): Result {
        // The default is true, so a job enqueued without this key shows the notification.
        val hideNotification = inputData.getBoolean("show_notification", true)
        val notification: Notification

        if (hideNotification) {
            org.greenrobot.eventbus.EventBus.getDefault().post(BusEvent(
                    146))
            notification = buildForegroundNotification()
            val nm = NotificationManagerCompat.from(applicationContext)
            // The same fixed id is used by cancel below, so repeated runs replace or remove a
            // single notification instead of stacking new ones.
            nm.notify(-1001, notification)
        } else {
            org.greenrobot.eventbus.EventBus.getDefault().post(BusEvent(
                    147))
            val nm = NotificationManagerCompat.from(applicationContext)
            nm.cancel(-1001)
        }

        // Both branches report success, so this job never asks WorkManager to retry.
        return Result.success()
    }

    companion object
}
