/*
 * Handles a join link whose query carries an id and a Base64-encoded pwd. onGroupResolved decodes
 * the password, resolves the link host and id through AuthApiClient.lookupWorkspaceUrl, and reads
 * the group id from the URL it returns. It then picks one of three paths: join the binder
 * directly, hand off to MoxoSchemeActivity for account login, or run a confirm flow against a
 * matching account. Every outcome is reported through the callback. lookupWorkspaceUrl and
 * joinBinder are each preceded by onDismissed, and their listeners call onConfirmed before
 * anything else.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import android.util.Base64
import app.activity.ActivityStack
import app.kit.ApplicationDelegate
import app.link.GroupLinkRequest
import app.link.LinkUtils
import app.meet3.AuthApiClient
import app.meet3.BinderInteractorImpl
import app.meet3.ResultListener
import app.model.AccountEntity
import app.model.OrgConfig
import app.res.MepClient
import app.res.MepClientInternal
import app.util4.UserCapUtil
import app.util5.SessionDisplayUtil
import com.talmelor.pestdaily.R
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

class JoinLinkHandler(private val uri: Uri, private val callback: GroupLinkRequest.LinkCallback) : GroupLinkRequest(uri) {

    override fun isAvailable(): Boolean {
        val id = uri.getQueryParameter("id")
        val pwd = uri.getQueryParameter("pwd")
        // Both parameters must be present and non-empty; an empty value counts as missing.
        return !id.isNullOrEmpty() && !pwd.isNullOrEmpty()
    }

    override fun onGroupResolved(orgConfig: OrgConfig?) {
        val domain = uri.host
        val token = uri.getQueryParameter("id") ?: ""
        val encodedPass = uri.getQueryParameter("pwd") ?: ""
        val password: String
        try {
            // A pwd that is not valid Base64 makes decode throw, which is reported through
            // onFailed before any network call is made.
            password = String(Base64.decode(encodedPass, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "malformed param pwd", e)
            callback.onFailed()
            return
        }

        callback.onDismissed()
        val api = AuthApiClient()
        // The link must have a host; the non-null assertion throws when it has none.
        api.lookupWorkspaceUrl(domain!!, token, object : ResultListener<String> {
            override fun onSuccess(result: String?) {
                callback.onConfirmed()
                if (result.isNullOrEmpty()) {
                    callback.onFailed()
                    return
                }

                val groupId = Uri.parse(result).getQueryParameter("id")
                if (groupId.isNullOrEmpty()) {
                    callback.onFailed()
                    return
                }

                if (LinkUtils.isTablet()) {
                    val account = AccountManager.getInstance().findAccountByDomainAlias(domain)
                    // On tablets, a host with no matching account goes to login, and a host equal
                    // to the current domain joins directly. Any other match asks the user to
                    // confirm switching to that account.
                    when {
                        account == null -> openMoxoScheme(orgConfig)
                        LinkUtils.isSameDomain(domain) -> joinConversation(groupId, password)
                        else -> showConfirmDialog(account, orgConfig)
                    }
                } else {
                    // On other devices only the linked state matters: linked clients join, and
                    // others go to login.
                    if (MepClient.isLinked())
                        joinConversation(groupId, password)
                    else
                        openMoxoScheme(orgConfig)
                }
            }

            // Every lookup error, whatever its code, is shown as a missing conversation.
            override fun onError2(errorCode: Int, message: String?) {
                callback.onConfirmed()
                Log.w(TAG, "invalid id")
                val ms = ApplicationDelegate.getStringResource(R.string.Conversation_Doesnt_Exist)
                callback.onResult(null, ms)
            }
        })
    }

    /**
     * Joins the binder by group id and the decoded password, and on success opens that chat and
     * reports onStarted.
     */
    private fun joinConversation(groupId: String, password: String) {
        callback.onDismissed()
        val api = BinderInteractorImpl()
        api.joinBinder(groupId, password, object : ResultListener<Void> {
            override fun onSuccess(result: Void?) {
                callback.onConfirmed()
                val binderId = groupId
                MepClient.openChat(binderId, 0, null)
                callback.onStarted()
            }

            override fun onError2(errorCode: Int, message: String?) {
                callback.onConfirmed()
                // Code 120 gives the member-limit message filled with
                // UserCapUtil.getBoardUsersMax(), and 404 gives the missing-conversation message.
                // Any other code reports onCancelled with no message.
                when (errorCode) {
                    120 -> {
                        val maxNumber = UserCapUtil.getBoardUsersMax()
                        val ms = ApplicationDelegate.getFormattedString(
                            R.string.This_workspace_has_reached_max_d_members_please_contact_workspace_owner,
                            maxNumber
                        )
                        callback.onResult(null, ms)
                    }
                    404 -> {
                        val ms = ApplicationDelegate.getStringResource(R.string.Conversation_Doesnt_Exist)
                        callback.onResult(null, ms)
                    }
                    else -> callback.onCancelled()
                }
            }
        })
    }

    /**
     * Sends the host, the org info (null when orgConfig is null) and the full link to account
     * login, and reports onStarted at once rather than after login.
     */
    private fun openMoxoScheme(orgConfig: OrgConfig?) {
        val domain = uri.host!!
        val org = orgConfig?.createOrgInfo()
        MoxoSchemeActivity.navigateToAccountLogin(domain, org, uri)
        callback.onStarted()
    }

    private fun showConfirmDialog(account: AccountEntity, orgConfig: OrgConfig?) {
        // With no activity on top the dialog cannot be shown, and the link is cancelled.
        val activity = ActivityStack.getInstance().getTopActivity() ?: run { callback.onCancelled(); return }
        val org = orgConfig?.createOrgInfo()
        // On success the main screen starts and the link is forwarded to the deep-link listener
        // when one is set. Rejected and retry show dialogs in which only the neutral or positive
        // button, respectively, reopens the link page, and onStarted fires for any button. Cancel
        // reports onStarted and failure reports onCancelled.
        LinkUtils.joinAndNotify(activity, account, object : LinkUtils.LinkResultListener() {
            override fun onSuccess() {
                callback.onStarted()
                LinkUtils.startMainScreen(null)
                val broadcaster = MepClientInternal.getDeepLinkListener()
                broadcaster?.onDeepLink(uri)
            }

            override fun onRejected() {
                LinkUtils.showAccountDialog(account, DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        MoxoSchemeActivity.openLinkPage(uri, org, true)
                    }
                    callback.onStarted()
                })
            }

            override fun onRetry() {
                // Any session-timeout display is hidden before the unverified-account dialog is
                // shown.
                SessionDisplayUtil.hideSessionTimeout()
                LinkUtils.showUnverifiedDialogDefault(account, DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MoxoSchemeActivity.openLinkPage(uri, org, true)
                    }
                    callback.onStarted()
                })
            }

            override fun onCancel3() {
                callback.onStarted()
            }

            override fun onFailure(errorCode: Int, message: String?) {
                callback.onCancelled()
            }
        })
    }

    companion object {
        private val TAG = JoinLinkHandler::class.java.simpleName
    }
}
