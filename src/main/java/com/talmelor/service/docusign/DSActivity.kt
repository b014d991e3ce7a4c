/*
 * Hosts the DSTemplatesFragment template screen and closes when a matching bus event arrives.
 * onCreate scopes a DSTemplateListViewModel to this activity and seeds it with the destination
 * binder id from the launch intent. It adds the fragment only on first creation. The companion
 * builds the intents that carry that id under the "dest_binder_id" extra. The activity listens on
 * the default EventBus between onCreate and onDestroy and finishes on code 234.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseFragmentHostActivity
import docusign.DSTemplateListViewModel
import docusign.DSTemplatesFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.meetings.model.BusEvent
import app.model.UserBinder
import app.res.IdRes
import app.res.LayoutRes

class DSActivity : BaseFragmentHostActivity() {
    private lateinit var toolbar: Toolbar
    private lateinit var viewModel: DSTemplateListViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.dsActivity)
        // EventBus rejects a subscriber with no @Subscribe method, and onSubscribeEvent is that
        // method here. This registration is undone in onDestroy.
        EventBus.getDefault().register(this)
        /**
         * Set up the DSTemplateListViewModel.
         */
        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        // keyword is null when the launch intent lacks the dest_binder_id extra.
        viewModel.keyword = destBinderId
        /**
         * Set up toolbar
         */
        toolbar = findViewById(IdRes.toolbar)
        // register toolbar as action bar
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { view ->
            onNavigationClick(this@DSActivity, view)
        }
        // After recreation, the fragment manager restores the existing fragment, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null) {
            // Display template list fragment
            val fragment = DSTemplatesFragment.newInstance()
            // The fragment receives every intent extra, including dest_binder_id and any entries
            // merged from the args bundle.
            fragment.arguments = intent?.extras
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(IdRes.fragmentContainer, fragment)
            fragmentTransaction.commit()
            // force executing pending transactions(displaying Fragment) immediately
            fragmentManager.executePendingTransactions()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * With the default posting thread mode, this runs on whatever thread posted the event. Any
     * code other than 234 is ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        val code = event.getCode()
        if (code == 234)
            finish()
    }

    private val destBinderId: String?
        private get() = intent.getStringExtra("dest_binder_id")

    /**
     * Up navigation finishes the activity directly, without popping any fragment back stack
     * entries first.
     */
    private fun onNavigationClick(af: DSActivity, view: View) {
        af.finish()
    }

    companion object {
        fun createIntent(context: Context,
                         args: Bundle,
                         destBinderId: String?): Intent {
            val intent = Intent(context, DSActivity::class.java)
            // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (destBinderId != null) {
                intent.putExtra("dest_binder_id", destBinderId)
            }
            // args is merged after the binder id, so an args entry keyed dest_binder_id replaces
            // the value put above.
            intent.putExtras(args)
            return intent
        }

        fun createIntentForBinder(context: Context,
                                  destBinder: UserBinder?): Intent {
            val intent = Intent(context, DSActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (destBinder != null) {
                // Unlike createIntent, no args bundle is attached, so the fragment receives only
                // this id.
                intent.putExtra("dest_binder_id", destBinder.getBoardId())
            }
            return intent
        }
    }
}
