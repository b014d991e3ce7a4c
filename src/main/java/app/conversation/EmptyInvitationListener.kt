/*
 * A client event listener that ignores online-status changes and inherits everything else from the
 * adapter.
 */
package app.conversation

import app.meet3.ApiClient

class EmptyInvitationListener : ApiClient.FullListenerAdapter() {
    override fun onOnlineChanged(isOnline: Boolean) {
    }
}
