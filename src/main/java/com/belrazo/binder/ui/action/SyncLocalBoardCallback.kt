/*
 * Continues a local board sync: the returned token is used to look up the binder, and
 * QueryBinderCallback takes over from there. A sync failure marks the commit as failed.
 */
package com.belrazo.binder.ui.action

import app.meet3.BinderInteractorImpl
import app.meet3.ResultListener
import app.model.Board as Binder
import com.belrazo.util.Log

class SyncLocalBoardCallback(private val binder: Binder,
                             private val viewModel: ActionViewModel<*>): ResultListener<String> {
    override fun onSuccess(token: String?) {
        Log.d("ActionViewModel", "syncLocalBoard: success")
        val boardApi = BinderInteractorImpl()
        // query the binder by the token
        boardApi.getItemByToken(token!!, QueryBinderCallback(binder, viewModel))
    }

    /**
     * Both the FAILED state and the error are posted, so observers of either live data see the
     * failure.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("ActionViewModel", "syncLocalBoard: errorCode=$errorCode, message=$message")
        viewModel.commitStateLiveData.postValue(CommitStatus.FAILED)
        viewModel.uploadFailureLiveData.postValue(
            ActionCommitError(
                errorCode,
                message
            )
        )
    }
}
