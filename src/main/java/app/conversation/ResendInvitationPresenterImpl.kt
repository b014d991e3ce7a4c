/*
 * Resends invitations through an ApiClient created in bindModel, so bindModel must run before
 * attachView or resendInvitation. Results reach the view only while it is attached; after
 * detachView they are dropped.
 */
package app.conversation

import com.belrazo.util.Log
import app.util2.StringUtil
import app.model.GroupMembership
import app.model.UserBinder
import app.meet3.ApiClient
import app.meet3.BinderActionsFactory
import app.meet3.ResultListener

class ResendInvitationPresenterImpl : ResendInvitationPresenter {

    private var view: ResendInvitationView? = null
    private var invitationService: ApiClient? = null
    private var userBinder: UserBinder? = null

    override fun resendInvitation(member: GroupMembership) {
        // Email is chosen whenever the member has a non-empty email, and SMS otherwise: a member
        // with only a phone number gets "sms".
        val mechanism = if (!StringUtil.isEmpty(member.email)) "email" else "sms"
        invitationService!!.addItem(member.userId, mechanism, object :
            ResultListener<Void?> {
            override fun onError2(code: Int, message: String) {
                Log.e("ResendInvitationPresenter", "errorCode = $code message = $message")
                val view1 = getView()
                view1?.enableResendButton()
            }

            override fun onSuccess(v: Void?) {
                val view1 = getView()
                view1?.showInvitationSent()
            }
        })
    }

    /**
     * Disconnects the client and clears it; a second call does nothing.
     */
    override fun destroy() {
        if (invitationService != null) {
            invitationService!!.disconnect()
            invitationService = null
        }
    }

    override fun bindModel(userBinder: UserBinder) {
        this.userBinder = userBinder
        invitationService = BinderActionsFactory()
    }

    override fun attachView(view: ResendInvitationView) {
        this.view = view
        // Installs a listener that ignores online changes before fetching the bound binder's
        // profile.
        invitationService!!.setEventListener(EmptyInvitationListener())
        invitationService!!.fetchProfile(userBinder!!, null)
    }

    override fun detachView() {
        view = null
    }

    fun getView(): ResendInvitationView? {
        return view
    }

    companion object
}
