/*
 * Hosts the two-factor login step: it reads the displayed email and phone extras that createIntent
 * put on the intent and either goes straight to code verification or first shows a fragment for
 * choosing how to receive the code. Both paths copy all intent extras into a new Bundle for the
 * fragment they add. sendCode narrows that bundle to one channel and marks the login data with it.
 * Fragments are looked up by tag before being added, so an instance already attached is reused
 * rather than duplicated.
 */
package com.belrazo.mepwl.twofa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.FragmentManager
import app.link.PendingTask
import app.ui.base.BaseActivity
import com.talmelor.pestdaily.R
import com.belrazo.mepwl.login.LoginData
import verification.SendLoginVerificationCodeFragment
import verification.TwoFAView
import verification.VerifyCodeFragment

class TwoFAActivity : BaseActivity(), TwoFAView {

    override fun sendCode(addToBackStack: Boolean, useEmail: Boolean) {
        val bundle = Bundle()
        bundle.putAll(intent.extras)
        // Dropping the other channel's display extra leaves the verification fragment's bundle
        // with only the chosen one.
        if (useEmail) {
            bundle.remove("displayed_phone_number")
        } else {
            bundle.remove("displayed_email")
        }
        // API 33 and later use the typed getter; older versions use the untyped one with a safe
        // cast, which yields null if the extra is absent or of another type.
        var loginData = if (android.os.Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra("login_data", LoginData::class.java)
        } else {
            val parcelableExtra: LoginData? = intent.getParcelableExtra<Parcelable>("login_data") as? LoginData
            parcelableExtra
        }

        // Skipped when no login data was passed, so the channel is then carried only by which
        // display extra remains in the bundle.
        loginData?.pin = if (useEmail) "email" else "sms"
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        val verificationFragment = fm.findFragmentByTag(VerifyCodeFragment.TAG)
        // If the verification fragment is already attached, nothing is added, but the transaction
        // is still committed.
        if (verificationFragment == null) {
            transaction.add(R.id.fragment_container,
                VerifyCodeFragment.newInstance(600, loginData, null, bundle),
                VerifyCodeFragment.TAG
            )
        }
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_factor_authentication)
        val email = intent.getStringExtra("displayed_email")
        val phoneNumber = intent.getStringExtra("displayed_phone_number")
        // Both values present shows the chooser; otherwise email is used only when it is
        // non-empty. For example, email set and phone null gives sendCode(false, true), and both
        // missing gives SMS.
        if (email.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) {
            sendCode(false, !email.isNullOrEmpty())
        } else {
            showSendLoginCodeFragment()
        }
    }

    fun showSendLoginCodeFragment() {
        val bundle = Bundle()
        bundle.putAll(intent.extras)
        val fm: FragmentManager = supportFragmentManager
        val sendLoginCodeFragment = fm.findFragmentByTag(
            "SendLoginVerificationCodeFragment"
        )
        // A fragment with this tag already attached, for example one restored with the activity,
        // is left in place.
        if (sendLoginCodeFragment == null) {
            val fragment = SendLoginVerificationCodeFragment.newInstance(bundle)
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment, "SendLoginVerificationCodeFragment")
                .commit()
        }
    }

    companion object {
        fun createIntent(
            context: Context,
            loginData: LoginData?,
            userId: String,
            displayedEmail: String?,
            displayedPhoneNumber: String?,
            pendingTask: PendingTask?
        ): Intent {
            // Null optional values are left out rather than stored, so onCreate's isNullOrEmpty
            // checks treat them as absent; user_id is always written.
            val intent = Intent(context, TwoFAActivity::class.java)
            if (loginData != null) {
                intent.putExtra("login_data", loginData)
            }
            intent.putExtra("user_id", userId)
            if (displayedEmail != null) {
                intent.putExtra("displayed_email", displayedEmail)
            }
            if (displayedPhoneNumber != null) {
                intent.putExtra("displayed_phone_number", displayedPhoneNumber)
            }
            if (pendingTask != null) {
                intent.putExtra("pending_task", pendingTask)
            }
            return intent
        }
    }
}
