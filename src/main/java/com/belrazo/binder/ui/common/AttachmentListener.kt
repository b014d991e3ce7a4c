package com.belrazo.binder.ui.common

import app.model.BinderItem as Attachment

/**
 * Callbacks that report attachments as loaded, updated or removed, each one passing the affected
 * list.
 */
interface AttachmentListener {
    fun onItemsLoaded(attachments: List<Attachment>)

    fun onItemsUpdated(attachments: List<Attachment>)

    fun onItemsRemoved(attachments: List<Attachment>)
}
