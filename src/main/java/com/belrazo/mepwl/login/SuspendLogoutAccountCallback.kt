/*
 * Resumes a suspended logout with a LoadResult chosen by which AccountManager event arrives.
 * Deletion, removal of the last account and a switch all count as COMPLETED, and only onError
 * yields FAILED with its code and message. Only one event may arrive per instance, since a
 * continuation can be resumed once.
 */
package com.belrazo.mepwl.login

import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import app.model.AccountEntity
import app.resource.LoadResult
import app.resource.LoadResult.LoadState

class SuspendLogoutAccountCallback(private val continuation: Continuation<LoadResult<AccountEntity>>) :
    AccountManager.AccountOperationListener {

    override fun onError(errorCode: Int, message: String?) {
        Log.d("LoginViewModel", "suspendLogoutAccount() onError, errorCode=${errorCode}, message=${message}")
        continuation.resume(
            value = LoadResult(
                LoadState.FAILED,
                errorCode,
                message
            )
        )
    }

    override fun onAccountDeleted(account: AccountEntity?) {
        continuation.resume(value = LoadResult(account, LoadState.COMPLETED))
    }

    override fun onNoAccountLeft(account: AccountEntity?) {
        continuation.resume(value = LoadResult(account, LoadState.COMPLETED))
    }

    /**
     * The account switched away from is what gets reported, so doLogoutAccounts collects it rather
     * than the new active account.
     */
    override fun onAccountSwitched(switchFrom: AccountEntity?, switchTo: AccountEntity?) {
        continuation.resume(value = LoadResult(switchFrom, LoadState.COMPLETED))
    }
}
