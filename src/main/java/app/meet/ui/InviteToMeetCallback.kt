/*
 * Turns an invite request's result into a resumed coroutine. Success and failure both resume with
 * null, and failure also logs the error code and message.
 */
package app.meet.ui

import app.meet3.ResultListener
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class InviteToMeetCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultListener<Void> {
    override fun onError2(errorCode: Int, message: String) {
        Log.e(
            "MeetFlowEditPresenterImpl",
            "inviteToMeet errorCode{} message{}",
            errorCode,
            message
        )
        continuation.resume(null, null)
    }

    override fun onSuccess(response: Void?) {
        continuation.resume(null, null)
    }
}
