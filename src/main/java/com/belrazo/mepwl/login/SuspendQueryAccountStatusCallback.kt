/*
 * Resumes a suspended status query with the status field of the account given at construction,
 * read at the moment the listener fires. Success and error both return that field, and the error
 * code is only logged, so a failed query yields the status the account held then.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model.AccountEntity
import app.meet3.ResultListener

class SuspendQueryAccountStatusCallback(
    private val continuation: Continuation<AccountEntity.AccountStatus>,
    private val account: AccountEntity
) : ResultListener<Void> {

    override fun onCompleted(v: Void?) {
        Log.v("LoginViewModel", "suspendQueryAccountStatus() omCompleted")
        continuation.resume(value = account.status)
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.w("LoginViewModel", "suspendQueryAccountStatus() onError, errorCode=${errorCode}, message=${message}")
        continuation.resume(value = account.status)
    }
}
