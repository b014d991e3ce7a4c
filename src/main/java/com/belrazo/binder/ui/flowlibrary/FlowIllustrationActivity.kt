/*
 * Shows a flow illustration screen with the layout's toolbar as action bar and its title hidden;
 * navigation goes through onBackPressed, and getStartIntent builds the launch intent.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.talmelor.pestdaily.R
import app.ui.base.BaseFragmentHostActivity

class FlowIllustrationActivity : BaseFragmentHostActivity() {

    private lateinit var toolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_flow_illustration)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun onNavigationClick(view: View) {
        onBackPressed()
    }

    companion object {
        fun getStartIntent(context: Context): Intent {
            val intent = Intent(context, FlowIllustrationActivity::class.java)
            // An Application context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; from an Activity the intent is left without flags.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
