/*
 * Shows a binder's files in a workflow context by hosting a FilesFragment under a toolbar.
 * createIntent packs the binder, an optional folder and a workflow flag into the intent extras.
 * onCreate then hands those same extras to the fragment as its arguments.
 */
package com.belrazo.binder.ui.files

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.ui.base.BaseFragmentHostActivity
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.UserBinderVO
import app.model.Folder
import app.model.UserBinder
import org.parceler.Parcels
import com.talmelor.pestdaily.R

/**
 * The activity used to show the attachments of workflows.
 */
class WorkFlowFilesActivity : BaseFragmentHostActivity() {
    /**
     * Assigned in onCreate before the navigation listener that uses it is set.
     */
    private lateinit var mToolbar: Toolbar

    companion object {

        /**
         * Create intent to launch this activity with the given binder and optional folder
         */
        @JvmStatic
        fun createIntent(context: Context, userBinder: UserBinder, folder: Folder?): Intent {
            val intent = Intent(context, WorkFlowFilesActivity::class.java)
            // An Application context has no task of its own, so the activity must be started in a
            // new task.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The binder is copied into a VO and wrapped with Parceler so it can travel as an
            // intent extra.
            val userBinderVO = UserBinderVO().apply { copyFrom(userBinder) }
            intent.putExtra(
                "UserBinderVO",
                Parcels.wrap(userBinderVO)
            )

            // With no folder, the "BinderFlowVO" key is simply absent from the extras.
            if (folder != null) {
                val binderFolderVO = BinderFolderVO().apply { copyFrom(folder) }
                intent.putExtra(
                    "BinderFlowVO",
                    Parcels.wrap(binderFolderVO)
                )
            }
            intent.putExtra("is_from_workflow", true)
            return intent
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set layout
        setContentView(R.layout.activity_label)

        //add toolbar
        mToolbar = findViewById(R.id.toolbar)
        super.setSupportActionBar(mToolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }

        mToolbar.setNavigationOnClickListener { onBackPressed() }

        val fm = supportFragmentManager
        // After recreation the fragment manager restores the existing fragment, so adding another
        // would duplicate it.
        if (savedInstanceState == null) {
            var fragment = FilesFragment.newInstance()
            if (fragment != null) {
                // The fragment receives every extra that createIntent put in the intent.
                fragment.arguments = intent.extras
            }

            if (fragment != null) {
                fm.beginTransaction().add(R.id.fragment_container, fragment).commit()
                // Runs the commit at once, so the fragment is attached before onCreate returns.
                fm.executePendingTransactions()
            }
        }


    }
}
