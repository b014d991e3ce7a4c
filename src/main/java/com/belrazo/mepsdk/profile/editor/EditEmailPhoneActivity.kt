/*
 * Hosts a ContactEditFragment that edits either an email address or a phone number. createIntent
 * puts the edit type, and whichever values are non-null, into the intent extras. onCreate reads
 * them back and passes the fragment the edit type plus only the value for that type. Back press
 * finishes the activity directly while the edit fragment is showing.
 */
package com.belrazo.mepsdk.profile.editor

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.contactedit.ContactEditFragment
import app.res.IdRes
import app.res.LayoutRes
import app.ui.base.BaseFragmentHostActivity

class EditEmailPhoneActivity : BaseFragmentHostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_edit_email_phone)
        // A missing extra defaults to 0, the email mode.
        val editType = intent.getIntExtra(ARG_EDIT_TYPE, 0)
        val email = intent.getStringExtra(ARG_EMAIL)
        val phone = intent.getStringExtra(ARG_PHONE)

        val arguments = Bundle()
        arguments.putInt(ARG_EDIT_TYPE, editType)
        // edit type 0 edits the email, 1 the phone number
        when (editType) {
            0 -> arguments.putString(ARG_EMAIL, email)
            1 -> arguments.putString(ARG_PHONE, phone)
        }

        val fragment = ContactEditFragment()
        fragment.arguments = arguments

        val fm: FragmentManager = supportFragmentManager
        // The tag check stops a second copy from being added when the activity is recreated and
        // the fragment manager restores the first.
        if (fm.findFragmentByTag(TAG) == null) {
            fm
                    .beginTransaction()
                    .add(IdRes.fragment_container, fragment, TAG)
                    .addToBackStack(TAG)
                    .commit()
        }
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(IdRes.fragment_container)
        if (fragment is ContactEditFragment) {
            // Finishing here skips popping the back-stack entry, which would otherwise leave the
            // activity showing an empty container.
            finish()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private val TAG = "EditEmailPhoneFragment"

        private val ARG_EDIT_TYPE = "arg_edit_type"
        private val ARG_EMAIL = "arg_email"
        private val ARG_PHONE = "arg_phone"

        @JvmStatic
        fun createIntent(context: Context, editType: Int, email: String?, phoneNumber: String?): Intent = Intent(context, EditEmailPhoneActivity::class.java).apply {
            putExtra(ARG_EDIT_TYPE, editType)
            email?.let { putExtra(ARG_EMAIL, email) }
            phoneNumber?.let { putExtra(ARG_PHONE, phoneNumber) }
        }
    }
}
