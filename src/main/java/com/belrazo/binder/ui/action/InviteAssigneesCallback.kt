/*
 * Turns a ResultListener callback into the result of a suspended call. Success resumes the
 * continuation with true; failure logs an error and resumes with false.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.meet3.ResultListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes [continuation] with whether inviting the assignees succeeded.
 */
internal class InviteAssigneesCallback(
    private val continuation: Continuation<Boolean>
) : ResultListener<Void> {
    override fun onSuccess(void: Void?) {
        Log.d("ActionViewModel", "inviteAssignees: success")
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteAssignees: errorCode=$errorCode, message=$message")
        // Failure is returned as false rather than thrown, so the waiting caller carries on and
        // has to check the value.
        continuation.resume(false)
    }
}
