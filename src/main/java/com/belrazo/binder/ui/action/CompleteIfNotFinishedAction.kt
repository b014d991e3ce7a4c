/*
 * A deferred callback that calls reopenTransaction on the interactor, with a null argument, for
 * any transaction whose type is not 75; no other condition is checked.
 */
package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.meet3.TransactionFeedInteractor

internal class CompleteIfNotFinishedAction(
    private val transaction: BinderTransaction,
    private val client: TransactionFeedInteractor
) : () -> Unit {

    override fun invoke() {
        completeIfNotFinished()
    }

    private fun completeIfNotFinished() {
        // Transactions of type 75 are left untouched
        if (transaction.type != 75) {
            client.reopenTransaction(null)
        }
    }
}
