/*
 * Extension helpers used to set up a binder transaction. They attach files one at a time, build
 * ordered multi-assignee step drafts, and map the assignee completion option to a numeric group
 * type. generateMultiSteps relies on createAssigneeGroup, which in turn uses getCompletionType,
 * all reading the view model's actionConfig. A calendar helper moves a time to 17:00 on the same
 * day.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import entity.StepDraft
import app.meet3.FeedSyncInteractor
import app.meet3.ResultListener
import app.meet3.TransactionInteractor
import java.util.UUID
import app.model.BinderFile as Attachment
import app.model.BinderReference
import app.model.ReferenceEntry
import app.model.BinderTransaction
import app.model.Board
import app.model.BinderTransaction.StepGroup as AssigneeGroup
import session.AssigneeOption as CompletionType
import session.AssigneeOrder as StepOrder

private const val TAG = "TransactionViewModel"

// Creates a reference for each remaining attachment one after another, then calls onComplete.
fun TransactionInteractor.createReferenceChain(
        binder: Board,
        transaction: BinderTransaction?,
        iterator: Iterator<Attachment>,
        onComplete: (() -> Unit)?
) {
    Log.d(TAG, "createReference: ")
    // The next call happens only inside the listener, so each attachment's request finishes before
    // the next begins. transaction!! throws only when an attachment is left to send; an empty
    // iterator accepts a null transaction.
    if (iterator.hasNext()) {
        addAttachmentTo(
                binder, transaction!!, listOf(iterator.next()),
                object : ResultListener<List<ReferenceEntry>> {
                    override fun onSuccess(response: List<ReferenceEntry>?) {
                        Log.d(TAG, "createReference: success")
                        createReferenceChain(
                                binder,
                                transaction,
                                iterator,
                                onComplete
                        )
                    }

                    // A failure is only logged and the chain goes on, so onComplete still fires
                    // even when some attachments failed.
                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(
                                TAG,
                                "createReference: errorCode=" + errorCode
                                        .toString() + ", message=" + message
                        )
                        createReferenceChain(
                                binder,
                                transaction,
                                iterator,
                                onComplete
                        )
                    }
                }
        )
    } else {
        // With a null onComplete the chain just ends without any signal.
        if (onComplete != null) {
            Log.d(TAG, "createReference: all attachments are created")
            onComplete()
        }
    }
}

fun BinderTransaction.createReferences(
        binder: Board,
        references: List<ReferenceEntry>,
        callback: ResultListener<Void?>?
) {
    // A new interactor is built per call and bound to binder before the references are handed to
    // its deleteAttachments.
    val bizTransactionService = TransactionInteractor()
    bizTransactionService.setBinder(binder)
    bizTransactionService.deleteAttachments(this, references, callback)
}

fun TransactionViewModel.generateMultiSteps(generateStepActions: (MutableList<BinderTransaction.StepAction>) -> Unit) {
        // Both lists are cleared first, so repeated calls replace earlier drafts instead of
        // appending to them.
        actionConfig.steps.clear()
        actionConfig.stepGroups.clear()
        val isParallel: Boolean = actionConfig.signingOrder == StepOrder.PARALLEL
        Log.d(TAG, "generateMultiSteps: isParallel=$isParallel")
        // Parallel order uses one shared group whose id is stamped on every draft. Sequential
        // order leaves the group, and so assigneeGroupId, null.
        val assigneeGroup = if (isParallel) createAssigneeGroup("Assignee Group").also {assigneeGroup ->
            actionConfig.stepGroups.add(assigneeGroup)
        } else null

        // The index counts only assignees that have a user, so skipped entries leave no gaps in
        // the order.
        assignees.filter { it.user != null }
            .forEachIndexed { i, assignee ->
                val draft = StepDraft().apply {
                    this.member = assignee.user
                    // Parallel steps all get order 100. Sequential steps get 100, 200, 300 for the
                    // first three kept assignees.
                    this.order = if (isParallel) 100 else 100 * (i + 1)
                    this.status = 0
                    this.assigneeGroupId = assigneeGroup?.groupId
                    // The caller fills each draft's own action list, so every step can receive the
                    // same set of actions.
                    generateStepActions(this.actions)
                }
                actionConfig.steps.add(draft)
            }
    }

/**
 * Keeps only references whose type is 0.
 */
fun BinderTransaction.getPendingReferences(): List<ReferenceEntry> =
        this.transactionReferences.filter { ref -> ref.type == 0 }

fun TransactionViewModel.createAssigneeGroup(name: String): AssigneeGroup {
    // The group id is a fresh random UUID on each call, so two calls never share a group.
    return AssigneeGroup(UUID.randomUUID().toString(), getCompletionType(), name)
}

fun TransactionViewModel.getCompletionType(): Int {
    // ANYONE maps to 10 and MAJORITY to 20. Any other option falls back to 0.
    return when (actionConfig.assigneeOptions) {
        CompletionType.ANYONE -> 10
        CompletionType.MAJORITY -> 20
        else -> 0
    }
}

/**
 * The same day as time at 17:00 local time, where evening starts (see AppHelper's greeting).
 */
fun getEveningTimestamp(time: Long): Long {
    // The calendar uses the default time zone. An input at 20:30 returns 17:00 on that same day,
    // which is earlier than the input.
    val calendar = java.util.Calendar.getInstance()
    calendar.timeInMillis = time
    calendar.set(java.util.Calendar.HOUR_OF_DAY, 17)
    calendar.set(java.util.Calendar.MINUTE, 0)
    calendar.set(java.util.Calendar.SECOND, 0)
    calendar.set(java.util.Calendar.MILLISECOND, 0)
    return calendar.timeInMillis
}
