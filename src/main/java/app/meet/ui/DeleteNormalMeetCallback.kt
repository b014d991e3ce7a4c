package app.meet.ui

import app.meet3.ResultListener
import app.model.UserBoard
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine with null when the delete succeeds. On error it logs the
 * message and also resumes the waiting coroutine with null.
 */
class DeleteNormalMeetCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultListener<UserBoard> {
    override fun onSuccess(response: UserBoard) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
        continuation.resume(null, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
        continuation.resume(null, null)
    }
}
