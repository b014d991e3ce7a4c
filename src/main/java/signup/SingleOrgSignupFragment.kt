/*
 * Runs a signup screen for a single organization, where the user enters an email or opens a Google
 * or Apple sign-in URI. newInstance packs a SignupData into the arguments, and onCreate copies it
 * into the inherited signupData. onViewCreated then binds the views and asks signupViewModel to
 * check the domain. The observers added in bindObservers2 fill in the title from signupDataResult
 * and react to verifyResult. Continue stores the email in signupData and requests a verification
 * code, and onLoginDataStateChanged then hands off to the verification screen. Error codes lead to
 * an inline message, a connection error or a dialog, depending on the code.
 */
package signup

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputEditText
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.mepwl.login.LoginData
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.model.BizGroupMember
import app.model.OrgConfig
import app.resource.LoadResult
import app.resource.LoadResult as Resource
import app.util4.TextValidator

class SingleOrgSignupFragment : BaseSignupFragment() {

    companion object {
        /**
         * Serves as the log tag and is also returned as the default title.
         */
        const val TAG: String = "SingOrgSignupFragment"

        @JvmStatic
        fun newInstance(signupData: SignupData, args: Bundle?): SingleOrgSignupFragment {
            val fragment = SingleOrgSignupFragment()
            val bundle = Bundle()
            bundle.putParcelable("signup_data", signupData)
            if (args != null && !args.isEmpty) {
                bundle.putAll(args)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var titleTv: TextView
    private lateinit var subtitleTv: TextView
    private lateinit var emailEdit: TextInputEditText
    private lateinit var errorTv:TextView
    private lateinit var errorGroup: androidx.constraintlayout.widget.Group
    private lateinit var continueButton: Button
    private lateinit var googleButton: Button
    private lateinit var appleButton: Button
    private lateinit var ssoDivider: View

    override fun defaultTitle(): String {
        return TAG
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_single_org_signup, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // From API 33 the typed lookup is used. Earlier versions use an untyped lookup with a
            // safe cast, so a value of another type yields null. In that case signupData is left
            // unchanged.
            val data: SignupData? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("signup_data", SignupData::class.java)
            } else {
                args.getParcelable<Parcelable>("signup_data") as? SignupData
            }
            // Copies into the existing signupData instance instead of replacing it.
            data?.let { signupData.copyFrom(it) }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // Runs each time a view is created, so a view recreated from the back stack checks the
        // domain again.
        signupViewModel.checkDomain(signupData.domain)
    }

    override fun onDestroyView() {
        // The insets listener from bindViews sits on the activity's decor view, which outlives
        // this view. It must be removed here so it no longer pads a destroyed layout.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
        super.onDestroyView()
    }

    private fun bindViews(rootView: View) {
        rootView.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            // Back goes through the activity's dispatcher, so any registered back callbacks still
            // apply. If hostActivity is null, nothing happens.
            hostActivity?.onBackPressedDispatcher?.onBackPressed()
        }
        titleTv = rootView.findViewById(R.id.tv_title_signup)
        subtitleTv = rootView.findViewById(R.id.tv_subtitle_signup)
        emailEdit = rootView.findViewById(R.id.edit_email_signup)
        errorGroup = rootView.findViewById(R.id.group_error_msg)
        errorTv = rootView.findViewById(R.id.text_error_msg)
        continueButton = rootView.findViewById(R.id.btn_continue)
        googleButton = rootView.findViewById(R.id.btn_google_signup)
        appleButton = rootView.findViewById(R.id.btn_apple_signup)
        ssoDivider = rootView.findViewById(R.id.divider_sso)
        emailEdit.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Returning false leaves the IME action to the default handling.
        emailEdit.setOnEditorActionListener { v, actionId, event ->
            false
        }
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            // Every edit re-checks whether Continue can be enabled. It also hides the inline error
            // that showErrorDialog shows for code 2000.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueButton()
                errorGroup.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        googleButton.setOnClickListener {
            // The Google button passes 300 to buildSsoUri and the Apple button passes 400. The
            // resulting Uri is opened through UiUtils.
            val url: Uri = buildSsoUri(300)
            Log.d(TAG, "Open google login url: $url")
            UiUtils.openUri(requireContext(), url)
        }

        appleButton.setOnClickListener {
            val url: Uri = buildSsoUri(400)
            Log.d(TAG, "Open apple login url: $url")
            UiUtils.openUri(requireContext(), url)
        }

        continueButton.setOnClickListener {
            AndroidUtils.hideSoftKeyboard2(requireContext(), rootView)
            // The email is saved before the request, because showErrorDialog later reads
            // signupData.email for its message.
            signupData.email = email
            signupData.regionCode = "email"
            signupData.signupType = 100
            // regionCode was set just above, so the non-null assertion holds at this point.
            authViewModel.requestVerificationCodeByType(
                signupData.domain,
                null,
                signupData.email,
                signupData.firstName,
                signupData.regionCode!!
            )
        }
        // The subtitle shows the organization's domain from the signup data.
        subtitleTv.text = signupData.domain
        updateSsoButtons()

        // 适配 edge to edge
        val rootLayout = rootView.findViewById<ViewGroup>(R.id.layout_root)
        // The listener is set on the activity's decor view, so it replaces any listener already
        // set there; it is cleared when this fragment's view is destroyed, and the returned
        // insets are passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { v, insets ->
            // 获取系统栏（状态栏、导航栏）与输入法的 Insets
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
            // 设置根布局的内边距
            rootLayout.setPadding(
                rootLayout.paddingLeft, systemBarsInsets.top, rootLayout.paddingRight, systemBarsInsets.bottom
            )
            insets //返回传入的 insets 对象
        }
    }

    private fun showTitle(orgConfig: OrgConfig?) {
        // With a null config or null brandName the placeholder is filled with an empty name.
        titleTv.text = resources.getString(R.string.Join_X_on_Moxo, orgConfig?.brandName ?: "")
    }

    private fun updateContinueButton() {
        // Checks the trimmed text, so leading or trailing spaces don't change the result.
        continueButton.isEnabled = TextValidator.isEmail(email)
    }

    private fun updateSsoButtons() {
        // The SSO buttons and the divider are set once, when the views are bound, from
        // authViewModel.currentGroupObject.
        val orgConfig = authViewModel.currentGroupObject
        googleButton.visibility =
            if (orgConfig.isGoogleSignInEnabled) View.VISIBLE else View.GONE
        appleButton.visibility =
            if (orgConfig.isAppleSignInEnabled) View.VISIBLE else View.GONE
        // The buttons' own visibility is checked, so the divider follows them even before the
        // view is attached.
        ssoDivider.visibility = if (googleButton.visibility == View.VISIBLE || appleButton.visibility == View.VISIBLE)
            View.VISIBLE else View.GONE
    }

    /**
     * Reads the field's current text on every access, trimmed. Continue and the button check
     * therefore always see the latest input.
     */
    private val email: String
        get() = emailEdit.text.toString().trim()

    protected override fun onLoginDataStateChanged(
        loginData: LoginData,
        dataState: Resource<Void?>
    ) {
        // Navigation only happens when the host implements LoginHost. It passes this fragment's
        // own arguments, 700 and signupData.
        Log.d(TAG, "onRequestVerificationCodeSuccess()")
        //跳转到验证码界面
        (hostActivity as? LoginHost)?.showVerifyVerificationCodeFragment(arguments, 700, null, signupData)
    }

    override fun bindObservers2() {
        super.bindObservers2()
        // The title is set on COMPLETED or FAILED. On FAILED the data may be null, and showTitle
        // then fills in an empty name. Other states leave the title as it is.
        signupViewModel.signupDataResult.observe(viewLifecycleOwner) { result: LoadResult<OrgConfig> ->

            if (result?.state == LoadResult.LoadState.COMPLETED ||
                result?.state == LoadResult.LoadState.FAILED
            ) {
                showTitle(result.data)
            }
        }

        // The loading indicator shows only for REQUESTING and is hidden for every other state,
        // including a null result. A completed member goes on to verifyMemberBeforeSignup2, and a
        // failure passes its errorCode to showErrorDialog.
        signupViewModel.verifyResult.observe(viewLifecycleOwner) { result: LoadResult<BizGroupMember> ->
            when (result?.state) {
                LoadResult.LoadState.COMPLETED -> {
                    hideLoading()
                    verifyMemberBeforeSignup2(result.data, signupData)
                }
                LoadResult.LoadState.FAILED -> {
                    hideLoading()
                    showErrorDialog(result.errorCode)
                }
                LoadResult.LoadState.REQUESTING -> {
                    showLoading()
                }
                else -> {
                    hideLoading()
                }
            }
        }
    }

    protected override fun showErrorDialog(code: Int) {
        // Code 2000 is shown inline under the email field, naming the entered email. Every other
        // code is routed to showConnectionError rather than a dialog.
        if (code == 2000) {
            errorGroup.visibility = View.VISIBLE
            errorTv.text = getString(R.string.The_account_associated_with_X_is_no_longer_active, signupData.email)
        } else {
            showConnectionError()
        }
    }

    protected override fun onStatusChanged(status: Int) {
        // Status codes always go to the dialog path below, never to the inline error.
        showErrorDialog2(status)
    }

    private fun showErrorDialog2(code: Int) {
        // Starts from the generic something-went-wrong title and message with an OK button. Only
        // the codes matched below change them, and any other code shows the generic dialog.
        val builder = MaterialAlertDialogBuilder(requireContext())
        @StringRes var title: Int = R.string.Something_went_wrong
        @StringRes var message: Int = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        @StringRes var negativeButton: Int = R.string.OK
        when (code) {
            3000 -> {
                // For 3000 the text switches to the no-internet strings only when no network is
                // found. With a connection the generic text stays. For example, 3000 while online
                // shows "Something went wrong".
                if (!AndroidUtils.isNetworkConnected(hostActivity)) {
                    message = R.string.Please_try_again_once_you_have_a_network_connection
                    title = R.string.No_Internet_Connection
                }
            }

            // 429 and 413 each replace the title, the message and the button label together.
            429 -> {
                title = R.string.Too_many_attempts
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                negativeButton = R.string.Dismiss
            }

            413 -> {
                title = R.string.Too_Many_Requests
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                negativeButton = R.string.Dismiss
            }
        }

        builder.setTitle(title).setMessage(message)
            .setPositiveButton(negativeButton, null)
        builder.show()
    }
}
