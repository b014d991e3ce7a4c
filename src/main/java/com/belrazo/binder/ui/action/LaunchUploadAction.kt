/*
 * When invoked, starts a coroutine in the view model's scope that runs
 * ResourceUploadCoroutine.uploadAll. The call returns at once, and the launched work is cancelled
 * along with the view model's scope.
 */
package com.belrazo.binder.ui.action

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.model.BinderTransaction
import app.meet3.TransactionInteractor

internal class LaunchUploadAction(
    private val viewModel: TransactionViewModel,
    private val client: TransactionInteractor,
    private val transaction: BinderTransaction?
) : () -> Unit {

    override fun invoke() {
        launchUploads()
    }

    private fun launchUploads() {
        viewModel.viewModelScope.launch {
            ResourceUploadCoroutine(viewModel, client, transaction).uploadAll()
        }
    }
}
