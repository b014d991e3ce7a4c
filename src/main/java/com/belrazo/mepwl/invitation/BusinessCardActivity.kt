/*
 * Shows a business card by hosting a BusinessCardFragment built from intent extras. createIntent
 * writes the extras, and handleIntent reads them back in both onCreate and onNewIntent.
 * handleIntent finishes the activity when no domain is given and otherwise replaces the fragment
 * in fragment_container. Back presses go to that fragment first when it implements
 * BackInterceptor.
 */
package com.belrazo.mepwl.invitation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.model.BizGroupMember
import app.ui.base.BaseFragmentHostActivity.BackInterceptor
import businesscard.BusinessCardFragment
import com.talmelor.pestdaily.R
import com.belrazo.util.Log

class BusinessCardActivity: AppCompatActivity() {
    private fun handleIntent(intent: Intent?) {
        val token = intent?.getStringExtra("token")
        val domain = intent?.getStringExtra("domain")
        // A null intent also leaves domain null, so this check covers both cases and the null
        // intent never reaches the fragment code.
        if (TextUtils.isEmpty(domain)) {
            finish()
            Log.d(TAG, "can not open business card, domain is unspecified.")
            return
        }

        if (intent != null) {
            val groupId = intent.getStringExtra("group_id")
            val userId = intent.getStringExtra("member_id")
            var member: BizGroupMember? = null
            // A member is passed only when both ids are non-empty; otherwise the fragment gets
            // null.
            if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(userId)) {
                member = BizGroupMember(groupId!!, userId!!)
            }
            val isQrCode = intent.getBooleanExtra("is_qr_code", false)

            // Create the new fragment.
            val newFragment = BusinessCardFragment.newInstance(domain!!, token, member, isQrCode)

            val transaction = supportFragmentManager.beginTransaction()
            // Replace rather than add, so an intent delivered through onNewIntent swaps the card
            // instead of stacking a second one.
            transaction.replace(R.id.fragment_container, newFragment)
            transaction.commit()
        }
    }

    companion object IntentBuilder {
        private const val TAG = "BusinessCardActivity"

        /**
         * Create Intent to open Business Card.
         * @param ctx - context used to build the intent.
         * @param domain - webdomain, required.
         * @param token - webtoken, optional.
         * @param member - optional, its group id and member id are passed along when non-null.
         * @param isQrCode - passed along as the QR code flag.
         * @return the new Intent.
         */
        @JvmStatic
        fun createIntent(ctx: Context, domain: String, token: String?, member: BizGroupMember?, isQrCode: Boolean): Intent {
            val intent = Intent(ctx, BusinessCardActivity::class.java)
            intent.putExtra("domain", domain)
            intent.putExtra("token", token)
            // When member is null no id extras are written, and handleIntent then builds no
            // member.
            if (member != null) {
                intent.putExtra("group_id", member.groupId)
                intent.putExtra("member_id", member.id)
            }
            intent.putExtra("is_qr_code", isQrCode)
            return intent
        }
    }

    override fun onBackPressed() {
        val fm = supportFragmentManager
        val f = fm.findFragmentById(R.id.fragment_container)
        if (f is BackInterceptor) {
            // A fragment returning true consumes the press; false falls through to the default
            // back behaviour.
            var result: Boolean = (f as BackInterceptor).handleBackPressed()
            if (!result)
                super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout supplies fragment_container, which handleIntent targets, so it must be set
        // before handleIntent runs.
        setContentView(R.layout.wl_activity_business_card)
        val intent = intent
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
}
