/*
 * Bridges a view-token request to a suspended caller and resumes it with the token string.
 */
package com.belrazo.binder.ui.action

import app.meet3.ResultListener
import com.belrazo.util.Log
import kotlin.coroutines.Continuation

class GenerateViewTokenCallback(private val continuation: Continuation<String?>)
    : ResultListener<String> {
    override fun onSuccess(response: String) {
        Log.d("ActionViewModel", "generateViewToken: viewToken received")
        continuation.resumeWith(Result.success(response))
    }

    /**
     * Failure resumes with null rather than an exception, so null is how the caller tells an error
     * apart from a token.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.d("ActionViewModel", "generateViewToken: errorCode=$errorCode, message=$message")
        continuation.resumeWith(Result.success(null))
    }
}
