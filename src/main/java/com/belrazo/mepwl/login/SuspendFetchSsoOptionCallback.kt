/*
 * Adapts the SSO option listener to a suspended call that yields an SsoOption or null. Errors are
 * logged and collapse to null, so callers cannot tell an error from a completed call that returned
 * no option.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model.SsoOption
import app.meet3.ResultListener

class SuspendFetchSsoOptionCallback(private val continuation: Continuation<SsoOption?>) :
    ResultListener<SsoOption> {

    override fun onCompleted(ssoOption: SsoOption?) {
        Log.v("LoginViewModel", "suspendFetchSSOOption() omCompleted")
        continuation.resume(value = ssoOption)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.w("LoginViewModel", "suspendFetchSSOOption() onError, errorCode=${errorCode}, message=${message}")
        continuation.resume(value = null)
    }
}
