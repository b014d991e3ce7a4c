package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.meet3.FeedSyncInteractor

/**
 * Deferred wrapper so copyTransactionTo can run later with the interactor, transaction and view
 * model captured now.
 */
internal class PrepareTransactionAction(
    private val client: FeedSyncInteractor,
    private val transaction: BinderTransaction,
    private val viewModel: TransactionViewModel
) : () -> Unit {

    override fun invoke() {
        runSetup()
    }

    private fun runSetup() {
        viewModel.copyTransactionTo(client, transaction, viewModel)
    }
}
