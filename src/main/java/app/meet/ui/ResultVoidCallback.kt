/*
 * Resumes a suspended coroutine with null when a void request ends, whether it succeeds or fails.
 * Nothing is logged, so callers learn only that the request finished.
 */
package app.meet.ui

import app.meet3.ResultListener
import kotlinx.coroutines.CancellableContinuation

class ResultVoidCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultListener<Void> {
    override fun onSuccess(response: Void?) {
        continuation.resume(null, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        continuation.resume(null, null)
    }
}
