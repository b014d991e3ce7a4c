/*
 * Shows a list of service requests inside a toolbar screen. onCreate sets up the toolbar with an
 * up arrow that calls onBackPressed. When edge-to-edge is on, it pushes the toolbar below the top
 * system inset and lifts the fragment container above the bottom one. On a fresh start it adds a
 * ServiceRequestListFragment to the container, and createIntent builds the launching intent.
 */
package com.belrazo.mepsdk.sr

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import app.attach.ServiceRequestListFragment
import app.ui.base.BaseFragmentHostActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.talmelor.pestdaily.R
import app.util5.EdgeToEdgeUtils
import app.util5.setMargins

class SRListActivity : BaseFragmentHostActivity() {
    private lateinit var mToolbar: Toolbar



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_sr_list)
        mToolbar = findViewById(R.id.toolbar) as Toolbar
        super.setSupportActionBar(mToolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        mToolbar.setNavigationOnClickListener { onBackPressed() }

        // The callback receives the top and bottom insets. Only the toolbar's top margin and the
        // container's bottom margin are replaced, and the other margins are kept. For example,
        // with top=24 and bottom=48, the toolbar gets top margin 24 and the container gets bottom
        // margin 48. A view whose layout params carry no margins is treated as having 0.
        if (AndroidUtils.isEdgeToEdgeEnabled()) {
            val container: View = findViewById(R.id.fragment_container)
            // Push the toolbar below the top inset and the container above the bottom inset
            EdgeToEdgeUtils.enableEdgeToEdge(this) { top, bottom ->
                val leftMargin = (mToolbar.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                val rightMargin =
                    (mToolbar.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                val bottomMargin =
                    (mToolbar.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                mToolbar.setMargins(leftMargin, top, rightMargin, bottomMargin)

                val cLeftMargin =
                    (container.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                val cTopMargin =
                    (container.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                val cRightMargin =
                    (container.getLayoutParams() as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                container.setMargins(cLeftMargin, cTopMargin, cRightMargin, bottom)
            }
        }

        val fm: FragmentManager = supportFragmentManager
        // When savedInstanceState is non-null, the fragment manager restores the fragment itself,
        // so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment: ServiceRequestListFragment? = ServiceRequestListFragment.newInstance(false)
            // If newInstance returns null, the container stays empty.
            if (fragment != null) {
                fm.beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit()
                // Runs the add at once, so the fragment is attached before onCreate returns.
                fm.executePendingTransactions()
            }
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context?): Intent {
            val intent = Intent(context, SRListActivity::class.java)
            // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK,
            // because there is no existing task to launch into.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
