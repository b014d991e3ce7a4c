/*
 * Bridges a listener-based upload to a suspending caller. It resumes the captured continuation
 * with true on success or false on error, so an error reaches the caller as a false result rather
 * than an exception.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.meet3.ResultListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

private const val TAG = "TransactionViewModel"

internal class UploadResourceCallback(
    private val continuation: Continuation<Boolean>
) : ResultListener<Void> {
    override fun onSuccess(result: Void?) {
        Log.d(TAG, "uploadResource: success")
        continuation.resume(true)
    }

    override fun onError2(code: Int, message: String?) {
        Log.d(TAG, "uploadResource: errorCode=$code, message=$message")
        continuation.resume(false)
    }
}
