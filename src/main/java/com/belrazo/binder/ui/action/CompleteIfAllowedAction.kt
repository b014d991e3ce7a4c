/*
 * A deferred callback that calls reopenTransaction on the interactor, with a null argument, only
 * when the allowed flag is set and the transaction type is not 75.
 */
package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.meet3.TransactionFeedInteractor

internal class CompleteIfAllowedAction(
    private val allowed: Boolean,
    private val transaction: BinderTransaction,
    private val client: TransactionFeedInteractor
) : () -> Unit {

    override fun invoke() {
        completeIfAllowed()
    }

    private fun completeIfAllowed() {
        // Transactions of type 75 are left untouched
        if (allowed && transaction.type != 75) {
            client.reopenTransaction(null)
        }
    }
}
