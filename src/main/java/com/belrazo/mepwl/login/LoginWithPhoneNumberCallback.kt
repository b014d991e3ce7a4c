/*
 * Relays the outcome of a phone-number login into the view model's loginResultValue, so observers
 * see COMPLETED on success or FAILED with the error code and message.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import app.ui.listener.ResultCallback
import app.resource.LoadResult
import app.resource.LoadResult.LoadState

private const val TAG = "LoginViewModel"

class LoginWithPhoneNumberCallback(private val viewModel: LoginViewModel) : ResultCallback<Void> {

    /**
     * The Void result carries nothing, so success is reported as a bare state.
     */
    override fun onCompleted(result: Void?) {
        Log.d(TAG, "loginWithPhoneNumber() onCompleted")
        viewModel.loginResultValue.value = LoadResult(LoadState.COMPLETED)
    }

    override fun onError(errorCode: Int, message: String?) {
        Log.e(
            TAG,
            "loginWithPhoneNumber() onError, errorCode=$errorCode, message=$message"
        )
        viewModel.loginResultValue.value = LoadResult(LoadState.FAILED, errorCode, message)
    }
}
