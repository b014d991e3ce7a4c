package com.belrazo.binder.ui.action

import app.chat.item.ContactInfo

/**
 * Notified when the action's contacts change or a meeting request is confirmed.
 */
interface ActionDataListener {
    /**
     * On items updated callback
     * @param items The updated items
     */
    fun onItemsUpdated(items: List<ContactInfo<*>>?)

    /**
     * A meeting request is confirmed: its meeting is booked at this start time
     * @param id The start time picked (ms)
     */
    fun onActionDeleted(id: Long)
}
