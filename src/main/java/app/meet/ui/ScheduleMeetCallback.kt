package app.meet.ui

import app.meet3.ResultListener
import app.model.UserBinder
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

class ScheduleMeetCallback(
    private val continuation: CancellableContinuation<UserBinder>,
    private val presenter: MeetFlowEditPresenter
) : ResultListener<UserBinder> {
    override fun onSuccess(meet: UserBinder) {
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
        // Only error 413 refreshes the view. Other errors are just logged.
        if (errorCode == 413) {
            presenter.view.refresh()
        }
    }
}
