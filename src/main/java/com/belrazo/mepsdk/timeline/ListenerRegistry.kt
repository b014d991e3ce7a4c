/*
 * Forwards subscribe and unsubscribe calls for paged UserBinder change listeners to the sync
 * manager of the SessionManager instance, passing true when adding.
 */
package com.belrazo.mepsdk.timeline

import app.model.UserBinder
import app.sync.PagedChangeListener
import app.sync.SessionManager

object ListenerRegistry : ChatListManager() {
    override fun subscribe(listener: PagedChangeListener<UserBinder>) {
        SessionManager.getInstance().syncManager.addListener(listener, true)
    }

    override fun unsubscribe(listener: PagedChangeListener<UserBinder>) {
        SessionManager.getInstance().syncManager.removeListener(listener)
    }
}
