/*
 * Hosts a WaitingRoomFragment in one container and passes back presses to it. start puts the join
 * data and user binder into the launch intent, and onCreate hands all of the intent's extras to
 * the fragment, which it adds under a fixed tag.
 */
package com.belrazo.mepsdk.waiting

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.ui.base.BaseFragmentHostActivity
import app.model.UserBinder
import app.res.IdRes
import app.res.LayoutRes
import app.meeting.join.JoinMeetingData
import tl.WaitingRoomFragment

class WaitingRoomActivity : BaseFragmentHostActivity() {
    override fun onBackPressed() {
        // When the container holds a WaitingRoomFragment, that fragment alone handles back and the
        // default back handling is skipped.
        val fragment = supportFragmentManager.findFragmentById(IdRes.waiting_room_container)
        if (fragment is WaitingRoomFragment) {
            fragment.handleBackPress()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_waiting_room)
        val fm = supportFragmentManager
        // After recreation the fragment manager restores the existing fragment, so checking the
        // tag first keeps a second copy from being added.
        val waitingRoomFragment = fm.findFragmentByTag("WaitingRoomFragment")
        if (waitingRoomFragment == null) {
            fm.beginTransaction().add(
                IdRes.waiting_room_container,
                WaitingRoomFragment.newInstance(intent.extras),
                "WaitingRoomFragment"
            ).commit()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, joinMeetingData: JoinMeetingData, userBinder: UserBinder) {
            val intent = Intent(context, WaitingRoomActivity::class.java)
            // An Application context has no task of its own, so starting an activity from it
            // requires FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("join_meeting_data", joinMeetingData)
            intent.putExtra("meet", userBinder)
            context.startActivity(intent)
        }
    }
}
