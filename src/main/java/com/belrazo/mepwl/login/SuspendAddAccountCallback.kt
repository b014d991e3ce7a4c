/*
 * Resumes a suspended add-account call with a LoadResult, and on success first does bookkeeping
 * for the account. Each listener method resumes the continuation, so only one may be invoked per
 * instance, because a second resume throws IllegalStateException.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.meet.api.MeetSessionBase
import app.model.AccountEntity
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.res.MepClientInternal
import app.meet3.ResultListener

class SuspendAddAccountCallback(private val continuation: Continuation<LoadResult<AccountEntity>>) :
    ResultListener<AccountEntity> {
    override fun onCompleted(accountEntity: AccountEntity?) {
        Log.d("LoginViewModel", "suspendAddAccount() onCompleted")
        // A null account skips the bookkeeping but still resumes as COMPLETED.
        accountEntity?.let { account ->
            AccountManager.removeSessionTimeout(account.domain)
            // Clears the domain's session timeout and stamps it active with the current time, then
            // joins the meet session for this user if a meet manager exists.
            AccountManager.setLastActiveTimestamp(account.domain, System.currentTimeMillis())
            val meetSession: MeetSessionBase? = MepClientInternal.getMeetManager()
            meetSession?.join(account.userId)
        }
        continuation.resume(value = LoadResult(accountEntity, LoadState.COMPLETED))
    }

    override fun onError2(errorCode: Int, message: String?) {
        Log.w("LoginViewModel", "suspendAddAccount() onError, errorCode=${errorCode}, message=${message}")
        continuation.resume(
            value = LoadResult(
                LoadState.FAILED,
                errorCode,
                message
            )
        )
    }
}
