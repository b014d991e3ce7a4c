/*
 * Shows a login screen for one organization that takes an email address or, when the org config
 * enables phone sign-up, a phone number, and requests a verification code for it. onCreate reads
 * the domain and prefill values from the arguments, bindViews wires the widgets, and onViewCreated
 * asks authViewModel to fetch the org config. The observers set up in bindObservers2 feed that
 * config into the title, the email/phone switch and the SSO buttons, and feed verification results
 * into loading, member verification or error display. submitLogin fills the shared loginData
 * before the request, and later callbacks read loginData back to build messages and to hand it to
 * the verification screen.
 */
package com.belrazo.mepwl.login

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.annotation.MainThread
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log

import app.resource.LoadResult
import app.resource.LoadResult as Resource
import app.util4.TextValidator
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber as PhoneNumberInfo
import sso.SsoUtils

import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.OrgConfig
import app.model.SsoOption

class SingleOrgLoginFragment : BaseLoginFragment() {
    private lateinit var mTitleTv: TextView
    private lateinit var mEmailLayout: TextInputLayout
    private lateinit var mEmailEditText: TextInputEditText
    private lateinit var mPhoneEditView: EditPhoneNumberView
    private lateinit var mEmailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var mLoginBtn: Button
    private lateinit var mErrorTv: TextView
    private lateinit var mErrorGroup: Group

    private lateinit var mGoogleLoginBtn: Button
    private lateinit var mAppleLoginBtn: Button
    private lateinit var mSSODivider: View
    private lateinit var mAlertLayout: View

    /**
     * Taken from the arguments in onCreate and written into the inputs by bindViews, so they only
     * apply once the views exist.
     */
    private var prefillEmail: String? = null
    private var prefillPhone: String? = null

    override fun defaultTitle(): String = TAG

    /**
     * Only a non-empty email is saved. onViewCreated restores it after bindViews has applied
     * prefillEmail, so the text the user typed wins over the argument prefill.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val email = if (::mEmailEditText.isInitialized) mEmailEditText.text.toString() else ""
        if (email.isNotEmpty()) {
            outState.putString("email", email)
        }
    }

    /**
     * The insets listener sits on the activity's decor view, which outlives this view. Clearing it
     * stops the listener from padding a destroyed root layout.
     */
    override fun onDestroyView() {
        activity?.window?.decorView?.let {
            ViewCompat.setOnApplyWindowInsetsListener(it, null)
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        authViewModel.fetchGroupObject(defaultDomain)

        savedInstanceState?.getString("email")?.let { email ->
            mEmailEditText.setText(email)
        }
    }

    /**
     * A "domain" argument goes into loginData.username here, but submitLogin later overwrites
     * username with defaultDomain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            args.getString("domain")?.let {
                loginData.username = it
            }
            prefillEmail = args.getString("email")
            prefillPhone = args.getString("phone")
        }

        Log.d(
            TAG,
            "Initial domain=${loginData.username}, email=$prefillEmail, phone=$prefillPhone"
        )
    }

    /**
     * The order of steps matters. Every lateinit view is assigned before any listener or prefill
     * can fire. The email TextWatcher reads mEmailOrPhoneSwitch and mErrorGroup, so the setText at
     * the prefill step depends on both being bound first.
     */
    private fun bindViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackClick(it)
        }

        mTitleTv = view.findViewById(R.id.login_title)
        mEmailLayout = view.findViewById(R.id.layout_email_login)
        mEmailEditText = view.findViewById(R.id.login_email)
        mPhoneEditView = view.findViewById(R.id.phone_number_view_login)
        mEmailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)
        mLoginBtn = view.findViewById(R.id.btn_login)
        mErrorGroup = view.findViewById(R.id.group_error_msg)
        mErrorTv = view.findViewById(R.id.text_error_msg)

        mGoogleLoginBtn = view.findViewById(R.id.btn_log_in_with_google)
        mAppleLoginBtn = view.findViewById(R.id.btn_log_in_with_apple)
        mSSODivider = view.findViewById(R.id.divider_sso)

        mAlertLayout = view.findViewById(R.id.layout_alert)

        // Email
        mEmailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        // onEditorAction returns false, so the default IME_ACTION_NEXT handling (moving focus)
        // still runs.
        mEmailEditText.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButton(mEmailOrPhoneSwitch.isPhoneSelected)
                mErrorGroup.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        prefillEmail?.let {
            mEmailEditText.setText(it)
        }

        // Phone number
        mPhoneEditView.setFragmentManager(parentFragmentManager)
        mPhoneEditView.setPhoneNumberWatcher {
            onPhoneNumberChanged(it)
        }
        prefillPhone?.let {
            mPhoneEditView.setE164PhoneNumber(it)
        }

        mEmailOrPhoneSwitch.setOnClickListener { onSwitchClick(it) }
        mEmailOrPhoneSwitch.setOnSelectedListener {
            updateLoginMode(it)
        }

        mLoginBtn.setOnClickListener { onLoginClick(it) }

        // Login with password instead
        val tvPwdHint = view.findViewById<TextView>(R.id.tv_pwd_log_in_hint)
        val start = getString(R.string.We_ll_email_you_a_magic_code_for_password_free_log_in_Or_you_can)
        val ssoText = getString(R.string.log_in_with_password_instead)
        // The span runs from start.length to the end, so it covers the joining space and the link
        // text. For example, if start is "ab", text is "ab xyz" with length 6, and indices 2 to 6
        // become clickable.
        val text = SpannableString("$start $ssoText")
        val clickSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // Switching to password login only happens when the host implements LoginHost. It
                // passes the same arguments and the resolved title.
                hostActivity?.let {
                    if (it is LoginHost) {
                        it.showPwdLoginFragment(arguments, resolveTitle())
                    }
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        text.setSpan(clickSpan, start.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        tvPwdHint.text = text
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        tvPwdHint.movementMethod = LinkMovementMethod.getInstance()

        mGoogleLoginBtn.setOnClickListener { openGoogleLogin(it) }
        mAppleLoginBtn.setOnClickListener { openAppleLogin(it) }

        // At this point currentGroupObject may still hold the config from before the fetch.
        // showOrgInfo calls this again once the fetched config arrives.
        updateSsoButtons()
        updateAlertVisibility()

        // Manage system bar and IME insets
        val rootView = view.findViewById<ViewGroup>(R.id.layout_root)
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { v, insets ->
            applyImeInsets(rootView, v, insets)
        }
    }

    /**
     * true means phone mode: the email layout is hidden and the phone input is shown. The button's
     * enabled state is then recomputed for the new mode.
     */
    private fun updateLoginMode(emailOrPhoneSwitch: Boolean) {
        if (emailOrPhoneSwitch) {
            mEmailLayout.visibility = View.GONE
            mPhoneEditView.visibility = View.VISIBLE
        } else {
            mEmailLayout.visibility = View.VISIBLE
            mPhoneEditView.visibility = View.GONE
        }

        updateLoginButton(emailOrPhoneSwitch)
    }

    private fun openGoogleLogin(view: View?) {
        // The Google and Apple handlers differ only in the value passed to buildOAuthLoginUri, 500
        // here and 600 for Apple. The resulting URI is opened through UiUtils.openUri.
        val uri = buildOAuthLoginUri(500)
        Log.d(TAG, "Open google login url: $uri")
        UiUtils.openUri(requireContext(), uri)
    }

    private fun openAppleLogin(view: View?) {
        val uri = buildOAuthLoginUri(600)
        Log.d(TAG, "Open apple login url: $uri")
        UiUtils.openUri(requireContext(), uri)
    }

    /**
     * Asking for systemBars or ime in one call returns, per side, the larger of the two insets. So
     * the bottom padding follows the keyboard while it is open and the navigation bar otherwise.
     * The insets are returned unconsumed.
     */
    private fun applyImeInsets(
        v: ViewGroup,
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val imeInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.ime()
        )
        v.updatePadding(
            top = imeInsets.top,
            bottom = imeInsets.bottom
        )
        return insets
    }

    @MainThread
    private fun showOrgInfo(orgConfig: OrgConfig?) {
        // When orgConfig is null, such as after a failed fetch, the null brand name is passed
        // straight into the format string.
        mTitleTv.text = getString(R.string.Log_in_to_x, orgConfig?.brandName)

        val isSsoEnabled = orgConfig?.isPhoneNumberSignUpEnabled ?: false
        // Phone mode is reset and the switch hidden once org info arrives unless the org config
        // enables phone sign-up.
        if (!isSsoEnabled) {
            mEmailOrPhoneSwitch.isPhoneSelected = false
        }
        mEmailOrPhoneSwitch.visibility = if (isSsoEnabled) View.VISIBLE else View.GONE

        updateSsoButtons()
    }

    /**
     * If the network check fails, nothing is sent. The lambda lets the check call retrySubmit,
     * which runs this method again.
     */
    private fun submitLogin() {
        if (!AndroidUtils.checkNetworkWithRetry(context) { retrySubmit() }) {
            return
        }

        // Hide the soft keyboard if needed
        AndroidUtils.hideSoftKeyboard2(hostActivity, view)

        // The loginType/username
        loginData.loginType = 400
        loginData.username = defaultDomain

        var phoneNumber: String? = null
        var password: String? = null
        // Phone login needs both the org flag checked by isSsoEnabled and the phone side of the
        // switch. Otherwise the email path is used even if the switch was left on phone.
        val isLoginWithPhone = (isSsoEnabled() && mEmailOrPhoneSwitch.isPhoneSelected)
        if (isLoginWithPhone) {
            // In phone mode, the E.164 number is stored in loginData.countryCode and password is
            // cleared. The email path instead stores the trimmed email in loginData.password.
            // showErrorDialog later formats some messages with that value.
            phoneNumber = mPhoneEditView.e164Number
            loginData.countryCode = phoneNumber
            loginData.password = null
            loginData.pin = "sms"
        } else {
            password = mEmailEditText.text.toString().trim()
            loginData.password = password
            loginData.countryCode = null
            loginData.pin = "email"
        }

        // Login
        authViewModel.requestEmailVerificationCode(defaultDomain, null, password, phoneNumber, !password.isNullOrEmpty())
    }

    /**
     * Unknown codes fall back to the generic title and message with an OK button. Code 3000 only
     * gets the no-connection text while the device is offline. With a connection, 3000 shows the
     * generic dialog. The button has no listener, so it just dismisses.
     */
    private fun showVerificationErrorDialog(statusCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        var buttonRes = R.string.OK
        var messageRes = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var titleRes = R.string.Something_went_wrong
        if (statusCode == 413) {
            titleRes = R.string.Too_Many_Requests
            messageRes = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
            buttonRes = R.string.Dismiss
        } else if (statusCode == 429) {
            titleRes = R.string.Too_many_attempts
            messageRes = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
            buttonRes = R.string.Dismiss
        } else if (statusCode == 3000 &&
            !AndroidUtils.isNetworkConnected(hostActivity)
        ) {
            messageRes = R.string.Please_try_again_once_you_have_a_network_connection
            titleRes = R.string.No_Internet_Connection
        }

        builder.setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(buttonRes, null)

        builder.show()
    }

    /**
     * On API 33 and later, the typed getParcelable overload is used. Older versions use the
     * untyped call with a safe cast, so a value of another type becomes null. The alert shows only
     * when use_saml_sso is true and getSsoType returns 0. For example, use_saml_sso true with type
     * 0 shows it, while true with type 1 hides it.
     */
    private fun updateAlertVisibility() {
        val ssoOption = arguments?.let { intent ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelable(
                    "sso_option",
                    SsoOption::class.java
                )
            } else {
                intent.getParcelable<Parcelable>("sso_option") as? SsoOption
            }
        }
        val ssoFlag = SsoUtils.getSsoType(ssoOption)
        val useSamlSso = arguments?.getBoolean("use_saml_sso") ?: false
        mAlertLayout.visibility =
            if (!useSamlSso || ssoFlag != 0) View.GONE else View.VISIBLE
    }

    /**
     * This is called from the email TextWatcher with the switch's current state. Typing in the
     * email field while phone is selected therefore re-checks the phone number, not the email.
     */
    private fun updateLoginButton(isPhoneBtnSelected: Boolean) {
        if (isPhoneBtnSelected) {
            mLoginBtn.isEnabled = mPhoneEditView.isValidNumber
        } else {
            // The email is trimmed before validation, and submitLogin sends the trimmed text.
            val email = mEmailEditText.text.toString().trim()
            mLoginBtn.isEnabled = TextValidator.isEmail(email)
        }
    }

    /**
     * Flags that are null count as disabled because of the == true comparison. The divider checks
     * isShown, which also depends on the ancestors' visibility and not only on each button's own
     * visibility.
     */
    private fun updateSsoButtons() {
        mGoogleLoginBtn.visibility =
            if (authViewModel.currentGroupObject.isGoogleSignInEnabled == true) View.VISIBLE else View.GONE
        mAppleLoginBtn.visibility =
            if (authViewModel.currentGroupObject.isAppleSignInEnabled == true) View.VISIBLE else View.GONE
        mSSODivider.visibility =
            if (mGoogleLoginBtn.isShown || mAppleLoginBtn.isShown) View.VISIBLE else View.GONE
    }

    /**
     * The log text says the request succeeded, and the host is then told to open the verification
     * screen with the current loginData. Request code 100 is written into this fragment's own
     * arguments bundle before it is passed on. handleResult checks for the same code.
     */
    override fun onLoginDataStateChanged(loginData: LoginData, dataState: Resource<Void?>) {
        Log.d(TAG, "onRequestVerificationCodeSuccess()")

        hostActivity?.let {
            if (it is LoginHost) {
                val args = arguments
                args?.putInt("arg_request_code", 100)
                it.showVerifyVerificationCodeFragment(args, 600, loginData, null)
            }
        }
    }

    /**
     * An error comes back only for request code 100 with result 200 and a non-null bundle. Its
     * error_code is shown as subRetCode, with retCode set to 0.
     */
    override fun handleResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        if (requestCode == 100 && resultCode == 200 && data != null) {
            showErrorDialog(0, data.getInt("error_code"))
        }
    }

    override fun onOperationStateChanged(operationState: AccountEvent, account: AccountEntity) {
        onLoginSuccess(loginData)
    }

    /**
     * The two codes that open prompt dialogs return before the inline error views are touched.
     * Every other code hides the SAML alert and shows the error group. Only subRetCode picks the
     * message, and retCode is not read here.
     */
    override fun showErrorDialog(retCode: Int, subRetCode: Int) {
        when (subRetCode) {
            80000 -> {
                showPromptDialog(1)
                return
            }
            80010 -> {
                showPromptDialog(2)
                return
            }
        }

        mAlertLayout.visibility = View.GONE
        mErrorGroup.visibility = View.VISIBLE
        mErrorTv.text = when (subRetCode) {
            403 -> {
                getString(R.string.Access_denied)
            }

            2000 -> {
                // loginData.password holds the email entered on the email path, so it names the
                // account in messages 2000 and 2081. On the phone path it is null.
                getString(R.string.The_account_associated_with_X_is_no_longer_active, loginData?.password)
            }

            2010 -> {
                resources.getString(R.string.Msg_org_expired)
            }

            // Invalid account for this application
            2083 -> {
                resources.getString(R.string.invalid_account_type_for_this_app_please_contact_your_administrator)
            }
            2080 -> {
                getString(R.string.The_account_has_been_locked_please_try_again_later)
            }
            2081 -> {
                getString(R.string.There_isnot_an_account_tied_to_X, loginData?.password)
            }
            else -> getString(R.string.Something_went_wrong)
        }
    }

    override fun onStatusChanged(status: Int) {
        showVerificationErrorDialog(status)
    }

    /**
     * Only COMPLETED and FAILED update the screen. FAILED calls showOrgInfo with null, which hides
     * the switch, and the remaining states are ignored.
     */
    private fun handleDomainState(domainState: LoadResult<OrgConfig>) {
        when (domainState.state) {
            LoadResult.LoadState.COMPLETED -> {
                val orgConfig = domainState.data
                showOrgInfo(orgConfig)
            }
            LoadResult.LoadState.FAILED -> {
                showOrgInfo(null)
            }
            else -> {}
        }
    }

    /**
     * Every state except REQUESTING hides the loading indicator. A failure passes
     * loginData.resolveNextStep() as retCode and the operation's error code as subRetCode.
     */
    private fun handleOperationState(operationState: LoadResult<BizGroupMember>) {
        when (operationState.state) {
            LoadResult.LoadState.REQUESTING -> {
                showLoading()
            }

            LoadResult.LoadState.COMPLETED -> {
                hideLoading()

                verifyMemberBeforeLoginOrAddAccount(
                    operationState.data,
                    loginData
                )
            }

            LoadResult.LoadState.FAILED -> {
                hideLoading()
                showErrorDialog(loginData.resolveNextStep(), operationState.errorCode)
            }
            else -> {
                hideLoading()
            }
        }
    }

    /**
     * Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the handlers
     * only run while the lateinit views are bound.
     */
    override fun bindObservers2() {
        super.bindObservers2()

        // The status of loading domain
        authViewModel.groupObjectLiveDataValue.observe(viewLifecycleOwner) {
            handleDomainState(it)
        }

        // The status of operation
        authViewModel.verificationResultValue.observe(viewLifecycleOwner) {
            handleOperationState(it)
        }
    }

    private fun retrySubmit() {
        submitLogin()
    }

    private fun onBackClick(view: View) {
        // Back is routed through onBackPressedDispatcher so registered back callbacks run. If the
        // host is not a ComponentActivity, nothing happens.
        val activity = hostActivity as? ComponentActivity
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * This returns the org's phone sign-up flag, treating null as false. submitLogin uses it to
     * decide whether phone login is allowed.
     */
    private fun isSsoEnabled(): Boolean {
        return authViewModel.currentGroupObject.isPhoneNumberSignUpEnabled == true
    }

    private fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return false
    }

    private fun onPhoneNumberChanged(phoneInfo: PhoneNumberInfo) {
        updateLoginButton(true)
    }

    private fun onSwitchClick(v: View) {
        // This toggles the mode based on which input is showing: if the email layout is on screen,
        // phone gets selected, and otherwise email does.
        mEmailOrPhoneSwitch.isPhoneSelected = mEmailLayout.isShown
    }

    private fun onLoginClick(v: View) {
        submitLogin()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_single_org_login, container, false)
    }

    companion object {
        private const val TAG = "SingleOrgLoginFragment"

        @JvmStatic
        fun newInstance(args: Bundle?): SingleOrgLoginFragment {
            val fragment =
                SingleOrgLoginFragment()
            val arg = Bundle()

            if (args != null && !args.isEmpty) {
                arg.putAll(args)
            }
            fragment.setArguments(arg)
            return fragment
        }
    }
}
