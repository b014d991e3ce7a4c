/*
 * Shows a screen where the user enters a one-time code for one of three flows, picked by the
 * action number in its arguments, and lets the user ask for a new code. onCreate copies the passed
 * login and signup data into the inherited objects. onViewCreated sets up the code view so that a
 * full-length entry calls the matching authViewModel verify or lookup method. bindObservers2 turns
 * the view model's LiveData states into loading, error or success handling. A main-thread Handler
 * drives the resend countdown and the delayed hand-offs after success.
 */
package verification

import app.data.PortalAccount
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.kit.ApplicationDelegate
import app.model.AccountEntity
import app.model.BizGroupMember
import app.model.OrgConfig
import app.resource.LoadResult
import app.resource.LoadResult as Resource
import com.talmelor.pestdaily.R
import com.belrazo.mepsdk.account.AccountEvent
import com.belrazo.mepsdk.widget.MXVerifyCodeView
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.mepwl.login.AddAccountActivity
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import signup.BaseSignupFragment
import signup.SignupData

class VerifyCodeFragment : BaseSignupFragment() {
    companion object {
        const val TAG = "VerifyVerificationCodeFragment"

        @JvmStatic
        fun newInstance(
            verificationCodeAction: Int,
            loginData: LoginData?,
            signupData: SignupData?,
            args: Bundle?
        ): VerifyCodeFragment {
            // The action is stored first and args is merged after it, so an args bundle with its
            // own verification_code_action key overrides the passed action. Login and signup data
            // are put last; when either is null, its key is simply left out.
            val verifyCodeFragment = VerifyCodeFragment()
            val bundle = Bundle()
            bundle.putInt("verification_code_action", verificationCodeAction)
            args?.let { bundle.putAll(it) }
            loginData?.let { bundle.putParcelable("login_data", it) }
            signupData?.let { bundle.putParcelable("signup_data", it) }
            verifyCodeFragment.setArguments(bundle)
            return verifyCodeFragment
        }
    }

    // 600, 200 or 700; 700 works on the signup data, the other actions on the login data
    private var verificationAction: Int = 0
    /**
     * Read from the "user_id" argument in onCreate and passed only to the 600 verify and resend
     * calls; it stays null when the argument is absent.
     */
    private var userId: String? = null
    /**
     * Filled by the groupObjectLiveDataValue observer, and only from a COMPLETED result; any other
     * state sets it back to null, which showVerifySuccess2 treats as trust-device enabled.
     */
    private var accountResult: OrgConfig? = null

    // UI Components
    private lateinit var mVerifyCodeView: MXVerifyCodeView
    private lateinit var mConfirmedView: View
    private lateinit var mSendCodeView: TextView
    private lateinit var mErrorTextView: TextView
    private lateinit var mCountBackwardsView: TextView
    private lateinit var mSentView: TextView

    /**
     * Bound to the main looper, so countdown ticks and the delayed success callbacks run on the UI
     * thread and may touch views directly.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Holds the running phone-mode countdown, or null when none is running; ResendCountdown
     * reposts whatever this field holds.
     */
    private var resendRunnable: Runnable? = null

    /**
     * Counts down every second until the code can be requested again.
     */
    inner class ResendCountdown : Runnable {
        /**
         * Each run shows i and then decrements it, so the label reads 60 down to 1 about a second
         * apart; the run that finds i at 0 restores the resend link instead.
         */
        private var i = 60
        override fun run() {
            if (i <= 0) {
                resetResendState()
                return
            }
            mCountBackwardsView.text = resources.getString(R.string.Resend_in_xs, i)
            i--
            handler.postDelayed(resendRunnable!!, 1000L)
        }
    }

    /**
     * The input and resend link are re-enabled first. Then 400 shows the incorrect-code text, 2070
     * shows the expired-code text, and any other code opens the showErrorForStatus dialog and
     * turns on error styling.
     */
    private fun handleVerifyError(errorCode: Int) {
        mVerifyCodeView.setEnabled(true)
        mSendCodeView.setEnabled(true)
        when (errorCode) {
            400 -> showIncorrectCodeError()
            2070 -> showCodeExpiredError()
            else -> {
                showErrorForStatus(errorCode)
                enableInputAfterError()
            }
        }
    }

    private fun showIncorrectCodeError() {
        mErrorTextView.setText(R.string.Incorrect_verification_code_Please_try_again)
        mErrorTextView.visibility = View.VISIBLE
        enableInputAfterError()
    }

    private fun showCodeExpiredError() {
        mErrorTextView.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue)
        mErrorTextView.visibility = View.VISIBLE
        enableInputAfterError()
    }

    /**
     * Error styling stays on until the focus listener set in onViewCreated calls resetInputState.
     */
    private fun enableInputAfterError() {
        mVerifyCodeView.setErrorEnabled(true)
        mVerifyCodeView.setEnabled(true)
    }

    /**
     * In email mode the "sent" label shows for 2 seconds and then the resend link returns.
     * Otherwise any earlier countdown is removed before a new one starts, so two countdowns never
     * tick at once. In both cases the resend link is hidden and disabled until resetResendState
     * runs.
     */
    private fun startResendCountdown() {
        val emailMode = isEmailMode()
        if (emailMode){
            mCountBackwardsView.visibility = View.GONE
            mSentView.visibility = View.VISIBLE
            handler.postDelayed({resetResendState()}, 2000L)
        } else{
            mCountBackwardsView.visibility = View.VISIBLE
            resendRunnable?.let { handler.removeCallbacks(it) }
            resendRunnable = ResendCountdown()
            handler.post(resendRunnable!!)
        }
        mSendCodeView.visibility = View.GONE
        mSendCodeView.setEnabled(false)
    }

    /**
     * The dialog cannot be cancelled, so only its button closes it, and that button always closes
     * the host through closeHostActivity.
     */
    private fun showMessageDialog(title: Int, message: Int, button: Int) {
        MaterialAlertDialogBuilder(requireContext()).setTitle(title)
            .setMessage(message).setPositiveButton(button,{_,_ ->closeHostActivity()}).setCancelable(false).show()
    }

    /**
     * 413, 429 and 3000 each have their own title and message; any other status falls back to the
     * generic something-went-wrong dialog.
     */
    private fun showErrorForStatus(status: Int) {
        when (status) {
            413 -> {
                showMessageDialog(
                    R.string.Too_Many_Requests,
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code,
                    R.string.OK
                )
            }

            429 -> {
                showMessageDialog(
                    R.string.Too_many_attempts,
                    R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons,
                    R.string.Dismiss
                )
            }

            3000 -> {
                showMessageDialog(
                    R.string.No_Internet_Connection,
                    R.string.Please_try_again_once_you_have_a_network_connection,
                    R.string.OK
                )
            }

            else -> {
                showMessageDialog(
                    R.string.Something_went_wrong,
                    R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                    R.string.OK
                )
            }
        }
    }

    /**
     * Worked out on every call, so it follows later changes. Action 700 checks
     * signupData.regionCode, and every other action checks whether loginData.pin equals "email".
     */
    private fun isEmailMode(): Boolean = if (verificationAction == 700) {
        signupData.regionCode == "email"
    } else {
        "email" == loginData.pin
    }

    /**
     * Called when the countdown ends and after failures. In phone mode it removes any pending tick
     * and clears the field. In email mode it only hides the sent label. In both modes the resend
     * link is shown and enabled again.
     */
    fun resetResendState() {
        val emailMode = isEmailMode()
        if (emailMode){
            mSentView.visibility = View.GONE
        }else{
            resendRunnable?.let { handler.removeCallbacks(it) }
            resendRunnable = null
        }
        mCountBackwardsView.visibility = View.GONE
        mSendCodeView.visibility = View.VISIBLE
        mSendCodeView.setEnabled(true)
    }

    /**
     * Clears the typed code and every error or confirmation label; it leaves the resend link and
     * countdown unchanged.
     */
    private fun resetInputState() {
        mVerifyCodeView.clearCode()
        mVerifyCodeView.setEnabled(true)
        mVerifyCodeView.setErrorEnabled(false)
        mErrorTextView.visibility = View.GONE
        mConfirmedView.visibility = View.GONE
        mSentView.visibility = View.GONE
    }

    /**
     * A missing action argument defaults to 600.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val args = requireArguments()
        verificationAction = args.getInt("verification_code_action", 600)

        // From API 33 the typed getParcelable is used. Older APIs use the untyped call with a safe
        // cast, so a value of the wrong type becomes null instead of throwing.
        val loginDataArg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable<LoginData>(
                "login_data",
                LoginData::class.java
            )
        } else {
            args.getParcelable<Parcelable>("login_data") as? LoginData
        }
        // Copies into the inherited loginData instead of replacing it, so a missing argument
        // leaves its current content unchanged.
        loginDataArg?.let { loginData.copyFrom(it) }
        userId = args.getString("user_id")
        val signupDataArg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable<SignupData>(
                "signup_data",
                SignupData::class.java
            )
        } else {
            args.getParcelable<Parcelable>("signup_data") as? SignupData
        }
        signupDataArg?.let { signupData.copyFrom(it) }

    }

    /**
     * Removes only the countdown runnable, so no tick updates the text views after the view is
     * gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        
        resendRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_verify_login_verification_code, container, false)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        view.findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener { _ -> activity?.onBackPressedDispatcher?.onBackPressed() }

        val subtitleView = view.findViewById<TextView>(R.id.tv_verify_verification_code_subtitle)
        mVerifyCodeView = view.findViewById(R.id.verify_code_view)
        mConfirmedView = view.findViewById(R.id.tv_verify_verification_code_confirmed)
        mSendCodeView = view.findViewById(R.id.tv_verify_verification_code_send)
        mErrorTextView = view.findViewById(R.id.tv_verify_verification_code_error)
        mCountBackwardsView = view.findViewById(R.id.tv_verify_verification_code_count_backwards)
        mSentView = view.findViewById(R.id.tv_verify_verification_code_sent)

        // When the listener reports true while error styling is on, the code and error are cleared
        // so the user can type again.
        mVerifyCodeView.setOnChildFocusChangeListener { isEnd ->
            if (isEnd) if (mVerifyCodeView.isErrorEnabled()) resetInputState()
        }

        // 处理传入的字符串参数
        var inputEmail: String? = requireArguments().getString("displayed_email")
        // When either displayed value is non-empty, the 600 flow sends these two values in place
        // of loginData.password and countryCode, and they also pick the contact shown in the
        // subtitle.
        val inputCalling:String? = requireArguments().getString("displayed_phone_number")

        // Every edit hides the error text. Until the length reaches getmEtNumber(), it only clears
        // error styling. At full length it locks the input and resend link until an observer or
        // handleVerifyError unlocks them, then sends the code for the current action.
        mVerifyCodeView.setOnCodeChangeListener { _, newContent ->
            mErrorTextView.visibility = View.GONE // 清除已有错误
            if (newContent.length != mVerifyCodeView.getmEtNumber()) {
                mVerifyCodeView.setErrorEnabled(false)
                return@setOnCodeChangeListener
            }

            mVerifyCodeView.setEnabled(false)
            mSendCodeView.setEnabled(false)

            when (verificationAction) {
                600 -> {
                    loginData.emailAddress = newContent
                    if (inputEmail.isNullOrEmpty() && inputCalling.isNullOrEmpty()){
                        // The flag is true when loginData.password is non-empty, and it goes along
                        // with the code to verifyVerificationCode.
                        val b = !loginData.password.isNullOrEmpty()
                        authViewModel.verifyVerificationCode(
                            loginData.username,
                            userId,
                            loginData.password,
                            loginData.countryCode,
                            b,
                            newContent
                        )
                    }else{
                        // True only when an email is given and no phone is given; with both
                        // present it is false.
                        val bool = !inputEmail.isNullOrEmpty() && inputCalling.isNullOrEmpty()
                        authViewModel.verifyVerificationCode(
                            loginData.username,
                            userId,
                            inputEmail,
                            inputCalling,
                            bool,
                            newContent
                        )
                    }
                }

                200 -> {
                    loginData.emailAddress = newContent
                    // Starts the org lookup. orgDomainsStateValue then uses
                    // loginData.emailAddress, set just above to the entered code, for the
                    // portal-account lookup.
                    val pkg = ApplicationDelegate.getAppPackageName()
                    authViewModel.lookupOrgsWithVerificationCode(
                        buildAppDomain(),
                        loginData.password,
                        loginData.countryCode,
                        newContent,
                        pkg
                    )
                }

                700 -> {
                    signupData.locale = newContent
                    // The safe call makes a null regionCode count as false.
                    val isEmailSignupPin = signupData.regionCode?.equals("email") ?: false
                    authViewModel.verifyVerificationCode(
                        signupData.domain, null,
                        signupData.email, signupData.firstName,
                        isEmailSignupPin, newContent
                    )
                }
            }
        }

        // Resend uses the same argument choice as the verify path, without the code. For 700,
        // signupData.regionCode must be non-null because of the !!.
        mSendCodeView.setOnClickListener { _ ->
            when (verificationAction) {
                600 -> if (inputEmail.isNullOrEmpty() && inputCalling.isNullOrEmpty()) {
                    val b = loginData.password.isNullOrEmpty().not()
                    authViewModel.requestEmailVerificationCode(
                        loginData.username,
                        userId,
                        loginData.password,
                        loginData.countryCode,
                        b
                    )
                } else {
                    val bool = !inputEmail.isNullOrEmpty() && inputCalling.isNullOrEmpty()
                    authViewModel.requestEmailVerificationCode(
                        loginData.username,
                        userId,
                        inputEmail,
                        inputCalling,
                        bool
                    )
                }

                200 -> authViewModel.requestQueryOrgsVerificationCode(
                    buildAppDomain(),
                    loginData.password,
                    loginData.countryCode
                )

                700 -> authViewModel.requestVerificationCodeByType(
                    signupData.domain,
                    null,
                    signupData.email,
                    signupData.firstName,
                    signupData.regionCode!!
                )
            }
        }

        // Setup UI Content based on Action
        var displayContact = if (verificationAction == 700) {
            // For 700 the contact is the signup email when regionCode is "email", and firstName
            // otherwise. For other actions the first non-empty of inputEmail, inputCalling and
            // loginData.password is used, or else countryCode. Example: inputEmail null,
            // inputCalling "" and a non-empty password give the password.
            if ("email" == signupData.regionCode) signupData.email else signupData.firstName
        } else if (inputEmail.isNullOrEmpty()){
            if (inputCalling.isNullOrEmpty().not()) inputCalling
            else{
                if (loginData.password.isNullOrEmpty().not()) loginData.password else loginData.countryCode
            }
        } else inputEmail

        // Only action 600 with loginType 100 gets the security wording; every other case uses the
        // email-wording string.
        if (verificationAction == 600 && loginData.loginType == 100){
            subtitleView.text = getString(
                R.string.For_your_security_we_just_sent_a_verification_code_to,
                displayContact
            )
        }else{
            subtitleView.text = getString(R.string.We_just_sent_a_verification_code_to_your_email, displayContact)
        }

        // Starts from a clean input. Email mode shows the resend link at once, while phone mode
        // starts the 60-second countdown.
        mVerifyCodeView.isFocusable = true
        resetInputState()
        if (isEmailMode()) {
            resetResendState()
        } else {
            startResendCountdown()
        }
        // Fetches org config for the signup domain (700) or login username (others), and skips the
        // call when that value is null or empty. The result reaches accountResult through the
        // observer.
        if (verificationAction == 700){
            signupData.domain
                .takeIf { it.isNullOrEmpty().not() }
                ?.let { authViewModel.fetchGroupObject(it) }
        }else{
            loginData.username
                .takeIf { it.isNullOrEmpty().not() }
                ?.let { authViewModel.fetchGroupObject(it) }
        }

        // Edge to edge
        if (activity is OnBoardingActivity || activity is AddAccountActivity) {
            // Only in these two hosts. Top and bottom padding come from the union of system bars
            // and IME insets, so an open keyboard raises the bottom padding. Left and right
            // padding stay unchanged, and the insets are returned as they are.
            val layoutRoot = view.findViewById<ViewGroup>(R.id.layout_root)
            ViewCompat.setOnApplyWindowInsetsListener(
                requireActivity().getWindow().getDecorView()
            ) { view, insets ->
                val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                // 应用 top inset 作为 padding-top（而不是 margin-top）
                layoutRoot.setPadding(
                    layoutRoot.getPaddingLeft(),
                    systemBars.top,
                    layoutRoot.getPaddingRight(),
                    systemBars.bottom
                )
                insets
            }
        }
    }

    // ================== Observers ==================
    override fun bindObservers2() {

        // Each observer is tied to viewLifecycleOwner, so callbacks stop when the view is
        // destroyed.
        super.bindObservers2()

        authViewModel.groupObjectLiveDataValue.observe(viewLifecycleOwner) { org ->
            org?.let { accountResult = if (it.state == LoadResult.LoadState.COMPLETED) it.data else null }
        }

        // Results of the 200 resend request. Success clears the input and restarts the countdown,
        // failure shows a dialog and brings back the resend link, and a null value just hides
        // loading.
        authViewModel.queryOrgsCodeStateValue.observe(viewLifecycleOwner) { result ->
            if (result == null) { hideLoading(); return@observe
            }
            when (result.state) {
                LoadResult.LoadState.COMPLETED -> {
                    hideLoading()
                    resetInputState()
                    startResendCountdown()
                }

                LoadResult.LoadState.REQUESTING -> showLoading()
                LoadResult.LoadState.FAILED -> {
                    hideLoading()
                    showErrorForStatus(result.errorCode)
                    resetInputState()
                    resetResendState()
                }

                else -> hideLoading()
            }
        }

        // Verify results for actions 600 and 700. COMPLETED data is cast to BizGroupMember, and
        // failures go to handleVerifyError.
        authViewModel.verificationResultValue.observe(viewLifecycleOwner) { res ->
            if (res == null) return@observe
            when (res.state) {
                LoadResult.LoadState.COMPLETED -> {
                    hideLoading()
                    showVerifySuccess2(res.data as BizGroupMember)
                }

                LoadResult.LoadState.REQUESTING -> showLoading()
                LoadResult.LoadState.FAILED -> {
                    hideLoading()
                    handleVerifyError(res.errorCode)
                }

                else -> hideLoading()
            }
        }

        // The 200 flow's org list. The domain ids are resolved into group objects, and the
        // portal-account lookup runs only when loginData.emailAddress, which holds the entered
        // code, is non-null.
        authViewModel.orgDomainsStateValue.observe(viewLifecycleOwner) { org ->
            when (org.state) {
                LoadResult.LoadState.COMPLETED -> {
                    hideLoading()
                    @Suppress("UNCHECKED_CAST") val domainList = org.data as List<String>
                    val groupObjects = authViewModel.getGroupObjectsByIds(domainList,requireContext())
                    Log.d("VerifyVerificationCodeFragment", "Org list size is " + groupObjects.size)
                    val email = loginData.emailAddress
                    if (email != null) {
                        authViewModel.lookupPortalAccountsWithVerificationCode(
                            loginData.password,
                            loginData.countryCode, email, groupObjects
                        )
                    }
                }

                LoadResult.LoadState.REQUESTING -> showLoading()
                LoadResult.LoadState.FAILED -> {
                    hideLoading()
                    handleVerifyError(org.errorCode)
                }

                else -> hideLoading()
            }
        }

        // On success it shows the confirmation label, locks the input and, after 1.5 seconds, asks
        // a LoginHost to show the portal list. Any other host gets nothing.
        authViewModel.portalAccountsStateValue.observe(viewLifecycleOwner) { res ->
            if (res == null) return@observe
            when (res.state) {
                LoadResult.LoadState.COMPLETED -> {
                    hideLoading()
                    mConfirmedView.setVisibility(View.VISIBLE)
                    mVerifyCodeView.setEnabled(false)
                    mSendCodeView.setEnabled(false)
                    handler.postDelayed({
                        (activity as? LoginHost)?.showPortalListFragment(
                            arguments,
                            loginData,
                            res.data as List<PortalAccount>
                        )
                    }, 1500L)
                }

                LoadResult.LoadState.REQUESTING -> showLoading()
                LoadResult.LoadState.FAILED -> {
                    hideLoading()
                    handleVerifyError(res.errorCode)
                }

                else -> hideLoading()
            }
        }
    }

    /**
     * The inherited code uses the login username as its default domain.
     */
    override val defaultDomain: String? get() = loginData.username

    override fun defaultTitle(): String = "VerifyVerificationCodeFragment"

    /**
     * Only action 600 with a loginType other than 100 finishes login here; loginType 100 goes
     * through showVerifySuccess2 and the trust-device dialog.
     */
    override fun onOperationStateChanged(operationState: AccountEvent, account: AccountEntity) {
        if (verificationAction == 600 && loginData.loginType != 100) {
            onLoginSuccess(loginData)
        }
    }

    /**
     * Same handling as a failed resend request: show a dialog, clear the input and restore the
     * resend link.
     */
    override fun onStatusChanged(errorCode: Int) {
        showErrorForStatus(errorCode)
        resetInputState()
        resetResendState()
    }

    /**
     * The state itself is ignored, and every change is treated as a new code being sent, which
     * restarts the countdown.
     */
    override fun onLoginDataStateChanged(loginData: LoginData, dataState: Resource<Void?>) {
        resetInputState()
        startResendCountdown()
    }

    // ================== Success / Error / Common ==================
    private fun showVerifySuccess2(member: BizGroupMember) {

        // Shows confirmation and locks the input, then routes by action. 200 and 600 go to
        // verifyMemberBeforeLoginOrAddAccount, where 600 with loginType 100 may ask about trust
        // first. 700 waits 1.5 seconds before signup so the confirmation label stays visible.
        Log.d("VerifyVerificationCodeFragment", "showVerifySuccess()")
        mConfirmedView.visibility = View.VISIBLE
        mVerifyCodeView.setEnabled(false)
        mSendCodeView.setEnabled(false)

        when (verificationAction) {
            200 -> verifyMemberBeforeLoginOrAddAccount(member, loginData)
            600 -> {
                if (loginData.loginType == 100) {
                    // Ask about trusting the device unless the org config says it is disabled
                    if (accountResult == null || accountResult!!.isTwoFaTrustDeviceEnabled) {
                        val currentContext = requireContext()
                        showTrustDeviceDialog(
                            currentContext,
                            member
                        )
                    } else verifyMemberBeforeLoginOrAddAccount(member, loginData)
                } else verifyMemberBeforeLoginOrAddAccount(member, loginData)
            }
            700 -> handler.postDelayed({ verifyMemberBeforeSignup2(member, signupData) },1500L)
        }
    }

    /**
     * All branches build a dialog that cannot be cancelled and whose button closes the host.
     */
    override fun showErrorDialog(i: Int, i2: Int) {
        val fragmentContext = requireContext()
        val builder: MaterialAlertDialogBuilder = MaterialAlertDialogBuilder(fragmentContext).setCancelable(false)
        when (i2) {
            // With a request code, the error is handed back to a LoginHost as result 200 with
            // "error_code". Without a request code argument or a LoginHost, the fallback dialog
            // shows.
            2081, 2000 -> {
                // containsKey keeps an absent key (null) apart from a stored 0, which getInt alone
                // would return for both.
                val requestCode = arguments?.takeIf { it.containsKey("arg_request_code") }?.getInt("arg_request_code")
                val host = activity
                if (requestCode != null && host is LoginHost) {
                    // The host is closed before the result is dispatched, and error_code carries
                    // i2, which is 2081 or 2000.
                    closeHostActivity()
                    val bundle = Bundle()
                    bundle.putInt("error_code", i2)
                    host.dispatchResult(requestCode, 200, bundle)
                } else {
                    builder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                        .setPositiveButton(
                            R.string.OK,
                            DialogInterface.OnClickListener { _, _ -> closeHostActivity() })
                    builder.show()
                }
            }
            // Here 2070 opens a session-expired dialog, while in handleVerifyError the same code
            // shows the code-expired text.
            2070 -> {
                builder.setTitle(R.string.Session_expired)
                    .setMessage(R.string.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue)
                    .setPositiveButton(R.string.Log_In, DialogInterface.OnClickListener { _, _ -> closeHostActivity() }).setCancelable(false)
                builder.show()
            }

            3000 -> {
                builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(
                        R.string.OK,
                        DialogInterface.OnClickListener { _, _ -> closeHostActivity() })
                builder.show()
            }

            else -> {
                builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(
                        R.string.OK,
                        DialogInterface.OnClickListener { _, _ -> closeHostActivity() })
                builder.show()
            }
        }
    }

    /**
     * A TwoFAActivity host is finished; any other host gets a back press through its dispatcher.
     */
    private fun closeHostActivity() {
        if (activity is TwoFAActivity) {
            activity?.finish()
        } else {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    // ================== Trust Device ==================
    private fun showTrustDeviceDialog(context: Context, member: BizGroupMember) {
        // The positive button passes true and the negative passes false to
        // verifyMemberBeforeLoginOrAddAccount, and since the dialog cannot be cancelled, the user
        // must pick one.
        MaterialAlertDialogBuilder(context).
        setTitle(R.string.Trust_this_device_)
            .setMessage(R.string.By_trusting_this_device_you_can_skip_this_verification_step_for_the_next)
            .setPositiveButton(R.string.Trust_This_Device) { _, _-> verifyMemberBeforeLoginOrAddAccount(member,loginData,true) }
            .setNegativeButton(R.string.Cancel) { _, _ ->verifyMemberBeforeLoginOrAddAccount(member, loginData, false) }.setCancelable(false)
            .show()
    }

}
