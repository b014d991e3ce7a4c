/*
 * Suspending step that resets the current step, links any uploaded files to the transaction
 * through a reference chain from the temp binder, then copies the transaction. A null transaction
 * throws at the first !!.
 */
package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.meet3.TransactionInteractor

internal class CreateFlowStepCoroutine(
    private val viewModel: TransactionViewModel,
    private val client: TransactionInteractor,
    private val transaction: BinderTransaction?
) {

    suspend fun createFlowStep() {
        viewModel.resetCurrentStep()
        if (viewModel.uploadedFilesMap.isNotEmpty()) {
            // Create the references
            val board = viewModel.tempBinder
            client.createReferenceChain(
                board, transaction!!, viewModel.uploadedFilesMap.values.iterator(), null
            )
        }
        viewModel.copyTransactionTo(client, transaction!!, viewModel)
    }
}
