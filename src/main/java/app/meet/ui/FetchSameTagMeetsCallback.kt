package app.meet.ui

import app.meet3.ResultListener
import app.model.UserBoard
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes the waiting coroutine with the fetched collection on success. On error it logs and resumes with null.
 */
class FetchSameTagMeetsCallback(private val continuation: CancellableContinuation<Collection<UserBoard>?>) :
    ResultListener<Collection<UserBoard>> {
    override fun onSuccess(response: Collection<UserBoard>) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onCompleted")
        continuation.resume(response, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        Log.d("MeetFlowEditPresenterImpl", "fetchAllMeetsHasSameMeetTag onError{}", message)
        continuation.resume(null, null)
    }
}
