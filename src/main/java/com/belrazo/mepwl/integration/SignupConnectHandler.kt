/*
 * Handles "signup" and "connect" deep links that lead a user to a chat with the remote member
 * named by the rm parameter. onGroupResolved stores the org config and re-checks isAvailable. A
 * signup link first decodes its invitation token into a member, while a connect link goes straight
 * to looking up the rm member. The looked-up member then routes the user to login, the invitation
 * page, an already-logged-in dialog, or joining the chat by token. Each network step is framed by
 * onDismissed and onConfirmed on the callback. The outcome arrives as onStarted, onFailed or
 * onCancelled, or as a chat id through openChat.
 */
package com.belrazo.mepwl.integration

import android.content.DialogInterface
import android.net.Uri

import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

import app.res.MepClient
import app.meet3.BizGroupInteractor
import app.meet3.TeamRepository
import app.meet3.MyProfileInteractorImpl
import app.meet3.ResultListener
import app.util5.GroupJoinLinkHandler
import app.link.GroupLinkRequest
import app.model.BizGroupMember
import app.model.OrgConfig
import app.util2.StringUtil

class SignupConnectHandler(uri: Uri, private val mCallback: ChatLinkCallback) :
    GroupLinkRequest(uri) {
    /**
     * Adds openChat so the caller receives the chat id once joining by token has produced a ready
     * chat.
     */
    interface ChatLinkCallback : GroupLinkRequest.LinkCallback {
        fun openChat(chatId: String)
    }

    /**
     * Set in onGroupResolved and read only to build the org info passed to the login and
     * invitation pages; while null, the safe call passes null org info.
     */
    private var session: OrgConfig? = null

    /**
     * The URI is validated again here, so a link lacking its required parameters reports onFailed
     * instead of starting a lookup.
     */
    override fun onGroupResolved(session: OrgConfig?) {
        this.session = session
        if (isAvailable()) {
            if (isSignupUri(mUri)) {
                joinWithToken()
            } else {
                handleRemoteLink(null)
            }
            return
        }
        mCallback.onFailed()
    }

    /**
     * Signup needs both rm and token, and connect needs both rm and email; any other action is
     * rejected, so action=connect&rm=abc without an email returns false.
     */
    override fun isAvailable(): Boolean {
        val action = mUri.getQueryParameter("action")
        val remoteId = mUri.getQueryParameter("rm")
        if ("signup" == action) {
            val invitation = mUri.getQueryParameter("token")
            if (!StringUtil.isEmpty(remoteId) && !StringUtil.isEmpty(invitation)) {
                return true
            }
        } else if ("connect" == action) {
            val email = mUri.getQueryParameter("email")
            if (!StringUtil.isEmpty(remoteId) && !StringUtil.isEmpty(email)) {
                return true
            }
        }
        return false
    }

    /**
     * The token is decoded against the URI host. An enabled member continues as a linked user; a
     * null or disabled member, or any error, opens the inbox and reports onStarted instead.
     */
    private fun joinWithToken() {
        val invitation = mUri.getQueryParameter("token")
        mCallback.onDismissed()
        val domain = mUri.host
        MyProfileInteractorImpl.decodeInvitationToken(
            domain, invitation!!,
            object : ResultListener<BizGroupMember?> {
                override fun onSuccess(member: BizGroupMember?) {
                    mCallback.onConfirmed()
                    if (member != null && !member.isDisabled) {
                        // join chat session if token is valid.
                        handleRemoteLink(member)
                    } else {
                        MoxoSchemeActivity.openInboxPage()
                        mCallback.onStarted()
                    }
                }

                override fun onError2(errCode: Int, message: String) {
                    mCallback.onConfirmed()
                    MoxoSchemeActivity.openInboxPage()
                    mCallback.onStarted()
                }
            })
    }

    /**
     * Without a linked client, the login page opens prefilled with the link's email and rm. A
     * signed-in user with a different email gets the already-logged-in dialog, which reports
     * onStarted once dismissed. When the emails match, a remote member who is not yet a member
     * joins the chat.
     */
    private fun handleConnect(user: BizGroupMember?) {
        val remoteId = mUri.getQueryParameter("rm")
        val email = mUri.getQueryParameter("email")
        if (!MepClient.isLinked()) {
            MoxoSchemeActivity.navigateToLoginWithPendingText(
                mUri.host!!, session?.createOrgInfo(), email, null, remoteId
            )
            mCallback.onStarted()
        } else { // get user profile
            val userProfile = MyProfileInteractorImpl.getInstance().currentUser
            if (email != userProfile.email) {
                val accountItem = AccountManager.getInstance()
                    .getAccountByDomain(mUri.host)
                val orgName = accountItem?.orgName
                MoxoSchemeActivity.showAlreadyLoggedInDialog(orgName) { _: DialogInterface?, _: Int -> mCallback.onStarted() }
            } else {
                if (user != null && !user.isMember) {
                    openChat(remoteId!!)
                } else {
                    mCallback.onStarted()
                }
            }
        }
    }

    /**
     * linkedUser comes from the invitation token and linkedOrgUser from the rm lookup. Logged out,
     * an active linked user goes to the invitation page with the token, and any other user goes to
     * login prefilled with their email and phone. Logged in, a non-member linked user sees the
     * dialog, and a remote member who is already a member just reports onStarted.
     */
    private fun handleLinkedUser(linkedUser: BizGroupMember, linkedOrgUser: BizGroupMember) {
        val remoteId = mUri.getQueryParameter("rm")
        val invitation = mUri.getQueryParameter("token")
        if (!MepClient.isLinked()) { // user not logged,
            if (linkedUser.isActive) {
                // if linked user is active in linked org, navigate to invitation page
                MoxoSchemeActivity.navigateToInvitation(
                    mUri.host!!,
                    session?.createOrgInfo(), invitation!!, linkedUser, remoteId, null
                )
            } else { // if linked user is not active in linked org, navigate to login page
                MoxoSchemeActivity.navigateToLoginWithPendingText(
                    mUri.host!!,
                    session?.createOrgInfo(), linkedUser.email, linkedUser.phoneNumber, remoteId
                )
            }
            mCallback.onStarted()
        } else {
            if (!linkedUser.isMember) { // If linked user has not joined org
                val accountItem =
                    AccountManager.getInstance().getAccountByDomain(mUri.host)
                val orgName = accountItem?.orgName
                MoxoSchemeActivity.showAlreadyLoggedInDialog(orgName) { _: DialogInterface?, _: Int -> mCallback.onStarted() }
            } else if (linkedOrgUser.isMember) {
                mCallback.onStarted()
            } else {
                openChat(remoteId!!)
            }
        }
    }

    /**
     * linked is fixed before the asynchronous lookup, so the callback can choose between the
     * invitation path and the connect path.
     */
    private fun handleRemoteLink(linkedUser: BizGroupMember?) {
        mCallback.onDismissed()
        val remoteId = mUri.getQueryParameter("rm")
        val linked = linkedUser != null
        val interactor: BizGroupInteractor = TeamRepository()
        interactor.retrieveMemberInSession(
            mUri.host, remoteId!!,
            object : ResultListener<BizGroupMember?> {
                override fun onSuccess(groupMember: BizGroupMember?) {
                    mCallback.onConfirmed()
                    // A missing member or one whose client link is unsupported ends the flow with
                    // onFailed, and neither handler runs.
                    if (groupMember == null) {
                        mCallback.onFailed()
                    } else if (groupMember.isClientLinkUnsupported) {
                        Log.d(TAG, "handleLink failed, client link/QR code is NOT supported!")
                        mCallback.onFailed()
                    } else if (linked) { // linked user
                        handleLinkedUser(linkedUser!!, groupMember)
                    } else {
                        handleConnect(groupMember)
                    }
                }

                override fun onError2(errCode: Int, message: String) {
                    Log.i(
                        TAG,
                        "handleLink failed, retrieve group member error[code={}, msg={}]",
                        errCode,
                        message
                    )
                    mCallback.onConfirmed()
                    mCallback.onFailed()
                }
            })

    }

    /**
     * The rm value serves as the join token. onStart and onFinish frame the request, and an error
     * maps to onCancelled.
     */
    private fun openChat(remoteId: String) {
        GroupJoinLinkHandler.joinByToken(remoteId, object :
            GroupJoinLinkHandler.JoinResultCallback {
            override fun onStart() {
                mCallback.onDismissed()
            }

            override fun onFinish() {
                mCallback.onConfirmed()
            }

            override fun onError(errCode: Int) {
                mCallback.onCancelled()
            }

            override fun onAlreadyMember() {
                mCallback.onStarted()
            }

            override fun onBinderReady(chatId: String) {
                mCallback.openChat(chatId)
            }
        })
    }

    companion object {
        private val TAG = SignupConnectHandler::class.java.simpleName

        /**
         * onGroupResolved uses this to decide whether the invitation token is decoded before the
         * remote member lookup.
         */
        fun isSignupUri(uri: Uri): Boolean {
            val action = uri.getQueryParameter("action")
            return "signup" == action
        }
    }
}
