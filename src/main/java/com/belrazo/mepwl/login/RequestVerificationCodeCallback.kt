/*
 * Turns the outcome of a verification code request into a LoadResult on the view model's
 * verificationCodeStateValue. On success, the result carries back the country code, phone number
 * and code given at construction, so observers can go on with the same input. On failure, only the
 * error code and message are sent.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import app.resource.LoadResult.LoadState
import app.resource.LoadResult as Resource
import app.meet3.ResultListener

/**
 * Any of the three inputs may be null and is copied onto the success result as it stands.
 */
class RequestVerificationCodeCallback(
    private val countryCode: String?,
    private val phoneNumber: String?,
    private val verificationCode: String?,
    private val viewModel: LoginViewModel
) :
    ResultListener<Void> {
    override fun onCompleted(v: Void?) {
        Log.d("LoginViewModel", "requestVerificationCode() onCompleted")
        val resource = Resource<Void?>(LoadState.COMPLETED)
        resource.countryCode = countryCode
        resource.phoneNumber = phoneNumber
        resource.verificationCode = verificationCode
        viewModel.verificationCodeStateValue.setValue(resource)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.e("LoginViewModel", "requestVerificationCode() onError, errorCode=${errorCode}, message=${message}")
        viewModel.verificationCodeStateValue.setValue(
            Resource<Void?>(
                LoadState.FAILED,
                errorCode,
                message
            )
        )
    }
}
