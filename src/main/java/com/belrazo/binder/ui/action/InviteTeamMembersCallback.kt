/*
 * Turns the result of inviting team members as individuals into a Boolean for a suspended caller.
 * Success resumes with true; failure logs the code and message and resumes with false.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.meet3.ResultListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes [continuation] with whether inviting team members as individuals succeeded.
 */
internal class InviteTeamMembersCallback(
    private val continuation: Continuation<Boolean>
) : ResultListener<Void> {
    override fun onSuccess(void: Void?) {
        Log.d("ActionViewModel", "inviteTeamMembersAsIndividual: success")
        continuation.resume(true)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "inviteTeamMembersAsIndividual: errorCode=$errorCode, message=$message")
        continuation.resume(false)
    }
}
