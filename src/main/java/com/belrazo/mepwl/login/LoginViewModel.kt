/*
 * Drives the login screens. Most public actions post REQUESTING to one of the LiveData or
 * SingleLiveEvent fields and then call an account, org or client API with a callback. The callback
 * later posts COMPLETED with the data, or FAILED with the error code and message. Single-account
 * logins first point MepClient at the domain with setupDomain2. They then defer the real call
 * through BizConnectionHelper.runWhenConnected to a companion function that writes loginResult,
 * and a failed connection posts FAILED with code 3000. The suspend functions wrap the same
 * callback APIs in suspendCoroutine, so a coroutine caller gets the outcome as a return value.
 * Multi-account login, logout and portal-account lookups run as coroutines in viewModelScope.
 */
package com.belrazo.mepwl.login

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.res.MepClient
import app.res.MepClientInternal
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.ListItem
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log
import app.helper.BizConnectionHelper
import app.sync.GroupManager
import app.meet3.EntryStore
import app.meet3.FileApi
import app.meet3.FlowApi
import app.meet3.ResultListener
import app.ui.listener.ResultCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import app.link.LinkUtils
import app.livedata.SingleLiveEvent
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.OrgConfig
import app.model.SsoOption
import app.data.PortalAccount
import resource.DomainLoadResult
import app.resource.LoadResult
import app.resource.LoadResult as Resource
import app.config.DomainConfig
import session.ServiceLocator

/**
 * All collaborators come in through the constructor. accountManager is the only public one, so
 * screens can query accounts directly. The others are reached only through this class or, for
 * groupManager, through the companion functions that receive the view model.
 */
class LoginViewModel(
    private val loginInteractor: FileApi,
    private val groupManager: GroupManager,
    private val accountListInteractor: FlowApi,
    val accountManager: AccountManager,
    private val myProfileInteractor: EntryStore,
) : ViewModel() {

    /**
     * Written only by fetchGroupObjectQuietly. It is kept apart from groupObjectLiveData, so a
     * quiet fetch never changes what currentGroupObject returns.
     */
    private val groupObjectState: SingleLiveEvent<LoadResult<OrgConfig>> = SingleLiveEvent()

    /**
     * Written by fetchGroupObject. Because MutableLiveData keeps its last value,
     * currentGroupObject can read it back later and prefer its data over groupManager.getGroup().
     */
    private val groupObjectLiveData: MutableLiveData<LoadResult<OrgConfig>> = MutableLiveData()
    /**
     * Written only by requestQueryOrgsVerificationCode, which posts REQUESTING and then COMPLETED
     * or FAILED from its callback.
     */
    private val queryOrgsCodeState: SingleLiveEvent<LoadResult<Void>> = SingleLiveEvent()
    /**
     * Resource is an import alias of LoadResult, so this is the same wrapper type. Only
     * requestVerificationCode writes REQUESTING here; the rest of the flow belongs to
     * RequestVerificationCodeCallback, which receives this view model.
     */
    private val verificationCodeState: SingleLiveEvent<Resource<Void?>> = SingleLiveEvent()
    /**
     * Holds the group member returned by verifyVerificationCode, or FAILED with the error code and
     * message.
     */
    private val verificationResult: MutableLiveData<LoadResult<BizGroupMember>> = MutableLiveData()
    /**
     * Shared by verifyAppleJWT and verifyGoogleJWT. An observer sees whichever request posted
     * last, with no mark of which provider it came from.
     */
    private val jwtVerifyResult: MutableLiveData<LoadResult<BizGroupMember>> = MutableLiveData()
    private val groupMemberLiveData: MutableLiveData<LoadResult<BizGroupMember>> = MutableLiveData()

    /**
     * Shared by the three lookupOrgs methods. The COMPLETED value carries the list of org domains
     * exactly as the callback gave it, which may be null.
     */
    private val orgDomainsState: SingleLiveEvent<LoadResult<List<String>>> = SingleLiveEvent()
    /**
     * Written by lookupPortalAccounts. For an empty org list it goes straight to COMPLETED with an
     * empty list.
     */
    private val portalAccountsState: SingleLiveEvent<LoadResult<List<PortalAccount>>> = SingleLiveEvent()
    /**
     * DomainLoadResult carries a per-domain error map through getErrors(), which loginAccounts
     * fills when some domains are rejected before any login starts.
     */
    private val loginAccountsState: SingleLiveEvent<DomainLoadResult> = SingleLiveEvent()
    /**
     * logoutAccounts posts REQUESTING here. Later states come from the doLogoutAccounts coroutine.
     */
    private val logoutAccountsState: SingleLiveEvent<LoadResult<List<AccountEntity>>> = SingleLiveEvent()
    /**
     * Orders portal accounts by their group member's sort key. Kotlin's compareValues treats null
     * as smaller than any value, so accounts with no group member or no key sort first. For
     * example, keys (null, "b", "a") sort to null, "a", "b".
     */
    val portalAccountComparator: Comparator<PortalAccount> = Comparator { first, second ->
        compareValues(first.groupMember?.getSortKey(), second.groupMember?.getSortKey())
    }

    /**
     * Starts the portal-account search for one set of login credentials across the given orgs. An
     * empty org list finishes at once with an empty result and starts no coroutine.
     */
    private fun lookupPortalAccounts(loginData: LoginData, groupObjects: List<OrgConfig>) {
        Log.d("LoginViewModel", "lookupPortalAccounts(), groupObjects size=" + groupObjects.size)
        // REQUESTING is posted before the empty check, so observers see two states even in the
        // empty case.
        portalAccountsState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        if (groupObjects.isEmpty()) {
            portalAccountsState.setValue(
                LoadResult(
                    mutableListOf<PortalAccount>(),
                    LoadResult.LoadState.COMPLETED
                )
            )
        } else {
            // The coroutine is tied to viewModelScope, so it is cancelled when the view model is
            // cleared. The top-level task receives this view model to post its result.
            viewModelScope.launch { lookupPortalAccountsTask(groupObjects, this@LoginViewModel, loginData) }
        }
    }

    val groupObjectStateValue: SingleLiveEvent<LoadResult<OrgConfig>>
        get() = groupObjectState


    /**
     * Asks the server to send a verification code by email or SMS. The chosen FileApi call gets a
     * RequestVerificationCodeCallback that holds the user id, country code, signature and this
     * view model. The fourth argument of the FileApi calls is always passed as null here.
     */
    private fun requestVerificationCode(
        domain: String?,
        userId: String?,
        email: String?,
        phoneNumber: String?,
        countryCode: String?,
        signature: String?,
        verificationCodeType: String?,
        codeActionType: Int,
    ) {
        Log.d(
            "LoginViewModel",
            "requestVerificationCode(), domain=" + domain + ", userId=" + userId + ", email=" + email + ", phoneNumber=" + phoneNumber + ", verificationCodeType=" + verificationCodeType + ", codeActionType=" + codeActionType
        )
        // The callback is built once and handed to whichever FileApi call the type selects.
        val callback = RequestVerificationCodeCallback(
            userId,
            countryCode,
            signature,
            this
        )
        // REQUESTING is posted before the network call, so the screen can show progress even if
        // the callback returns at once.
        verificationCodeState.setValue(Resource(LoadResult.LoadState.REQUESTING))
        // Only the exact text "email" picks the email path. Null, any other text or a different
        // case all fall through to setQuota with the phone number.
        if ("email" == verificationCodeType) {
            loginInteractor.setPermission(
                domain,
                userId,
                email,
                null,
                codeActionType,
                callback
            )
        } else { // default is sms
            loginInteractor.setQuota(
                domain,
                userId,
                phoneNumber,
                null,
                codeActionType,
                callback
            )
        }
    }

    /**
     * Adds an account for loginData.username and returns the outcome as a LoadResult.
     * suspendCoroutine keeps the caller suspended until SuspendAddAccountCallback resumes the
     * continuation. A continuation may be resumed only once.
     */
    suspend fun suspendAddAccount(loginData: LoginData): LoadResult<AccountEntity> {
        return suspendCoroutine { continuation ->
            Log.d(
                "LoginViewModel",
                "suspendAddAccount(), domain=" + loginData.username + ", loginType=" + loginData.loginType
            )
            // The status check runs first, so a logged-out record for the same domain is removed
            // before a new login starts.
            loginWithStatusCheck(loginData, SuspendAddAccountCallback(continuation))
        }
    }

    /**
     * Looks up the account stored under loginData.username. If it is LOGGED_OUT, that account is
     * deleted first, and ResumeCallback, holding the login data and callback, carries on from
     * there. In every other success case, including no account at all, it goes straight to
     * startLogin.
     */
    private fun loginWithStatusCheck(loginData: LoginData, callback: ResultListener<AccountEntity>) {
        accountManager.queryAccountStatusByDomain(loginData.username, object : ResultCallback<AccountEntity?> {
            override fun onSuccess(account: AccountEntity?) {
                // The null check comes first because queryAccountStatusByDomain may report success
                // with no account.
                if (account != null && account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
                    accountManager.deleteAccount(
                        account,
                        ResumeCallback(this@LoginViewModel, loginData, callback)
                    )
                } else {
                    startLogin(loginData, callback)
                }
            }

            override fun onError2(errorCode: Int, message: String?) {
                // errors are ignored here
            }
        })
    }

    val groupObjectLiveDataValue: MutableLiveData<LoadResult<OrgConfig>>
        get() = groupObjectLiveData

    suspend fun suspendFetchSSOOption(domain: String?): SsoOption? {
        return suspendCoroutine { continuation ->
            Log.v("LoginViewModel", "suspendFetchSSOOption(), domain=" + domain)
            loginInteractor.getUserInfo(domain, SuspendFetchSsoOptionCallback(continuation))
        }
    }

    /**
     * Starts an account login through FlowApi according to loginData.loginType, passing the
     * username in every case. Type 400 sends password, country code and email address to
     * createFlow. Type 500 sends the client id to updateFlow, and 600 sends the access token to
     * publishFlow. Any other type makes no call, and the callback is not invoked.
     */
    fun startLogin(loginData: LoginData, callback: ResultListener<AccountEntity>) {
        if (loginData.loginType == 400) {
            accountListInteractor.createFlow(
                loginData.username,
                loginData.password,
                loginData.countryCode,
                loginData.emailAddress,
                callback
            )
        } else if (loginData.loginType == 500) {
            accountListInteractor.updateFlow(
                loginData.username,
                loginData.clientId,
                callback
            )
        } else if (loginData.loginType == 600) {
            accountListInteractor.publishFlow(
                loginData.username,
                loginData.accessToken,
                callback
            )
        }
    }

    val loginAccountsStateValue: SingleLiveEvent<DomainLoadResult>
        get() = loginAccountsState

    /**
     * Logs into the current client session using loginData and returns the stored account for that
     * domain on success. On failure it returns FAILED with the error code and message.
     */
    suspend fun suspendLoginAccount(loginData: LoginData): LoadResult<AccountEntity> {
        return suspendCoroutine { continuation ->
            Log.d(
                "LoginViewModel",
                "suspendLoginAccount(), domain=" + loginData.username + ", loginType=" + loginData.loginType
            )
            // performLogin first waits for a connection and then dispatches by login type. This
            // continuation is resumed only from the callback below.
            performLogin(
                loginData,
                object : ResultCallback<Void?> {
                    override fun onSuccess(result: Void?) {
                        Log.d("LoginViewModel", "suspendLoginAccount() onCompleted")
                        // The account is read back from AccountManager after the login completes.
                        // If no account is stored under that username, the COMPLETED result
                        // carries null data.
                        val acc = accountManager.getAccountByDomain(loginData.username)
                        continuation.resume(LoadResult(acc, LoadResult.LoadState.COMPLETED))
                    }

                    override fun onError2(errorCode: Int, message: String?) {
                        Log.w(
                            "LoginViewModel",
                            "suspendLoginAccount() onError, errorCode=" + errorCode + ", message=" + message
                        )
                        continuation.resume(
                            LoadResult(
                                LoadResult.LoadState.FAILED,
                                errorCode,
                                message
                            )
                        )
                    }
                })
        }
    }

    /**
     * Points MepClient at loginData.username when it is set, then runs dispatchLogin once
     * BizConnectionHelper reports a connection. NetworkCheckCallback receives the same callback,
     * so a failed connection can end the request.
     */
    private fun performLogin(loginData: LoginData, callback: ResultCallback<Void?>) {
        if (loginData.username != null) {
            // The domain must be set before dispatchLogin, because the MepClientInternal login
            // calls take no domain argument.
            MepClient.setupDomain2(loginData.username, DomainConfig.getInstance())
        }

        BizConnectionHelper.runWhenConnected(
            Runnable { dispatchLogin(loginData, callback) },
            NetworkCheckCallback(callback),
            100
        )
    }

    /**
     * Returns the same object as loginResult. loginWithEmail and loginWithPhoneNumber write
     * through this getter, while the other logins write the field directly, so observers of either
     * name see every login.
     */
    val loginResultValue: MutableLiveData<LoadResult<Void?>>
        get() = loginResult

    /**
     * When an account exists for the domain, the coroutine resumes from
     * SuspendLogoutAccountCallback. Otherwise it resumes at once with FAILED.
     */
    suspend fun suspendLogoutAccount(domain: String?): LoadResult<AccountEntity> {
        return suspendCoroutine { continuation ->
            Log.d("LoginViewModel", "suspendLogoutAccount(), domain=" + domain)
            // Looked up synchronously, so the coroutine can resume at once when nothing is stored
            // for the domain.
            val account = accountManager.getAccountByDomain(domain)
            if (account != null) {
                accountManager.logoutAccount(
                    account,
                    SuspendLogoutAccountCallback(continuation)
                )
            } else {
                continuation.resume(LoadResult<AccountEntity>(LoadResult.LoadState.FAILED))
            }
        }
    }

    /**
     * Makes the same renameFile call as verifyAppleJWT, but returns the group member to the
     * coroutine instead of posting it to jwtVerifyResult.
     */
    suspend fun suspendLookupGroupMemberWithAppleJWT(
        domain: String?,
        jwt: String?,
    ): BizGroupMember? {
        return suspendCoroutine { continuation ->
            Log.v(
                "LoginViewModel",
                "suspendLookupGroupMemberWithAppleJWT(), domain=" + domain
            )
            loginInteractor.renameFile(
                domain,
                jwt,
                SuspendLookupGroupMemberWithAppleJwtCallback(continuation)
            )
        }
    }

    /**
     * Makes the same createFile call as verifyGoogleJWT, but returns the group member directly
     * instead of posting to jwtVerifyResult.
     */
    suspend fun suspendLookupGroupMemberWithGoogleJWT(
        domain: String?,
        jwt: String?,
    ): BizGroupMember? {
        return suspendCoroutine { continuation ->
            Log.v(
                "LoginViewModel",
                "suspendLookupGroupMemberWithGoogleJWT(), domain=" + domain
            )
            loginInteractor.createFile(
                domain,
                jwt,
                SuspendLookupGroupMemberWithGoogleJwtCallback(continuation)
            )
        }
    }

    /**
     * Finds the group member matching a verification code without a user id, since the second
     * argument is null in both branches. The email path is used when an email is given, and the
     * phone path otherwise.
     */
    suspend fun suspendLookupGroupMemberWithVerificationCode(
        domain: String?,
        email: String?,
        phoneNumber: String?,
        code: String?,
    ): BizGroupMember? {
        return suspendCoroutine { continuation ->
            Log.v(
                "LoginViewModel",
                "suspendLookupGroupMemberWithVerificationCode(), domain=" + domain
            )
            val callback = SuspendLookupGroupMemberWithVerificationCodeCallback(
                continuation
            )
            // Only a non-null, non-empty email selects moveFile. An empty email with a phone
            // number goes to copyFile. If both are null, copyFile still runs with a null phone
            // number.
            if (email != null && !email.isEmpty()) {
                loginInteractor.moveFile(domain, null, email, code, callback)
            } else {
                loginInteractor.copyFile(domain, null, phoneNumber, code, callback)
            }
        }
    }

    val queryOrgsCodeStateValue: SingleLiveEvent<LoadResult<Void>>
        get() = queryOrgsCodeState

    /**
     * Asks the account to refresh its own status. The callback also holds the account, so it can
     * resume with that account's status.
     */
    suspend fun suspendQueryAccountStatus(account: AccountEntity): AccountEntity.AccountStatus {
        return suspendCoroutine { continuation ->
            Log.v(
                "LoginViewModel",
                "suspendQueryAccountStatus(), domain=" + account.getDomain()
            )
            account.queryStatus(SuspendQueryAccountStatusCallback(continuation, account))
        }
    }

    val verificationCodeStateValue: SingleLiveEvent<Resource<Void?>>
        get() = verificationCodeState

    /**
     * Switches the active account through AccountManager. The offline flag is passed through
     * unchanged, and the callback gets the account so it can build the LoadResult it resumes with.
     */
    suspend fun suspendSwitchAccount(
        account: AccountEntity,
        offline: Boolean,
    ): LoadResult<AccountEntity> {
        return suspendCoroutine { continuation ->
            Log.d("LoginViewModel", "suspendSwitchAccount(), account=" + account)
            accountManager.switchAccount(
                account,
                offline,
                SuspendSwitchAccountCallback(continuation, account)
            )
        }
    }

    val verificationResultValue: MutableLiveData<LoadResult<BizGroupMember>>
        get() = verificationResult

    val jwtVerifyResultValue: MutableLiveData<LoadResult<BizGroupMember>>
        get() = jwtVerifyResult

    val orgDomainsStateValue: SingleLiveEvent<LoadResult<List<String>>>
        get() = orgDomainsState

    val portalAccountsStateValue: SingleLiveEvent<LoadResult<List<PortalAccount>>>
        get() = portalAccountsState

    /**
     * The single outcome stream for every single-account login method: token, verification code,
     * Apple JWT, Google JWT, email, phone number and org invitation. Each starts by posting
     * REQUESTING here.
     */
    private val loginResult: MutableLiveData<LoadResult<Void?>> = MutableLiveData()


    val logoutAccountsStateValue: SingleLiveEvent<LoadResult<List<AccountEntity>>>
        get() = logoutAccountsState

    /**
     * Unlike the other login methods, this calls MepClientInternal directly without waiting for a
     * connection through BizConnectionHelper. The outcome still goes to loginResult.
     */
    fun loginWithToken(domain: String?, token: String) {
        Log.d("LoginViewModel", "loginWithToken(), domain=" + domain)
        loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }

        // LiveData.setValue must be called on the main thread, so these posts depend on
        // MepClientInternal calling back there.
        MepClientInternal.loginWithToken(token, object : ResultCallback<Void?> {
            override fun onSuccess(result: Void?) {
                Log.d("LoginViewModel", "loginWithToken() onCompleted")
                val loadResult = LoadResult<Void?>(LoadResult.LoadState.COMPLETED)
                loginResult.setValue(loadResult)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "LoginViewModel", "loginWithToken() onError, errorCode=" + errorCode
                            + ", message=" + message
                )
                loginResult.setValue(
                    LoadResult<Void?>(
                        LoadResult.LoadState.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Logs in with a code sent to an email or phone number. The domain is set up first, and the
     * actual call runs in loginWithVerificationCodeNow once a connection is available.
     */
    fun loginWithVerificationCode(
        domain: String?, email: String?, phoneNumber: String?, code: String?,
    ) {
        Log.d(
            "LoginViewModel", "loginWithVerificationCode(), domain=" + domain
                    + ", email=" + email + ", phoneNumber=" + phoneNumber
        )
        loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }
        // The view model is captured as vm because the companion functions are static and need an
        // explicit instance to post loginResult.
        val vm = this
        BizConnectionHelper.runWhenConnected(
            Runnable { loginWithVerificationCodeNow(email, phoneNumber, code, vm) },
            object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {
                }

                override fun onCancel() {
                }

                // Only an unsuccessful finish posts anything here. On success the Runnable has
                // already started the login, and its own callback posts the outcome.
                override fun onFinished(success: Boolean) {
                    if (!success) {
                        loginResult.setValue(
                            LoadResult<Void?>(
                                LoadResult.LoadState.FAILED,
                                3000
                            )
                        )
                    }
                }
            },
            100
        )
    }

    /**
     * Logs out the given domains, always handling the current domain last. For logoutDomains [a,
     * b, c] with current b, the order becomes [a, c, b]. If the current domain is not in the list,
     * the list keeps its order and nothing is appended.
     */
    fun logoutAccounts(logoutDomains: List<String>, currentDomain: String?) {
        logoutAccountsState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))

        // Every copy of the current domain is dropped here, and it is added back once below. Other
        // duplicates in the input are kept as they are.
        val sortedDomains: MutableList<String> = mutableListOf<String>()
        for (domain in logoutDomains) {
            if (domain != currentDomain) {
                sortedDomains.add(domain)
            }
        }
        if (currentDomain != null && logoutDomains.contains(currentDomain)) {
            sortedDomains.add(currentDomain)
        }
        Log.d(
            "LoginViewModel", "logoutAccounts(), logoutDomains=" + logoutDomains
                    + ", currentDomain=" + currentDomain
        )
        // If the current domain is being logged out while a meet runs on a linked client, the meet
        // is left first. The logout then goes ahead whether leaving succeeds or fails.
        if (MepClient.isLinked() && currentDomain in logoutDomains
            && MeetManager.isMeetInProgress()
        ) {
            MeetManager.getInstance().leaveMeetSafely(object : Callback<Void?> {
                override fun onSuccess(result: Void?) {
                    logoutDomainsNow(sortedDomains)
                }

                override fun onFailed(error: ListItem?) {
                    logoutDomainsNow(sortedDomains)
                }
            })
        } else {
            logoutDomainsNow(sortedDomains)
        }
    }

    /**
     * Lists the org domains reachable with an Apple token through FileApi.listVersions. tokenType
     * and token are passed through unchanged, and the result goes to orgDomainsState.
     */
    fun lookupOrgsByAppleJWT(domain: String?, tokenType: String?, token: String?) {
        Log.d("LoginViewModel", "lookupOrgsByAppleJWT(), domain=" + domain)
        orgDomainsState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.listVersions(domain, tokenType, token, object : ResultCallback<List<String>> {
            override fun onSuccess(orgs: List<String>?) {
                Log.d(
                    "LoginViewModel",
                    "lookupOrgsByAppleJWT() onCompleted, org size = " + orgs?.size
                )
                orgDomainsState.setValue(LoadResult(orgs, LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "LoginViewModel", "lookupOrgsByAppleJWT() onError, errorCode=" + errorCode
                            + ", message=" + message
                )
                orgDomainsState.setValue(
                    LoadResult(
                        LoadResult.LoadState.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Does the same as lookupOrgsByAppleJWT for a Google token, but calls FileApi.listFolder. Both
     * methods write the same orgDomainsState.
     */
    fun lookupOrgsByGoogleJWT(domain: String?, tokenType: String?, token: String?) {
        Log.d("LoginViewModel", "lookupOrgsByGoogleJWT(), domain=" + domain)
        orgDomainsState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.listFolder(domain, tokenType, token, object : ResultCallback<List<String>> {
            override fun onSuccess(orgs: List<String>?) {
                Log.d(
                    "LoginViewModel",
                    "lookupOrgsByGoogleJWT() onCompleted, org size = " + orgs?.size
                )
                orgDomainsState.setValue(LoadResult(orgs, LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "LoginViewModel", "lookupOrgsByGoogleJWT() onError, errorCode=" + errorCode
                            + ", message=" + message
                )
                orgDomainsState.setValue(
                    LoadResult(
                        LoadResult.LoadState.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Lists org domains for a verification code through FileApi.searchFiles, passing the code
     * type, client id and country code unchanged. The result shares orgDomainsState with the JWT
     * lookups.
     */
    fun lookupOrgsWithVerificationCode(
        domain: String?,
        verificationCodeType: String?,
        clientId: String?,
        countryCode: String?,
        verificationCode: String?,
    ) {
        Log.d("LoginViewModel", "lookupOrgsWithVerificationCode(), domain=" + domain)
        orgDomainsState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.searchFiles(
            domain,
            verificationCodeType,
            clientId,
            countryCode,
            verificationCode,
            object : ResultCallback<List<String>> {
                override fun onSuccess(orgs: List<String>?) {
                    Log.d(
                        "LoginViewModel",
                        "lookupOrgsWithVerificationCode() onCompleted, org size = " + orgs?.size
                    )
                    orgDomainsState.setValue(LoadResult(orgs, LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "LoginViewModel",
                        "lookupOrgsWithVerificationCode() onError, errorCode=" + errorCode
                                + ", message=" + message
                    )
                    orgDomainsState.setValue(
                        LoadResult(
                            LoadResult.LoadState.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    /**
     * Wraps an Apple JWT as type-600 login data, with the token in accessToken, and searches the
     * given orgs for portal accounts.
     */
    fun lookupPortalAccountsWithAppleJWT(jwt: String, groupObjects: List<OrgConfig>) {
        Log.d("LoginViewModel", "lookupPortalAccountsWithAppleJWT()")
        val loginData = LoginData(600)
        loginData.accessToken = jwt
        lookupPortalAccounts(loginData, groupObjects)
    }

    /**
     * Wraps a Google JWT as type-500 login data, with the token in clientId, the field
     * dispatchLogin sends for that type.
     */
    fun lookupPortalAccountsWithGoogleJWT(jwt: String, groupObjects: List<OrgConfig>) {
        Log.d("LoginViewModel", "lookupPortalAccountsWithGoogleJWT()")
        val loginData = LoginData(500)
        loginData.clientId = jwt
        lookupPortalAccounts(loginData, groupObjects)
    }

    /**
     * Builds type-400 login data. The code type is stored in password and the client id in
     * countryCode, the two fields dispatchLogin passes first for that type, with the code in
     * verificationCode.
     */
    fun lookupPortalAccountsWithVerificationCode(
        verificationCodeType: String?,
        clientId: String?,
        code: String,
        groupObjects: List<OrgConfig>,
    ) {
        Log.d(
            "LoginViewModel", "lookupPortalAccountsWithVerificationCode()"
        )
        val loginData = LoginData(400)
        loginData.password = verificationCodeType
        loginData.countryCode = clientId
        loginData.verificationCode = code
        lookupPortalAccounts(loginData, groupObjects)
    }

    /**
     * Asks the server, through FileApi.moveToTrash, to send a code for the org lookup to the given
     * email or phone. lookupOrgsWithVerificationCode later uses that code.
     */
    fun requestQueryOrgsVerificationCode(
        defaultDomain: String?,
        email: String?,
        phone: String?,
    ) {
        Log.d(
            "LoginViewModel", "requestQueryOrgsVerificationCode(), defaultDomain=" + defaultDomain
                    + ", email=" + email + ", phoneNumber=" + phone
        )
        queryOrgsCodeState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.moveToTrash(
            defaultDomain,
            email,
            phone,
            object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    Log.d("LoginViewModel", "requestQueryOrgsVerificationCode() onCompleted")
                    queryOrgsCodeState.setValue(LoadResult(LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "LoginViewModel",
                        "requestQueryOrgsVerificationCode() onError, errorCode=" + errorCode
                                + ", message=" + message
                    )
                    queryOrgsCodeState.setValue(
                        LoadResult(
                            LoadResult.LoadState.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    /**
     * Requests a code with action type 3. The permission flag only chooses the email or SMS path
     * in requestVerificationCode.
     */
    fun requestEmailVerificationCode(
        domain: String?,
        userId: String?,
        email: String?,
        countryCode: String?, permission: Boolean,
    ) {
        requestVerificationCode(
            domain,
            userId,
            email,
            countryCode,
            null,
            null,
            if (permission) "email" else "sms",
            3
        )
    }

    fun fetchGroupObjectQuietly(domain: String?) {
        groupObjectState.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        groupManager.fetchOrgByDomain("https://" + domain, object : ResultCallback<OrgConfig?> {
            override fun onSuccess(result: OrgConfig?) {
                groupObjectState.setValue(LoadResult(result, LoadResult.LoadState.COMPLETED))
            }

            override fun onError2(errorCode: Int, message: String?) {
                groupObjectState.setValue(
                    LoadResult(
                        LoadResult.LoadState.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Fetches the org for a domain through retrieveGroupUsingCache and posts it to
     * groupObjectLiveData. That is the value currentGroupObject reads back later.
     */
    fun fetchGroupObject(domain: String?) {
        Log.d("LoginViewModel", "fetchGroupObject(), domain=$domain")
        groupObjectLiveData.setValue(
            LoadResult(LoadResult.LoadState.REQUESTING)
        )
        groupManager.retrieveGroupUsingCache("https://" + domain, object : ResultCallback<OrgConfig> {
            override fun onSuccess(res: OrgConfig?) {
                Log.d("LoginViewModel", "fetchGroupObject(),omCompleted")
                groupObjectLiveData.setValue(
                    LoadResult(res, LoadResult.LoadState.COMPLETED)
                )
            }

            override fun onError2(errorCode: Int, message: String) {
                Log.w(
                    "LoginViewModel",
                    "fetchGroupObject() onError, errorCode=" + errorCode + ", message=" + message
                )
                groupObjectLiveData.setValue(
                    LoadResult(LoadResult.LoadState.FAILED, errorCode, message)
                )
            }
        })
    }

    /**
     * Returns the org data from the last fetchGroupObject result when it has any. Before the first
     * fetch, while it is requesting, or after a result with no data, it falls back to
     * groupManager.getGroup().
     */
    val currentGroupObject: OrgConfig
        get() {
            val result = groupObjectLiveData.value
            if (result != null && result.data != null) {
                return result.data
            }
            return groupManager.getGroup()
        }

    /**
     * Checks an Apple JWT for a domain by calling renameFile and posts the group member, which may
     * be null, to jwtVerifyResult.
     */
    fun verifyAppleJWT(domain: String?, jwt: String) {
        Log.d("LoginViewModel", "verifyAppleJWT(), domain=" + domain)
        jwtVerifyResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.renameFile(domain, jwt, object : ResultCallback<BizGroupMember?> {
            override fun onSuccess(groupMember: BizGroupMember?) {
                Log.d(
                    "LoginViewModel",
                    "verifyAppleJWT() omCompleted, groupMember=" + groupMember
                )
                val loadResult = LoadResult<BizGroupMember>(groupMember, LoadResult.LoadState.COMPLETED)
                jwtVerifyResult.setValue(loadResult)
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "LoginViewModel",
                    "verifyAppleJWT() onError, errorCode=" + errorCode + ", message=" + message
                )
                jwtVerifyResult.setValue(
                    LoadResult(
                        LoadResult.LoadState.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Checks a Google JWT by calling createFile. The result goes to the same jwtVerifyResult that
     * verifyAppleJWT uses.
     */
    fun verifyGoogleJWT(domain: String?, jwt: String) {
        Log.d("LoginViewModel", "verifyGoogleJWT(), domain=" + domain)
        jwtVerifyResult.setValue(LoadResult(LoadResult.LoadState.REQUESTING))
        loginInteractor.createFile(domain, jwt, object : ResultCallback<BizGroupMember?> {
            override fun onSuccess(groupMember: BizGroupMember?) {
                Log.d(
                    "LoginViewModel",
                    "verifyGoogleJWT() omCompleted, groupMember=" + groupMember
                )
                jwtVerifyResult.setValue(
                    LoadResult(
                        groupMember,
                        LoadResult.LoadState.COMPLETED
                    )
                )
            }

            override fun onError2(errorCode: Int, message: String?) {
                Log.e(
                    "LoginViewModel",
                    "verifyGoogleJWT() onError, errorCode=" + errorCode + ", message=" + message
                )
                jwtVerifyResult.setValue(
                    LoadResult(
                        LoadResult.LoadState.FAILED,
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Checks a code for a known user. Unlike suspendLookupGroupMemberWithVerificationCode, the
     * path is picked by the isViaEmail flag rather than by whether an email is present, and the
     * user id is passed on.
     */
    fun verifyVerificationCode(
        domain: String?,
        userId: String?,
        email: String?,
        phoneNumber: String?,
        isViaEmail: Boolean,
        code: String,
    ) {
        Log.d(
            "LoginViewModel", "verifyVerificationCode(), domain=" + domain
                    + ", userId=" + userId
                    + ", email=" + email
                    + ", phoneNumber=" + phoneNumber
                    + ", isViaEmail=" + isViaEmail
        )
        // The callback is built before REQUESTING is posted and the request is sent, so it is
        // ready for whichever FileApi call the flag selects.
        val callback: ResultCallback<BizGroupMember?> =
            object : ResultCallback<BizGroupMember?> {
                override fun onSuccess(groupMember: BizGroupMember?) {
                    Log.d("LoginViewModel", "verifyVerificationCode() onCompleted")
                    verificationResult.setValue(
                        LoadResult<BizGroupMember>(
                            groupMember,
                            LoadResult.LoadState.COMPLETED
                        )
                    )
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "LoginViewModel",
                        "verifyVerificationCode() onError, errorCode=" + errorCode + ", message=" + message
                    )
                    verificationResult.setValue(
                        LoadResult<BizGroupMember>(
                            LoadResult.LoadState.FAILED,
                            errorCode,
                            message
                        )
                    )
                }
            }
        verificationResult.setValue(
            LoadResult(LoadResult.LoadState.REQUESTING)
        )
        if (isViaEmail) {
            loginInteractor.moveFile(domain, userId, email, code, callback)
        } else { // default using sms code
            loginInteractor.copyFile(domain, userId, phoneNumber, code, callback)
        }
    }

    /**
     * Turns raw group ids into one OrgConfig per org id. Orgs whose domain matches the context are
     * preferred, and within each id the entry with the highest integration sequence wins. An empty
     * id list returns an empty list at once.
     */
    fun getGroupObjectsByIds(groupIds: List<String>, context: Context): List<OrgConfig> {
        val orgConfigs: MutableList<OrgConfig> = mutableListOf<OrgConfig>()
        if (groupIds.isEmpty()) {
            return orgConfigs
        }
        val matchedOrgs: MutableList<OrgConfig> = mutableListOf<OrgConfig>()
        var unmatchedOrgs: MutableList<OrgConfig> = mutableListOf<OrgConfig>()
        // Each id becomes a new OrgConfig built with the application context, then goes into one
        // bucket by LinkUtils.matchesDomain. The matched and unmatched buckets each keep the input
        // order.
        for (group in groupIds) {
            val accountOrg =
                OrgConfig(ServiceLocator.getAppContext(), group)
            if (LinkUtils.matchesDomain(context, accountOrg.getOrgDomain())) {
                matchedOrgs.add(accountOrg)
            } else {
                unmatchedOrgs.add(accountOrg)
            }
        }
        if (!matchedOrgs.isEmpty()) {
            // LinkedHashMap keeps org ids in the order they first appeared, which sets the order
            // before any final sort.
            val groupedById: MutableMap<String?, MutableList<OrgConfig>> =
                LinkedHashMap<String?, MutableList<OrgConfig>>()
            for (org in matchedOrgs) {
                val orgId = org.getOrgId()
                var sameOrgs = groupedById.get(orgId)
                if (sameOrgs == null) {
                    sameOrgs = mutableListOf<OrgConfig>()
                    groupedById.put(orgId, sameOrgs)
                }
                sameOrgs.add(org)
            }
            val selectedOrgs: MutableMap<String?, OrgConfig?> =
                LinkedHashMap<String?, OrgConfig?>()
            for (entry in groupedById.entries) {
                var best: OrgConfig? = null
                val sequence = entry.value
                if (!sequence.isEmpty()) {
                    best = sequence.get(0)
                    var bestSequence = best.getOrgDomainIntegrationSequence()
                    // Only a strictly higher sequence replaces the current best, so on a tie the
                    // earliest entry is kept. For sequences [2, 5, 5] the first 5 wins.
                    for (candidate in sequence.subList(1, sequence.size)) {
                        val candidateSequence = candidate.getOrgDomainIntegrationSequence()
                        if (bestSequence < candidateSequence) {
                            best = candidate
                            bestSequence = candidateSequence
                        }
                    }
                }
                selectedOrgs[entry.key] = best
            }
            for (org in selectedOrgs.values) {
                if (org != null) {
                    orgConfigs.add(org)
                }
            }
        }

        // When some orgs matched, an unmatched org whose id is already among the matched ones is
        // dropped. For ids giving A(x, seq 2, matched), B(x, seq 5, matched), C(x, unmatched) and
        // D(y, unmatched), C is removed and D stays.
        if (!unmatchedOrgs.isEmpty() && !matchedOrgs.isEmpty()) {
            val orgsNotExistInIntegration: MutableList<OrgConfig> = mutableListOf<OrgConfig>()
            for (group in unmatchedOrgs) {
                val originIdList: MutableList<String?> = ArrayList<String?>(matchedOrgs.size)
                for (originInfo in matchedOrgs) {
                    originIdList.add(originInfo.getOrgId())
                }
                if (!originIdList.contains(group.getOrgId())) {
                    orgsNotExistInIntegration.add(group)
                }
            }
            unmatchedOrgs = orgsNotExistInIntegration.toMutableList()
        }

        // The remaining unmatched orgs are reduced by the same rule, one per org id, with the
        // highest sequence and the earliest winning a tie. They are appended after the matched
        // ones. In the example the list becomes [B, D] before sorting.
        if (!unmatchedOrgs.isEmpty()) {
            val orgBucketRegister: MutableMap<String?, MutableList<OrgConfig>> =
                LinkedHashMap<String?, MutableList<OrgConfig>>()
            for (org in unmatchedOrgs) {
                val key = org.getOrgId()
                var group = orgBucketRegister.get(key)
                if (group == null) {
                    group = mutableListOf<OrgConfig>()
                    orgBucketRegister.put(key, group)
                }
                group.add(org)
            }
            val latestOrgByKey: MutableMap<String?, OrgConfig?> =
                LinkedHashMap<String?, OrgConfig?>()
            for (entry in orgBucketRegister.entries) {
                var best: OrgConfig? = null
                val sequence = entry.value
                if (!sequence.isEmpty()) {
                    best = sequence.get(0)
                    var bestSequence = best.getOrgDomainIntegrationSequence()
                    for (candidate in sequence.subList(1, sequence.size)) {
                        val candidateSequence = candidate.getOrgDomainIntegrationSequence()
                        if (bestSequence < candidateSequence) {
                            best = candidate
                            bestSequence = candidateSequence
                        }
                    }
                }
                latestOrgByKey[entry.key] = best
            }
            for (org in latestOrgByKey.values) {
                if (org != null) {
                    orgConfigs.add(org)
                }
            }
        }

        // With more than one org, AccountComparator decides the final order, so the matched-first
        // order above holds only when the comparator agrees with it.
        if (orgConfigs.size > 1) {
            orgConfigs.sortWith(AccountComparator())
        }
        return orgConfigs
    }

    /**
     * Logs into several domains with the same login data. Before any request is sent, each domain
     * that already has a stored account gets a FAILED error with code 1, and any such error fails
     * the whole request. An empty list posts only REQUESTING and starts nothing.
     */
    fun loginAccounts(
        accountsDomain: List<String>,
        loginData: LoginData,
    ) {
        Log.d("LoginViewModel", "loginAccounts()")
        loginAccountsState.setValue(DomainLoadResult(LoadResult.LoadState.REQUESTING))
        if (!accountsDomain.isEmpty()) {
            val errorMap: MutableMap<String, LoadResult<String>> = mutableMapOf<String, LoadResult<String>>()
            for (domain in accountsDomain) {
                // hasNoAccountForDomain is negated, so a domain goes into errorMap exactly when
                // listFlows already holds an account for it.
                if (!hasNoAccountForDomain(domain)) {
                    errorMap.put(
                        domain,
                        LoadResult<String>(LoadResult.LoadState.FAILED, 1)
                    )
                }
            }
            if (!errorMap.isEmpty()) {
                val loadResult = DomainLoadResult(
                    LoadResult.LoadState.FAILED,
                    1
                )
                // The overall result and each domain entry use the same error code 1. The
                // per-domain map tells observers which domains were rejected.
                loadResult.getErrors().putAll(errorMap)
                loginAccountsState.setValue(loadResult)
                return
            }
            val accounts: MutableList<AccountEntity> = mutableListOf<AccountEntity>()
            // The linked state is read once, before the coroutine starts, so the whole batch uses
            // the value from the moment of the call.
            val isLinked = MepClient.isLinked()
            viewModelScope.launch(
                block = { loginAccounts(this@LoginViewModel, accountsDomain, isLinked, accounts, errorMap, loginData) }
            )
        }
    }

    /**
     * Logs in with an Apple JWT. The domain is set up first, then loginWithAppleJWTNow runs once a
     * connection is available. A failed connection posts FAILED with code 3000.
     */
    fun loginWithAppleJWT(domain: String?, jwt: String?) {
        Log.d("LoginViewModel", "loginWithAppleJWT(), domain=" + domain)
        loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }
        val vm = this
        BizConnectionHelper.runWhenConnected(
            Runnable { loginWithAppleJWTNow(jwt, vm) },
            object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {
                }

                override fun onCancel() {
                }

                override fun onFinished(success: Boolean) {
                    if (!success) {
                        loginResult.setValue(
                            LoadResult<Void?>(
                                LoadResult.LoadState.FAILED,
                                3000
                            )
                        )
                    }
                }
            },
            100
        )
    }

    /**
     * Returns false as soon as any account from listFlows has a domain equal to targetDomain, and
     * true otherwise. With no accounts it returns true, and a null target matches only an account
     * whose domain is null.
     */
    private fun hasNoAccountForDomain(targetDomain: String?): Boolean {
        val accounts = accountListInteractor.listFlows()
        for (account in accounts) {
            if (account.getDomain() == targetDomain) {
                return false
            }
        }
        return true
    }

    /**
     * Links an email account with a password, client id, terms flag and optional invite data.
     * loginWithEmailNow fetches the org config first, and LoginWithEmailCallback receives this
     * view model for the outcome.
     */
    fun loginWithEmail(
        domain: String?,
        email: String,
        pwd: String,
        clientId: String,
        setPermission: String?,
        agreeTerms: Boolean,
        inviteCode: String?,
        inviteToken: String?,
    ) {
        Log.d("LoginViewModel", "loginWithEmail()")
        // Goes through loginResultValue, which returns loginResult, so observers of loginResult
        // see this REQUESTING too.
        loginResultValue.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }
        val vm = this
        BizConnectionHelper.runWhenConnected(
            Runnable {
                loginWithEmailNow(
                    vm,
                    email,
                    pwd,
                    clientId,
                    setPermission,
                    agreeTerms,
                    inviteCode,
                    inviteToken
                )
            },
            object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {
                }

                override fun onCancel() {
                }

                override fun onFinished(success: Boolean) {
                    if (!success) {
                        loginResultValue.setValue(
                            LoadResult<Void?>(
                                LoadResult.LoadState.FAILED,
                                3000
                            )
                        )
                    }
                }
            },
            100
        )
    }

    /**
     * Logs in with a Google JWT. It follows the same setup, connection wait and failure code 3000
     * as loginWithAppleJWT, and the login itself runs in loginWithGoogleJWTNow.
     */
    fun loginWithGoogleJWT(domain: String?, jwt: String?) {
        Log.d("LoginViewModel", "loginWithGoogleJWT(), domain=" + domain)
        loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }
        val vm = this
        BizConnectionHelper.runWhenConnected(
            Runnable { loginWithGoogleJWTNow(jwt, vm) },
            object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {
                }

                override fun onCancel() {
                }

                override fun onFinished(success: Boolean) {
                    if (!success) {
                        loginResult.setValue(
                            LoadResult<Void?>(
                                LoadResult.LoadState.FAILED,
                                3000
                            )
                        )
                    }
                }
            },
            100
        )
    }

    /**
     * The email argument is passed on as the token for loginWithOrgInvitationTokenNow. Outcomes go
     * to loginResult like the other logins.
     */
    fun loginWithOrgInvitationToken(domain: String?, email: String?) {
        Log.d("LoginViewModel", "loginWithOrgInvitationToken(), domain=" + domain)
        loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }
        val vm = this
        BizConnectionHelper.runWhenConnected(
            Runnable { loginWithOrgInvitationTokenNow(email, vm) },
            object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {
                }

                override fun onCancel() {
                }

                override fun onFinished(success: Boolean) {
                    if (!success) {
                        loginResult.setValue(
                            LoadResult<Void?>(
                                LoadResult.LoadState.FAILED,
                                3000
                            )
                        )
                    }
                }
            },
            100
        )
    }

    /**
     * Does the same as loginWithEmail for a phone number. The companion first fetches the org
     * config, then calls linkWithPhoneNumber with LoginWithPhoneNumberCallback.
     */
    fun loginWithPhoneNumber(
        domain: String?,
        phoneNumber: String,
        pwd: String,
        clientId: String,
        setPermission: String?,
        agreeTerms: Boolean,
        inviteCode: String?,
        inviteToken: String?,
    ) {
        Log.d("LoginViewModel", "loginWithPhoneNumber()")
        loginResultValue.setValue(LoadResult<Void?>(LoadResult.LoadState.REQUESTING))
        if (domain != null) {
            MepClient.setupDomain2(domain, DomainConfig.getInstance())
        }
        val vm = this
        BizConnectionHelper.runWhenConnected(
            Runnable {
                loginWithPhoneNumberNow(
                    vm,
                    phoneNumber,
                    pwd,
                    clientId,
                    setPermission,
                    agreeTerms,
                    inviteCode,
                    inviteToken
                )
            },
            object : BizConnectionHelper.ConnectionCallback {
                override fun onStart() {
                }

                override fun onCancel() {
                }

                override fun onFinished(success: Boolean) {
                    if (!success) {
                        loginResultValue.setValue(
                            LoadResult<Void?>(
                                LoadResult.LoadState.FAILED,
                                3000
                            )
                        )
                    }
                }
            },
            100
        )
    }

    /**
     * Runs doLogoutAccounts in viewModelScope with the already ordered domain list. logoutAccounts
     * calls this either at once or after the meet has been left.
     */
    private fun logoutDomainsNow(logoutDomains: List<String>) {
        viewModelScope.launch(
            block = { doLogoutAccounts(this@LoginViewModel, logoutDomains) }
        )
    }

    /**
     * Requests a code with action type 1, passing the caller's type text unchanged. Only "email"
     * takes the email path.
     */
    fun requestVerificationCodeByType(
        domain: String?,
        userId: String?,
        email: String?,
        countryCode: String?,
        verificationCodeType: String,
    ) {
        requestVerificationCode(
            domain,
            userId,
            email,
            countryCode,
            null,
            null,
            verificationCodeType,
            1
        )
    }

    /**
     * These helpers are static and get the view model as an argument. Each is run from a Runnable
     * or callback after the connection check. A companion object may still read the class's
     * private loginResult and groupManager.
     */
    companion object {
        /**
         * These type codes mirror loginByLoginType, but here the username is not passed. 400 sends
         * the password, country code and verification code fields. 500 sends the client id field as
         * the Google JWT. 600 sends the access token as the Apple JWT.
         */
        private fun dispatchLogin(loginData: LoginData, callback: ResultCallback<Void?>) {
            // Any loginType other than 400, 500 or 600 makes no call, so the callback passed in
            // from performLogin is never invoked.
            if (loginData.loginType == 400) {
                MepClientInternal.loginWithVerificationCode(
                    loginData.password,
                    loginData.countryCode,
                    loginData.verificationCode,
                    callback
                )
            } else if (loginData.loginType == 500) {
                MepClientInternal.loginWithGoogleJWT(loginData.clientId, callback)
            } else if (loginData.loginType == 600) {
                MepClientInternal.loginWithAppleJWT(loginData.accessToken, callback)
            }
        }

        /**
         * Logs in with an email or phone code and writes the outcome to vm.loginResult. Both
         * arguments are passed through, leaving MepClientInternal to use whichever is set.
         */
        private fun loginWithVerificationCodeNow(
            email: String?,
            phoneNumber: String?,
            code: String?,
            vm: LoginViewModel,
        ) {
            MepClientInternal.loginWithVerificationCode(email, phoneNumber, code, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    Log.d("LoginViewModel", "loginWithVerificationCode() onCompleted")
                    vm.loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.d(
                        "LoginViewModel",
                        "loginWithVerificationCode() onError, errorCode=" + errorCode + ", message=" + message
                    )
                    vm.loginResult.setValue(
                        LoadResult<Void?>(LoadResult.LoadState.FAILED, errorCode, message)
                    )
                }
            })
        }

        /**
         * Logs in with an Apple JWT and posts COMPLETED, or FAILED with the error code and
         * message, to vm.loginResult.
         */
        private fun loginWithAppleJWTNow(jwt: String?, vm: LoginViewModel) {
            MepClientInternal.loginWithAppleJWT(jwt, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    Log.d("LoginViewModel", "loginWithAppleJWT() onCompleted")
                    vm.loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.d(
                        "LoginViewModel",
                        "loginWithAppleJWT() onError, errorCode=" + errorCode + ", message=" + message
                    )
                    vm.loginResult.setValue(
                        LoadResult<Void?>(LoadResult.LoadState.FAILED, errorCode, message)
                    )
                }
            })
        }

        /**
         * Fetches the org config before linking by email. The fetched value is not used, and only
         * success lets the link call go ahead. A fetch error posts FAILED with code 3000, and the
         * error's own code and message are dropped.
         */
        private fun loginWithEmailNow(
            vm: LoginViewModel,
            email: String,
            pwd: String,
            clientId: String,
            setPermission: String?,
            agreeTerms: Boolean,
            inviteCode: String?,
            inviteToken: String?,
        ) {
            // groupManager is private in the class, but this companion function can reach it
            // through vm.
            vm.groupManager.fetchOrgConfig(object : ResultCallback<OrgConfig?> {
                override fun onSuccess(result: OrgConfig?) {
                    MepClientInternal.linkWithEmail(
                        email,
                        pwd,
                        clientId,
                        setPermission,
                        agreeTerms,
                        inviteCode,
                        inviteToken,
                        LoginWithEmailCallback(vm)
                    )
                }

                override fun onError2(errorCode: Int, message: String?) {
                    vm.loginResultValue.setValue(
                        LoadResult<Void?>(LoadResult.LoadState.FAILED, 3000)
                    )
                }
            })
        }

        /**
         * Logs in with a Google JWT and writes the outcome to vm.loginResult in the same way as
         * the Apple helper.
         */
        private fun loginWithGoogleJWTNow(jwt: String?, vm: LoginViewModel) {
            MepClientInternal.loginWithGoogleJWT(jwt, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    Log.d("LoginViewModel", "loginWithGoogleJWT() onCompleted")
                    vm.loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.d(
                        "LoginViewModel",
                        "loginWithGoogleJWT() onError, errorCode=" + errorCode + ", message=" + message
                    )
                    vm.loginResult.setValue(
                        LoadResult<Void?>(LoadResult.LoadState.FAILED, errorCode, message)
                    )
                }
            })
        }

        /**
         * Logs in with an org invitation token. An error is logged at error level, unlike the
         * debug-level logs in the JWT and code helpers.
         */
        private fun loginWithOrgInvitationTokenNow(token: String?, vm: LoginViewModel) {
            MepClientInternal.loginWithOrgInvitationToken(token, object : ResultCallback<Void?> {
                override fun onSuccess(result: Void?) {
                    Log.d("LoginViewModel", "loginWithOrgInvitationToken() onCompleted")
                    vm.loginResult.setValue(LoadResult<Void?>(LoadResult.LoadState.COMPLETED))
                }

                override fun onError2(errorCode: Int, message: String?) {
                    Log.e(
                        "LoginViewModel",
                        "loginWithOrgInvitationToken() onError, errorCode=" + errorCode + ", message=" + message
                    )
                    vm.loginResult.setValue(
                        LoadResult<Void?>(LoadResult.LoadState.FAILED, errorCode, message)
                    )
                }
            })
        }

        /**
         * Runs the same two-step flow as loginWithEmailNow for a phone number: fetch the org
         * config, then link. A fetch error posts FAILED with code 3000 through loginResultValue.
         */
        private fun loginWithPhoneNumberNow(
            vm: LoginViewModel,
            phoneNumber: String,
            pwd: String,
            clientId: String,
            setPermission: String?,
            agreeTerms: Boolean,
            inviteCode: String?,
            inviteToken: String?,
        ) {
            vm.groupManager.fetchOrgConfig(object : ResultCallback<OrgConfig?> {
                override fun onSuccess(result: OrgConfig?) {
                    MepClientInternal.linkWithPhoneNumber(
                        phoneNumber,
                        pwd,
                        clientId,
                        setPermission,
                        agreeTerms,
                        inviteCode,
                        inviteToken,
                        LoginWithPhoneNumberCallback(vm)
                    )
                }

                override fun onError2(errorCode: Int, message: String?) {
                    vm.loginResultValue.setValue(
                        LoadResult<Void?>(LoadResult.LoadState.FAILED, 3000)
                    )
                }
            })
        }
    }
}
