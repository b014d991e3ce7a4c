/*
 * Deletes a recurring meet while progress shows. A meet that is not recurring but has an original
 * session key is deleted on its own. Otherwise the meet's info is copied with the host id and
 * recording url cleared and scheduled as a new meet. The current attendees are invited to that
 * meet in two groups, the date is tagged, and the scheduled meet is then deleted.
 */
package app.meet.ui

import app.chat.item.ContactInfo
import app.util2.StringUtil

internal suspend fun deleteRecurringMeet(presenter: MeetFlowEditPresenter) {
    presenter.view?.showProgress()
    if (!presenter.mMeet.isRecurringMeet && !StringUtil.isEmpty(presenter.mMeet.originalSessionKey)) {
        callDeleteSingleMeet(presenter = presenter, meet = presenter.mMeet)
    } else {
        val meetInfo = callToMeetInfo(presenter, presenter.mMeet)
        meetInfo.hostId = null
        meetInfo.recordingUrl = ""
        // A null schedule result hides progress and returns here, before the view is closed.
        val binder = callScheduleMeet(presenter = presenter, meetInfo = meetInfo) ?: run {
            presenter.view?.hideProgress()
            return
        }
        val accepts = mutableListOf<ContactInfo<*>>()
        val declines = mutableListOf<ContactInfo<*>>()
        // Disabled members and hosts are left out of both lists
        presenter.mAttendeeList.forEach { member ->
            if (!member.isDisabled && !member.isHost) {
                // Example: a member who is not self, with status 0 or access level 10, goes to
                // accepts. A member who is not self with status 1 and access level 5 goes to
                // declines, and the self member always goes to declines.
                if (!member.isSelf && (member.status == 0 || member.accessLevel == 10)) {
                    accepts.add(ContactInfo(member))
                } else {
                    declines.add(ContactInfo(member))
                }
            }
        }
        val parentId = presenter.mMeet.boardId
        callPreInviteMember(
            presenter = presenter,
            binder = binder,
            members = accepts,
            firstTime = true,
            closeAfterInvite = true,
            parentId = parentId
        )
        callPreInviteMember(
            presenter = presenter,
            binder = binder,
            members = declines,
            firstTime = false,
            closeAfterInvite = true,
            parentId = parentId
        )
        // Tagging and the final delete run only after both invite calls have been made, and the
        // delete targets the newly scheduled meet, not mMeet.
        callTagThisDate(presenter = presenter, sendPush = true)
        callDeleteSingleMeet(presenter, meet = binder)
    }
    presenter.view?.hideProgress()
    presenter.view?.setEditMode(true)
    presenter.view?.close()
}
