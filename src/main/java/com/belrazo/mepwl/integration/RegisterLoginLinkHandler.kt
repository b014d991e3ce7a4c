/*
 * Routes register and login deep links, admitted by isValidLink, to the screens that complete
 * them. A login link trades its access_token for a redirect URL through AuthApiClient and hands a
 * LoginData to mCallback.onAccountReady. If the exchange fails or returns nothing, it falls back
 * to the raw token. A register link runs a chain of asynchronous calls: fetch the domain's
 * OrgConfig into the response field, decode the invitation token into a BizGroupMember, optionally
 * read a viewToken, then let MemberCallback choose invitation, login, add-account, account dialogs
 * or the flow named in the link. The nested callbacks keep the outer handler to reach mUri,
 * response, loginService and mCallback, and most branches end by reporting onStarted, onFailed or
 * onCancelled.
 */
package com.belrazo.mepwl.integration

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.link.GroupLinkRequest
import app.link.LinkUtils
import app.meet3.AuthApiClient
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.ui.listener.ResultCallback
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.GroupMembership
import app.model.OrgConfig
import app.model.OrgInfo
import app.res.MepClient
import app.activity.ActivityStack
import app.sync.SessionManager
import app.util4.PendingAction
import app.util4.PendingActionQueue
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.login.LoginData
import com.belrazo.util.Log
import flow.detail.FlowObjectDetailHandler

/**
 * Handles register and login links.
 */
class RegisterLoginLinkHandler(uri: Uri, private val mCallback: LinkHandler.LinkCallback) :
    GroupLinkRequest(uri) {
    /**
     * Used for the login token exchange here, and through outer for the viewToken read in
     * UserTokenCallback.
     */
    private val loginService: AuthApiClient = AuthApiClient()
    /**
     * Org config for the link's domain. Only the retrieveGroupForDomain success callback sets it,
     * and MemberCallback and its helpers read it later through createOrgInfo(). Until it is set it
     * is null, so the orgInfo they pass can be null. The onGroupResolved parameter of the same
     * name is never stored here.
     */
    private var response: OrgConfig? = null
    override fun onGroupResolved(response: OrgConfig?) {
        Log.d(TAG, "handleLink()")
        val action = mUri.getQueryParameter("action")
        // Register path: tell the caller the link is taken (onDismissed), load the domain's group,
        // then decode the token. The group must be stored before checkTokenValid2 runs, because
        // MemberCallback reads response.
        if (action == "register") { //check invitation token
            val invitationToken = mUri.getQueryParameter("token")
            val domain = mUri.host
            val cache = SessionManager.getInstance().getMessageCache()
            mCallback.onDismissed()
            val memberCallback: ResultListener<BizGroupMember> =
                MemberCallback(domain, this, invitationToken)
            // domain!! relies on the link having a host; a link without one throws here.
            cache.retrieveGroupForDomain(
                domain!!,
                false,
                object : ResultListener<OrgConfig> {
                    override fun onSuccess(response: OrgConfig) {
                        Log.d(TAG, "retrieveMockGroup() onCompleted")
                        this@RegisterLoginLinkHandler.response = response
                        checkTokenValid2(mUri, memberCallback)
                    }

                    override fun onError2(errorCode: Int, message: String) {
                        Log.e(
                            TAG,
                            "retrieveMockGroup() onError, errorCode={}, message={}",
                            errorCode,
                            message
                        )
                        // A failed group lookup reports onConfirmed then onFailed, and the
                        // invitation token is never decoded.
                        mCallback.onConfirmed()
                        mCallback.onFailed()
                    }
                })
        } else if (action == "login") {
            val token = mUri.getQueryParameter("access_token")
            val loginData = LoginData(300)
            loginData.username = mUri.host
            loginService.duplicateUserTokenByAccessToken2(
                mUri.host, token,
                DuplicateTokenCallback(loginData, token, this)
            )
        }
    }

    /**
     * Reads the invitation token from uri again. token!! holds because isValidLink requires a
     * non-empty token for register links. The decoded result passes through UserTokenCallback
     * before it reaches memberCallback.
     */
    private fun checkTokenValid2(uri: Uri, memberCallback: ResultListener<BizGroupMember>) {
        Log.d(TAG, "checkTokenValid()")
        val domain = uri.host
        val invitationToken = uri.getQueryParameter("token")
        val callback: ResultListener<BizGroupMember> =
            UserTokenCallback(uri, memberCallback, this, domain)
        MyProfileInteractorImpl.decodeInvitationToken(domain, invitationToken!!, callback)
    }

    /**
     * Opens the object named by the flow, object_seq and object_type query parameters. With no
     * flow parameter it does nothing, and reporting is left to the caller.
     */
    private fun handleFlowLink() {
        val flowId = mUri.getQueryParameter("flow") //flow id
        val objectType = mUri.getQueryParameter("object_type")
        val objSeq = mUri.getQueryParameter("object_seq")
        if (!TextUtils.isEmpty(flowId)) {
            val handler = FlowObjectDetailHandler(mCallback)
            handler.openBinder(flowId!!, objSeq, objectType)
        }
    }

    /**
     * Sits between token decoding and MemberCallback. With no viewToken it forwards the decoded
     * member at once; otherwise it first reads the board member with that token.
     */
    private class UserTokenCallback(
        private val uri: Uri,
        private val callback: ResultListener<BizGroupMember>,
        private val outer: RegisterLoginLinkHandler,
        private val host: String?
    ) : ResultListener<BizGroupMember> {
        override fun onSuccess(t: BizGroupMember?) {
            Log.d(TAG, "decodeUserToken onCompleted")
            //Check whether the URL contains viewToken
            val viewToken = uri.getQueryParameter("viewToken")
            if (viewToken == null || viewToken.isEmpty()) {
                callback.onSuccess(t)
            } else {
                outer.loginService.readBoardMemberByAccessToken2(
                    host,
                    viewToken,
                    BoardMemberCallback(callback, t)
                )
            }
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.e(
                TAG,
                "decodeUserToken onError, errorCode={}, message={}",
                errorCode,
                message
            )
            callback.onError2(errorCode, message)
        }

        /**
         * Both outcomes forward the member decoded earlier, not the GroupMembership. So the
         * viewToken read only delays MemberCallback and cannot change or stop the flow.
         */
        private class BoardMemberCallback(
            private val callback: ResultListener<BizGroupMember>,
            private val t: BizGroupMember?
        ) : ResultListener<GroupMembership> {
            override fun onSuccess(result: GroupMembership?) {
                Log.d(TAG, "readBoardMemberByAccessToken() onCompleted")
                callback.onSuccess(t)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    TAG,
                    "readBoardMemberByAccessToken() onError, errorCode={}, message={}",
                    errorCode,
                    message
                )
                callback.onSuccess(t)
            }
        }
    }

    /**
     * Both outcomes end in onAccountReady. redirectUrl is the exchanged URL when a non-empty one
     * comes back, and the original access token when the URL is empty or null or the call fails.
     */
    private class DuplicateTokenCallback(
        private val loginData: LoginData,
        private val token: String?,
        private val outer: RegisterLoginLinkHandler
    ) : ResultListener<String> {
        override fun onSuccess(url: String?) {
            if (TextUtils.isEmpty(url)) {
                Log.w(TAG, "duplicateUserToken onError, response is null")
                loginData.redirectUrl = token
            } else {
                loginData.redirectUrl = url
            }
            outer.mCallback.onAccountReady(loginData)
        }

        override fun onError2(errorCode: Int, message: String?) {
            Log.w(TAG, "duplicateUserToken onError, errorCode=$errorCode, message=$message")
            loginData.redirectUrl = token
            outer.mCallback.onAccountReady(loginData)
        }
    }

    /**
     * Receives the decoded invitation member and chooses the next screen. Each path first reports
     * onConfirmed, and a null or disabled member or a decode error opens the inbox page.
     */
    private class MemberCallback(
        private val host: String?,
        private val outer: RegisterLoginLinkHandler,
        private val token: String?
    ) : ResultListener<BizGroupMember> {
        override fun onSuccess(m: BizGroupMember?) {
            outer.mCallback.onConfirmed()
            if (m != null && !m.isDisabled()) {
                // A member whose isActive() is true goes to the invitation screen. host!! and
                // token!! rely on the register link carrying both.
                if (m.isActive()) { // pending
                    Log.i(TAG, "Group member is pending")
                    MoxoSchemeActivity.navigateToInvitation(
                        host!!, outer.response?.createOrgInfo(), token!!,
                        m, null, outer.mUri
                    )
                    outer.mCallback.onStarted()
                } else {
                    // Other members split on LinkUtils.isTablet(). When it is true, the code
                    // checks for a stored account on this domain; otherwise it only checks whether
                    // the client is linked.
                    if (LinkUtils.isTablet()) {
                        handleAccountMember(m)
                    } else {
                        handleNonGroupMember(m)
                    }
                }
            } else {
                Log.w(TAG, "Group member is null or disabled")
                MoxoSchemeActivity.openInboxPage()
                outer.mCallback.onStarted()
            }
        }

        override fun onError2(errorCode: Int, message: String?) {
            outer.mCallback.onConfirmed()
            MoxoSchemeActivity.openInboxPage()
            outer.mCallback.onStarted()
        }

        /**
         * Looks up a stored account by the link host as a domain alias. With none, a linked client
         * goes to add-account and an unlinked one to login; a null host skips navigation but still
         * reports onStarted. With a matching user id, the flow opens when isSameDomain holds and
         * the join dialog runs otherwise. A different user gets the already-logged-in dialog.
         */
        private fun handleAccountMember(m: BizGroupMember) {
            val account = AccountManager.getInstance().findAccountByDomainAlias(host)
            // Not logged in to this domain
            if (account == null) {
                if (MepClient.isLinked()) {
                    if (host != null) {
                        MoxoSchemeActivity.navigateToAddAccount(
                            host,
                            outer.response?.createOrgInfo(),
                            m.getEmail(),
                            m.getPhoneNumber(),
                            false,
                            outer.mUri
                        )
                    }
                } else {
                    if (host != null) {
                        MoxoSchemeActivity.navigateToLogin(
                            host, outer.response?.createOrgInfo(), outer.mUri, m.getEmail(), m.getPhoneNumber()
                        )
                    }
                }
                outer.mCallback.onStarted()
            } else {
                if (m.getUserId().equals(account.getUserId())) {
                    if (LinkUtils.isSameDomain(host!!)) {
                        // Check flow
                        outer.handleFlowLink()
                        outer.mCallback.onStarted()
                    } else {
                        showAccountDialog(account)
                    }
                } else { // Logged-in user not matched
                    // The dialog's org name comes from getAccountByDomain, while a confirmed
                    // switch logs out the account found by alias above.
                    val domainAccount = AccountManager.getInstance().getAccountByDomain(host)
                    MoxoSchemeActivity.showAlreadyLoggedInDialog(
                        domainAccount?.getOrgName()
                    ) { d: DialogInterface?, which: Int -> confirmSwitchAccount(account, m, d, which) }
                }
            }
        }

        /**
         * Only the positive button starts the switch. onStarted is reported here for every button,
         * and AccountSelectionListener reports its own result once logout finishes.
         */
        private fun confirmSwitchAccount(
            account: AccountEntity,
            m: BizGroupMember,
            d: DialogInterface?,
            which: Int
        ) {
            if (which == DialogInterface.BUTTON_POSITIVE) { // switch account
                switchAccountAndOpen(account, host!!, m.getEmail(), m.getPhoneNumber())
            }
            outer.mCallback.onStarted()
        }

        /**
         * Path when isTablet() is false: an unlinked client goes to login. A linked client opens
         * the flow when isHost() is true; otherwise the user is asked whether to log out first.
         */
        private fun handleNonGroupMember(m: BizGroupMember) {
            val loggedIn = MepClient.isLinked()
            if (!loggedIn) {
                if (host != null) {
                    MoxoSchemeActivity.navigateToLogin(
                        host, outer.response?.createOrgInfo(), outer.mUri, m.getEmail(), m.getPhoneNumber()
                    )
                }
                outer.mCallback.onStarted()
            } else {
                if (m.isHost()) { // logged in
                    outer.handleFlowLink()
                    outer.mCallback.onStarted()
                } else {
                    val domainAccount = AccountManager.getInstance().getAccountByDomain(host)
                    val orgInfo: OrgInfo? = outer.response?.createOrgInfo()
                    MoxoSchemeActivity.showAlreadyLoggedInDialog(
                        domainAccount?.getOrgName()
                    ) { d: DialogInterface?, which: Int ->
                        openSchemeAfterPermission(
                            host,
                            orgInfo,
                            m, d, which
                        )
                    }
                }
            }
        }

        private fun openSchemeAfterPermission(
            host: String?,
            orgInfo: OrgInfo?,
            m: BizGroupMember,
            d: DialogInterface?,
            which: Int
        ) {
            // On confirm the client is unlinked, and the login screen is queued as a PendingAction
            // instead of opened inside the unlink callback. An unlink error is ignored, and
            // onStarted is reported at once for any button.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                MepClient.unlink(object : ResultCallback<Void> {
                    override fun onSuccess(aVoid: Void?) { //logout and login scheme
                        PendingActionQueue.getInstance().enqueue(
                            OpenSchemeTask(
                                host,
                                orgInfo, outer, m
                            )
                        )
                    }

                    override fun onError2(code: Int, errorMsg: String) {}
                })
            }
            outer.mCallback.onStarted()
        }

        /**
         * Login navigation run later by PendingActionQueue. The activity it receives is not used,
         * and a null host skips navigation.
         */
        private class OpenSchemeTask(
            private val host: String?,
            private val orgInfo: OrgInfo?,
            private val outer: RegisterLoginLinkHandler,
            private val m: BizGroupMember
        ) : PendingAction() {
            override fun run(activity: Activity?) {
                if (host != null) {
                    MoxoSchemeActivity.navigateToLogin(
                        host, orgInfo, outer.mUri, m.getEmail(), m.getPhoneNumber()
                    )
                }
            }
        }

        /**
         * Logs out the account found by alias and lets AccountSelectionListener choose the next
         * screen from the logout outcome.
         */
        private fun switchAccountAndOpen(account: AccountEntity, host: String, email: String?, phone: String?) {
            val orgInfo: OrgInfo? = outer.response?.createOrgInfo()

            // switch account to new site
            AccountManager.getInstance().logoutAccount(
                account, AccountSelectionListener(
                    host, orgInfo, email, phone, outer
                )
            )
        }

        /**
         * Maps logout outcomes: a deleted or switched account leads to add-account, no account
         * left leads to login, and an error reports onFailed.
         */
        private class AccountSelectionListener(
            private val host: String,
            private val orgInfo: OrgInfo?,
            private val email: String?,
            private val phone: String?,
            private val outer: RegisterLoginLinkHandler
        ) : AccountManager.AccountOperationListener {
            override fun onAccountDeleted(account: AccountEntity) {
                MoxoSchemeActivity.navigateToAddAccount(
                    host, orgInfo,
                    email, phone, false, outer.mUri
                )
                outer.mCallback.onStarted()
            }

            override fun onNoAccountLeft(account: AccountEntity) {
                MoxoSchemeActivity.navigateToLogin(host, orgInfo, outer.mUri, email, phone)
                outer.mCallback.onStarted()
            }

            override fun onAccountSwitched(account: AccountEntity, newAccount: AccountEntity) {
                MoxoSchemeActivity.navigateToAddAccount(
                    host, orgInfo,
                    email, phone, false, outer.mUri
                )
                outer.mCallback.onStarted()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                outer.mCallback.onFailed()
            }
        }

        /**
         * Joins with the existing account from the current activity, and AccountDialogCallback
         * handles the outcome.
         */
        private fun showAccountDialog(account: AccountEntity) {
            // With no current activity the link is cancelled.
            val activity: Activity = ActivityStack.getInstance().getCurrentActivity() ?: run { outer.mCallback.onCancelled(); return }
            val orgInfo: OrgInfo? = outer.response?.createOrgInfo()
            LinkUtils.joinAndNotify(activity, account, AccountDialogCallback(outer, account, orgInfo))
        }

        /**
         * Outcome of joinAndNotify. Rejection and retry show follow-up dialogs whose buttons lead
         * to add-account with true as the fifth argument; cancel reports onStarted and failure
         * reports onFailed. onSuccess opens the main screen and the flow but does not report
         * onStarted itself.
         */
        private class AccountDialogCallback(
            private val outer: RegisterLoginLinkHandler,
            private val account: AccountEntity,
            private val orgInfo: OrgInfo?
        ) : LinkUtils.LinkResultListener() {
            override fun onRejected() {
                LinkUtils.showAccountDialog(account, DialogInterface.OnClickListener { d: DialogInterface?, which: Int ->
                    this.onNeutralClick(
                        d,
                        which
                    )
                })
            }

            override fun onRetry() {
                LinkUtils.showUnverifiedDialogDefault(
                    account,
                    DialogInterface.OnClickListener { d: DialogInterface?, which: Int ->
                        this.onPositiveClick(
                            d,
                            which
                        )
                    })
            }

            override fun onCancel3() {
                outer.mCallback.onStarted()
            }

            override fun onSuccess() {
                LinkUtils.startMainScreen(null)
                outer.handleFlowLink()
            }

            override fun onFailure(code: Int, message: String?) {
                outer.mCallback.onFailed()
            }

            /**
             * Only the neutral button navigates, but onStarted is reported for every button.
             */
            private fun onNeutralClick(d: DialogInterface?, which: Int) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    MoxoSchemeActivity.navigateToAddAccount(
                        account.getDomain(),
                        orgInfo,
                        account.getEmail(),
                        account.getPhoneNumber(),
                        true,
                        outer.mUri
                    )
                }
                outer.mCallback.onStarted()
            }

            /**
             * Only the positive button navigates, but onStarted is reported whichever button
             * closed the dialog.
             */
            private fun onPositiveClick(d: DialogInterface?, which: Int) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    MoxoSchemeActivity.navigateToAddAccount(
                        account.getDomain(), orgInfo,
                        account.getEmail(),
                        account.getPhoneNumber(), true, outer.mUri
                    )
                }

                outer.mCallback.onStarted()
            }
        }
    }

    override fun isAvailable(): Boolean = isValidLink(mUri)

    companion object {
        private val TAG = RegisterLoginLinkHandler::class.java.simpleName
        // Examples: ?action=register&token=abc and ?action=login&access_token=T are valid.
        // ?action=register with an empty token, a login link without access_token, or any other
        // action is not.
        fun isValidLink(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            if (action == "register") {
                val invitationToken = uri.getQueryParameter("token")
                return !TextUtils.isEmpty(invitationToken)
            } else if (action == "login") {
                val userToken = uri.getQueryParameter("access_token")
                return !TextUtils.isEmpty(userToken)
            }
            return false
        }
    }
}
