/*
 * Shows a template list filtered by a category string from the launch intent and keeps the toolbar
 * title in step with that category. onCreate sets up the toolbar and seeds the activity-scoped
 * DSTemplateListViewModel with the category and binder id. It adds TemplateListFragment only on
 * first creation, then registers for back stack changes and sets the title. Every back stack
 * change re-runs refreshToolbar. Up navigation goes through onBackPressed, so it pops fragments
 * before leaving. Like DSActivity, it finishes on an EventBus event with code 234.
 */
package com.talmelor.service.docusign

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.OnBackStackChangedListener
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseFragmentHostActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log
import docusign.DSTemplateListViewModel
import docusign.TemplateListFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.meetings.model.BusEvent
import app.res.DrawableResources
import app.res.IdRes
import app.res.LayoutRes
import app.res.StringRes

class DSTemplateListActivity : BaseFragmentHostActivity(),
        OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var viewModel: DSTemplateListViewModel
    /**
     * Resets the navigation icon and maps the four known categories to titles. Any other value,
     * including null, leaves the current title as it was.
     */
    private fun refreshToolbar() {
        Log.d("DocuSignTemplateListActivity", "refreshToolbar: ")
        toolbar.setNavigationIcon(DrawableResources.navigationIcon)
        when (category) {
            "my" -> setTitle(StringRes.myTitle)
            "shared" -> setTitle(StringRes.sharedTitle)
            "all" -> setTitle(StringRes.allTitle)
            "favorite" -> setTitle(StringRes.favoriteTitle)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        setContentView(LayoutRes.dsTemplateList)
        /**
         * Set up toolbar
         */
        toolbar = findViewById(IdRes.toolbar)
        // register toolbar as action bar
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setDisplayShowHomeEnabled(true)
        toolbar.setNavigationOnClickListener { view ->
            onNavigationClick(this@DSTemplateListActivity, view)
        }
        /**
         * Set up the DSTemplateListViewModel.
         */
        viewModel = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        // Both getters read the launch intent on each access, and a missing extra gives null.
        viewModel.category = category
        viewModel.keyword = destBinderId
        // The fragment is added only on first creation, because after recreation the fragment
        // manager has already restored it.
        if (savedInstanceState == null) {
            val fragment = TemplateListFragment.newFragment()
            fragment.arguments = intent.extras
            val fragmentManager: FragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(IdRes.fragmentContainer, fragment)
            fragmentTransaction.commit()
            // force executing pending transactions(displaying Fragment) immediately
            fragmentManager.executePendingTransactions()
        }
        // This runs on every creation, so each new activity instance gets back stack callbacks.
        supportFragmentManager.addOnBackStackChangedListener(this)
        // This must come after the toolbar is assigned, since refreshToolbar uses the lateinit
        // toolbar.
        refreshToolbar()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        val code = event.getCode()
        // Codes other than 234 are ignored.
        if (code == 234)
            finish()
    }

    private val category: String?
        private get() {
            val intent = intent
            return intent?.getStringExtra("category")
        }

    private val destBinderId: String?
        private get() = intent.getStringExtra("dest_binder_id")

    private fun onNavigationClick(af: DSTemplateListActivity,
                                  view: View) {
        // onBackPressed pops the top back stack entry if there is one and finishes the activity
        // only when the stack is empty. Because of this, a pushed fragment is left before the
        // screen closes.
        af.onBackPressed()
    }

    override fun onBackStackChanged() {
        // Re-applies the icon and title, since both are set only in refreshToolbar.
        refreshToolbar()
    }

    companion object {
        fun createIntent(context: Context,
                         category: String,
                         destBinderId: String?): Intent {
            val intent = Intent(context, DSTemplateListActivity::class.java)
            // The category is always stored, because refreshToolbar reads it back to pick the
            // title.
            intent.putExtra("category", category)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // isEmpty rejects both null and "", so an empty id is never stored.
            // DSActivity.createIntent, by contrast, stores any non-null id.
            if (!TextUtils.isEmpty(destBinderId)) {
                intent.putExtra("dest_binder_id", destBinderId)
            }
            return intent
        }
    }
}
