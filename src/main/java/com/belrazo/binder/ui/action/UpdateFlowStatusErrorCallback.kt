/*
 * Error callback for a flow status update. It logs the error, reports it through the view model,
 * then resumes the waiting coroutine with false instead of an exception.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import kotlin.coroutines.Continuation

class UpdateFlowStatusErrorCallback(
    private val continuation: Continuation<Boolean>,
    private val viewModel: ActionViewModel<*>
) : Function2<Int, String?, Unit> {
    override fun invoke(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "updateFlowStatus: errorCode=$errorCode, message=$message")
        viewModel.postUploadFailure(errorCode, message)
        continuation.resumeWith(Result.success(false))
    }
}
