/*
 * Hosts the steps of creating a flow conversation from a workflow template. The binder and
 * optional workspace id are read from the intent and handed to CreateFlowViewModel.
 * AssignRolesFragment goes into container_main as the first step, and later steps are looked up in
 * fragment_container. Every back stack change calls refreshToolbar, which picks the navigation
 * icon from the stack depth and the title from the step on top. Callers build the intent with
 * getStartIntent, which writes the keys the getters read.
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
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import app.flow.AssignRolesFragment
import app.flow.CreateFlowViewModel
import flow.FlowDetailsFragment
import app.flow.FlowPreviewFragment
import com.talmelor.pestdaily.R
import app.ui.base.BaseFragmentHostActivity
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import freemium.details.AddDetailsFragment
import org.parceler.Parcels
import app.model.UserBinder

class CreateFlowConversationActivity : BaseFragmentHostActivity(), FragmentManager.OnBackStackChangedListener {

    private lateinit var toolbar: Toolbar
    private lateinit var toolbarTitle: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_flow_conversation)
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = toolbar.findViewById(R.id.toolbar_title)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowHomeEnabled(true)
        }
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }

        stub = findViewById(R.id.stub)

        // Both values are read again from the intent on every onCreate, so the view model receives
        // them after recreation as well; either may be null when getStartIntent left that extra
        // out.
        val vm: CreateFlowViewModel = ViewModelProvider(this).get(
            CreateFlowViewModel::class.java
        )
        vm.binder = userBinder
        vm.workflowId = blankWorkspaceId
        // Only on a fresh start: after recreation the fragment manager restores the existing step,
        // and adding here would stack a second AssignRolesFragment.
        if (savedInstanceState == null) {
            val fragment = AssignRolesFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(R.id.container_main, fragment)
                .commit()
            // Runs the add at once so that refreshToolbar below already finds AssignRolesFragment
            // and sets the assign_roles title.
            supportFragmentManager.executePendingTransactions()
        }

        // observe fragment change to update toolbar
        supportFragmentManager.addOnBackStackChangedListener(this)
        refreshToolbar()
    }

    /**
     * Reads the "UserBinderVO" extra, the key getStartIntent writes, with the typed overload on
     * API 33 and later and the older one below it; the result is null when the unwrapped VO is
     * null.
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
    private val blankWorkspaceId: String?
        get() {
            val b = intent
            return b?.getStringExtra(KEY_BLANK_WORKSPACE_ID)
        }

    override fun onBackStackChanged() {
        refreshToolbar()
    }

    private fun refreshToolbar() {
        // A count of 0 means only the roles step is showing, so a close icon appears; at 1 or more
        // a back icon appears. Both icons lead to onBackPressed.
        val n = supportFragmentManager.getBackStackEntryCount()
        Log.d(TAG, "refreshToolbar: count=$n")
        if (n > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_nav_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_nav_close)
        }
        // The later steps (details, preview) go to fragment_container, over the roles' step.
        val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
            ?: supportFragmentManager.findFragmentById(R.id.container_main)
        Log.d(TAG, "refreshToolbar: current=$current")
        val all = current is FlowPreviewFragment
        // stub is set to GONE for every step except the preview, and this method never makes it
        // visible again.
        if (!all) stub.visibility = View.GONE
        // AddDetailsFragment and FlowDetailsFragment share the add_details title; any other
        // fragment leaves the title unchanged.
        if (current is AssignRolesFragment) {
            toolbarTitle.text = getString(R.string.assign_roles)
        } else if (current is AddDetailsFragment) {
            toolbarTitle.text = getString(R.string.add_details)
        } else if (current is FlowDetailsFragment) {
            toolbarTitle.text = getString(R.string.add_details)
        } else if (all) {
            toolbarTitle.text = getString(R.string.flow_preview)
        }
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    companion object {
        private const val TAG = "CreateFlowConversation"
        private const val KEY_USER_BINDER_VO = "UserBinderVO"
        private const val KEY_BLANK_WORKSPACE_ID = "blank_workspace_id"

        fun getStartIntent(
            context: Context,
            userBinder: UserBinder?,
            blankWorkspaceId: String?
        ): Intent {
            val intent = Intent(context, CreateFlowConversationActivity::class.java)
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Only a binder whose isBoardType200 is true is copied into a UserBinderVO and
            // wrapped. Any other binder only logs a warning, so userBinder in the started activity
            // comes back null.
            if (userBinder != null) {
                if (!userBinder.isBoardType200) {
                    Log.w(TAG, "getStartIntent: not a workflow template!")
                } else {
                    val v = UserBinderVO()
                    v.copyFrom(userBinder)
                    intent.putExtra(KEY_USER_BINDER_VO, Parcels.wrap(v))
                }
            }
            // A null or empty id is not stored, so blankWorkspaceId reads null.
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra(KEY_BLANK_WORKSPACE_ID, blankWorkspaceId)
            }
            return intent
        }
    }
}
