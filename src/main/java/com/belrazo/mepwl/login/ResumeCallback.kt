/*
 * Calls viewModel.startLogin with the stored login data and callback once a preceding operation
 * finishes, whether it completed or failed, so any error code and message are dropped.
 */
package com.belrazo.mepwl.login

import app.model.AccountEntity
import app.meet3.ResultListener

class ResumeCallback(
    private val viewModel: LoginViewModel,
    private val loginData: LoginData,
    private val callback: ResultListener<AccountEntity>
) :
    ResultListener<Void> {
    override fun onCompleted(v: Void?) {
        viewModel.startLogin(loginData, callback)
    }

    override fun onError2(errorCode: Int, message: String?) {
        viewModel.startLogin(loginData, callback)
    }
}
