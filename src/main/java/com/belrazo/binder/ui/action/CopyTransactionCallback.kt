package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.model.BinderItem
import app.model.BinderFile
import app.model.BinderTransaction
import app.meet3.ResultListener

private const val TAG = "TransactionViewModel"

internal class CopyTransactionCallback(
    private val viewModel: TransactionViewModel
) : ResultListener<BinderTransaction> {

    /**
     * The flow is marked SUCCESS even when the result is null or some files were refused for the
     * upload limit.
     */
    override fun onSuccess(result: BinderTransaction?) {
        Log.d(TAG, "copyTransactionTo: success")
        viewModel.resultObject = result
        result?.let { transaction ->
            // Extract reference files from the transaction and add them
            val binders = transaction.getPendingReferences()
                .flatMap { ref -> ref.fetchReferenceFiles() }
                .filterIsInstance<BinderFile>()
            // Counts only the files that were actually added
            var added = 0
            // The limit is rechecked per file; once reached, the count not yet added is posted
            // once, e.g. 5 files with 3 added reports 2.
            for (binder in binders) {
                if (viewModel.isUploadLimitReached()) {
                    viewModel.limitReachedLiveData.value =
                        FileLimitReachedError(binders.size - added)
                    break
                } else {
                    viewModel.addAttachmentFrom(binder)
                    added++
                }
            }
        }
        viewModel.flowStateLiveData.value = ActionState.SUCCESS
    }

    override fun onError2(code: Int, message: String?) {
        Log.e(TAG, "copyTransactionTo: errorCode=$code, message=$message")
        viewModel.flowStateLiveData.value = ActionState.FAILURE
    }
}
