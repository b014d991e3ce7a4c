/*
 * A singleton ChatListManager that adds and removes paged binder change listeners directly on the
 * session's sync manager.
 */
package com.belrazo.mepsdk.timeline

import app.sync.PagedChangeListener
import app.sync.SessionManager
import app.model.UserBinder

object BinderEventRegistry : ChatListManager() {

    override fun subscribe(listener: PagedChangeListener<UserBinder>) {
        SessionManager.getInstance()
            .syncManager
            .addListener(listener, false)
    }

    override fun unsubscribe(listener: PagedChangeListener<UserBinder>) {
        SessionManager.getInstance()
            .syncManager
            .removeListener(listener)
    }
}
