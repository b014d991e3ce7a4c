/*
 * Handles links that point at no particular object and only bring the user into the right org or
 * session. On a tablet with no stored account for the host, it opens the link page when linked, or
 * on-boarding when not. On a tablet with an account for another domain, it joins that account with
 * the same outcome handling as LinkHandler. On a phone it only starts on-boarding when the client
 * is not linked. A missing top activity or a join failure reports onCancelled, and every other
 * path ends in onStarted.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import app.activity.ActivityStack
import app.link.GroupLinkRequest
import app.link.LinkUtils
import app.res.MepClient
import app.util5.SessionDisplayUtil
import com.belrazo.mepsdk.account.AccountManager
import app.model.OrgConfig

class PlainLinkHandler(uri: Uri, private val mCallback: GroupLinkRequest.LinkCallback) : GroupLinkRequest(uri) {

    /**
     * Accepts every URI whatever its parameters, so onGroupResolved must not rely on any query
     * value.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    /**
     * Unlike LinkHandler, this uses the groupObject passed in directly. When it is null, the org
     * info handed to navigation is null as well.
     */
    override fun onGroupResolved(groupObject: OrgConfig?) {
        val isTablet = LinkUtils.isTablet()
        if (isTablet) {
            val account = AccountManager.getInstance().findAccountByDomainAlias(mUri.host)
            if (account == null) {
                if (MepClient.isLinked()) {
                    MoxoSchemeActivity.openLinkPage(mUri, groupObject?.createOrgInfo(), false)
                } else {
                    // navigate to on-boarding
                    MoxoSchemeActivity.navigateToOnBoardingWithUri(mUri, groupObject?.createOrgInfo())
                }
                mCallback.onStarted()
            } else {
                // the account exists already
                val domainAlias = mUri.host
                // When the domain is the same, nothing is navigated and the link is only reported
                // as started.
                if (LinkUtils.isSameDomain(domainAlias!!)) {
                    mCallback.onStarted()
                } else {
                    // switch account.
                    val activity = ActivityStack.getInstance().getTopActivity() ?: run { mCallback.onCancelled(); return }
                    LinkUtils.joinAndNotify(activity, account, object : LinkUtils.LinkResultListener() {
                        override fun onRetry() {
                            SessionDisplayUtil.hideSessionTimeout()
                            LinkUtils.showUnverifiedDialogDefault(account) { _, which ->
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    MoxoSchemeActivity.openLinkPage(mUri, groupObject?.createOrgInfo(), true)
                                }
                                mCallback.onStarted()
                            }
                        }

                        // Unlike LinkHandler, a successful join does not forward the link to a
                        // deep link listener.
                        override fun onSuccess() {
                            LinkUtils.startMainScreen(null)
                            mCallback.onStarted()
                        }

                        override fun onRejected() {
                            LinkUtils.showAccountDialog(account) { _, which ->
                                if (which == DialogInterface.BUTTON_NEUTRAL) {
                                    MoxoSchemeActivity.openLinkPage(mUri, groupObject?.createOrgInfo(), true)
                                }
                                mCallback.onStarted()
                            }
                        }

                        override fun onCancel3() {
                            mCallback.onStarted()
                        }

                        override fun onFailure(errCode: Int, errorMsg: String?) {
                            mCallback.onCancelled()
                        }

                    })
                }
            }
        } else {
            // A linked phone reports onStarted without any navigation.
            if (!MepClient.isLinked()) {
                // navigate to on boarding
                MoxoSchemeActivity.navigateToOnBoardingWithUri(mUri, groupObject?.createOrgInfo())
            }

            mCallback.onStarted()
        }
    }
}
