/*
 * Checks, for each organization, whether the user described by loginData has an account there and
 * which SSO settings apply, then publishes the filtered and sorted list to
 * portalAccountsStateValue. Each organization's lookup starts as a concurrent async child of the
 * receiver scope, and the results are gathered afterwards in launch order. An organization gets no
 * entry if its subscription status is skipped, the login type is unknown or the credential is
 * missing. Members that are absent, disabled or excluded by the SSO checks are dropped. Accounts
 * already bound locally get their status queried before sorting.
 */
package com.belrazo.mepwl.login

import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import app.model.OrgConfig
import app.model.SsoOption
import app.model.AccountEntity
import app.data.PortalAccount
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import sso.SsoUtils

private const val TAG = "LoginViewModel"

internal suspend fun CoroutineScope.lookupPortalAccountsTask(
    orgs: List<OrgConfig>,
    viewModel: LoginViewModel,
    loginData: LoginData
) {
    val tasks = mutableListOf<Deferred<PortalAccount?>>()

    for (orgConfig in orgs) {
        // Statuses 200 and 400 are skipped before any lookup starts, as the log line records.
        if (orgConfig.subscriptionStatus == 200 || orgConfig.subscriptionStatus == 400) {
            Log.i(TAG, "Org \"${orgConfig.orgDomain}\" is canceled or disabled")
            continue
        }

        // Each login type reads a different credential field. A null credential makes that task
        // yield null, and any other login type starts no task at all.
        val task = when (loginData.loginType) {
            400 -> async {
                val email = loginData.emailAddress ?: return@async null
                //1. check username for each porter
                val member = viewModel.suspendLookupGroupMemberWithVerificationCode(
                    orgConfig.orgDomain,
                    loginData.password,
                    loginData.countryCode,
                    email
                )
                //2. fetch SSO config for each org
                val ssoOption: SsoOption? =
                    viewModel.suspendFetchSSOOption(orgConfig.orgDomain)
                //3. wrap the portal account data
                PortalAccount(orgConfig, member, ssoOption)
            }
            500 -> async {
                val access_token = loginData.clientId ?: return@async null
                //1. check username for each porter
                val member = viewModel.suspendLookupGroupMemberWithGoogleJWT(
                    orgConfig.orgDomain,
                    access_token
                )
                //2. fetch SSO config for each org
                val ssoOption: SsoOption? =
                    viewModel.suspendFetchSSOOption(orgConfig.orgDomain)
                //3. wrap the portal account data
                PortalAccount(orgConfig, member, ssoOption)
            }
            600 -> async {
                val access_token = loginData.accessToken ?: return@async null
                //1. check username for each porter
                val member = viewModel.suspendLookupGroupMemberWithAppleJWT(
                    orgConfig.orgDomain,
                    access_token
                )
                //2. fetch SSO config for each org
                val ssoOption: SsoOption? =
                    viewModel.suspendFetchSSOOption(orgConfig.orgDomain)
                //3. wrap the portal account data
                PortalAccount(orgConfig, member, ssoOption)
            }
            else -> null
        }
        if (task != null) {
            tasks.add(task)
        }
    }

    val list = mutableListOf<PortalAccount>()

    //Wait for gather
    for (task in tasks) {
        // Awaiting in order still lets all lookups run at once. An exception from one lookup is
        // rethrown here and ends the function before any state is posted.
        val account = task.await()
        if (account == null) {
            continue
        }

        //Skip those are invalid
        val member = account.groupMember
        if (member == null) {
            Log.i(TAG, "Org \"${account.groupObject.orgDomain}\" account not exist")
            continue
        } else if (member.isDisabled) {
            Log.i(TAG, "Org \"${account.groupObject.orgDomain}\" account is disabled")
            continue
        }

        //SSO options
        when (SsoUtils.getSsoType(account.ssoOption)) {
            1 -> {
                if (member.isOwner) {
                    Log.i(TAG, "Org \"${account.groupObject.orgDomain}\" internal user is SAML SSO user")
                    continue
                }
            }
            2 -> {
                if (member.isRestricted) {
                    Log.i(TAG, "Org \"${account.groupObject.orgDomain}\" client user is SAML SSO user")
                    continue
                }
            }
            3, 4 -> {
                Log.i(
                    TAG,
                    "Org \"${account.groupObject.orgDomain}\" internal and client user both are SAML SSO user"
                )
                continue
            }
        }

        //Check if already logged in
        val userID = member.userId
        val userBinder: AccountEntity? = viewModel.accountManager.getAccountByUserId(userID)
        // Only accounts found locally by userId have their type set from the queried status.
        // Others keep the type PortalAccount starts with.
        if (userBinder != null) {
            val status = viewModel.suspendQueryAccountStatus(userBinder)
            account.type = status
        }

        list.add(account)
    }

    list.sortWith(viewModel.portalAccountComparator)

    Log.d(TAG, "lookupPortalAccounts(), portalAccountList size=${list.size}")
    // An empty orgs list, or one whose entries are all filtered out, still posts COMPLETED with an
    // empty list.
    viewModel.portalAccountsStateValue.value =
        LoadResult(
            list,
            LoadState.COMPLETED
        )
}
