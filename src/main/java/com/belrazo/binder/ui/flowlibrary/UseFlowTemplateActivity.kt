/*
 * Previews a workflow template and lets the user start a flow conversation from it. The template
 * arrives as a wrapped UserBinderVO extra and is unwrapped into template. TemplatePreviewFragment
 * shows it in container_main, and its workflow name becomes the toolbar title. The Use button
 * opens CreateFlowConversationActivity with the binder and this intent's destination binder id. A
 * BusEvent with code 235 on the default EventBus finishes the activity while it is registered,
 * from onCreate to onDestroy.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import androidx.annotation.Nullable
import androidx.fragment.app.FragmentManager
import app.flow.TemplatePreviewFragment
import app.meetings.model.BusEvent
import com.talmelor.pestdaily.R
import app.ui.base.BaseFragmentHostActivity
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import org.parceler.Parcels
import app.model.UserBinder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.view.Menu
import android.view.MenuItem

class UseFlowTemplateActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener  {

    private lateinit var useMenuItem: MenuItem
    private lateinit var toolbar: MaterialToolbar

    private var template: UserBinder? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_library)
        toolbar = findViewById(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        // The item is added straight to the toolbar's own menu. Its action view is a MenuButton,
        // so taps reach onUseClick through that button's listener rather than through
        // onOptionsItemSelected.
        toolbar.menu.let {
            useMenuItem = it.add(2, MENU_ID_USE, Menu.NONE, R.string.Use)
            val b = MenuButton(this)
            b.setText(getString(R.string.Use))
            b.setOnClickListener { onUseClick(it) }
            useMenuItem.actionView = b
            useMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        // Read before the fragment is built, so the preview and the toolbar title use the same
        // value; it is null when no binder extra was put in the intent.
        template = userBinder

        // Only on a fresh start, since the fragment manager restores the preview after recreation.
        if (savedInstanceState == null) {
            val fragment = TemplatePreviewFragment.newInstance(template)
            supportFragmentManager.beginTransaction()
                .add(R.id.container_main, fragment)
                .commit()
            supportFragmentManager.executePendingTransactions()
        }

        // observe fragment change to update toolbar
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()

        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onSubscribeEvent(e: BusEvent) {
        when (e.code) {
            235 -> {
                finish()
            }
        }
    }

    /**
     * Reads the extra under "UserBinderVO", the same string KEY_USER_BINDER_VO holds, with the
     * typed overload on API 33 and later. Each call unwraps the extra again instead of reusing
     * template.
     */
    @get:Nullable
    private val userBinder: UserBinder?
        get() {
            val b = intent
            var p: Parcelable? = null
            if (b != null) {
                p = if (Build.VERSION.SDK_INT >= 33) {
                    b.getParcelableExtra("UserBinderVO", Parcelable::class.java)
                } else {
                    b.getParcelableExtra<Parcelable>("UserBinderVO")
                }
            }
            // the extra holds the wrapped UserBinderVO
            val v: UserBinderVO? = Parcels.unwrap(p)
            return v?.toUserBinder()
        }

    @get:Nullable
    private val destBinderId: String?
        get() {
            val b = intent
            return b?.getStringExtra(KEY_DEST_BINDER_ID)
        }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    private fun refreshToolbar() {
        val n = supportFragmentManager.getBackStackEntryCount()
        Log.d(TAG, "refreshToolbar: count=$n")
        // The back icon is set whatever the back stack count is.
        toolbar.setNavigationIcon(R.drawable.ic_nav_back)
        val current = supportFragmentManager.findFragmentById(R.id.container_main)
        Log.d(TAG, "refreshToolbar: current=$current")
        if (current is TemplatePreviewFragment) {
            // Falls back to an empty title when the template or its workflow is null.
            toolbar.title = template?.workflow?.name ?: ""
        }
    }

    private fun onUseClick(v: View) {
        performUse()
    }

    private fun performUse() {
        Log.d(TAG, "performUse: ")
        // destBinderId is passed as the blankWorkspaceId argument, and getStartIntent there checks
        // isBoardType200 again before wrapping the binder.
        startActivity(CreateFlowConversationActivity.getStartIntent(this, userBinder, destBinderId))
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    companion object {
        private const val TAG = "UseFlowTemplateActivity"
        private const val MENU_ID_USE = 1001
        private const val KEY_USER_BINDER_VO = "UserBinderVO"
        private const val KEY_DEST_BINDER_ID = "dest_binder_id"

        fun getStartIntent(
            context: Context,
            template: UserBinder?,
            destBinderId: String?
        ): Intent {
            val intent = Intent(context, UseFlowTemplateActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (template != null) {
                // Only a binder whose isBoardType200 is true is wrapped; otherwise a warning is
                // logged, no extra is added, and template in the new activity is null.
                if (!template.isBoardType200) {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                } else {
                    val v = UserBinderVO()
                    v.copyFrom(template)
                    intent.putExtra(KEY_USER_BINDER_VO, Parcels.wrap(v))
                }
            }
            // A null or empty id is left out, so destBinderId reads null.
            if (!TextUtils.isEmpty(destBinderId)) {
                intent.putExtra(KEY_DEST_BINDER_ID, destBinderId)
            }
            return intent
        }
    }
}
