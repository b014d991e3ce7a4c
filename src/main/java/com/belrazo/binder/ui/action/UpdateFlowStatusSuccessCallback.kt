/*
 * Success callback for a flow status update; finishCommit runs before the waiting coroutine is
 * resumed with true.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import kotlin.coroutines.Continuation

class UpdateFlowStatusSuccessCallback(
    private val continuation: Continuation<Boolean>,
    private val viewModel: ActionViewModel<*>
) : Function0<Unit> {
    override fun invoke() {
        Log.d("ActionViewModel", "updateFlowStatus: success")
        viewModel.finishCommit()
        continuation.resumeWith(Result.success(true))
    }
}
