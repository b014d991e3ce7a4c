/*
 * Bridges a workflow creation callback to a suspended caller, which gets the new workflow or null.
 */
package com.belrazo.binder.ui.action

import app.meet3.ResultListener
import app.model.Workflow
import com.belrazo.util.Log
import kotlin.coroutines.Continuation

class CreateWorkflowCallback(private val continuation: Continuation<Workflow?>)
    : ResultListener<Workflow> {
    override fun onSuccess(workflow: Workflow?) {
        continuation.resumeWith(Result.success(workflow))
    }

    /**
     * Failures resume with null rather than an exception, so the caller sees null instead of an
     * error.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.d("ActionViewModel", "createWorkflow: errorCode=$errorCode, message=$message")
        continuation.resumeWith(Result.success(null))
    }
}
