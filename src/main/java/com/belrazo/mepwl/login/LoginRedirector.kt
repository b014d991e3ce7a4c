/*
 * Reads follow-up work from a login argument bundle (a next intent, an app link bundle or a
 * pending task) and turns the first one found into a PendingAction on the shared
 * PendingActionQueue. Each action runs only when the queue offers it a MainActivity or an instance
 * of the class Navigator resolves for DashboardActivity. When the bundle has no pending_task key,
 * a meeting link held by MeetLinkHandler can stand in for the task. At most one action is enqueued
 * per call.
 */
package com.belrazo.mepwl.login

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import app.link.LinkUtils
import app.link.PendingTask
import app.meeting.MeetingLinkUtils
import app.util4.PendingAction
import app.util4.PendingActionQueue
import app.util5.MeetLinkHandler
import com.belrazo.binder.ui.common.Navigator
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity
import com.belrazo.mepsdk.internal.landing.MainActivity

/**
 * Queues the follow-up work stored in the login arguments (next intent, app link
 * or pending task) until the main or dashboard screen is shown.
 */
object LoginRedirector {

    @JvmStatic
    @Suppress("DEPRECATION")
    fun handlePendingLogin(args: Bundle?) {
        // A missing bundle enqueues nothing.
        if (args == null) return

        val nextTaskIntent: Intent?
        val pendingAppLink: Bundle?
        var pendingTaskObj: PendingTask? = null

        // Both branches read the same keys. The Android 13 path uses the typed getParcelable
        // overload, while the older path casts with as?, so there a value of another type becomes
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // New API in Android 13
            nextTaskIntent = args.getParcelable("next_task_intent", Intent::class.java)
            pendingAppLink = args.getBundle("app_link")
            if (args.containsKey("pending_task")) {
                pendingTaskObj = args.getParcelable("pending_task", PendingTask::class.java)
            } else if (MeetLinkHandler.getInstance().hasPendingLink()) {
                pendingTaskObj = PendingTask(200, MeetLinkHandler.getInstance().getPendingUri())
                pendingTaskObj.isConfirmed = true
                pendingTaskObj.isDoLogin = true
            }
        } else {
            // Deprecated API
            nextTaskIntent = args.getParcelable<Parcelable>("next_task_intent") as? Intent
            pendingAppLink = args.getBundle("app_link")
            if (args.containsKey("pending_task")) {
                pendingTaskObj = args.getParcelable<Parcelable>("pending_task") as? PendingTask
            } else if (MeetLinkHandler.getInstance().hasPendingLink()) {
                pendingTaskObj = PendingTask(200, MeetLinkHandler.getInstance().getPendingUri())
                pendingTaskObj.isConfirmed = true
                pendingTaskObj.isDoLogin = true
            }
        }

        // The priority is intent, then app link, then task; when several are present, only the
        // first is queued and the rest are dropped.
        if (nextTaskIntent != null) {
            val action = object : PendingAction() {
                override fun shouldRun(activity: Activity?): Boolean {
                    // isInstance also accepts subclasses of the resolved class.
                    return activity is MainActivity || Navigator.resolveActivityClass(DashboardActivity::class.java)
                        .isInstance(activity)
                }
                override fun run(activity: Activity?) {
                    activity?.startActivity(nextTaskIntent)
                }
            }
            PendingActionQueue.getInstance().enqueue(action)
        } else if (pendingAppLink != null) {
            val action = object : PendingAction() {
                override fun shouldRun(activity: Activity): Boolean {
                    return activity is MainActivity || Navigator.resolveActivityClass(DashboardActivity::class.java)
                        .isInstance(activity)
                }
                override fun run(activity: Activity) {
                    LinkUtils.handleBundleLink(pendingAppLink)
                }
            }
            PendingActionQueue.getInstance().enqueue(action)
        } else if (pendingTaskObj != null) {
            val action = object : PendingAction() {
                override fun shouldRun(activity: Activity?): Boolean {
                    return activity is MainActivity || Navigator.resolveActivityClass(DashboardActivity::class.java)
                        .isInstance(activity)
                }
                override fun run(activity: Activity?) {
                    pendingTaskObj?.let { task ->
                        if (task.needsConfirm()) {
                            if (task.isConfirmed) {
                                task.isConfirmed = false
                                MeetingLinkUtils.handleMeetingLink2(activity, task)
                            } else {
                                LinkUtils.handleLink(task)
                            }
                        } else if (task.hasIntent() && activity != null) {
                            activity.startActivity(task.intent)
                        }
                    }
                }
            }
            PendingActionQueue.getInstance().enqueue(action)
        }
    }
}
