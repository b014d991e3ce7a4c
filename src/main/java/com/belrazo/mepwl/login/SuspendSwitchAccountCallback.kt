/*
 * Resumes a suspended account switch with a LoadResult, either COMPLETED carrying the account
 * given at construction or FAILED with the error code and message. The account is captured up
 * front because the success listener receives no value of its own.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model.AccountEntity
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.meet3.ResultListener

class SuspendSwitchAccountCallback(
    private val continuation: Continuation<LoadResult<AccountEntity>>,
    private val account: AccountEntity
) : ResultListener<Void> {
    /**
     * Each instance must be notified once, since resuming a continuation a second time throws
     * IllegalStateException.
     */
    override fun onCompleted(v: Void?) {
        Log.d("LoginViewModel", "suspendSwitchAccount(), onCompleted")
        continuation.resume(value = LoadResult(account, LoadState.COMPLETED))
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.e("LoginViewModel", "suspendSwitchAccount() onError, code=${errorCode}, message=${message}")
        continuation.resume(
            value = LoadResult(
                LoadState.FAILED,
                errorCode,
                message
            )
        )
    }

}
