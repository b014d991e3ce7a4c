/*
 * Implements the shared login flow that concrete login screens extend. It starts a login through
 * one of two view models and observes their LoadResult streams. It then routes each outcome to a
 * dialog, an overridable hook, biometric enrollment or the main page. MepClient.isLinked() decides
 * whether a login goes to authViewModel or is added as another account through accountViewModel.
 * The single loginData instance is shared mutable state: callers fill it before performLogin, and
 * the observers, the URI callback and PendingLoginCallback read and rewrite it.
 */
package com.belrazo.mepwl.login

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.ui.base.BaseFragment
import app.home.BillingExpiredDialog
import biometric.BiometricPromptHelper
import app.res.MepClient
import app.res.MepClientInternal
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.common.ProgressDialogManager
import com.belrazo.binder.ui.meet.MeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.mepsdk.account.MultiAccountViewModel
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.util4.AppViewModelFactory
import app.util4.SharedPrefsUtil
import app.kit.ApplicationDelegate
import app.util5.JwtHelper
import app.link.LinkUtils
import app.link.PendingTask
import app.model.AccountEntity
import app.model.BizGroupMember
import org.json.JSONException
import org.json.JSONObject
import app.resource.LoadResult
import app.resource.LoadResult.LoadState
import app.resource.LoadResult as Resource
import app.sync.SessionManager

/**
 * This class is the basic fragment for changing the login page. It will bind some similar behaviors
 * for different fragments.
 */
abstract class BaseLoginFragment : BaseFragment(), UriListener {
    /**
     * One instance lives as long as the fragment and every login path writes into it, so fields
     * from an earlier attempt stay set unless a later path overwrites them.
     */
    protected val loginData = LoginData(0)

    /**
     * Created on first access and scoped to this fragment through ViewModelProvider(this), so each
     * login fragment gets its own instance rather than one shared through the activity.
     */
    protected val authViewModel: LoginViewModel by lazy {
        ViewModelProvider(this, LoginViewModelFactory())[LoginViewModel::class.java]
    }

    /**
     * Scoped the same way; it carries the add-account, switch and logout requests used when
     * MepClient.isLinked() is true.
     */
    protected val accountViewModel: MultiAccountViewModel by lazy {
        ViewModelProvider(this, AppViewModelFactory.getDefault())[MultiAccountViewModel::class.java]
    }

    /**
     * Assigned in onCreate; touching it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var biometricPromptHelper: BiometricPromptHelper
    /**
     * Set true by PendingLoginCallback.onSucceeded before it replays a stored login. While it is
     * true, onLoginSuccess and onAddAccountSuccess skip biometric enrollment and go straight to
     * the main page. Every result handler resets it to false.
     */
    protected var isProcessing: Boolean = false
    /**
     * Nullable because the fragment may be detached from its activity when this is read.
     */
    protected val hostActivity: FragmentActivity?
        get() = activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.v("BaseLoginFragment", "onCreate(), currentTag=${defaultTitle()}")
        // Built here, before onViewCreated binds the observers, so the helper exists before any
        // success handler can reach enableFingerprintLogin.
        biometricPromptHelper = BiometricPromptHelper(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.v("BaseLoginFragment", "onCreateView(), currentTag=${defaultTitle()}")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Log.v("BaseLoginFragment", "onViewCreated(), currentTag=${defaultTitle()}")
        // Runs on every view creation. Because the observers use the view lifecycle owner, the
        // ones bound to a destroyed view stop receiving and do not pile up.
        bindObservers2()
    }

    /**
     * Subclasses may override this to add observers, but they must call super or none of the
     * shared result routing is bound. In each observer REQUESTING shows the loader, and most of
     * the other states hide it.
     */
    protected open fun bindObservers2() {
        Log.v("BaseLoginFragment", "bindObservers()")

        // Result of a direct login. COMPLETED leads to onLoginSuccess. FAILED leads to
        // handleSsoLoginResult, which picks between the SSO page, the two-factor flow and an error
        // dialog. A null or other state only hides the loader.
        authViewModel.loginResultValue.observe(getLifecycleOwner()) { state ->
            when (state?.state) {
                LoadState.REQUESTING -> showLoading()
                LoadState.COMPLETED -> {
                    hideLoading()
                    onLoginSuccess(loginData)
                }
                LoadState.FAILED -> {
                    hideLoading()
                    handleSsoLoginResult(loginData, state)
                }
                else -> hideLoading()
            }
        }

        // Result of a verification code request. Success goes to the subclass hook with the full
        // state, and a failure passes only its error code to onStatusChanged.
        authViewModel.verificationCodeStateValue.observe(getLifecycleOwner()) { state ->
            when (state?.state) {
                LoadState.REQUESTING -> showLoading()
                LoadState.COMPLETED -> {
                    hideLoading()
                    onLoginDataStateChanged(loginData, state)
                }
                LoadState.FAILED -> {
                    hideLoading()
                    onStatusChanged(state.errorCode)
                }
                else -> hideLoading()
            }
        }

        // With no active account the result is treated as an added account, and it counts as
        // switched only when switchedAccount is present. With an active account, its domain
        // replaces username before onLoginSuccess, so saveDomain stores that domain.
        authViewModel.loginAccountsStateValue.observe(getLifecycleOwner()) { state ->
            when (state?.state) {
                LoadState.REQUESTING -> showLoading()
                LoadState.COMPLETED -> {
                    hideLoading()
                    if (state.activeAccount == null) {
                        onAddAccountSuccess(loginData, state.switchedAccount != null, state.switchedAccount)
                    } else {
                        loginData.username = state.activeAccount?.domain
                        onLoginSuccess(loginData)
                    }
                }
                LoadState.FAILED -> {
                    hideLoading()
                    // The keys of the error map are the domains passed on, together with the
                    // overall error code.
                    onDomainsAvailable(state.errors.keys.toList(), state.errorCode)
                }
                else -> {
                }
            }
        }

        // After a logout the remaining accounts in state.data go to onAccountListLoaded; a failure
        // only hides the loader.
        authViewModel.logoutAccountsStateValue.observe(getLifecycleOwner()) { state ->
            when (state?.state) {
                LoadState.REQUESTING -> showLoading()
                LoadState.COMPLETED -> {
                    hideLoading()
                    onAccountListLoaded(state.data)
                }
                LoadState.FAILED -> hideLoading()
                else -> {
                }
            }
        }

        // During a meeting the new account is not switched to, and the add result is cleared at
        // once so the switch observer below never treats it as pending. Otherwise the add result
        // is kept and a switch to the new account starts; the switch observer finishes the flow.
        accountViewModel.getAddResult().observe(getLifecycleOwner()) { state ->
            when (state?.state) {
                LoadState.REQUESTING -> showLoading()
                LoadState.COMPLETED -> {
                    hideLoading()
                    val account = state.data
                    if (MeetManager.isMeetInProgress()) {
                        onAddAccountSuccess(loginData, false, null)
                        accountViewModel.resetAddResult()
                    } else {
                        loginData.isSwitching = false
                        accountViewModel.switchAccount(account, false)
                    }
                }
                LoadState.FAILED -> {
                    hideLoading()
                    handleAddAccountResult(loginData, state)
                }
                else -> {
                }
            }
        }

        // A completed switch counts as the end of an add-account flow only while an add result is
        // still held. The add result is reset afterwards, so a later unrelated switch does not
        // repeat onAddAccountSuccess. A failed switch finishes the host activity.
        accountViewModel.getSwitchResult().observe(getLifecycleOwner()) { state ->
            when (state?.state) {
                LoadState.REQUESTING -> showLoading()
                LoadState.COMPLETED -> {
                    hideLoading()
                    val cardItem = accountViewModel.getAddResult().value
                    val account = state.data
                    if (cardItem != null) {
                        onAddAccountSuccess(loginData, true, account)
                        accountViewModel.resetAddResult()
                    }
                }
                LoadState.FAILED -> {
                    hideLoading()
                    activity?.finish()
                }
                else -> {
                }
            }
        }

        // SWITCHED first turns add-account mode on in an AddAccountActivity host and then calls
        // the hook. Logout and delete only call the hook, and other events are ignored.
        accountViewModel.getAccountEvent().observe(getLifecycleOwner()) { resource ->
            when (resource?.operationType) {
                AccountEvent.AccountOperationType.SWITCHED -> {
                    setAddAccountMode(true)
                    onOperationStateChanged(resource, resource.lastAccount)
                }
                AccountEvent.AccountOperationType.LOGGEDOUT, AccountEvent.AccountOperationType.DELETED -> {
                    onOperationStateChanged(resource, resource.lastAccount)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Clears isProcessing and maps the add-account error code. Code 1 shows the already-logged-in
     * dialog for loginData.username. Code 2087 is acted on only when loginType is 100, and for any
     * other type no dialog appears. Every other code shows the error dialog.
     */
    private fun handleAddAccountResult(loginData: LoginData, state: LoadResult<AccountEntity>) {
        isProcessing = false
        when (state.errorCode) {
            1 -> {
                showLoggedInDialog(loginData.username)
            }
            2087 -> { // Need 2FA redirect
                Log.i("BaseLoginFragment", "2FA required")
                if (loginData.loginType == 100) {
                    handleTwoFactorRequired(loginData, state.message)
                }
            }
            else -> {
                showErrorDialog(loginData.resolveNextStep(), state.errorCode)
            }
        }
    }

    /**
     * Reads user_id, email and phone_number from the JSON message with optString, which yields an
     * empty string for a missing key, so an absent field counts as empty. Phone only requests a
     * code by SMS, email only requests one by email, and both hand the choice to
     * onMultipleContactsFound. When neither is present, nothing is requested.
     */
    private fun handleTwoFactorRequired(loginData: LoginData, message: String?) {
        message?.let {
            try {
                val json = JSONObject(it)
                val userId = json.optString("user_id")
                val email = json.optString("email")
                val phoneNumber = json.optString("phone_number")
                // Example: {"user_id":"u1","phone_number":"+15550100"} gives an empty email, so
                // this branch sets pin to "sms" and sends the request with a null email and false
                // as the last argument.
                if (TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber)) {
                    this.loginData.pin = "sms"
                    authViewModel.requestEmailVerificationCode(
                        loginData.username,
                        userId,
                        null,
                        phoneNumber,
                        false
                    )
                } else if (TextUtils.isEmpty(phoneNumber) && !TextUtils.isEmpty(email)) {
                    this.loginData.pin = "email"
                    authViewModel.requestEmailVerificationCode(
                        loginData.username,
                        userId,
                        email,
                        null,
                        true
                    )
                } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber)) {
                    onMultipleContactsFound(loginData, userId, email, phoneNumber)
                }
            } catch (e: JSONException) {
                // A message that is not valid JSON is only printed; no code is requested and no
                // dialog appears.
                e.printStackTrace()
            }
        }
    }

    /**
     * Has effect only when the host is an AddAccountActivity; for any other host it does nothing.
     */
    protected fun setAddAccountMode(isAddAccount: Boolean) {
        val activity = activity
        if (activity is AddAccountActivity) {
            activity.setNeedUpdateMainPage(isAddAccount)
        }
    }

    /**
     * Clears isProcessing and maps the login error code. Code 6 opens the SSO page only for
     * loginType 200, using the URL stored under key_sso_login_url, and shows the error dialog for
     * other types. Code 2087 behaves as in handleAddAccountResult.
     */
    private fun handleSsoLoginResult(loginData: LoginData, state: LoadResult<Void?>) {
        isProcessing = false
        when (state.errorCode) {
            6 -> { // Need SSO redirect
                if (loginData.loginType == 200) {
                    val ssoLoginUrl = SharedPrefsUtil.getValue(context, "key_sso_login_url", "") as String
                    showSamlSsoWebPage(Uri.parse(ssoLoginUrl))
                } else {
                    showErrorDialog(loginData.resolveNextStep(), state.errorCode)
                }
            }
            2087 -> {          // Need 2FA redirect
                if (loginData.loginType == 100) {
                    handleTwoFactorRequired(loginData, state.message)
                }
            }
            else -> {
                showErrorDialog(loginData.resolveNextStep(), state.errorCode)
            }
        }
    }

    /**
     * The hooks below do nothing by default; a subclass overrides only the ones its screen reacts
     * to.
     */
    protected open fun onLoginDataStateChanged(loginData: LoginData, dataState: Resource<Void?>) {}

    protected open fun onAccountListLoaded(accountList: List<AccountEntity>) {}

    protected open fun onOperationStateChanged(operationState: AccountEvent, account: AccountEntity) {}

    protected open fun onDomainsAvailable(domains: List<String>, errorCode: Int) {}

    protected open fun onStatusChanged(errorCode: Int) {}

    protected open fun onMultipleContactsFound(loginData: LoginData, userId: String?, email: String?, phoneNumber: String?) {}

    /**
     * Opens the page only when the host implements LoginHost and the uri is non-null; otherwise
     * the call is just logged.
     */
    protected open fun showSamlSsoWebPage(uri: Uri?) {
        Log.d("BaseLoginFragment", "showSAMLSSOWebPage(), uri=$uri")
        val activity = activity
        if (activity is LoginHost && uri != null) {
            activity.openSsoLoginUrl(uri)
        }
    }

    /**
     * After a fresh login, pending tasks run, the default main page opens and the activity
     * finishes. When adding or switching during a meeting, the activity only returns RESULT_OK.
     * Otherwise add-account mode is cleared, pending tasks run, and a new account goes through
     * LoadingActivity while an existing one opens the default page. The activity finishes in every
     * branch.
     */
    protected fun showMainPage(isFromLogin: Boolean, isNewAccount: Boolean, account: AccountEntity?) {
        Log.d("BaseLoginFragment", "showMainPage(), isLoggingIn=$isFromLogin, isSwitched=$isNewAccount")

        if (isFromLogin) {
            // process pending tasks
            LoginRedirector.handlePendingLogin(arguments)

            // show main page
            MepClientInternal.showMepDefault(activity)
            activity?.finish()
        } else {
            if (MeetManager.isMeetInProgress()) {
                activity?.setResult(Activity.RESULT_OK, null)
            } else {
                setAddAccountMode(false)

                // process pending tasks
                LoginRedirector.handlePendingLogin(arguments)
                if (isNewAccount) {
                    if (null != account) {
                        // readOrgByAccount is started on the new account before LoadingActivity
                        // receives it.
                        account.readOrgByAccount(null)
                    }
                    LoadingActivity.start(activity, account)
                } else {
                    // Falls back to the application context when the fragment has already lost its
                    // activity.
                    MepClientInternal.showMepDefault(activity ?: ApplicationDelegate.getAppContext())
                }
            }

            activity?.finish()
        }
    }

    /**
     * Picks the text by the connectivity at the moment of the call: the generic retry text when a
     * network is connected, the no-connection text otherwise. The dialog cannot be cancelled, so
     * it closes only through OK.
     */
    protected fun showConnectionError() {
        val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
        if (AndroidUtils.isNetworkConnected(requireContext())) {
            builder
                .setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, null)
        } else {
            builder
                .setTitle(R.string.No_Internet_Connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setPositiveButton(R.string.OK, null)
        }
        builder.show()
    }

    /**
     * Shows the billing expired dialog when the subscription status is 200 or 300.
     */
    protected fun showPromptDialog(status: Int) {
        val currentSubscriptionStatus = SessionManager.getInstance().messageCache.getGroup().getSubscriptionStatus()
        if (AndroidUtils.isSiteNameEnabled(context)
            && (currentSubscriptionStatus == 200 || currentSubscriptionStatus == 300)
        ) {
            val dialog = BillingExpiredDialog.newInstance(status)
            dialog.setDismissListener {
                // Dismissing the dialog in any way starts the onboarding logout intent.
                startActivity(OnBoardingActivity.createLogoutIntent(context, true))
            }
            dialog.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * On an M0 (tablet) build the message names the organization of the account stored for the
     * domain, and quantity 1 selects the singular plural form. Other builds show a fixed text. The
     * dialog cannot be cancelled, so the user must choose Log Out or Cancel.
     */
    protected fun showLoggedInDialog(domain: String?, listener: DialogInterface.OnClickListener? = null) {
        val message: String = if (isM0App) {
            val account = AccountManager.getInstance().getAccountByDomain(domain)
            val groupName = account?.getOrgName()
            resources.getQuantityString(R.plurals.You_need_to_log_out_of_X_before_you_can_log_in_with_a_different_account, 1, groupName)
        } else {
            getString(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account)
        }

        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.You_are_already_logged_in)
            .setMessage(message)
            .setPositiveButton(R.string.Log_Out) { _, _ ->
                setAddAccountMode(false)
                // Log Out leaves add-account mode and logs out the given domain; the result
                // arrives through the account event observer.
                accountViewModel.logoutByDomain(domain)
            }
            .setNegativeButton(R.string.Cancel, listener)
            .setCancelable(false)
        builder.show()
    }

    /**
     * In this base version the text depends only on errCode: 3000 gives the no-connection title
     * and message, and any other code gives the generic retry text.
     */
    protected open fun showErrorDialog(nextLoginType: Int, errCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
        if (errCode == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setPositiveButton(R.string.OK) { _: DialogInterface?, _: Int -> }
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK) { _: DialogInterface?, _: Int -> }
        }
        builder.show()
    }

    /**
     * Dispatches on loginData.loginType and copies the matching fields into the call. For type
     * 100, resolveNextStep 100 means email and 200 means SMS, and any other value starts nothing.
     * A type that is not listed is ignored.
     */
    protected fun performLogin(loginData: LoginData, useSSOSDK: Boolean = false) {
        Log.d("BaseLoginFragment", "performLogin(). domain=" + loginData.username + ", loginType=" + loginData.loginType)
        when (loginData.loginType) {
            100 -> {
                if (loginData.resolveNextStep() == 100) {
                    loginWithEmail(loginData.username, loginData.password, loginData.verificationCode, loginData.emailAddress, useSSOSDK)
                } else if (loginData.resolveNextStep() == 200) {
                    loginWithSms(loginData.username, loginData.countryCode, loginData.verificationCode, loginData.emailAddress, useSSOSDK)
                }
            }
            // For SSO, redirectUrl holds the token that onUriReceived stored there; when it is
            // null, no login starts.
            200, 300 -> loginData.redirectUrl?.let { loginWithSsoToken(loginData.username, it) }
            // The password goes in as the user id and emailAddress as the auth token.
            400 -> loginWithDirectoryAccount(loginData.username, loginData.password, loginData.countryCode, loginData.emailAddress)
            // clientId holds the Google id token that onUriReceived saved.
            500 -> loginWithUserId(loginData.username, loginData.clientId)
            // accessToken holds the Apple id token that onUriReceived saved.
            600 -> loginWithSecret(loginData.username, loginData.accessToken)
            700 -> loginWithPassword(loginData.username, loginData.refreshToken)
        }
    }

    /**
     * On an M0 (tablet) build this is the username typed into loginData; otherwise it is the id of
     * the current account.
     */
    protected open val defaultDomain: String?
        get() = if (isM0App) {
            loginData.username
        } else {
            MepClientInternal.getCurrentAccountId()
        }

    /**
     * Binds observers to the view lifecycle, which is only valid between onCreateView and
     * onDestroyView; reading viewLifecycleOwner outside that window throws IllegalStateException.
     */
    protected open fun getLifecycleOwner(): LifecycleOwner = viewLifecycleOwner

    override fun onUriReceived(uri: Uri) {
        // The callback is parsed as received; getQueryParameter decodes each percent-encoded
        // query value once, so values are read as plain text.
        val callbackUri = uri
        // The query is cleared before logging, so token values from the callback are not written
        // to the log.
        Log.d("BaseLoginFragment", "onSSOLoginResult(), uri=" + callbackUri.buildUpon().clearQuery().build())

        val service = callbackUri.getQueryParameter("service")
        // A missing or unknown service falls through to 200, so any callback without "google" or
        // "apple" is handled as an SSO token callback.
        val loginType = when (service) {
            "google" -> 500
            "apple" -> 600
            else -> 200
        }

        if (loginType == 200) {
            // Falls back to access_token when token is missing or empty. Example:
            // "...?access_token=abc" gives the token "abc".
            var token = callbackUri.getQueryParameter("token")
            if (token.isNullOrEmpty()) {
                token = callbackUri.getQueryParameter("access_token")
            }

            // The host of the callback URI names the domain; when it is empty, defaultDomain is
            // used instead.
            var domain = callbackUri.host
            val redirectUrl = callbackUri.getQueryParameter("url")

            // Without a token the callback is dropped and no login starts.
            if (token != null) {
                // create pending task
                var task: PendingTask? = null
                // A non-empty url parameter becomes a PendingTask of type 200 stored in the
                // arguments, which showMainPage later hands to LoginRedirector.handlePendingLogin.
                if (!redirectUrl.isNullOrEmpty()) {
                    val url = Uri.parse(redirectUrl)
                    task = PendingTask(200, url)
                }
                task?.let {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    arguments?.putParcelable("pending_task", it)
                }

                if (domain.isNullOrEmpty()) {
                    domain = defaultDomain
                }

                // fill login data
                with(loginData) {
                    username = domain
                    this.loginType = 200
                    this.redirectUrl = token
                    phoneNumber = "hybrid_sso_login_user_id"
                }

                // perform login
                loginWithSsoToken(domain, token)
            }
        } else if (callbackUri.getQueryParameter("success").equals("true", ignoreCase = true)) {
            val result = callbackUri.getQueryParameter("result")
            result?.let {
                // A malformed result or JWT payload, or a missing id token, ends the handling here
                // without starting a login.
                val jsonResult = try { JSONObject(it) } catch (e: JSONException) { return }
                // A result without a "data" object ends the handling without a login.
                val jsonData = jsonResult.optJSONObject("data")
                jsonData?.let { json ->
                    val idToken = json.optString("id_token")
                    val jsonPayload = try { JSONObject(JwtHelper.decodeJwtPayload(idToken)) } catch (e: Exception) { return }
                    val email = jsonPayload.optString("email")

                    Log.d("BaseLoginFragment", "onSSOLoginResult(), loginType=$loginType, domain=" + loginData.username)

                    // For Google the id token goes into clientId and the email into password.
                    if (loginType == 500) {
                        loginData.loginType = loginType
                        loginData.clientId = idToken
                        loginData.password = email

                        // A non-M0 build, or one where a username is already known, verifies the
                        // token against defaultDomain. An M0 (tablet) build with no username
                        // instead looks up organizations for the token on the app domain.
                        if (!isM0App || !loginData.username.isNullOrEmpty()) {
                            loginData.username = defaultDomain
                            authViewModel.verifyGoogleJWT(defaultDomain, idToken)
                        } else {
                            authViewModel.lookupOrgsByGoogleJWT(buildAppDomain(), idToken, ApplicationDelegate.getAppPackageName())
                        }
                    } else {
                        // For Apple the id token goes into accessToken and the email into
                        // password; the domain choice is the same as for Google.
                        loginData.loginType = loginType
                        loginData.accessToken = idToken
                        loginData.password = email

                        if (!isM0App || !loginData.username.isNullOrEmpty()) {
                            loginData.username = defaultDomain
                            authViewModel.verifyAppleJWT(defaultDomain, idToken)
                        } else {
                            authViewModel.lookupOrgsByAppleJWT(buildAppDomain(), idToken, ApplicationDelegate.getAppPackageName())
                        }
                    }
                }
            }
        }
    }

    /**
     * Prefixes "app" to the domain suffix from resources; this domain is used for M0 lookups and
     * OAuth targets.
     */
    protected fun buildAppDomain(): String {
        return "app" + resources.getString(R.string.moxo_domain_suffix)
    }

    protected fun buildSSOLoginUri(domain: String?, orgId: String?, idpId: String, meetingLink: Uri?): Uri? {
        Log.d("BaseLoginFragment", "buildSSOLoginUri() meetingLink=$meetingLink")
        if (TextUtils.isEmpty(domain)) {
            return null
        }
        val baseUrl = if (domain!!.startsWith("http://")) domain else "https://$domain"
        val target = StringBuilder(MepClientInternal.getUrlScheme())
        target.append(domain)
        target.append("?action=login")
        if (meetingLink != null) {
            target.append("&url=")
            // The meeting link is encoded here, and appendQueryParameter encodes the whole target
            // again, so the link is encoded twice within the final URI.
            target.append(Uri.encode(meetingLink.toString()))
        }
        val builder = Uri.parse(baseUrl).buildUpon()
        builder.appendPath("sp").appendPath("startSSO").appendQueryParameter("type", "android")
            .appendQueryParameter("target", target.toString()).appendQueryParameter("idpid", idpId)
            .appendQueryParameter("orgid", orgId)
        return builder.build()
    }

    /**
     * Same layout as buildSSOLoginUri, but the base is the configured server URL and the target
     * carries no domain, so it never returns null.
     */
    protected fun buildM1SsoLoginUri(orgId: String?, idpId: String, meetingLink: Uri?): Uri {
        Log.d("BaseLoginFragment", "buildM1SsoLoginUri() meetingLink=$meetingLink")
        val target = StringBuilder(MepClientInternal.getUrlScheme())
        target.append("?action=login")
        if (meetingLink != null) {
            target.append("&url=")
            target.append(Uri.encode(meetingLink.toString()))
        }
        val builder = Uri.parse(ApplicationDelegate.getInstance().serverUrl).buildUpon()
        builder.appendPath("sp").appendPath("startSSO").appendQueryParameter("type", "android")
            .appendQueryParameter("target", target.toString()).appendQueryParameter("idpid", idpId)
            .appendQueryParameter("orgid", orgId)
        return builder.build()
    }

    /**
     * Builds the authorize uri for Google (500) or Apple (600) sign in.
     */
    protected fun buildOAuthLoginUri(loginType: Int): Uri {
        val service = when (loginType) {
            500 -> "google"
            600 -> "apple"
            else -> ""
        }
        val domain = if (isM0App) buildAppDomain() else defaultDomain
        val target = MepClientInternal.getAppScheme() + "://" + domain + "?action=login&service=" + service
        val builder = Uri.parse("https://auth.login.example/oauth2/authorize").buildUpon().appendPath(service)
        builder.appendQueryParameter("client", "android").appendQueryParameter("target", target)
        return builder.build()
    }

    /**
     * Saves the domain first. For an email or SMS login (type 100), or an SSO login that has
     * phoneNumber set, it offers biometric enrollment unless isProcessing is set. It then returns,
     * because the callback's onFinished shows the main page. Every other case clears isProcessing
     * and opens the main page here.
     */
    protected fun onLoginSuccess(loginData: LoginData) {
        Log.d("BaseLoginFragment", "onLoginSuccess()")

        saveDomain(loginData.username)
        val isFromLogin = true
        val isNewAccount = false
        val account: AccountEntity? = null
        val callback = PendingLoginCallback(isFromLogin, isNewAccount, account)

        when (loginData.loginType) {
            100 -> {
                if (loginData.resolveNextStep() == 100) {
                    if (!isProcessing) {
                        // Type 100 here matches the 100 branch of
                        // PendingLoginCallback.onSucceeded, which restores the password and
                        // verification code.
                        biometricPromptHelper.enableFingerprintLogin(loginData.username, loginData.password, loginData.verificationCode, 100, callback)
                        return
                    }
                } else if (loginData.resolveNextStep() == 200) {
                    if (!isProcessing) {
                        // Type 200 matches the SMS branch of onSucceeded, which passes the country
                        // code to loginWithSms.
                        biometricPromptHelper.enableFingerprintLogin(loginData.username, loginData.countryCode, loginData.verificationCode, 200, callback)
                        return
                    }
                }
            }
            200 -> {
                // Records that the last login used SSO; the email and SMS branches of
                // onAddAccountSuccess store false instead.
                SharedPrefsUtil.putValue(context, "tag_sso_login", true)
                if (!isProcessing && loginData.phoneNumber != null) {
                    // hybrid_sso_login_user_id
                    biometricPromptHelper.enableFingerprintLogin(loginData.username, loginData.phoneNumber, loginData.redirectUrl, 300, callback)
                    return
                }
            }
        }
        isProcessing = false
        showMainPage(isFromLogin, isNewAccount, account)
    }

    /**
     * Mirrors onLoginSuccess for linked accounts, with isFromLogin false. The domain is saved only
     * when the flow switched to the account, and isSwitched is passed on as isNewAccount, which
     * decides between LoadingActivity and the default page.
     */
    private fun onAddAccountSuccess(loginData: LoginData, isSwitched: Boolean, account: AccountEntity?) {
        Log.d("BaseLoginFragment", "onAddAccountSuccess(), isSwitched=$isSwitched, account=$account")
        if (isSwitched) {
            saveDomain(account?.domain)
        }

        val isFromLogin = false
        val callback = PendingLoginCallback(isFromLogin, isSwitched, account)

        when (loginData.loginType) {
            100 -> {
                if (loginData.resolveNextStep() == 100) {
                    SharedPrefsUtil.putValue(context, "tag_sso_login", false)
                    if (!isProcessing) {
                        biometricPromptHelper.enableFingerprintLogin(loginData.username, loginData.password, loginData.verificationCode, 100, callback)
                        isProcessing = false
                        return
                    }
                } else if (loginData.resolveNextStep() == 200) {
                    SharedPrefsUtil.putValue(context, "tag_sso_login", false)
                    if (!isProcessing) {
                        biometricPromptHelper.enableFingerprintLogin(loginData.username, loginData.countryCode, loginData.verificationCode, 200, callback)
                        isProcessing = false
                        return
                    }
                }
            }
            200 -> {
                SharedPrefsUtil.putValue(context, "tag_sso_login", true)
                if (!isProcessing && loginData.phoneNumber != null) {
                    // hybrid_sso_login_user_id
                    biometricPromptHelper.enableFingerprintLogin(loginData.username, loginData.phoneNumber, loginData.redirectUrl, 300, callback)
                    isProcessing = false
                    return
                }
            }
        }
        isProcessing = false
        showMainPage(isFromLogin, isSwitched, account)
    }

    /**
     * Keeps the navigation flags so the main page opens only after the biometric prompt ends.
     * Being an inner class, it writes straight into the fragment's loginData and isProcessing.
     */
    inner class PendingLoginCallback(
        private val isFromLogin: Boolean,
        private val isSwitched: Boolean,
        private val account: AccountEntity?
    ) : BiometricPromptHelper.PromptCallback {

        /**
         * When checkNetworkWithRetry returns false, nothing happens now; the lambda it receives
         * calls onSucceeded again with the same arguments.
         */
        override fun onSucceeded(domain: String?, userId: String?, token: String?, loginType: Int) {
            // For type 100 userId is the password, for 200 the country code, for 300 the phone number.
            if (!AndroidUtils.checkNetworkWithRetry(context) { onSucceeded(domain, userId, token, loginType) }) return

            // Marks the login as a replay, so the success handler reached afterwards skips
            // offering enrollment again.
            isProcessing = true
            when (loginType) {
                100 -> {
                    loginData.also {
                        it.username = domain
                        it.loginType = 100
                        it.password = userId
                        it.verificationCode = token
                    }
                    loginWithEmail(domain, userId, token, null, false)
                }
                200 -> {
                    loginData.also {
                        it.username = domain
                        // SMS credentials are restored as loginType 100, the same type as email;
                        // the country code goes into countryCode.
                        it.loginType = 100
                        it.countryCode = userId
                        it.verificationCode = token
                    }
                    loginWithSms(domain, userId, token, null, false)
                }
                300 -> {
                    loginData.also {
                        it.username = domain
                        it.loginType = 200
                        it.phoneNumber = userId
                        it.redirectUrl = token
                    }
                    loginWithSsoToken(domain, token!!)
                }
            }
        }

        /**
         * Opens the main page with the flags captured when enrollment was offered.
         */
        override fun onFinished() {
            showMainPage(isFromLogin, isSwitched, account)
        }
    }

    /**
     * Like the other login methods, a linked client adds the account through accountViewModel;
     * otherwise the domain is saved first and authViewModel signs in. performLogin passes
     * refreshToken as the secret here.
     */
    protected fun loginWithPassword(account: String?, secret: String?) {
        if (MepClient.isLinked()) {
            accountViewModel.addAccountByOrgInvitationToken(account, secret)
        } else {
            saveDomain(account)
            authViewModel.loginWithOrgInvitationToken(account, secret)
        }
    }

    /**
     * performLogin passes loginData.username as clientId, so this is the value saved as the
     * domain.
     */
    protected fun loginWithUserId(clientId: String?, token: String?) {
        if (MepClient.isLinked()) {
            accountViewModel.addAccountByGoogleJWT(clientId, token)
        } else {
            saveDomain(clientId)
            authViewModel.loginWithGoogleJWT(clientId, token)
        }
    }

    /**
     * A null or empty domain is ignored, so the previously saved base domain stays in place.
     */
    private fun saveDomain(domain: String?) {
        Log.v("BaseLoginFragment", "saveDomain(), domain=$domain")

        if (!domain.isNullOrEmpty()) {
            SharedPrefsUtil.putValue(context, "key_pref_app_base_domain", domain)
        }
    }

    /**
     * performLogin passes loginData.username as clientId, and that value is saved as the domain.
     */
    protected fun loginWithSecret(clientId: String?, secret: String?) {
        if (MepClient.isLinked()) {
            accountViewModel.addAccountByAppleJWT(clientId, secret)
        } else {
            saveDomain(clientId)
            authViewModel.loginWithAppleJWT(clientId, secret)
        }
    }

    protected fun loginWithSsoToken(domain: String?, accessToken: String) {
        if (MepClient.isLinked()) {
            accountViewModel.addAccount(domain, "", accessToken)
        } else {
            saveDomain(domain)
            authViewModel.loginWithToken(domain, accessToken)
        }
    }

    /**
     * performLogin passes the password as email. On the unlinked path the request is sent only
     * when both email and the code are non-null, but the domain is saved either way. On the linked
     * path null values are passed through, with false marking an email login.
     */
    protected fun loginWithEmail(
        domain: String?,
        email: String?,
        verificationCode: String?,
        emailAddress: String?,
        useSSOSDK: Boolean
    ) {
        if (MepClient.isLinked()) {
            accountViewModel.addOrReloginAccount(domain, email, verificationCode, false, UiUtils.getDeviceId(context), useSSOSDK, emailAddress, "email")
        } else {
            saveDomain(domain)
            if (email != null && verificationCode != null) {
                authViewModel.loginWithEmail(domain, email, verificationCode, getString(R.string.moxo_client_id), UiUtils.getDeviceId(context), useSSOSDK, emailAddress, "email")
            }
        }
    }

    /**
     * Same shape as loginWithEmail, but keyed by country code, with true passed on the linked path
     * and loginWithPhoneNumber used on the unlinked one.
     */
    protected fun loginWithSms(
        domain: String?,
        countryCode: String?,
        verificationCode: String?,
        emailAddress: String?,
        useSSOSDK: Boolean
    ) {
        if (MepClient.isLinked()) {
            accountViewModel.addOrReloginAccount(domain, countryCode, verificationCode, true, UiUtils.getDeviceId(context), useSSOSDK, emailAddress, "sms")
        } else {
            saveDomain(domain)
            if (countryCode != null && verificationCode != null) {
                authViewModel.loginWithPhoneNumber(domain, countryCode, verificationCode, getString(R.string.moxo_client_id), UiUtils.getDeviceId(context), useSSOSDK, emailAddress, "sms")
            }
        }
    }

    /**
     * performLogin passes the password as userId and emailAddress as authToken.
     */
    protected fun loginWithDirectoryAccount(subDomain: String?, userId: String?, countryCode: String?, authToken: String?) {
        if (MepClient.isLinked()) {
            accountViewModel.addAccountByVerificationCode(subDomain, userId, countryCode, authToken)
        } else {
            saveDomain(subDomain)
            authViewModel.loginWithVerificationCode(subDomain, userId, countryCode, authToken)
        }
    }

    /**
     * An empty domain returns false without any dialog. A linked client whose domain cannot be
     * added gets the already-logged-in dialog and false. An unlinked client skips the second
     * check, so any non-empty domain passes.
     */
    protected fun checkDomainBeforeLogin(domain: String?, cancelListener: DialogInterface.OnClickListener? = null): Boolean {
        if (TextUtils.isEmpty(domain)) {
            Log.w("BaseLoginFragment", "checkDomainBeforeLogin() domain is null")
            return false
        }
        if (MepClient.isLinked() && !accountViewModel.canAddDomain(domain)) {
            Log.i("BaseLoginFragment", "checkDomainBeforeLogin() domain[$domain] is existed")
            showLoggedInDialog(domain, cancelListener)
            return false
        }
        return true
    }

    /**
     * A null member shows the error dialog with code 2081 and a disabled member with code 2000;
     * neither logs in. A pending member is only logged and continues. The login starts only when
     * the domain check passes.
     */
    protected fun verifyMemberBeforeLoginOrAddAccount(member: BizGroupMember?, loginData: LoginData, useSSOSDK: Boolean = false) {
        Log.d("BaseLoginFragment", "verifyMemberBeforeLoginOrAddAccount(), member=$member, loginType=" + loginData.loginType)

        if (member == null) {
            Log.w("BaseLoginFragment", "Group member is null.")
            showErrorDialog(loginData.resolveNextStep(), 2081)
        } else if (member.isDisabled) {
            Log.w("BaseLoginFragment", "Group member is disabled.")
            showErrorDialog(loginData.resolveNextStep(), 2000)
        } else {
            if (member.isPending) {
                Log.i("BaseLoginFragment", "Group member isPending")
            }

            // check domain if exists
            if (checkDomainBeforeLogin(loginData.username)) {
                performLogin(loginData, useSSOSDK)
            }
        }
    }

    /**
     * Subclasses may override this and hideLoading to use their own loading indicator; the
     * observers call only these two methods.
     */
    protected open fun showLoading() {
        ProgressDialogManager.showCancelable(requireContext(), false)
    }

    protected open fun hideLoading() {
        ProgressDialogManager.dismissDialog()
    }

    companion object {
        /**
         * Read again on every access from LinkUtils.isTablet(). It selects the M0 paths in
         * defaultDomain, buildOAuthLoginUri, onUriReceived and showLoggedInDialog.
         */
        val isM0App: Boolean
            get() = LinkUtils.isTablet()
    }
}
