/*
 * Once the board is created, it goes to findTransactionObject together with the view token
 * interactor, the transaction and the view model. A failure ignores the code and message and sets
 * the flow state to FAILURE.
 */
package com.belrazo.binder.ui.action

import app.model.Board
import app.model.BinderTransaction
import app.meet3.ResultListener
import app.meet3.ViewTokenInteractor

internal class CreateTransactionCallback(
    private val viewTokenInteractor: ViewTokenInteractor,
    private val transaction: BinderTransaction,
    private val viewModel: TransactionViewModel
) : ResultListener<Board> {

    override fun onSuccess(response: Board) {
        viewModel.findTransactionObject(viewTokenInteractor, transaction, viewModel, response)
    }

    override fun onError2(code: Int, message: String) {
        viewModel.flowStateLiveData.value = ActionState.FAILURE
    }
}
