/*
 * Provides a project activity that adds nothing to AbsProjectActivity. createIntent builds an
 * explicit intent to launch it, and onCreate only defers to the base class.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.workspace.AbsProjectActivity

class InternalProjectActivity : AbsProjectActivity() {

    companion object {
        /**
         * to get the intent to start InternalProjectActivity
         */
        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, InternalProjectActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
