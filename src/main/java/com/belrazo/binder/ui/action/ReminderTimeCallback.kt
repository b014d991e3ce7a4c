/*
 * Listener for setting a reminder time. Success runs the follow-up callback. Failure logs the code
 * and message, marks the commit FAILED and posts an ActionCommitError with the same code and
 * message.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.meet3.ResultListener

private const val TAG = "TransactionViewModel"

internal class ReminderTimeCallback(
    private val callback: () -> Unit,
    private val viewModel: TransactionViewModel
) : ResultListener<Void> {

    override fun onSuccess(result: Void?) {
        // Run the follow-up once the reminder time is set
        callback()
    }

    override fun onError2(code: Int, message: String?) {
        Log.e(TAG, "onError: setReminderTime errorCode=$code, message=$message")
        viewModel.commitStateLiveData.value = CommitStatus.FAILED
        viewModel.uploadFailureLiveData.value = ActionCommitError(code, message)
    }
}
