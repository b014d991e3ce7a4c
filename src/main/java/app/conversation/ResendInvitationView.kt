/*
 * Callbacks the presenter uses to report whether a resend failed or succeeded.
 */
package app.conversation

import app.ui.base.BaseView

interface ResendInvitationView : BaseView {
   fun enableResendButton()
    fun showInvitationSent()
}
