/*
 * Logs in a list of usernames one by one and collects successful accounts and per-username
 * failures into the caller's list and map. It can then switch to the first success, and it posts
 * one DomainLoadResult on loginAccountsStateValue. Without switchAfterLogin, the first username
 * starts the session and the rest are added; with it, every username is added and the switch
 * follows.
 */
package com.belrazo.mepwl.login

import com.belrazo.binder.ui.meet.MeetManager
import app.model.AccountEntity
import resource.DomainLoadResult
import app.resource.LoadResult
import app.resource.LoadResult.LoadState

suspend fun loginAccounts(
    viewModel: LoginViewModel,
    usernames: List<String>,
    switchAfterLogin: Boolean,
    accounts: MutableList<AccountEntity>,
    errors: MutableMap<String, LoadResult<String>>,
    loginData: LoginData
) {
    var sessionAccount: AccountEntity? = null
    var result: LoadResult<AccountEntity>
    usernames.forEachIndexed { index, username ->
        loginData.username = username
        result = when {
            switchAfterLogin -> {
                viewModel.suspendAddAccount(loginData)
            }
            // Only a completed first login sets sessionAccount; if it fails, later additions still
            // succeed but the active account stays null.
            index == 0 -> {
                viewModel.suspendLoginAccount(loginData).also { r ->
                    if (r.state == LoadState.COMPLETED) {
                        sessionAccount = r.data
                    }
                }
            }
            else -> {
                viewModel.suspendAddAccount(loginData)
            }
        }

        if (result.state == LoadState.COMPLETED) {
            accounts.add(result.data!!)
        } else if (result.state == LoadState.FAILED) {
            errors[username] = LoadResult(LoadState.FAILED, result.errorCode)
        }
    }

    // Switch to the first account after login, unless a meet is in progress.
    val switchedAccount: AccountEntity? = when {
        // Skipping the switch leaves switchedAccount null, and that null is still passed to
        // setSwitchedAccount below.
        !switchAfterLogin || MeetManager.isMeetInProgress() || accounts.isEmpty() -> null
        else -> {
            // At least one login succeeded, so accounts is not empty here.
            viewModel.suspendSwitchAccount(accounts[0], false).data
        }
    }

    when {
        // Any success wins: with two usernames where one fails, the result is COMPLETED with one
        // account and the failure in errors. If there are no accounts and errors is empty, nothing
        // is posted.
        accounts.size > 0 -> {
            val loginResult = DomainLoadResult(accounts, LoadState.COMPLETED)
            loginResult.setActiveAccount(sessionAccount)
            loginResult.setSwitchedAccount(switchedAccount)
            loginResult.errors.putAll(errors)

            viewModel.loginAccountsStateValue.value = loginResult
        }
        errors.isNotEmpty() -> {
            val loginResult = DomainLoadResult(LoadState.FAILED, 0)
            loginResult.errors.putAll(errors)
            viewModel.loginAccountsStateValue.value = loginResult
        }
    }
}
