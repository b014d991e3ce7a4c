/*
 * Turns a schedule request's result into a resumed coroutine. Success resumes with the scheduled
 * UserBoard, and an error resumes with null after logging, so the waiting caller can tell the two
 * apart. The presenter is kept only to reach its view when an error occurs.
 */
package app.meet.ui

import app.meet3.ResultListener
import app.model.UserBoard
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class ScheduleMeetCallback(
    private val continuation: CancellableContinuation<UserBoard?>,
    private val presenter: MeetFlowEditPresenter
) : ResultListener<UserBoard> {
    override fun onSuccess(meet: UserBoard) {
        Log.i("MeetFlowEditPresenterImpl", "schedule onCompleted()")
        continuation.resume(meet, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.e(
            "MeetFlowEditPresenterImpl",
            "schedule onError(), errorCode={}, message={}",
            errorCode,
            message
        )
        // Only error 413 refreshes the view. Other errors are logged without a refresh.
        if (errorCode == 413) {
            presenter.view.refresh()
        }
        // The refresh for 413 is requested before the caller resumes, and every error, including
        // 413, resumes with null.
        continuation.resume(null, null)
    }
}
