package com.belrazo.binder.ui.action

import app.chat.item.ContactInfo

/**
 * Notified when the action's contacts change or the action is removed.
 */
interface ActionDataListener {
    /**
     * On items updated callback
     * @param items The updated items
     */
    fun onItemsUpdated(items: List<ContactInfo<*>>?)

    /**
     * On action deleted callback
     * @param id The deleted action id
     */
    fun onActionDeleted(id: Long)
}
