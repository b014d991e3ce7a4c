package com.belrazo.binder.ui.action

import app.model.Member

/**
 * Team members are invited only when the list has entries, but assignees are always invited, even
 * for null or empty lists; onFinished runs after both.
 */
internal suspend fun sendInviteRequest(
    assignees: List<Member>?,
    viewModel: ActionViewModel<*>,
    onFinished: (() -> Unit)?
) {
    // Team members are invited first, then the assignees
    if (!assignees.isNullOrEmpty()) {
        viewModel.inviteTeamMembersFor(assignees)
    }
    viewModel.inviteAssigneesFor(assignees)
    onFinished?.invoke()
}
