/*
 * Shows the members list of one binder, whose id arrives in the intent built by createIntent. On
 * first creation it creates BinderSharingViewModel in the activity scope, keyed by the id, then
 * adds BinderMembersFragment under the tag "members" on the back stack. The fragment's navigator
 * callback pushes further fragments into the same container and onto the same back stack. The
 * members fragment has its own back stack entry, so backing out past it empties the stack and the
 * activity finishes.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.IdRes
import app.res.LayoutRes
import app.sharing.BinderMembersFragment
import app.sharing.BinderSharingViewModel
import app.sharing.BinderViewModelFactory
import app.sharing.FragmentResultCallback
import app.ui.base.BaseFragmentHostActivity

class WorkspaceMembersActivity : BaseFragmentHostActivity() {
    /**
     * Each requested fragment is added on top of the current one under its given tag, with a back
     * stack entry, so Back returns to the screen below it.
     */
    private val fragmentListener: FragmentResultCallback = object : FragmentResultCallback {
        override fun onResult(fragment: Fragment, tag: String) {
            supportFragmentManager
                    .beginTransaction()
                    .add(IdRes.fragment_container, fragment, tag)
                    .addToBackStack(null)
                    .commit()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super pops the top entry. When that leaves nothing, only an empty container would
        // remain, so the activity closes.
        if (supportFragmentManager.getBackStackEntryCount() == 0) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_workspace_members)
        // A fragment in the container means the manager restored the stack. The navigator is set
        // in code rather than through arguments, so it is attached again to the restored members
        // fragment before returning.
        if (supportFragmentManager.findFragmentById(IdRes.fragment_container) != null) {
            (supportFragmentManager.findFragmentByTag("members") as? BinderMembersFragment)?.navigator = fragmentListener
            return
        }
        val binderId = intent.getStringExtra(EXTRA_BINDER_ID)
        // A missing or empty id closes the screen before any view model or fragment is created.
        if (binderId.isNullOrEmpty()) {
            finish()
            return
        }
        // create the binder view model in the activity scope
        ViewModelProvider(this, BinderViewModelFactory(binderId)).get(BinderSharingViewModel::class.java)
        val fragment = BinderMembersFragment.newInstance(binderId).apply {
            navigator = fragmentListener
        }
        supportFragmentManager
                .beginTransaction()
                .add(IdRes.fragment_container, fragment, "members")
                .addToBackStack(null)
                .commit()
    }

    companion object {
        private const val EXTRA_BINDER_ID = "binder_id"

        /**
         * The id is stored under EXTRA_BINDER_ID, and onCreate finishes at once if that extra is
         * empty.
         */
        fun createIntent(context: Context, binderId: String): Intent {
            return Intent(context, WorkspaceMembersActivity::class.java).apply {
                putExtra(EXTRA_BINDER_ID, binderId)
            }
        }
    }
}
