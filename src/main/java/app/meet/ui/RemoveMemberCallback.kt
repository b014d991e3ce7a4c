package app.meet.ui

import app.meet3.ResultListener
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes with null on success. On error it logs the code and message, then resumes with null.
 */
class RemoveMemberCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultListener<Void> {
    override fun onSuccess(response: Void?) {
        continuation.resume(null, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.e(
            "MeetFlowEditPresenterImpl",
            "removeMember errorCode{} message{}",
            errorCode,
            message
        )
        continuation.resume(null, null)
    }
}
