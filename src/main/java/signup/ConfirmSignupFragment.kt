/*
 * Shows the last signup step as a profile form, filled in from a SignupData and an optional group
 * member passed in the fragment arguments, and sends the finished form to one of four register
 * calls on signupViewModel. newInstance packs those arguments, onCreate merges them into the
 * shared signupData, and onViewCreated builds the views from it and then calls checkDomain and
 * loginByEmail. Results observed on signupDataResult and loginResult update the logo, the password
 * toggle and the password rules. Pressing create runs validateForm, then either the terms dialog
 * or submitSignup directly, which writes the form back into signupData before dispatching on
 * signupType.
 */
package signup

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepsdk.widget.MXPasswordView
import app.kit.ApplicationDelegate
import app.link.LinkUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import api.json.JsonData
import app.resource.LoadResult
import app.model.BizGroupMember
import app.model.OrgConfig
import org.parceler.Parcels
import app.util4.ActorNameUtils
import app.util4.PhoneFormatter
import kotlin.math.max

class ConfirmSignupFragment : BaseSignupFragment() {

    private lateinit var mToolbarLogo: ImageView
    private lateinit var mLogo: MXCompoundedLogoView
    private lateinit var mSubTitleTv: TextView
    private lateinit var mNameLayout: TextInputLayout
    private lateinit var mNameEdit: TextInputEditText
    private lateinit var mAccountLayout: TextInputLayout
    private lateinit var mAccountEdit: TextInputEditText
    private lateinit var mJobTitleLayout: TextInputLayout
    private lateinit var mJobTitleEdit: TextInputEditText
    private lateinit var mCreateBtn: Button
    private lateinit var mPwdView: MXPasswordView

    /**
     * Set only in onCreate, and only when the arguments carried a group member; initViews reads it
     * when showing a phone number.
     */
    private var groupMember: BizGroupMember? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_confirm_signup_v8, container, false)
    }

    private fun onNavigationClick(view: View) {
        // Forwards to the activity's back dispatcher, so the toolbar behaves like the system back
        // button.
        hostActivity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun handleSignupResult(result: LoadResult<*>) {
        // FAILED is handled like COMPLETED, so the logo and toggle are refreshed even when the
        // load fails; a null data then counts as not freemium in updateLogo.
        if (result.state == LoadResult.LoadState.COMPLETED || result.state == LoadResult.LoadState.FAILED) {
            val orgConfig = result.data as OrgConfig?
            updateLogo(orgConfig)
            updatePasswordToggle()
        }
    }

    private fun onPasswordRulesResult(result: LoadResult<*>) {
        if (result.state == LoadResult.LoadState.COMPLETED) {
            // Only a COMPLETED result is applied; the data is passed on as JsonData for the
            // password view to use as its rules.
            mPwdView.setPasswordRuleVos(result.data as JsonData?)
        }
    }

    private fun initViews(rootView: View) {
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        // The click listener is attached, but the next line removes the navigation icon, so no up
        // button is drawn.
        toolbar.setNavigationOnClickListener(this::onNavigationClick)
        toolbar.navigationIcon = null
        mToolbarLogo = rootView.findViewById(R.id.iv_belrazo_logo)
        mLogo = rootView.findViewById(R.id.logo_signup)
        // Called before any OrgConfig has arrived; a null config takes the non-freemium path, so
        // the logos start out visible on tablets only.
        this.updateLogo(null)
        val titleTv = rootView.findViewById<TextView>(R.id.tv_title_signup)
        mSubTitleTv = rootView.findViewById(R.id.tv_subtitle_signup)
        mAccountLayout = rootView.findViewById(R.id.layout_account_id_signup)
        mAccountEdit = rootView.findViewById(R.id.edit_account_id_signup)
        titleTv.text = getString(R.string.Setup_your_profile)
        mSubTitleTv.text = getString(R.string.Add_the_information_below_to_get_started)
        val email = signupData.email

        // Email takes precedence over phone: when both are set, only the email is shown and the
        // field is locked.
        if (!email.isNullOrEmpty()) {
            mAccountLayout.setHint(getString(R.string.Email_Address))
            mAccountEdit.setText(signupData.email)
            mAccountLayout.isEnabled = false
        } else {
            val phone = signupData.phoneNumber
            if (!phone.isNullOrEmpty()) {
                mAccountLayout.setHint(getString(R.string.Phone_Number))
                // The text is formatted from groupMember, not from signupData.phoneNumber, so this
                // branch needs groupMember to be set; onCreate sets it when a member was passed
                // in.
                mAccountEdit.setText(PhoneFormatter.formatUserPhone(groupMember!!))
                mAccountLayout.isEnabled = false
            }
        }

        // The account field is filled and locked above but hidden in every case, so its value is
        // not shown.
        mAccountLayout.visibility = View.GONE
        mNameLayout = rootView.findViewById(R.id.layout_full_name_signup)
        mNameEdit = rootView.findViewById(R.id.edit_full_name_signup)
        mJobTitleLayout = rootView.findViewById(R.id.layout_job_title_signup)
        mJobTitleEdit = rootView.findViewById(R.id.edit_job_title_signup)
        mCreateBtn = rootView.findViewById(R.id.btn_create_account)
        mPwdView = rootView.findViewById(R.id.password_view)
        mPwdView.setHintText(getString(R.string.Password))

        mPwdView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Next action moves focus to the name field; returning false for other
                // actions leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false
                }
                mNameEdit.requestFocus()
                return true // consume.
            }
        })
        this.updatePasswordToggle()

        mNameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing in the name field clears any required-field error that validateForm set
                // on its layout.
                mNameLayout.isErrorEnabled = false
                mNameLayout.error = null
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        mNameEdit.onFocusChangeListener =
            View.OnFocusChangeListener { _: View?, hasFocus: Boolean ->
                if (hasFocus) {
                    mNameLayout.isErrorEnabled = false
                    mNameLayout.error = null
                }
            }

        val userId = signupData.userId

        if (!userId.isNullOrEmpty()) {
            // The limit grows to fit a longer prefilled value so setText does not cut it: with a
            // 70-character userId and a limit of 64, the filter allows 70, but validateForm still
            // rejects anything above 64.
            val maxLength = max(
                userId.length,
                resources.getInteger(R.integer.name_max_length)
            )
            mNameEdit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
            mNameEdit.setText(signupData.userId)
        }

        // The job title field is filled from signupData.countryCode, and submitSignup writes it
        // back to the same field.
        val jobTitle = signupData.countryCode

        if (!jobTitle.isNullOrEmpty()) {
            mJobTitleEdit.setText(signupData.countryCode)
        }

        // Internal users always get an editable name and a job title field; others get the name
        // locked when the org disables client name editing, and the job title hidden.
        if (signupData.internalUser) {
            mNameLayout.isEnabled = true
            mJobTitleLayout.visibility = View.VISIBLE
        } else {
            mNameLayout.isEnabled =
                !authViewModel.currentGroupObject.isClientNameEditingDisabled()
            mJobTitleLayout.visibility = View.GONE
        }

        mCreateBtn.setOnClickListener(this::onCreateClicked)

        val layoutRoot = rootView.findViewById<ViewGroup>(R.id.layout_root)

        // The listener is set on the activity's decor view, not on this fragment's view, so
        // onDestroyView must remove it again.
        ViewCompat.setOnApplyWindowInsetsListener(
            requireActivity().window.decorView
        ) { view, insetsCompat -> this.onApplyInsets(layoutRoot, view, insetsCompat) }
    }

    private fun onCreateClicked(view: View) {
        // Nothing happens when validation fails; the errors shown by validateForm are the only
        // feedback.
        if (this.validateForm()) {
            val orgConfig = authViewModel.currentGroupObject

            if (orgConfig.isTermsPolicyHidden()) {
                this.submitSignup()
            } else {
                this.showTermsDialog()
            }
        }
    }

    private fun onApplyInsets(
        vCompoundedLogoParent: ViewGroup,
        v: View,
        insetsCompat: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Combining system bars and IME gives, per side, the larger of the two, so the bottom
        // padding follows the keyboard when it is open and the navigation bar otherwise.
        val side = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        val padding = insetsCompat.getInsets(side)
        // Only the top and bottom padding change; the left and right padding are kept.
        vCompoundedLogoParent.setPadding(
            vCompoundedLogoParent.paddingLeft,
            padding.top,
            vCompoundedLogoParent.paddingRight, padding.bottom
        )
        // The insets are returned unconsumed, so other views still receive them.
        return insetsCompat
    }

    private fun getTrimmedText(editText: EditText): String {
        val editable = editText.text
        // A null Editable yields an empty string, which validateForm treats as a missing name.
        if (editable != null) {
            // strips leading and trailing characters up to and including the space
            return editable.toString().trim { it <= ' ' }
        }

        return ""
    }

    private fun validateForm(): Boolean {
        // The result becomes true only when the password is valid; the name checks after that can
        // only set it back to false, and both checks always run, so both errors can show at once.
        var result = false
        // Hiding the keyboard and clearing password focus first lets the error state and any
        // dialog show without the keyboard in the way.
        UiUtils.hideKeyboard(requireActivity())
        mPwdView.clearPasswordFocus()

        if (!mPwdView.validatePassword(mPwdView.getPassword())) {
            mPwdView.updateFocusState(true)
        } else {
            result = true
        }

        mNameEdit.clearFocus()
        val name = getTrimmedText(mNameEdit)
        // A trimmed name over the limit gets a blocking dialog, while an empty one, such as "   "
        // which trims to "", gets an inline error.
        if (name.length > resources.getInteger(R.integer.name_max_length)) {
            result = false
            this.showNameLengthError()
        } else if (getTrimmedText(mNameEdit).length == 0) {
            this.showRequiredError(mNameLayout)
            result = false
        }

        return result
    }

    private fun showRequiredError(textInputLayout: TextInputLayout) {
        // The four characters of "icon" are replaced by the image span below, and the two spaces
        // separate the icon from the message.
        val errorText = "icon  " + ApplicationDelegate.getStringResource(R.string.Required_field)
        val errorStr = SpannableString(errorText)
        val iconSpan = ImageSpan(requireContext(), R.drawable.verify_password_error_icon, 1)
        errorStr.setSpan(iconSpan, 0, 4, 18)
        textInputLayout.isErrorEnabled = true
        textInputLayout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2)
        textInputLayout.error = errorStr
    }

    private fun showNameLengthError() {
        val alertDialog = MaterialAlertDialogBuilder(requireContext())
        alertDialog.setTitle(R.string.Error)
            .setMessage(R.string.Character_limit_exceeded)
            .setPositiveButton(
                R.string.OK,
                DialogInterface.OnClickListener(this::onErrorDialogOk)
            )
            .setCancelable(false)
        alertDialog.show()
    }

    private fun onErrorDialogOk(dialog: DialogInterface, which: Int) {
        // The touch variant is used so the name field also takes focus when the device is in touch
        // mode.
        mNameEdit.requestFocusFromTouch()
    }

    private fun showTermsDialog() {
        val alertDialog = MaterialAlertDialogBuilder(requireContext())
        alertDialog.setTitle(R.string.Terms_of_Service)
            .setMessage(R.string.By_creating_an_account_you_agree)
            .setNeutralButton(
                R.string.View_terms_policies,
                DialogInterface.OnClickListener(::onViewTermsClicked)
            )
            .setPositiveButton(
                R.string.I_agree,
                DialogInterface.OnClickListener(::onAgreeClicked)
            )
        alertDialog.show()
    }

    private fun onViewTermsClicked(dialog: DialogInterface, which: Int) {
        val url = ApplicationDelegate.getInstance().policiesUrl
        UiUtils.openUrl(requireContext(), url)
    }

    private fun onAgreeClicked(dialog: DialogInterface, which: Int) {
        this.submitSignup()
    }

    private fun submitSignup() {
        val data = signupData
        // The form values are written into signupData before dispatching, so each register call
        // reads the edited name, job title and password.
        data.password = mPwdView.getPassword()
        data.userId = this.getTrimmedText(mNameEdit)
        data.countryCode = this.getTrimmedText(mJobTitleEdit)
        // First and last names are both derived from the trimmed name, not from separate fields.
        data.firstName = ActorNameUtils.getFirstName(data.userId)
        data.lastName = ActorNameUtils.getLastName(data.userId)

        when (data.signupType) {
            // Each known signupType maps to one register call; any other value submits nothing and
            // leaves no feedback.
            100 -> signupViewModel
                .registerWithVerificationCode2(
                    data.domain,
                    data.internalUser,
                    data.email,
                    data.phoneNumber,
                    data.password,
                    data.userId,
                    data.firstName,
                    data.lastName,
                    data.countryCode,
                    data.appleIdToken,
                    data.idToken,
                    data.accountId
                )

            400 -> signupViewModel
                .registerByApple(
                    data.domain,
                    data.internalUser,
                    data.userId,
                    data.firstName,
                    data.lastName,
                    data.countryCode,
                    data.password,
                    data.appleIdToken,
                    data.accountId
                )

            300 -> signupViewModel
                .registerByGoogle(
                    data.domain,
                    data.internalUser,
                    data.userId,
                    data.firstName,
                    data.lastName,
                    data.countryCode,
                    data.password,
                    data.idToken,
                    data.accountId
                )

            // This branch leaves out internalUser and both tokens, and the !! on accountId throws
            // when it is null.
            200 -> signupViewModel
                .registerWithToken2(
                    data.domain,
                    data.email,
                    data.phoneNumber,
                    data.password!!,
                    data.userId,
                    data.firstName,
                    data.lastName,
                    data.countryCode,
                    data.accountId!!
                )
        }
    }

    private fun updateLogo(orgConfig: OrgConfig?) {
        // A null config counts as not freemium, which is the state before any OrgConfig has
        // loaded.
        val freemium = orgConfig != null && orgConfig.isFreemium()
        if (freemium) {
            mLogo.visibility = View.GONE
            mToolbarLogo.visibility = View.GONE
        } else {
            // Outside freemium, both logos are shown only on tablets, and the compound logo is
            // configured only when a domain is known.
            mToolbarLogo.visibility = if (LinkUtils.isTablet()) View.VISIBLE else View.GONE
            if (LinkUtils.isTablet()) {
                mLogo.visibility = View.VISIBLE
                val domain = signupData.domain

                if (domain != null) {
                    mLogo.configure(Gravity.START or Gravity.CENTER_VERTICAL, false, true, domain)
                }
            } else {
                mLogo.visibility = View.GONE
            }
        }
    }

    private fun updatePasswordToggle() {
        // Reads currentGroupObject each time, so calling it again after the OrgConfig result picks
        // up the newer setting.
        mPwdView.setPasswordVisibilityToggleEnabled(
            authViewModel.currentGroupObject.isPasswordShowButtonEnabled()
        )
    }

    override fun defaultTitle(): String {
        return "V8ConfirmSignupFragment"
    }

    override fun bindObservers2() {
        super.bindObservers2()
        // Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed
        // and are bound again for a new view.
        signupViewModel.signupDataResult.observe(viewLifecycleOwner, this::handleSignupResult)
        signupViewModel.loginResult.observe(viewLifecycleOwner, this::onPasswordRulesResult)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments

        if (bundle != null) {
            val sdkInt = Build.VERSION.SDK_INT
            // From API 33 the typed getParcelable is used; older versions use the untyped call
            // with a safe cast, which yields null for a value of another type.
            val data = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(KEY_SIGNUP_DATA, SignupData::class.java)
            } else {
                bundle.getParcelable<Parcelable>(KEY_SIGNUP_DATA) as? SignupData
            }

            if (data != null) {
                // The parsed data is copied into the existing signupData instead of replacing it.
                signupData.copyFrom(data)
            }

            val memberParcelable = if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getParcelable(KEY_GROUP_MEMBER_VO, Parcelable::class.java)
            } else {
                bundle.getParcelable<Parcelable>(KEY_GROUP_MEMBER_VO)
            }

            val groupMemberVO = Parcels.unwrap<Any>(memberParcelable) as BizGroupMemberVO?

            if (groupMemberVO != null) {
                val member = groupMemberVO.toBizGroupMember()
                this.groupMember = member

                // Member values override those from the signup data argument, including setting
                // email or phone to null when the member has none; title goes into countryCode and
                // isOwner into internalUser.
                if (member != null) {
                    signupData.userId = member.getFullName()
                    signupData.email = member.email
                    signupData.phoneNumber = member.phoneNumber
                    signupData.countryCode = member.title
                    signupData.internalUser = member.isOwner
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initViews(view)
        // Both calls pass the domain taken from the arguments, so onCreate must have filled
        // signupData before this runs.
        signupViewModel.checkDomain(this.signupData.domain)
        signupViewModel.loginByEmail(this.signupData.domain)
    }

    override fun onDestroyView() {
        // Clearing the decor view listener stops it from holding the destroyed layout and this
        // fragment.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    override fun onSignupRetry() {
        // A retry closes the whole host activity instead of returning to an earlier step.
        hostActivity?.finish()
    }

    companion object {
        private const val KEY_SIGNUP_DATA = "signup_data"
        private const val KEY_GROUP_MEMBER_VO = "BizGroupMemberVO"

        @JvmStatic
        fun newInstance(
            signupData: SignupData,
            groupMember: BizGroupMember?,
            args: Bundle?
        ): ConfirmSignupFragment {
            val mFragment =
                ConfirmSignupFragment()
            val bundle = Bundle()

            if (args != null) {
                // The caller's args are copied first, so the signup data key written next
                // overrides any same key in them.
                bundle.putAll(args)
            }

            bundle.putParcelable(KEY_SIGNUP_DATA, signupData)
            // When no member is given the key is left out, and onCreate then leaves groupMember
            // null.
            if (groupMember != null) {
                val groupMemberVO = BizGroupMemberVO()
                // The member is copied into a BizGroupMemberVO and wrapped, because onCreate reads
                // it back through Parcels.unwrap.
                groupMemberVO.copyFrom(groupMember)
                bundle.putParcelable(
                    KEY_GROUP_MEMBER_VO,
                    Parcels.wrap(groupMemberVO)
                )
            }

            mFragment.arguments = bundle
            return mFragment
        }
    }
}
