/*
 * Receives the outcome of a template copy. On success, the copy becomes the view model's result
 * object and the source transaction is read, after which CopyTemplateLambda loads attachments from
 * the copy. An error sets the flow state to FAILURE.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.model.BinderTransaction
import app.meet3.ResultListener

private const val TAG = "TransactionViewModel"

internal class CopyTemplateCallback(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction
) : ResultListener<BinderTransaction> {

    override fun onSuccess(result: BinderTransaction?) {
        Log.d(TAG, "copyTransactionTo: copy of template data")
        viewModel.resultObject = result
        viewModel.readData(transaction, CopyTemplateLambda(viewModel, result))
    }

    override fun onError2(code: Int, message: String?) {
        Log.e(TAG, "copyTransactionTo: errorCode=$code, message=$message")
        viewModel.flowStateLiveData.value = ActionState.FAILURE
    }
}
