/*
 * Logs out each given username in turn and publishes one combined outcome on the view model's
 * logoutAccountsStateValue.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import app.model.AccountEntity
import app.resource.LoadResult
import app.resource.LoadResult.LoadState

suspend fun doLogoutAccounts(viewModel: LoginViewModel, usernames: List<String>) {
    val accounts: MutableList<AccountEntity> = mutableListOf()
    // The calls run one after another, each suspending until its logout result arrives, and a
    // result counts only if it carries an account, whatever its state.
    usernames.forEach { username ->
        val result = viewModel.suspendLogoutAccount(username)
        result.data?.let { account ->
            accounts.add(account)
        }
    }
    Log.d("LoginViewModel", "doLogoutAccounts() success=${accounts.size}")
    // With three usernames of which two return an account, COMPLETED carries those two and the
    // third is not reported; an empty username list ends in FAILED.
    if (accounts.isNotEmpty()) {
        viewModel.logoutAccountsStateValue.value = LoadResult(accounts, LoadState.COMPLETED)
    } else {
        viewModel.logoutAccountsStateValue.value = LoadResult(LoadState.FAILED)
    }
}
