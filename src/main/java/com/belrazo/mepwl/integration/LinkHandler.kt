/*
 * Turns a view link into a login, an account switch, or the opening of a chat, transaction or
 * workflow object. The link's host is the domain alias, and its query holds id, object_type,
 * object_seq, transaction_id and viewToken. onGroupResolved calls handleLink. handleLink checks
 * the parameters, loads the org config for the host through the cache, reads the board member when
 * a viewToken is present, and hands both to doHandleLink. doHandleLink picks a branch from four
 * things: whether a token is present, the device type, whether a stored account or linked session
 * exists, and the member's state. Progress goes out through mCallback, usually onDismissed before
 * asynchronous work, onConfirmed when it returns, then onStarted, onFailed or onCancelled.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri
import android.text.TextUtils
import app.activity.ActivityStack
import app.core.TermsManager
import app.link.GroupLinkRequest
import app.link.LinkUtils
import app.meet3.AuthApiClient
import app.meet3.ResultListener
import app.process.TransactionProcessor
import app.res.MepClient
import app.res.MepClientInternal
import app.sync.SessionManager
import app.ui.listener.ResultCallback
import app.util5.SessionDisplayUtil
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.login.LoginData
import com.belrazo.util.Log
import flow.detail.FlowObjectDetailHandler
import app.model.AccountEntity
import app.model.GroupMembership
import app.model.OrgConfig
import app.model.OrgInfo
import app.model.Task
import app.model.UserBinder

/**
 * The handler keeps the callback for the whole flow, while the link itself is read from mUri,
 * which the GroupLinkRequest constructor receives.
 */
class LinkHandler(uri: Uri, private val mCallback: LinkCallback) : GroupLinkRequest(uri) {
    companion object {
        private val TAG = LinkHandler::class.java.simpleName
    }

    /**
     * Extends the base link callback. This same object is also handed to FlowObjectDetailHandler
     * when a workflow link is opened.
     */
    interface LinkCallback : GroupLinkRequest.LinkCallback {
        /**
         * Group login data is ready
         */
        fun onAccountReady(account: LoginData)

        fun onBoardReady(mepBoard: Task?)
    }

    private fun handleLink() {
        val groupManager = SessionManager.getInstance().messageCache
        val client = AuthApiClient()
        val domainAlias = mUri.host
        val binderId = mUri.getQueryParameter("id")
        val objectType = mUri.getQueryParameter("object_type")
        val objectSequence = mUri.getQueryParameter("object_seq")
        val viewToken = mUri.getQueryParameter("viewToken")
        // the link is invalid.
        if (!TextUtils.isEmpty(objectType)) {
            // When object_type is present, both id and object_seq are required. For example,
            // object_type=x&id=B1 with no object_seq goes to onFailed. When object_type is absent,
            // only id is required.
            if (TextUtils.isEmpty(binderId) || TextUtils.isEmpty(objectSequence)) {
                mCallback.onFailed()
                return
            }
        } else if (TextUtils.isEmpty(binderId)) {
            mCallback.onFailed()
            return
        }
        // first we need get the org_id from domain_alias.
        mCallback.onDismissed()
        // The link URI must have a host, because the !! throws when it is null.
        groupManager.retrieveGroupUsingCache(domainAlias!!, object : ResultListener<OrgConfig> {
            override fun onSuccess(groupObject: OrgConfig) {
                if (!viewToken.isNullOrEmpty()) {
                    // With a viewToken, the board member is read using that token. On error the
                    // link is still handled, with a null member and a null token, which sends it
                    // down the no-token branch of doHandleLink.
                    client.readBoardMemberByAccessToken2(domainAlias, viewToken, object : ResultListener<GroupMembership> {
                        override fun onSuccess(member: GroupMembership?) {
                            Log.d(TAG, "readBoardMemberByAccessToken() onCompleted")
                            mCallback.onConfirmed()
                            doHandleLink(groupObject.createOrgInfo(), member, viewToken, mUri)
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                            Log.e(TAG, "readBoardMemberByAccessToken() onError, errorCode={}, message={}", errorCode, message)
                            mCallback.onConfirmed()
                            doHandleLink(groupObject.createOrgInfo(), null, null, mUri)
                        }
                    })
                } else {
                    mCallback.onConfirmed()
                    doHandleLink(groupObject.createOrgInfo(), null, null, mUri)
                }
            }

            // A failed org lookup ends the link as failed, after onConfirmed balances the earlier
            // onDismissed.
            override fun onError2(errorCode: Int, message: String?) {
                Log.e(TAG, "retrieveMockGroup() onError, errorCode={}, message={}", errorCode, message)
                mCallback.onConfirmed()
                mCallback.onFailed()
            }
        })
    }

    /**
     * The OrgConfig passed in here is not used. handleLink loads it again through the cache using
     * the link's host.
     */
    override fun onGroupResolved(groupObject: OrgConfig?) {
        Log.d(TAG, "handleLink...")
        handleLink()
    }

    // only view links with a binder id (and a sequence for workflow objects) are handled
    override fun isAvailable(): Boolean {
        // Applies the same parameter rules as handleLink and also requires action=view. For
        // example, action=edit&id=B1 returns false.
        if ("view" != mUri.getQueryParameter("action")) {
            return false
        }
        return if (!TextUtils.isEmpty(mUri.getQueryParameter("object_type"))) {
            !TextUtils.isEmpty(mUri.getQueryParameter("id")) && !TextUtils.isEmpty(mUri.getQueryParameter("object_seq"))
        } else {
            !TextUtils.isEmpty(mUri.getQueryParameter("id"))
        }
    }

    /**
     * Parameters are read again from the URI that is passed in. The stored account is looked up by
     * the link's host. With a view token, a null or disabled member fails, and a pending member
     * only logs and reports no callback.
     */
    private fun doHandleLink(orgConfig: OrgInfo?, member: GroupMembership?, viewToken: String?, uri: Uri) {
        val domainAlias = uri.host
        val binderId = uri.getQueryParameter("id")
        val objectType = uri.getQueryParameter("object_type")
        val objectSequence = uri.getQueryParameter("object_seq")
        val txId = uri.getQueryParameter("transaction_id")
        val account = AccountManager.getInstance().findAccountByDomainAlias(domainAlias)
        if (!viewToken.isNullOrEmpty()) {
            Log.i(TAG, "doHandleLink: view token is not empty")
            if (member == null || member.isDisabled) {
                Log.w(TAG, "Binder member is null or disabled")
                mCallback.onFailed()
            } else if (member.isPending) {
                // member is pending
                Log.i(TAG, "Binder member is pending")
            } else if (LinkUtils.isTablet() == true) {
                // On a tablet, the branch depends on the stored account. No account leads to login
                // with the member's email and phone. A matching user id opens the link in place or
                // switches to that account first. Any other user gets the already-logged-in
                // dialog.
                if (account == null) {
                    // navigate to login
                    loginThenHandle(domainAlias, orgConfig, uri, member.email, member.phoneNumber)
                } else if (member.getUserId().equals(account.getUserId())) {
                    Log.i(TAG, "doHandleLink: account exists")
                    // When isSameDomain is false for the link's domain, the matching account is
                    // joined through switchAccountHandle instead of opening the binder here.
                    if (LinkUtils.isSameDomain(domainAlias)) {
                        handleDirect(binderId!!, txId, objectSequence, objectType)
                    } else {
                        switchAccountHandle(account, orgConfig)
                    }
                } else {
                    Log.i(TAG, "doHandleLink: show logout dialog")
                    // The positive button logs out the stored account and continues on the
                    // add-account or login screen with the member's email and phone. Either button
                    // ends with onStarted.
                    MoxoSchemeActivity.showAlreadyLoggedInDialog(account.getOrgName(), { dialog, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            switchAccount(account, domainAlias!!, orgConfig, member.email, member.phoneNumber)
                        }
                        mCallback.onStarted()
                    })
                }
            } else {
                // On a phone, an unlinked client goes to login. A member flagged as host opens the
                // link directly. Anyone else is offered to unlink and log in as the member.
                if (!MepClient.isLinked()) {
                    loginThenHandle(domainAlias, orgConfig, uri, member.email, member.phoneNumber)
                } else if (member.isHost == true) {
                    handleDirect(binderId!!, txId, objectSequence, objectType)
                } else {
                    Log.i(TAG, "doHandleLink: show logout dialog")
                    val login_name = member.email
                    val login_secret = member.phoneNumber
                    // This shadows the outer account and uses getAccountByDomain, so org_name may
                    // be null when no account matches.
                    val account = AccountManager.getInstance().getAccountByDomain(domainAlias)
                    val org_name = account?.getOrgName()
                    MoxoSchemeActivity.showAlreadyLoggedInDialog(org_name, { dialog, which ->
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // onStarted below runs as soon as the dialog button is handled, before
                            // unlink finishes. An unlink error leaves the user where they are.
                            MepClient.unlink(object : ResultCallback<Void> {
                                override fun onSuccess(result: Void?) {
                                    MoxoSchemeActivity.navigateToLogin(domainAlias!!, orgConfig, uri, login_name, login_secret)
                                }

                                override fun onError(errCode: Int, errorMsg: String) {
                                }

                            })
                        }
                        mCallback.onStarted()
                    })
                }
            }
        } else {
            // Without a view token, only the device type and session state matter. A tablet uses
            // the stored account for the host, and a phone opens directly only when linked.
            if (LinkUtils.isTablet() == true) {
                if (account == null) {
                    loginThenHandle(domainAlias, orgConfig, uri, null, null)
                } else {
                    if (LinkUtils.isSameDomain(domainAlias!!)) {
                        handleDirect(binderId!!, txId, objectSequence, objectType)
                    } else {
                        switchAccountHandle(account, orgConfig)
                    }
                }
            } else {
                if (MepClient.isLinked()) {
                    handleDirect(binderId!!, txId, objectSequence, objectType)
                } else {
                    loginThenHandle(domainAlias, orgConfig, uri, null, null)
                }
            }
        }
    }

    /**
     * Dispatches on the parameters. object_type opens a workflow object. Otherwise transaction_id
     * checks that the transaction exists and opens it. Otherwise the binder is queried and its
     * chat is opened.
     */
    private fun handleDirect(binderId: String, txId: String?, objectSequence: String?, objectType: String?) {
        Log.i(TAG, "directHandle: binderId=$binderId, txId=$txId, objSequence=$objectSequence, type=$objectType")
        if (!TextUtils.isEmpty(objectType)) {
            openWorkFlowStep(binderId, objectSequence, objectType)
        } else {
            mCallback.onDismissed()
            if (!TextUtils.isEmpty(txId)) {
                if (txId != null) {
                    // A transaction that does not exist reports onFailed, while a lookup error
                    // reports onCancelled.
                    TransactionProcessor.isTransactionPresent(binderId, txId, object : ResultListener<Boolean> {
                        override fun onSuccess(result: Boolean) {
                            mCallback.onConfirmed()
                            if (result) {
                                MoxoSchemeActivity.navigateToTransaction(binderId, txId)
                                mCallback.onStarted()
                            } else {
                                mCallback.onFailed()
                            }
                        }

                        override fun onError2(errorCode: Int, message: String) {
                            mCallback.onConfirmed()
                            mCallback.onCancelled()
                        }
                    })
                }
            } else if (!TextUtils.isEmpty(binderId)) {
                mCallback.onDismissed()
                // The binder is queried first so that an id with no binder fails before any chat
                // is opened.
                TermsManager.getInstance()
                        .newFileService()
                        .queryBinder(binderId, object : ResultListener<UserBinder> {
                            override fun onSuccess(binder: UserBinder?) {
                                // A null binder counts as an invalid link, so the flow reports
                                // onFailed rather than onCancelled.
                                if (binder == null) {
                                    Log.w(TAG, "queryBinder: invalid binder!")
                                    mCallback.onConfirmed()
                                    mCallback.onFailed()
                                } else {
                                    Log.i(TAG, "queryBinder: opening chat...")
                                    // onStarted is reported only after the chat has opened. An
                                    // error while opening the chat cancels the link.
                                    MepClient.openChat(binderId, 0L, object : ResultCallback<Void> {
                                        override fun onSuccess(result: Void?) {
                                            mCallback.onConfirmed()
                                            mCallback.onStarted()
                                        }

                                        override fun onError(errCode: Int, errorMsg: String?) {
                                            mCallback.onConfirmed()
                                            mCallback.onCancelled()
                                        }

                                    })
                                }
                            }

                            override fun onError2(errorCode: Int, message: String?) {
                                mCallback.onConfirmed()
                                mCallback.onCancelled()
                            }

                        })
            }
        }
    }

    private fun openWorkFlowStep(binderId: String, objectSequence: String?, objectType: String?) {
        Log.i(TAG, "handlerOpenWorkFlowStep: ")
        // This method reports no callback itself. The outcome for workflow links comes from
        // FlowObjectDetailHandler through the shared callback.
        val handler = FlowObjectDetailHandler(mCallback)
        handler.openBinder(binderId, objectSequence, objectType)
    }

    private fun loginThenHandle(domainAlias: String?, orgConfig: OrgInfo?, uri: Uri, loginName: String?, loginSecret: String?) {
        Log.d(TAG, "login2Handle: ")
        // A tablet that is already linked adds another account instead of going to plain login.
        // loginName and loginSecret are the member's email and phone, or null when no token was
        // resolved. onStarted is reported right after navigation.
        if (LinkUtils.isTablet() == true && MepClient.isLinked()) {
            MoxoSchemeActivity.navigateToAddAccount(domainAlias, orgConfig, loginName, loginSecret, false, uri)
        } else {
            MoxoSchemeActivity.navigateToLogin(domainAlias, orgConfig, uri, loginName, loginSecret)
        }
        mCallback.onStarted()
    }

    /**
     * Moves to the account that owns the link's domain. With no top activity the link is
     * cancelled.
     */
    private fun switchAccountHandle(account: AccountEntity, orgConfig: OrgInfo?) {
        Log.i(TAG, "switchAccount2Handle: ")
        val activity = ActivityStack.getInstance().getTopActivity() ?: run { mCallback.onCancelled(); return }
        // Each join outcome is handled separately. Retry hides the session timeout and shows the
        // unverified dialog. Success starts the main screen. Rejection shows the account dialog.
        // Cancel simply starts, and failure cancels.
        LinkUtils.joinAndNotify(activity, account, object : LinkUtils.LinkResultListener() {
            override fun onRetry() {
                SessionDisplayUtil.hideSessionTimeout()
                LinkUtils.showUnverifiedDialogDefault(account, { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Only the positive button reopens the link page, with true as the last
                        // argument. Any button ends with onStarted.
                        MoxoSchemeActivity.openLinkPage(mUri, orgConfig, true)
                    }
                    mCallback.onStarted()
                })
            }

            override fun onSuccess() {
                LinkUtils.startMainScreen(null)
                mCallback.onStarted()
                val listener = MepClientInternal.getDeepLinkListener()
                // After the main screen starts, a registered deep link listener receives the
                // original link URI, if one is set.
                listener?.onDeepLink(mUri)
            }

            override fun onRejected() {
                LinkUtils.showAccountDialog(account, { _, which ->
                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                        // In the account dialog, the neutral button, not the positive one, reopens
                        // the link page.
                        MoxoSchemeActivity.openLinkPage(mUri, orgConfig, true)
                    }
                    mCallback.onStarted()
                })
            }

            override fun onCancel3() {
                mCallback.onStarted()
            }

            override fun onFailure(errCode: Int, errorMsg: String?) {
                mCallback.onCancelled()
            }

        })
    }

    /**
     * Logs out the stored account and then moves on, carrying the link URI and the member's
     * credentials. If accounts remain, whether deleted or switched, it goes to add-account. If
     * none is left, it goes to login. A logout error cancels the link.
     */
    private fun switchAccount(account: AccountEntity, domainAlias: String, orgConfig: OrgInfo?, loginName: String?, loginSecret: String?) {
        AccountManager.getInstance().logoutAccount(account, object : AccountManager.AccountOperationListener {
            override fun onAccountDeleted(loggedOut: AccountEntity?) {
                MoxoSchemeActivity.navigateToAddAccount(domainAlias, orgConfig, loginName, loginSecret, false, mUri)
                mCallback.onStarted()
            }

            override fun onNoAccountLeft(loggedOut: AccountEntity?) {
                MoxoSchemeActivity.navigateToLogin(domainAlias, orgConfig, mUri, loginName, loginSecret)
                mCallback.onStarted()
            }

            override fun onAccountSwitched(loggedOut: AccountEntity?, target: AccountEntity?) {
                MoxoSchemeActivity.navigateToAddAccount(domainAlias, orgConfig, loginName, loginSecret, false, mUri)
                mCallback.onStarted()
            }

            override fun onError(code: Int, message: String?) {
                mCallback.onCancelled()
            }

        })
    }
}
