/*
 * Hosts FlowTemplateListFragment, passing it every intent extra including the optional blank
 * workspace id, and keeps the toolbar icon and title in step with the back stack. Between onCreate
 * and onDestroy it listens on the default EventBus and finishes itself when a BusEvent with code
 * 235 arrives.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentManager
import app.flow.FlowTemplateListFragment
import app.meetings.model.BusEvent
import com.talmelor.pestdaily.R
import app.res.MepClientInternal
import app.ui.base.BaseFragmentHostActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * 创建一个包含模板列表的页面
 */
class FlowLibraryActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener {

	private lateinit var toolbar: MaterialToolbar

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_flow_library)
		toolbar = findViewById(R.id.toolbar)

		setSupportActionBar(toolbar)
		supportActionBar?.let {
			it.setDisplayHomeAsUpEnabled(true)
			it.setDisplayShowHomeEnabled(true)
		}
		toolbar.setNavigationOnClickListener { onNavigationClick(it) }

		// Added only on a fresh start, since the fragment manager restores it after recreation;
		// executePendingTransactions lets the following refreshToolbar already see it.
		if (savedInstanceState == null) {
			val fragment = FlowTemplateListFragment.newInstance(intent?.extras)
			supportFragmentManager.beginTransaction()
				.add(R.id.container_main, fragment)
				.commit()
			supportFragmentManager.executePendingTransactions()
		}

		// observe fragment change to update toolbar
		supportFragmentManager.addOnBackStackChangedListener(this)
		refreshToolbar()

		// Must be paired with the unregister in onDestroy, otherwise the default bus keeps holding
		// and delivering to the destroyed activity.
		EventBus.getDefault().register(this)
	}

	override fun onDestroy() {
		EventBus.getDefault().unregister(this)
		super.onDestroy()
	}

	@Subscribe
	fun onSubscribeEvent(e: BusEvent) {
		// Events with any other code are ignored.
		when (e.code) {
			235 -> {
				finish()
			}
		}
	}

	override fun onBackStackChanged() {
		refreshToolbar()
	}

	private fun refreshToolbar() {
		val n = supportFragmentManager.getBackStackEntryCount()
		Log.d(TAG, "refreshToolbar: count=$n")
		if (n > 0) {
			toolbar.setNavigationIcon(R.drawable.ic_nav_back)
		} else {
			toolbar.setNavigationIcon(R.drawable.ic_nav_close)
		}
		val current = supportFragmentManager.findFragmentById(R.id.container_main)
		Log.d(TAG, "refreshToolbar: current=$current")
		// The title is set only while the list is in container_main. Users who can invite see
		// select_flow_template when a workspace id was passed and flow_library otherwise; everyone
		// else sees flow_templates.
		if (current is FlowTemplateListFragment) {
			if (MepClientInternal.canInviteUsers()) {
				val blankWorkspaceId = intent?.getStringExtra(KEY_BLANK_WORKSPACE_ID)
				if (TextUtils.isEmpty(blankWorkspaceId)) {
					setTitle(R.string.flow_library)
				} else {
					setTitle(R.string.select_flow_template)
				}
			} else {
				setTitle(R.string.flow_templates)
			}
		}
	}

	private fun onNavigationClick(view: View) {
		onBackPressed()
	}

	companion object {
		private const val TAG = "FlowLibraryActivity"
		private const val KEY_BLANK_WORKSPACE_ID = "blank_workspace_id"

		@JvmStatic
		fun getStartIntent(context: Context, blankWorkspaceId: String?): Intent {
			val intent = Intent(context, FlowLibraryActivity::class.java)
			if (context is Application) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			}
			// A null or empty id is not stored, which makes refreshToolbar show flow_library for
			// users who can invite.
			if (!TextUtils.isEmpty(blankWorkspaceId)) {
				intent.putExtra(KEY_BLANK_WORKSPACE_ID, blankWorkspaceId)
			}
			return intent
		}
	}
}
