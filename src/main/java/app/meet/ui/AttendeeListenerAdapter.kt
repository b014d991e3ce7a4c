/*
 * Bridges ApiClient events to a suspended coroutine: onOnlineChanged resumes the waiting
 * continuation with the held client, and every other event is ignored. The caller therefore waits
 * only for the first online-state change.
 */
package app.meet.ui

import app.meet3.ApiClient
import app.model.GroupMembership
import kotlinx.coroutines.CancellableContinuation

class AttendeeListenerAdapter constructor(
    private val continuation: CancellableContinuation<ApiClient>,
    private val client: ApiClient
) : ApiClient.EventListener2 {
    /**
     * The status value is not checked, so a change to offline resumes the caller with the client
     * just as a change to online does.
     */
    override fun onOnlineChanged(status: Boolean) {
        continuation.resume(client, null)
    }

    override fun onConnected() {

    }

    override fun onWarning(errorCode: Int, message: String) {

    }

    override fun onErrorCode(errorCode: Int, message: String) {

    }

    override fun onFailure(errorCode: Int, message: String) {

    }

    override fun onStatus(status: Int) {

    }

    override fun onItemsLoaded(items: List<GroupMembership>) {

    }

    override fun onItemsUpdated(items: List<GroupMembership>) {

    }

    override fun onItemsRemoved(items: List<GroupMembership?>?) {

    }

    override fun onItemChanged(item: ApiClient.ItemRecord?) {

    }

    override fun onDisconnected() {

    }

    override fun onLogout() {

    }

    override fun onLogin() {

    }

    override fun onSyncStarted() {

    }

    override fun onProgress(progress: GroupMembership, position: Long) {

    }

    override fun onSyncFinished() {

    }

    override fun onReset() {

    }
}
