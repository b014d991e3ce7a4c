/*
 * Hosts the account-deletion flow as a stack of fragments in R.id.container. onCreate adds the
 * first screen, DeleteAccountVerifyFragment, tagged "PreDeleteAccountFragment". That screen calls
 * onVerificationDone, which shows a VerifyCodeFragment. A successful code check runs
 * showDoDeleteAccountFragment, which adds DeleteAccountFragment with the code. Each screen uses
 * the same string as its fragment tag and its back-stack name, so popBackStack can return to it
 * later.
 */
package com.belrazo.mepsdk.account

import app.account.DeleteAccountFragment
import app.account.DeleteAccountVerifyFragment
import app.account.VerificationCallback
import android.os.Bundle
import androidx.fragment.app.Fragment
import app.ui.base.BaseFragmentHostActivity
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment
import app.model.BizGroupMember
import app.model.OrgConfig
import com.talmelor.pestdaily.R

class DeleteAccountActivity : BaseFragmentHostActivity(), VerificationCallback {

    /**
     * Flag 0 pops only the entries above the named one, so the fragment with that tag stays on
     * top.
     */
    private fun popBackStack(tag: String) {
        supportFragmentManager.popBackStack(tag, 0)
    }

    override fun onVerificationDone(email: String?, phone: String?) {
        // Runs after the code is accepted and moves the flow on to the delete screen.
        val callback = VerifyCodeFragment.VerifySuccessListener { configs,
                                                                  verificationCode,
                                                                  member ->
            handleVerificationCode(this, email, phone, configs, verificationCode, member)
        }

        // If the code screen already exists, the flow returns to it instead of adding a second
        // copy. Because apply is inline, this return leaves onVerificationDone.
        supportFragmentManager.findFragmentByTag(VerifyCodeFragment.TAG27)?.apply {
            popBackStack(VerifyCodeFragment.TAG27)
            return
        }

        var fragment: Fragment? = null
        // Email wins when both values are present. When both are null or empty, no fragment is
        // added and the screen does not change.
        if (!email.isNullOrEmpty()) {
            fragment = VerifyCodeFragment.newEmailInstance(null, email, null, 500, false, callback)
        } else if (!phone.isNullOrEmpty()) {
            fragment = VerifyCodeFragment.newPhoneInstance(null, phone, null, 500, false, callback)
        }

        fragment?.let {
            supportFragmentManager.beginTransaction().apply {
                add(R.id.container, it, VerifyCodeFragment.TAG27)
                addToBackStack(VerifyCodeFragment.TAG27)
                commit()
            }
        }
    }

    fun showDoDeleteAccountFragment(email: String?, phone: String?, verificationCode: String) {
        // Same reuse rule as the code screen: an existing delete screen is brought back to the top
        // rather than duplicated.
        supportFragmentManager.findFragmentByTag("DoDeleteAccountFragment")?.apply {
            popBackStack("DoDeleteAccountFragment")
            return
        }

        supportFragmentManager.beginTransaction().apply {
            add(
                R.id.container,
                DeleteAccountFragment.newInstance(email, phone, verificationCode),
                "DoDeleteAccountFragment"
            )
            addToBackStack("DoDeleteAccountFragment")
            commit()
        }
    }

    private fun handleVerificationCode(
        activity: DeleteAccountActivity,
        email: String?,
        phone: String?,
        configs: OrgConfig?,
        verificationCode: String,
        member: BizGroupMember?
    ) {
        // Only email, phone and verificationCode reach the delete screen.
        activity.showDoDeleteAccountFragment(email, phone, verificationCode)
    }

    override fun onBackPressed() {
        var fragment = supportFragmentManager.findFragmentById(R.id.container)
        if (fragment is DeleteAccountFragment) {
            // Pops back to the first screen, which removes both the code screen and the delete
            // screen in one step.
            popBackStack("PreDeleteAccountFragment")
        } else if (fragment is DeleteAccountVerifyFragment) {
            // On the first screen the activity closes instead of popping its only back-stack
            // entry.
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_delete_account)
        // After recreation the fragment manager restores the first screen, so it is added only
        // when the tag lookup finds nothing.
        var fragment = supportFragmentManager.findFragmentByTag("PreDeleteAccountFragment")
        if (fragment == null) {
            supportFragmentManager.beginTransaction().apply {
                add(R.id.container, DeleteAccountVerifyFragment.newInstance(), "PreDeleteAccountFragment")
                addToBackStack("PreDeleteAccountFragment")
                commit()
            }
        }
    }
}
