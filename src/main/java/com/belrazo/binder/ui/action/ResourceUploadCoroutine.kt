package com.belrazo.binder.ui.action

import app.model.BinderTransaction
import app.model.TxnResource
import app.meet3.TransactionInteractor

/**
 * Uploads every resource of the template copy to the target, then finishes; finishUploads runs
 * exactly once on every path.
 */
internal class ResourceUploadCoroutine(
    private val viewModel: TransactionViewModel,
    private val client: TransactionInteractor,
    private val target: BinderTransaction?
) {
    suspend fun uploadAll() {
        // Without a template copy there is nothing to upload, so finishing happens immediately.
        val transaction = viewModel.sourceObject ?: run {
            finishUploads(viewModel, client, target)
            return
        }

        for (resource in transaction.resources) {
            // A null target skips each upload silently but still reaches finishUploads below.
            target?.let { currentTarget ->
                // Upload each template resource to the target transaction
                viewModel.attachResource(currentTarget, resource)
            }
        }
        finishUploads(viewModel, client, target)
    }
}

/**
 * The template copy is ready once its resources are uploaded: it becomes the result object and
 * loading is reported as done.
 */
private fun finishUploads(viewModel: TransactionViewModel, client: TransactionInteractor, target: BinderTransaction?) {
    viewModel.resultObject = target
    viewModel.loadStateLiveData.setValue(ActionState.SUCCESS)
}
