/*
 * Ignores the transaction passed to it and loads attachments from the one captured at
 * construction, throwing if that one is null.
 */
package com.belrazo.binder.ui.action

import app.model.BinderTransaction

internal class CopyTemplateLambda(
    private val viewModel: TransactionViewModel,
    private val transaction: BinderTransaction?
) : (BinderTransaction) -> Unit {

    override fun invoke(it: BinderTransaction) {
        viewModel.loadAttachmentsFromObj(transaction!!)
    }
}
