/*
 * Turns the email login listener's completion, or its error code and message, into a LoadResult
 * posted on the view model's loginResultValue.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import app.ui.listener.ResultCallback
import app.resource.LoadResult
import app.resource.LoadResult.LoadState

class LoginWithEmailCallback(private val viewModel: LoginViewModel) : ResultCallback<Void> {
    override fun onCompleted(v: Void?) {
        Log.d("LoginViewModel", "loginWithEmail() onCompleted")
        viewModel.loginResultValue.value = LoadResult(LoadState.COMPLETED)
    }

    /**
     * The error code and message pass through unchanged, so observers see exactly what the
     * listener reported.
     */
    override fun onError(errorCode: Int, message: String?) {
        Log.e("LoginViewModel", "loginWithEmail() onError, errorCode=${errorCode}, message=${message}")
        viewModel.loginResultValue.value = LoadResult(LoadState.FAILED, errorCode, message)
    }
}
