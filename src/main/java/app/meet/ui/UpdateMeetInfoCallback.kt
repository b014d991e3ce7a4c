/*
 * Resumes a suspended meet-info update with null whether it succeeds or fails. Each outcome is
 * logged at debug level, and the UserBoard passed to onSuccess is not used.
 */
package app.meet.ui

import app.meet3.ResultListener
import app.model.UserBoard
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class UpdateMeetInfoCallback(private val continuation: CancellableContinuation<Void?>) :
    ResultListener<UserBoard> {
    override fun onSuccess(meet: UserBoard?) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onCompleted")
        continuation.resume(null, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "updateMeetInfoNew onError {}", message)
        continuation.resume(null, null)
    }
}
