package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.meet3.FeedInteractor

/**
 * Deferred wrapper that updates the object and hands the callback on to updateBaseObj.
 */
internal class DeferredStepAction(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction,
    private val client: FeedInteractor,
    private val callback: () -> Unit
) : () -> Unit {

    override fun invoke() {
        runDeferredStep()
    }

    private fun runDeferredStep() {
        viewModel.updateBaseObj(viewModel, transaction, client, callback)
    }
}
