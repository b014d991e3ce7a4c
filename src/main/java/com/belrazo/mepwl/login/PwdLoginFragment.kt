/*
 * Shows a login screen that takes an email address or phone number plus a password, copies those
 * fields into loginData and hands it to performLogin. onCreate reads the arguments (domain, email,
 * phone, SSO option, org id). initViews wires the views, and the group-object observer in
 * bindObservers2 then sets the title, the email/phone switch and the logo and version visibility.
 * Every edit to either field recomputes whether the login button is enabled. A SAML button builds
 * an SSO URI from either the argument option or a view model. A fingerprint button defers to
 * biometricPromptHelper, and the second-factor path opens TwoFAActivity with the pending task from
 * the arguments.
 */
package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.pestdaily.R
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.password.ForgotPasswordActivity
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log
import com.belrazo.binder.ui.util.AndroidUtils
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber as PhoneNumberInfo
import app.resource.LoadResult
import app.resource.LoadResult as Resource
import app.meeting.MeetingLinkUtils
import feature.FeatureToggles
import sso.SsoUtils
import app.util4.AppViewModelFactory
import app.util4.TextValidator
import app.link.PendingTask
import app.model.OrgConfig
import app.model.SsoOption
import app.util5.AvatarHelper
import app.util5.SsoViewModel
import app.util5.BaseDomainSsoViewModel
import app.sync.SessionManager

class PwdLoginFragment : BaseLoginFragment() {
    /**
     * Filled from the arguments in onCreate. The initial email and phone choose the starting side
     * of the email/phone switch, and a non-null mInitialSSOOption overrides the view-model option
     * in every SSO path below, together with mInitialOrgId.
     */
    private var mInitialEmail: String? = null
    private var mInitialPhone: String? = null
    private var mInitialSSOOption: SsoOption? = null
    private var mInitialOrgId: String? = null

    private lateinit var mTitleTv: TextView
    private lateinit var mEmailLayout: TextInputLayout
    private lateinit var mEmailEditText: TextInputEditText
    private lateinit var mPhoneEditView: EditPhoneNumberView
    private lateinit var mPwdLayout: TextInputLayout

    private lateinit var mPwdEditText: TextInputEditText

    private lateinit var mEmailOrPhoneSwitch: EmailPhoneNumberSwitch

    private lateinit var mLoginBtn: Button
    private lateinit var mForgotPwdBtn: Button

    private lateinit var mErrorGroup: Group
    private lateinit var mErrorTv: TextView

    private lateinit var mEmployeeSAMLLoginBtn: Button
    private lateinit var mFingerprintBtn: ImageButton

    private lateinit var mPoweredByLogoIv: ImageView
    private lateinit var mVersionTv: TextView

    /**
     * Scoped to the activity, so it shares state with other fragments of the same activity; read
     * when isM0App is true.
     */
    private val mM0SSOViewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity())[SsoViewModel::class.java]
    }

    /**
     * Called from the ssoOption observer; visibility is recomputed through isSamlLoginEnabled,
     * which reads the view models' current values.
     */
    private fun updateSamlButtonVisibility(option: SsoOption?) {
        mEmployeeSAMLLoginBtn.visibility = if (isSamlLoginEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Also activity-scoped but created through the default factory; its ssoOption LiveData is
     * observed in bindObservers2 and read by defaultSsoOptionType and buildDefaultSsoUri.
     */
    private val ssoViewModel: BaseDomainSsoViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            AppViewModelFactory.getDefault()
        )[BaseDomainSsoViewModel::class.java]
    }

    /**
     * Forwards the state's fields to onMultipleContactsFound, which opens the second-factor
     * screen.
     */
    override fun onLoginDataStateChanged(loginData: LoginData, dataState: Resource<Void?>) {
        onMultipleContactsFound(
            loginData,
            dataState.countryCode,
            dataState.phoneNumber,
            dataState.verificationCode
        )
    }

    /**
     * A received URI may change what the biometric helper reports, so the fingerprint button is
     * re-evaluated after the base handling.
     */
    override fun onUriReceived(uri: Uri) {
        super.onUriReceived(uri)
        updateFingerprintButton()
    }

    /**
     * With SSO enabled, this reads the option from SsoViewModel; otherwise it reads the observed
     * BaseDomainSsoViewModel option. In both cases an option passed in the arguments takes precedence. Type
     * 1 is the value that shows the SAML button.
     */
    private val isSamlLoginEnabled: Boolean
        get() = if (isM0App) ssoOptionType == 1 else defaultSsoOptionType == 1

    /**
     * The argument option wins over the shared SsoViewModel option; the result is compared with 1
     * by isSamlLoginEnabled.
     */
    private val ssoOptionType: Int
        get() = SsoUtils.getSsoType(mInitialSSOOption ?: mM0SSOViewModel.ssoOption)

    /**
     * The username is the current default domain, and the org id is taken from the same source as
     * the SSO option so the two match. A null idpId is passed on as an empty string, and the
     * pending task's URI becomes the target to return to after SSO.
     */
    private fun buildSsoLoginUri(idpId: String?): Uri? {
        val username = defaultDomain
        val orgId = if (mInitialSSOOption != null) mInitialOrgId else mM0SSOViewModel.orgId
        // The typed getParcelable overload exists only from API 33; older releases use the
        // deprecated call with a safe cast, so a value of another type yields null instead of
        // throwing.
        val pendingTask = if (Build.VERSION.SDK_INT < 33) {
            @Suppress("DEPRECATION")
            arguments?.getParcelable<Parcelable>("pending_task") as? PendingTask
        } else {
            arguments?.getParcelable<PendingTask?>(
                "pending_task",
                PendingTask::class.java
            )
        }
        val returnTo = MeetingLinkUtils.getPendingTaskUri(pendingTask)
        return buildSSOLoginUri(username, orgId, idpId ?: "", returnTo)
    }

    private val defaultSsoOptionType: Int
        get() = if (mInitialSSOOption != null)
            SsoUtils.getSsoType(mInitialSSOOption)
        else
            SsoUtils.getSsoType(ssoViewModel.ssoOption.value)

    /**
     * Picks one of three sources: the argument option with its org id; the observed option with
     * the org id from the cached org config; or, when the observed option has no IdP id, a URL
     * string resource. For example, ssoOption.value null gives idpId null, so the resource is
     * read, and an empty resource returns null.
     */
    private fun buildDefaultSsoUri(): Uri? {
        val pendingTask = if (Build.VERSION.SDK_INT < 33) {
            @Suppress("DEPRECATION")
            arguments?.getParcelable<Parcelable>("pending_task") as? PendingTask
        } else {
            arguments?.getParcelable<PendingTask?>(
                "pending_task",
                PendingTask::class.java
            )
        }
        val returnTo = MeetingLinkUtils.getPendingTaskUri(pendingTask)

        return if (mInitialSSOOption != null) {
            buildM1SsoLoginUri(mInitialOrgId, mInitialSSOOption!!.internalIdpId, returnTo)
        } else {
            val idpId = ssoViewModel.ssoOption.value?.internalIdpId
            if (idpId.isNullOrEmpty()) {
                val url = getString(R.string.moxo_sso_url)
                if (url.isNotEmpty()) {
                    Uri.parse(url)
                } else {
                    null
                }
            } else {
                buildM1SsoLoginUri(
                    SessionManager.getInstance().messageCache.orgConfig.orgId,
                    idpId,
                    returnTo
                )
            }
        }
    }

    /**
     * Only reads arguments here; the views do not exist yet, so the values are applied later in
     * initViews and updateTitleAndControls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (arguments)?.let {
            // A domain argument replaces loginData.username; without one the username keeps
            // whatever the base class holds.
            it.getString("domain")?.let { domain ->
                loginData.username = domain
            }
            mInitialEmail = it.getString("email")
            mInitialPhone = it.getString("phone")
            mInitialSSOOption = if (Build.VERSION.SDK_INT < 33) {
                @Suppress("DEPRECATION")
                it.getParcelable<Parcelable>("sso_option") as? SsoOption
            } else {
                it.getParcelable(
                    "sso_option",
                    SsoOption::class.java
                )
            }
            mInitialOrgId = it.getString("org_id")
        }

        Log.d(
            "PwdLoginFragment",
            "Initial domain=${loginData.username}, " +
                    "email=$mInitialEmail, phone=$mInitialPhone, " +
                    "ssoOption=$mInitialSSOOption, orgId=$mInitialOrgId"
        )
    }


    /**
     * Biometric availability is rechecked every time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()

        updateFingerprintButton()
    }

    /**
     * The insets listener sits on the activity's decor view, which outlives this fragment's view,
     * so it is cleared before the app bar and root layout it pads are destroyed.
     */
    override fun onDestroyView() {
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
        super.onDestroyView()
    }

    /**
     * Empty fields are not written, so a later restore leaves those fields as initViews set them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        mEmailEditText.text.toString().let {
            if (it.isNotEmpty()) {
                outState.putString("email", it)
            }
        }

        mPwdEditText.text.toString().let {
            if (it.isNotEmpty()) {
                outState.putString("pwd", it)
            }
        }

    }

    /**
     * initViews must run first, because it assigns the lateinit views that the restore below and
     * the group-object observer write to. Saved text is set after initViews, so it overrides the
     * initial email from the arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews(view)

        // Set the domain
        authViewModel.fetchGroupObject(defaultDomain)

        if (savedInstanceState != null) {
            savedInstanceState.getString("email")?.let {
                mEmailEditText.setText(it)
            }

            savedInstanceState.getString("pwd")?.let {
                mPwdEditText.setText(it)
            }

        }
    }

    /**
     * Receives null when loading the group object fails; then phone sign-in is off and the
     * password toggle is on. The switch side is chosen in priority order: an initial email selects
     * email, else an initial phone selects phone, else isPhoneSignUpAvailable decides. For
     * example, with no initial values and phone sign-up available, phone is selected. When
     * isPhoneNumberSignUpEnabled is false, the switch is hidden and forced to email.
     */
    private fun updateTitleAndControls(orgConfig: OrgConfig?) {
        var br = false
        var bu = false
        if (orgConfig != null) {
            br = orgConfig.isPhoneNumberSignUpEnabled
            bu = orgConfig.isPhoneSignUpAvailable

        }
        val bv = (orgConfig == null) || orgConfig.isPasswordShowButtonEnabled

        // Update title
        mTitleTv.text = getString(R.string.Log_in_to_x, orgConfig?.brandName)

        // Email or Phone number
        if (br) {
            mEmailOrPhoneSwitch.visibility = View.VISIBLE
            if (!TextUtils.isEmpty(mInitialEmail)) {
                mEmailOrPhoneSwitch.isPhoneSelected = false
            } else if (!TextUtils.isEmpty(mInitialPhone)) {
                mEmailOrPhoneSwitch.isPhoneSelected = true
            } else {
                mEmailOrPhoneSwitch.isPhoneSelected = bu
            }
        } else {
            mEmailOrPhoneSwitch.isPhoneSelected = false
            mEmailOrPhoneSwitch.visibility = View.GONE
        }

        // Password Visibility toggle
        mPwdLayout.isPasswordVisibilityToggleEnabled = bv

        // Freemium orgs hide both the powered-by logo and the version line. Otherwise the logo
        // follows the feature toggle and the version becomes visible, undoing the GONE set in
        // initViews.
        val bw = orgConfig?.isFreemium ?: false
        var showBelrazoLogo =
            !FeatureToggles.get().isEnabled(R.bool.hide_belrazo_logo) && !bw
        mPoweredByLogoIv.visibility = if (showBelrazoLogo) View.VISIBLE else View.GONE
        mVersionTv.visibility = if (bw) View.GONE else View.VISIBLE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_pwd_login, container, false)
    }

    /**
     * Assigns every lateinit view field; it runs from onViewCreated before any observer can fire.
     */
    private fun initViews(root: View) {
        val toolbar = root.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v -> this.onNavigationClick(v) }

        mTitleTv = root.findViewById(R.id.login_title)

        mEmailLayout = root.findViewById(R.id.layout_email_login)
        mEmailEditText = root.findViewById(R.id.login_email)
        mPwdLayout = root.findViewById(R.id.input_password)
        mPwdEditText = root.findViewById(R.id.login_password)
        mPhoneEditView = root.findViewById(R.id.phone_number_view_login)
        mEmailOrPhoneSwitch = root.findViewById(R.id.switch_email_or_phone)
        mForgotPwdBtn = root.findViewById(R.id.text_forget_password)
        mLoginBtn = root.findViewById(R.id.login_button)
        mErrorGroup = root.findViewById(R.id.group_error_msg)
        mErrorTv = root.findViewById(R.id.text_error_msg)
        mEmployeeSAMLLoginBtn = root.findViewById(R.id.btn_employee_smal_login)
        mFingerprintBtn = root.findViewById(R.id.btn_fingerprint_login)
        mPoweredByLogoIv = root.findViewById(R.id.iv_powered_by_logo)
        mVersionTv = root.findViewById(R.id.tv_version)

        mEmailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        mEmailEditText.setOnEditorActionListener { v, actionId, event ->
            this.onEmailEditorAction(
                v,
                actionId,
                event
            )
        }
        // Each edit rechecks the login button against the side the switch currently shows and
        // hides any earlier error message.
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateLoginButtonState(mEmailOrPhoneSwitch.isPhoneSelected)
                mErrorGroup.visibility = View.GONE
            }
        })
        // Setting the text fires the watcher above, so the button state is computed for the
        // initial email at once.
        mInitialEmail?.let {
            mEmailEditText.setText(it)
        }

        mPwdEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        mPwdEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateLoginButtonState(mEmailOrPhoneSwitch.isPhoneSelected)
                mErrorGroup.visibility = View.GONE
            }
        })
        mPwdEditText.setOnEditorActionListener { v, actionId, event ->
            onPasswordEditorAction(
                v,
                actionId,
                event
            )
        }

        // The phone view gets the parent fragment manager, and each number change rechecks the
        // login button through onPhoneNumberChanged.
        mPhoneEditView.setFragmentManager(parentFragmentManager)
        mPhoneEditView.setPhoneNumberWatcher { this.onPhoneNumberChanged(it) }

        mInitialPhone?.let {
            mPhoneEditView.setE164PhoneNumber(it)
        }

        // A click flips the switch; the selected listener then swaps the visible input and
        // rechecks the button.
        mEmailOrPhoneSwitch.setOnClickListener { v -> this.onEmailOrPhoneSwitchClick(v) }
        mEmailOrPhoneSwitch.setOnSelectedListener { isPhone ->
            this.onEmailOrPhoneSwitched(
                isPhone
            )
        }

        mForgotPwdBtn.setOnClickListener { v -> this.onForgotPasswordClick(v) }

        mLoginBtn.setOnClickListener { v -> this.onLoginClick(v) }

        // Sets only the initial visibility; the ssoOption observer updates it later.
        mEmployeeSAMLLoginBtn.visibility = if (isSamlLoginEnabled) View.VISIBLE else View.GONE
        mEmployeeSAMLLoginBtn.setOnClickListener { v -> this.onSamlLoginClick(v) }

        mFingerprintBtn.setOnClickListener { v -> this.onFingerprintClick(v) }
        updateFingerprintButton()

        // Freemium state is unknown at this point, so only the feature toggle decides;
        // updateTitleAndControls refines this once the org config arrives.
        var showBelrazoLogo = !FeatureToggles.get().isEnabled(R.bool.hide_belrazo_logo)
        mPoweredByLogoIv.visibility = if (showBelrazoLogo) View.VISIBLE else View.GONE
        mPoweredByLogoIv.setOnClickListener { v -> this.onPoweredByLogoClick(v) }

        // The version text is built now but stays hidden until updateTitleAndControls shows it for
        // orgs that are not freemium.
        mVersionTv.text = AndroidUtils.getAppVersionName(requireContext(), "8.18.5") +
                " (" + AndroidUtils.getBuildNumber(requireContext()) + ")"
        mVersionTv.visibility = View.GONE

        // Pad the app bar and the content by the system bar and IME insets
        val layoutRoot = root.findViewById<ViewGroup>(R.id.layout_root)
        val appBar = root.findViewById<AppBarLayout>(R.id.appbar_layout)
        // Removed again in onDestroyView.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView)
        { v, insets ->
            this.applyWindowInsets(
                appBar,
                layoutRoot,
                v,
                insets
            )
        }
    }

    /**
     * Only one input is visible at a time, and the login button is re-evaluated against the newly
     * shown one.
     */
    private fun onEmailOrPhoneSwitched(isOnPhoneNumber: Boolean) {
        if (isOnPhoneNumber) {
            mEmailLayout.visibility = View.GONE
            mPhoneEditView.visibility = View.VISIBLE
        } else {
            mEmailLayout.visibility = View.VISIBLE
            mPhoneEditView.visibility = View.GONE
        }
        mPwdEditText.clearFocus()
        updateLoginButtonState(isOnPhoneNumber)
    }

    /**
     * An option passed in the arguments takes priority, and the app-type branch below is skipped.
     */
    private fun onSamlLoginClick(v: View) {
        mInitialSSOOption?.let { ssoOption ->
            val ssoIdpId = ssoOption.internalIdpId
            showSamlSsoWebPage(buildSsoLoginUri(ssoIdpId))
            return
        }

        val uri: Uri? = if (isM0App) {
            val ssoIdpId = mM0SSOViewModel.ssoOption.internalIdpId
            buildSsoLoginUri(ssoIdpId)
        } else {
            buildDefaultSsoUri()
        }
        showSamlSsoWebPage(uri)
    }

    /**
     * Selects phone when the email input is showing and email otherwise, so each click toggles the
     * side.
     */
    private fun onEmailOrPhoneSwitchClick(v: View) {
        mEmailOrPhoneSwitch.isPhoneSelected = mEmailLayout.isShown

    }

    private fun onForgotPasswordClick(v: View) {
        openForgotPassword()
    }

    private fun onLoginClick(v: View) {
        login()
    }

    /**
     * Biometric login uses the default domain, not the typed email or phone.
     */
    private fun onFingerprintClick(v: View) {
        biometricPromptHelper.performFingerprint2(requireActivity(), defaultDomain, PendingLoginCallback(true, false, null))
    }

    private fun onPoweredByLogoClick(v: View) {
        AvatarHelper.openBrowser(requireContext(), false)
    }

    /**
     * The toolbar's navigation icon acts like system Back; a null host activity makes it do
     * nothing.
     */
    private fun onNavigationClick(v: View) {
        hostActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * Returning false leaves the IME's Next action to the default handling.
     */
    private fun onEmailEditorAction(
        textView: TextView,
        actionId: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        return false
    }

    /**
     * Done starts a login; returning false still lets the default Done handling run.
     */
    private fun onPasswordEditorAction(
        textView: TextView,
        actionId: Int,
        keyEvent: KeyEvent?
    ): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            login()
        }
        return false
    }

    /**
     * Any phone change rechecks the button using the phone rules.
     */
    private fun onPhoneNumberChanged(numberInfo: PhoneNumberInfo) {
        updateLoginButtonState(true)
    }

    /**
     * Two error codes open prompt dialogs 1 and 2 instead of the inline message. Every other code
     * shows the inline error group. loginType 200 selects phone wording: for example, 2000 with
     * loginType 200 shows the inactive-phone-number message. Unlisted codes fall back to the
     * incorrect-credentials text.
     */
    override fun showErrorDialog(loginType: Int, error: Int) {
        if (error == 80000) {
            showPromptDialog(1)
        } else if (error == 80010) {
            showPromptDialog(2)
        } else {
            val isOnPhone = loginType == 200
            mErrorGroup.visibility = View.VISIBLE
            when (error) {
                2010 -> mErrorTv.text = resources.getString(R.string.Msg_org_expired)

                2000 -> mErrorTv.text = resources.getString(
                    if (isOnPhone) R.string.The_account_associated_with_this_phone_number_is_no_longer_active
                    else R.string.The_account_associated_with_this_email_address_is_no_longer_active
                )

                403 -> mErrorTv.text = getString(R.string.Access_denied)

                2083 -> mErrorTv.text = resources.getString(
                    R.string.invalid_account_type_for_this_app_please_contact_your_administrator
                )

                2080 -> mErrorTv.text =
                    getString(R.string.The_account_has_been_locked_please_try_again_later)

                else -> mErrorTv.text = resources.getString(
                    if (isOnPhone) R.string.Incorrect_phone_number_or_password
                    else R.string.Incorrect_Email_Or_Password
                )
            }
        }
    }

    /**
     * Read from the view model's current group object; login() uses the phone number only when
     * this is true and the switch shows phone.
     */
    private val isEmailOrPhoneSwitchOnPhone: Boolean
        get() = authViewModel.currentGroupObject.isPhoneNumberSignUpEnabled

    private val isPhoneNumberPrimary: Boolean
        get() = authViewModel.currentGroupObject.isPhoneSignUpAvailable

    /**
     * When offline, checkNetworkWithRetry receives this method as its retry action, and the
     * current attempt stops without sending anything.
     */
    private fun login() {
        val connected = AndroidUtils.checkNetworkWithRetry(
            context
        ) { login() }

        if (!connected) {
            return
        }


        AndroidUtils.hideSoftKeyboard2(hostActivity, view)

        loginData.loginType = 100
        loginData.username = this.defaultDomain
        loginData.verificationCode = mPwdEditText.text.toString().trim()

        // The phone path needs both the org setting and the switch on phone. Each branch nulls the
        // other branch's field, so values from an earlier attempt on the other side are not sent.
        if (isEmailOrPhoneSwitchOnPhone && mEmailOrPhoneSwitch.isPhoneSelected) {
            loginData.countryCode = mPhoneEditView.e164Number
            loginData.password = null
        } else {
            loginData.password = mEmailEditText.text.toString().trim()
            loginData.countryCode = null
        }

        performLogin(loginData)
    }

    private fun updateFingerprintButton() {
        mFingerprintBtn.visibility =
            if (biometricPromptHelper.isAvailable) View.VISIBLE else View.GONE
    }

    private fun updateLoginButtonState(isOnPhoneNumber: Boolean) {
        val passwd = mPwdEditText.text.toString().trim()
        val emptyPassword = passwd.isNotEmpty()

        if (isOnPhoneNumber) {
            mLoginBtn.isEnabled = mPhoneEditView.isValidNumber && emptyPassword
        } else {
            val email = mEmailEditText.text.toString().trim()
            mLoginBtn.isEnabled = TextValidator.isEmail(email) && emptyPassword
        }
    }

    /**
     * The top inset pads the app bar so it clears the status bar. The bottom inset, taken from the
     * union of system bars and IME, pads the root so content sits above the keyboard. The insets
     * are returned unconsumed, so child views still receive them.
     */
    private fun applyWindowInsets(
        appbarLayout: AppBarLayout,
        layoutRoot: ViewGroup,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val insetsTypeMask =
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        val bars = insets.getInsets(insetsTypeMask)
        appbarLayout.setPadding(
            appbarLayout.paddingLeft,
            bars.top,
            appbarLayout.paddingRight,
            appbarLayout.paddingBottom
        )
        layoutRoot.setPadding(
            layoutRoot.paddingLeft,
            layoutRoot.paddingTop,
            layoutRoot.paddingRight,
            bars.bottom
        )
        return insets
    }

    private fun openForgotPassword() {
        val intent = ForgotPasswordActivity.createIntent(hostActivity, this.defaultDomain)
        startActivity(intent)
    }

    override fun defaultTitle(): String {
        return "PwdLoginFragment"
    }

    /**
     * Loading and other states leave the UI unchanged. COMPLETED passes the org config on, and
     * FAILED passes null so the defaults in updateTitleAndControls apply.
     */
    override fun bindObservers2() {
        super.bindObservers2()

        authViewModel.groupObjectLiveDataValue.observe(viewLifecycleOwner) { b: LoadResult<*> ->
            when (val state = b.state) {
                LoadResult.LoadState.COMPLETED ->
                    updateTitleAndControls(b.data as OrgConfig?)

                LoadResult.LoadState.FAILED ->
                    updateTitleAndControls(null)

                else -> {
                    //ignore
                }
            }

        }

        ssoViewModel.ssoOption.observe(viewLifecycleOwner) { option: SsoOption? ->
            updateSamlButtonVisibility(
                option
            )
        }
    }

    /**
     * The pending task from the arguments is reset to unhandled before it goes to TwoFAActivity. A
     * null userId throws at the !! below.
     */
    override fun onMultipleContactsFound(
        loginData: LoginData,
        userId: String?,
        email: String?,
        phoneNumber: String?
    ) {
        val pendingTask = if (Build.VERSION.SDK_INT < 33) {
            @Suppress("DEPRECATION")
            arguments?.getParcelable<Parcelable>("pending_task") as? PendingTask
        } else {
            arguments?.getParcelable<PendingTask?>(
                "pending_task",
                PendingTask::class.java
            )
        }
        pendingTask?.let {
            it.isHandled = false
        }
        val intent = TwoFAActivity.createIntent(
            requireContext(),
            loginData,
            userId!!,
            email,
            phoneNumber,
            pendingTask
        )
        // The extras carry the base class's isProcessing flag and the org's isPhoneSignUpAvailable
        // value.
        intent.putExtra("login_by_biometric", isProcessing)
        intent.putExtra("is_phone_number_primary", isPhoneNumberPrimary)
        startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): PwdLoginFragment {
            val fragment = PwdLoginFragment()
            val fragmentArgs = Bundle()
            // A null or empty bundle still yields non-null, empty arguments, so the arguments?.let
            // block in onCreate always runs.
            if (args != null && !args.isEmpty) {
                fragmentArgs.putAll(args)
            }
            fragment.arguments = fragmentArgs
            return fragment
        }
    }
}
