/*
 * Handles links whose query has action=changepass and a non-empty token. isAvailable admits the
 * link, then onGroupResolved sends the link host and token to the terms loader's queryFile. From
 * the returned member it opens either the set-new-password screen or the content page, and it
 * reports mCallback.onStarted() after every callback outcome.
 */
package com.belrazo.mepwl.integration

import android.net.Uri
import android.text.TextUtils
import app.core.TermsManager
import app.link.GroupLinkRequest
import app.meet3.ResultListener
import app.model.BizGroupMember
import app.model.OrgConfig
import com.belrazo.util.Log

/**
 * check email token
 */
class EmailTokenLinkHandler(uri: Uri, private val mCallback: GroupLinkRequest.LinkCallback) :
    GroupLinkRequest(uri) {
    override fun onGroupResolved(response: OrgConfig?) {
        val token = mUri.getQueryParameter("token")
        val callback: ResultListener<BizGroupMember> =
            object : ResultListener<BizGroupMember> {
                override fun onSuccess(m: BizGroupMember?) {
                    Log.d(
                        TAG,
                        "decodeEmailToken() onCompleted, bizGroupMember={}",
                        m
                    )
                    // A missing or disabled member falls back to the content page instead of the
                    // password screen. Both this branch and onError2 still call onStarted, so the
                    // caller hears back after success or failure.
                    if (m == null || m.isDisabled()) {
                        MoxoSchemeActivity.openContentPage()
                    } else {
                        val domain: String = mUri.host!!
                        MoxoSchemeActivity.navigateToSetNewPassword(domain, token)
                    }
                    mCallback.onStarted()
                }

                override fun onError2(errorCode: Int, errorMsg: String) {
                    Log.e(
                        TAG,
                        "decodeEmailToken() onError, errorCode={}, message={}",
                        errorCode,
                        errorMsg
                    )
                    MoxoSchemeActivity.openContentPage()
                    mCallback.onStarted()
                }
            }
        val fileApi = TermsManager.getInstance().getTermsLoader()
        val domain: String? = mUri.host
        // token!! relies on isAvailable having already turned away links with an absent or empty
        // token. The host can be null here and is passed on unchanged.
        fileApi.queryFile(domain, token!!, callback)
    }

    /**
     * Example: ?action=changepass&token=abc is accepted, while ?action=changepass&token= or any
     * other action is not.
     */
    override fun isAvailable(): Boolean {
        val action = mUri.getQueryParameter("action")
        val token = mUri.getQueryParameter("token")
        return "changepass" == action && !TextUtils.isEmpty(token)
    }

    companion object {
        private const val TAG = "UserLinkHandler"
    }
}
