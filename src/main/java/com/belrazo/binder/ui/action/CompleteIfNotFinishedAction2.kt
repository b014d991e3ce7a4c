/*
 * When invoked, calls reopenTransaction on the interactor with a null argument unless the
 * transaction type is 75; the transaction and interactor are both fixed at construction.
 */
package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.meet3.TransactionFeedInteractor

internal class CompleteIfNotFinishedAction2(
    private val transaction: BinderTransaction,
    private val client: TransactionFeedInteractor
) : () -> Unit {

    override fun invoke() {
        completeIfNotFinished2()
    }

    private fun completeIfNotFinished2() {
        // Transactions of type 75 are left untouched
        if (transaction.type != 75) {
            client.reopenTransaction(null)
        }
    }
}
