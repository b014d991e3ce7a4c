/*
 * Shows a sign-in screen where the user enters an email or a phone number, with further buttons
 * for Google, Apple, SSO and password login. setupViews binds every view and listener once the
 * view exists, and updateLoginButton enables the login button only while the visible field holds a
 * valid value. submitLogin writes the user's choice into the shared loginData and asks
 * authViewModel for a verification code. Results arrive through the observers registered in
 * bindObservers2, whose handlers toggle loading, show error dialogs or move to the next screen
 * through LoginHost. The insets listener set in setupViews is removed again in onDestroyView.
 */
package com.belrazo.mepwl.login

import app.data.PortalAccount
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber as PhoneNumberInfo
import app.resource.LoadResult
import app.resource.LoadResult as Resource
import app.util4.TextValidator

class GlobalLoginFragment : BaseLoginFragment() {

    companion object {
        private const val TAG = "GlobalLoginFragment"

        @JvmStatic
        fun newInstance(originArgs: Bundle?): GlobalLoginFragment {
            // The caller's entries are copied into a fresh Bundle, so later writes such as the
            // use_saml_sso flag change this fragment's arguments and not originArgs.
            val fragment = GlobalLoginFragment()
            val args = Bundle()
            if (originArgs != null) {
                args.putAll(originArgs)
            }
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Prefill values read once in onCreate from the "email" and "phone" arguments; either stays
     * null when absent, and the phone value is handed to setE164PhoneNumber, so it is expected in
     * E.164 form.
     */
    private var initialEmail: String? = null
    private var initialPhone: String? = null

    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var loginButton: MaterialButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_global_login, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            initialEmail = it.getString("email")
            initialPhone = it.getString("phone")
        }
        Log.d(TAG, "Initial email=$initialEmail, phone=$initialPhone")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    override fun onDestroyView() {
        // The listener sits on the activity's decor view, which outlives this fragment's views;
        // clearing it here stops applyWindowInsets from padding views that have been destroyed.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
        super.onDestroyView()
    }

    private fun setupViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar_login)
        toolbar.setNavigationOnClickListener { v -> onBackClicked(v) }

        emailLayout = view.findViewById(R.id.input_layout_email_login)
        emailEditText = view.findViewById(R.id.edit_email_login)
        phoneEditView = view.findViewById(R.id.phone_number_view_login)
        emailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)
        loginButton = view.findViewById(R.id.btn_login)

        emailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT

        // All views are looked up before this watcher is attached and before the prefill below,
        // because setText fires onTextChanged, which calls updateLoginButton and reads the
        // lateinit switch and button.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButton()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        initialEmail?.let {
            emailEditText.setText(it)
        }
        phoneEditView.setFragmentManager(parentFragmentManager)
        // Each phone edit reruns updateLoginButton, which asks the view itself whether the number
        // is valid.
        phoneEditView.setPhoneNumberWatcher { it -> onPhoneNumberChanged(it) }
        initialPhone?.let { e164Number ->
            phoneEditView.setE164PhoneNumber(e164Number)
        }
        emailOrPhoneSwitch.setOnClickListener { v ->
            toggleEmailOrPhone(v)
        }
        emailOrPhoneSwitch.setOnSelectedListener { isPhone ->
            updateEmailPhoneVisibility(isPhone)
        }
        // Disabled first, then recomputed from whichever field the switch currently shows, so a
        // valid prefilled email or phone leaves the button enabled.
        loginButton.isEnabled = false
        updateLoginButton()
        loginButton.setOnClickListener { v ->
            submitLogin(v)
        }
        val loginManuallyHintTextView: TextView = view.findViewById(R.id.tv_log_in_manually_hint)
        val hintText =
            getString(R.string.We_ll_email_you_a_magic_code_for_password_free_log_in_Or_you_can)
        val clickText: String = getString(R.string.log_in_with_password_instead)
        // Example: a 40-character hint and a 25-character link text give a 66-character string,
        // and the span below covers indices 40 to 66, the space plus the link text.
        val dynamicTextSrc = hintText + ' ' + clickText
        val spString = SpannableString(dynamicTextSrc)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val activity = activity
                if (activity is LoginHost) {
                    // Writes use_saml_sso false into the same arguments bundle that startSsoLogin
                    // sets true, so the entry point tapped last decides the value passed to
                    // showInputPortalUrlFragment.
                    arguments?.putBoolean("use_saml_sso", false)
                    activity.showInputPortalUrlFragment(arguments, resolveTitle())
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Keeps the link colour applied by ClickableSpan but drops its underline.
                ds.isUnderlineText = false
            }
        }
        // the clickable part starts at the separating space
        spString.setSpan(
            clickableSpan,
            hintText.length,
            spString.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
        )
        loginManuallyHintTextView.text = spString // add the span to textView
        // LinkMovementMethod is what routes taps to the ClickableSpan; without it the text would
        // only be displayed.
        loginManuallyHintTextView.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<Button>(R.id.btn_log_in_with_google).setOnClickListener {
            openGoogleLogin(it)
        }
        view.findViewById<Button>(R.id.btn_log_in_with_apple).setOnClickListener {
            openAppleLogin(it)
        }
        view.findViewById<Button>(R.id.btn_log_in_with_sso).setOnClickListener {
            startSsoLogin(it)
        }

        val layoutRoot = view.findViewById<ViewGroup>(R.id.layout_root)
        val appBarLayout = view.findViewById<AppBarLayout>(R.id.appbar_layout)
        val decorView = requireActivity().window.decorView
        // Insets are read on the decor view but applied as padding to this fragment's app bar and
        // root layout.
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { v, insets ->
            applyWindowInsets(appBarLayout, layoutRoot, v, insets)
        }
    }

    private fun openGoogleLogin(v: View) {
        // This screen passes 500 here and 600 for Apple, the same two values handleOrgQueryState
        // compares against loginData.loginType.
        val uri = buildOAuthLoginUri(500)
        Log.d(TAG, "Open google login url: $uri")
        UiUtils.openUri(requireContext(), uri)
    }

    private fun openAppleLogin(v: View) {
        val uri = buildOAuthLoginUri(600)
        Log.d(TAG, "Open apple login url: $uri")
        UiUtils.openUri(requireContext(), uri)
    }

    private fun startSsoLogin(v: View) {
        val activity = activity
        // Same hand-off as the password link, but with use_saml_sso set true; nothing happens
        // unless the activity implements LoginHost.
        if (activity is LoginHost) {
            arguments?.putBoolean("use_saml_sso", true)
            activity.showInputPortalUrlFragment(arguments, resolveTitle())
        }
    }

    private fun applyWindowInsets(
        appbar: AppBarLayout,
        body: ViewGroup,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // The types are combined, so each edge uses the union of system-bar and keyboard insets
        // and the bottom value grows to cover the keyboard when it is open.
        val systemInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.ime()
        )
        // Only the app bar's top padding and the body's bottom padding change; the existing left
        // and right padding is passed back as it is.
        appbar.updatePadding(left = appbar.paddingLeft, top = systemInsets.top)
        body.updatePadding(
            left = body.paddingLeft, right = body.paddingRight, bottom = systemInsets.bottom
        )
        return insets
    }

    private fun onBackClicked(view: View) {
        // Routes the toolbar's up arrow through the dispatcher so registered back callbacks run
        // just as for the system back gesture.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun updateEmailPhoneVisibility(isPhone: Boolean) {
        if (isPhone) {
            // GONE rather than INVISIBLE so the hidden field takes no space; the button is
            // refreshed afterwards because validity depends on the field that is shown.
            emailLayout.visibility = View.GONE
            phoneEditView.visibility = View.VISIBLE
        } else {
            emailLayout.visibility = View.VISIBLE
            phoneEditView.visibility = View.GONE
        }
        updateLoginButton()
    }

    private fun submitLogin(v: View) {
        var email: String? = null
        var phoneNumber: String? = null

        // loginType is set to 400 on this path, pin records the chosen channel as "sms" or
        // "email", and the other channel's local variable stays null.
        loginData.loginType = 400
        if (emailOrPhoneSwitch.isPhoneSelected) {
            phoneNumber = phoneEditView.e164Number
            loginData.countryCode = phoneNumber
            loginData.password = null
            loginData.pin = "sms"
        } else {
            // Trimmed the same way as in updateLoginButton, so the value sent is the one that was
            // validated.
            email = emailEditText.text.toString().trim()
            loginData.password = email
            loginData.countryCode = null
            loginData.pin = "email"
        }

        // without a username, query orgs for the email or phone number
        if (isM0App) {
            // Only one of email and phoneNumber is non-null here, and the last argument to
            // requestEmailVerificationCode is true only on the email path.
            if (loginData.username.isNullOrEmpty()) {
                authViewModel.requestQueryOrgsVerificationCode(
                    buildAppDomain(),
                    email,
                    phoneNumber
                )
            } else {
                authViewModel.requestEmailVerificationCode(
                    defaultDomain,
                    null,
                    email,
                    phoneNumber,
                    !email.isNullOrEmpty()
                )
            }
        }
    }

    private fun onPhoneNumberChanged(phoneInfo: PhoneNumberInfo?) {
        updateLoginButton()
    }

    private fun updateLoginButton() {
        if (emailOrPhoneSwitch.isPhoneSelected) {
            loginButton.isEnabled = phoneEditView.isValidNumber()
        } else {
            // Leading and trailing spaces are trimmed before TextValidator.isEmail, so they do not
            // affect whether the button is enabled.
            val email = emailEditText.text.toString().trim()
            loginButton.isEnabled = TextValidator.isEmail(email)
        }
    }

    private fun toggleEmailOrPhone(view: View?) {
        // Only flips the flag; updateEmailPhoneVisibility runs from the selected listener
        // registered in setupViews, not from here.
        emailOrPhoneSwitch.isPhoneSelected = !emailOrPhoneSwitch.isPhoneSelected
    }

    fun clearEmail() {
        // Clearing goes through the text watcher, so updateLoginButton runs again.
        emailEditText.setText("")
    }

    /**
     * Whenever the base class reports a change, this opens the verification-code screen with 600
     * and the current loginData, provided the activity is a LoginHost.
     */
    override fun onLoginDataStateChanged(loginData: LoginData, dataState: Resource<Void?>) {
        val activity = activity
        if (activity is LoginHost) {
            activity.showVerifyVerificationCodeFragment(arguments, 600, loginData, null)
        }
    }

    override fun bindObservers2() {
        // Each observer is bound to viewLifecycleOwner, so it stops delivering once this
        // fragment's view is destroyed.
        super.bindObservers2()
        authViewModel.queryOrgsCodeStateValue.observe(
            viewLifecycleOwner
        ) { loadResult: LoadResult<*>? ->
            handleLoginState(
                loadResult
            )
        }
        authViewModel.orgDomainsStateValue.observe(
            viewLifecycleOwner
        ) { loadResult: LoadResult<*> -> handleOrgQueryState(loadResult) }
        authViewModel.portalAccountsStateValue.observe(
            viewLifecycleOwner
        ) { loadResult: LoadResult<*>? ->
            handleSsoOrgState(
                loadResult
            )
        }
    }

    protected override fun onStatusChanged(errorCode: Int) {
        showErrorDialog(errorCode)
    }

    /**
     * Any code not listed keeps the defaults; 413 and 429 replace all three texts, while 3000
     * swaps only title and message when AndroidUtils reports no network, keeping the OK button.
     */
    private fun showErrorDialog(errorCode: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        var title: Int
        var message: Int
        var buttonText: Int

        title = R.string.Something_went_wrong
        message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        buttonText = R.string.OK

        when (errorCode) {
            413 -> {
                title = R.string.Too_Many_Requests
                message =
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                buttonText = R.string.Dismiss
            }

            429 -> {
                title = R.string.Too_many_attempts
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                buttonText = R.string.Dismiss
            }

            3000 -> {
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    title = R.string.No_Internet_Connection
                    message = R.string.Please_try_again_once_you_have_a_network_connection
                }
            }
        }
        builder.setTitle(title).setMessage(message)
            .setPositiveButton(buttonText, null)
        builder.show()
    }

    private fun handleLoginState(status: LoadResult<*>?) {
        // A null status gives a null state and lands in the else branch, which only hides loading;
        // in the FAILED branch status is known to be non-null, so status!! cannot throw there.
        when (status?.state) {
            LoadResult.LoadState.REQUESTING -> {
                showLoading()
            }

            LoadResult.LoadState.COMPLETED -> {
                hideLoading()
                val activity = activity
                if (activity is LoginHost) {
                    // Unlike onLoginDataStateChanged, this path opens the verification screen with
                    // 200.
                    activity.showVerifyVerificationCodeFragment(arguments, 200, loginData, null)
                }
            }

            LoadResult.LoadState.FAILED -> {
                hideLoading()
                val errorCode = status!!.errorCode
                showErrorDialog(errorCode)
            }

            else -> {
                hideLoading()
            }
        }
    }

    private fun handleOrgQueryState(loadResult: LoadResult<*>) {
        when (loadResult.state) {
            LoadResult.LoadState.REQUESTING -> {
                showLoading()
            }

            LoadResult.LoadState.COMPLETED -> {
                Log.d(TAG, "Query orgs completed")
                hideLoading()
                // The completed payload is treated as a list of strings and turned into group
                // objects before the portal lookup.
                val uriList = loadResult.data as List<String>
                val groupIdList = authViewModel.getGroupObjectsByIds(uriList, requireContext())
                // Type 500 looks up with loginData.clientId and type 600 with
                // loginData.accessToken; a null value or any other type starts no lookup, and
                // loading is already hidden.
                if (loginData.loginType == 500) {
                    loginData.clientId?.let {
                        authViewModel.lookupPortalAccountsWithGoogleJWT(
                            it,
                            groupIdList
                        )
                    }
                } else if (loginData.loginType == 600) {
                    loginData.accessToken?.let {
                        authViewModel.lookupPortalAccountsWithAppleJWT(
                            it,
                            groupIdList
                        )
                    }
                }
            }

            else -> {
                hideLoading()
            }
        }
    }

    private fun handleSsoOrgState(status: LoadResult<*>?) {
        // A null result returns at once, whereas handleLoginState hides loading on null.
        if (status == null) {
            return
        }

        when (status.state) {
            LoadResult.LoadState.REQUESTING -> {
                showLoading()
            }

            LoadResult.LoadState.COMPLETED -> {
                hideLoading()
                val activity = activity
                if (activity is LoginHost) {
                    activity.showPortalListFragment(
                        arguments,
                        loginData,
                        status.data as List<PortalAccount>?,
                    )
                }
            }

            else -> {
                hideLoading()
            }
        }
    }

    override fun defaultTitle(): String {
        // The screen title falls back to the TAG string.
        return TAG
    }
}
