package app.meet.ui

import app.meet3.ResultListener
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine with null when the delete succeeds. On error it only logs the
 * message.
 */
class DeleteNormalMeetCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultListener<UserBinder> {
    override fun onSuccess(response: UserBinder) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onCompleted")
        continuation.resume(null, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "deleteNormalMeetNew onError {}", message)
    }
}
