package app.meet.ui

import app.meet3.ResultListener
import app.model.GroupMembership
import kotlinx.coroutines.CancellableContinuation

/**
 * Resumes with the attendee list on success, or with an empty list on error.
 */
class FetchAttendeesCallback(private val continuation: CancellableContinuation<List<GroupMembership>>) :
    ResultListener<List<GroupMembership>> {
    override fun onSuccess(response: List<GroupMembership>) {
        continuation.resume(response, null)
    }

    override fun onError2(errorCode: Int, message: String) {
        continuation.resume(emptyList(), null)
    }
}
