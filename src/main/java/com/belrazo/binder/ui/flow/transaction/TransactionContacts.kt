package com.belrazo.binder.ui.flow.transaction

import android.os.Bundle
import app.chat.item.ContactInfo
import app.meet2.TransactionPresenter
import app.model.Board
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Reads the step-group permissions again. They come with the transaction's step groups, so the
 * live detail view (preview type 102) refreshes the transaction first; a preview (100 or 101)
 * shows a template and has nothing to refresh. The view is told once the permissions are read.
 */
fun TransactionPresenter.fetchStepGroupPermissions(scope: CoroutineScope, previewType: Int, arguments: Bundle) {
    scope.launch {
        if (previewType == 102) {
            refreshTransaction()
        }
        notifyPermissionsUpdated()
    }
}
