/*
 * Ends a commit in a fixed order: the optional callback runs first, then an event is posted on the
 * default EventBus only when notify is set and the view model holds a current binder.
 */
package com.belrazo.binder.ui.action

import app.meetings.model.BusEvent
import app.model.BinderTransaction
import org.greenrobot.eventbus.EventBus

/**
 * Runs the completion callback, optionally posts an event and marks the commit as done.
 */
internal class CompletionAction(
    private val callback: (() -> Unit)?,
    private val notify: Boolean,
    private val viewModel: TransactionViewModel
) : () -> Unit {

    override fun invoke() {
        finishAndNotify()
    }

    private fun finishAndNotify() {
        callback?.invoke()
        if (notify) {
            val transaction = viewModel.currentBinder
            if (transaction != null) {
                val eventId = if (transaction.workflowStep != null) {
                    230
                } else {
                    229
                }
                EventBus.getDefault().post(BusEvent(eventId))
            }
        }
        // Runs after the callback and any post, even when notify is false or no binder is set, so
        // observers see COMMITTED last.
        viewModel.commitStateLiveData.value = CommitStatus.COMMITTED
    }
}
