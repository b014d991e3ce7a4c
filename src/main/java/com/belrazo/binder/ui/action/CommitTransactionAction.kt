package com.belrazo.binder.ui.action

import app.util4.BoardMeetUtil
import app.model.BinderTransaction

/**
 * Records a content use for the source transaction and marks the commit as done.
 */
internal class CommitTransactionAction(
    private val viewModel: TransactionViewModel
) : () -> Unit {

    override fun invoke() {
        commitTransaction()
    }

    /**
     * The use count is only bumped when a source transaction exists, but the commit is always
     * marked COMMITTED either way.
     */
    private fun commitTransaction() {
        val transaction = viewModel.sourceObject
        if (transaction != null) {
            BoardMeetUtil.increaseContentUseCount(transaction, null)
        }
        viewModel.commitStateLiveData.value = CommitStatus.COMMITTED
    }
}
