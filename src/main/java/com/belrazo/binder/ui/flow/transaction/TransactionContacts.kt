package com.belrazo.binder.ui.flow.transaction

import app.chat.item.ContactInfo
import app.meet2.TransactionPresenter
import app.model.Board

/**
 * The binder's members with the given user ids, in the order of the ids, as contacts. Ids with
 * no member in the binder are left out.
 */
fun TransactionPresenter?.fetchContacts(userIds: List<String>, binder: Board): List<ContactInfo<*>> {
    val contacts = ArrayList<ContactInfo<*>>()
    val members = binder.members ?: return contacts
    for (userId in userIds) {
        members.firstOrNull { it.userId == userId }?.let { contacts.add(ContactInfo(it)) }
    }
    return contacts
}
