/*
 * Runs after the invite request succeeds. It logs the event and updates the flow step with the
 * transaction's title, subtitle and expiration date, plus the template that was built before the
 * invite was sent.
 */
package com.belrazo.binder.ui.action

import com.belrazo.util.Log
import app.model.BinderTransaction
import flow.FlowTemplate

private const val TAG = "TransactionViewModel"

internal class InviteSuccessAction(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction,
    private val template: FlowTemplate
) : () -> Unit {

    override fun invoke() {
        onInviteSent()
    }

    private fun onInviteSent() {
        Log.d(TAG, "updateTempBaseObject: invite successfully!")
        viewModel.updateFlowStep(
            transaction.title,
            transaction.subTitle,
            transaction.expirationDate,
            template
        )
    }
}
