/*
 * Turns a temp binder view token into an invite. A non-empty token yields a FlowTemplate that is
 * sent with the invite request, and InviteSuccessAction handles the success. An empty or null
 * token instead marks the commit FAILED and posts a 404 upload error.
 */
package com.belrazo.binder.ui.action

import android.text.TextUtils
import com.belrazo.util.Log
import app.model.BinderTransaction
import flow.FlowTemplate

private const val TAG = "TransactionViewModel"

internal class GenerateViewTokenCoroutine(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction
) {

    suspend fun generateViewToken() {
        val token = viewModel.generateTempBinderViewToken()
        if (!TextUtils.isEmpty(token)) {
            val template = FlowTemplate(
                viewModel.tempBinder.boardId,
                token,
                transaction,
                customData = if (with(viewModel) { transaction.customDataChanged() }) {
                    // The view model's custom data is used only when customDataChanged reports a
                    // change for this transaction; otherwise the transaction's own custom data is
                    // kept.
                    viewModel.getCustomData()
                } else {
                    transaction.customData
                },
                subType = viewModel.actionData.subType
            )
            viewModel.sendInviteRequest(
                InviteSuccessAction(viewModel, transaction, template)
            )
        } else {
            Log.w(TAG, "failed to generate temp binder view token.")
            viewModel.commitStateLiveData.value = CommitStatus.FAILED
            viewModel.uploadFailureLiveData.value = ActionCommitError(404, "no view token")
        }
    }
}
