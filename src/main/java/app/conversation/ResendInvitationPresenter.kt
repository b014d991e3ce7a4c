/*
 * The presenter contract for the resend screen, adding one action that resends a member's
 * invitation.
 */
package app.conversation

import app.ui.base.Presenter
import app.model.GroupMembership
import app.model.UserBinder

interface ResendInvitationPresenter : Presenter<ResendInvitationView, UserBinder> {
    fun resendInvitation(member: GroupMembership)
}
