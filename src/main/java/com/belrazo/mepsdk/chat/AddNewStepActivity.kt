/*
 * Hosts a WorkflowStepEditFragment in add-step mode. Callers build the intent with createIntent,
 * and its extras are copied into the fragment's arguments together with the "arg_add_step_mode"
 * flag. The activity is registered with the default EventBus for its whole lifetime. It finishes
 * itself when a BusEvent with the matching code arrives or when the toolbar navigation is pressed.
 */
package com.belrazo.mepsdk.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.ui.base.BaseFragmentHostActivity
import app.meetings.model.BusEvent
import com.google.android.material.appbar.MaterialToolbar
import app.milestone.WorkflowStepEditFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.res.IdRes
import app.res.LayoutRes
import app.res.MepClientInternal
import app.res.StringRes

class AddNewStepActivity : BaseFragmentHostActivity() {

    companion object {
        /**
         * Each key of args becomes an intent extra, so onCreate can pass them on unchanged to the
         * fragment.
         */
        fun createIntent(context: Context, args: Bundle): Intent {
            val intent = Intent(context, AddNewStepActivity::class.java)
            intent.putExtras(args)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_add_new_step)

        // Registering here and unregistering in onDestroy bound the period in which
        // onSubscribeEvent can receive events.
        EventBus.getDefault().register(this)

        val toolbar = findViewById<MaterialToolbar>(IdRes.toolbar)
        // The title is replaced only when canInviteUsers returns true; otherwise the title from
        // the layout stays.
        if (MepClientInternal.canInviteUsers()) {
            toolbar.setTitle(StringRes.add_new_step)
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackClicked(it) }

        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only when the container is empty; this prevents a duplicate.
        if (supportFragmentManager.findFragmentById(IdRes.fragment_container) == null) {
            val fragment = WorkflowStepEditFragment()
            val arguments = Bundle()
            arguments.putAll(intent.extras)
            // This is put after putAll, so the flag overrides any same-named extra from the
            // caller.
            arguments.putBoolean("arg_add_step_mode", true)
            fragment.arguments = arguments
            supportFragmentManager.beginTransaction()
                .add(IdRes.fragment_container, fragment)
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Close once the step has been added
        if (event.code == 228) {
            finish()
        }
    }

    private fun onBackClicked(view: View) {
        finish()
    }
}
