/*
 * Runs the profile step of sign-up, either for an invited member or for a plain sign-up, and then
 * submits the registration. onCreate restores SignupData and an optional member from the arguments
 * and copies the member's fields into signupData. bindViews then prefills the form from those
 * signupData fields, so onCreate must run first. onViewCreated starts the org-config and
 * password-rule loads, and the observers in bindObservers2 apply their results to the logo,
 * password toggle, name field and password rules. The create button validates the input, shows the
 * terms dialog unless the org hides it, and submitSignup writes the form back into signupData and
 * calls the registration that signupType selects.
 */
package signup

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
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

import api.json.JsonData
import app.kit.ApplicationDelegate
import app.link.LinkUtils
import app.model.BizGroupMember
import app.model.OrgConfig
import app.resource.LoadResult
import app.util4.ActorNameUtils
import app.util4.PhoneFormatter

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import org.parceler.Parcels

class InvitationConfirmSignupFragment : BaseSignupFragment() {
    private lateinit var mToolbarLogo: ImageView
    private lateinit var mSubTitleTv: TextView
    private lateinit var mLogo: MXCompoundedLogoView
    private lateinit var mAccountEdit: TextInputEditText
    private lateinit var mAccountLayout: TextInputLayout
    private lateinit var mNameEdit: TextInputEditText
    private lateinit var mNameLayout: TextInputLayout
    private lateinit var mJobTitleLayout: TextInputLayout
    private lateinit var mJobTitleEdit: TextInputEditText
    private lateinit var mPwdView: MXPasswordView
    private lateinit var mCreateBtn: Button

    /**
     * Null when the fragment was built without a member. It picks the title texts and is formatted
     * for the phone account in bindViews.
     */
    private var groupMember: BizGroupMember? = null

    companion object {
        @JvmStatic
        fun create(signupData: SignupData, groupMember: BizGroupMember?, args: Bundle?): InvitationConfirmSignupFragment {
            val fragment = InvitationConfirmSignupFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            bundle.putParcelable("signup_data", signupData)
            if (groupMember != null) {
                val vo = BizGroupMemberVO()
                vo.copyFrom(groupMember)
                // The member is copied into a VO and wrapped before going into the Bundle.
                // onCreate reverses this with Parcels.unwrap.
                bundle.putParcelable("BizGroupMemberVO", Parcels.wrap(vo))
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Ends the whole host activity rather than retrying in place. Nothing happens when there is no
     * host activity.
     */
    override fun onSignupRetry() {
        // Finish current activity
        hostActivity?.finish()
    }

    /**
     * A fixed identifier, not a localized title shown to the user.
     */
    override fun defaultTitle(): String {
        return "ConfirmSignupFragment"
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_confirm_signup, container, false)
    }

    /**
     * Restores the state that bindViews and submitSignup read. It copies the passed SignupData
     * into the existing signupData object rather than replacing it, then maps the invited member
     * onto it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // API 33 and later use the typed getParcelable. Older releases use the untyped call
            // with a safe cast, so a value of another type becomes null and is skipped.
            val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("signup_data", SignupData::class.java)
            } else {
                getParcelable<Parcelable>("signup_data") as? SignupData
            }
            if (data != null) {
                signupData.copyFrom(data)
            }
            val parcelable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("BizGroupMemberVO", Parcelable::class.java)
            } else {
                getParcelable<Parcelable>("BizGroupMemberVO")
            }
            // The nullable cast turns an absent member into null, which skips the mapping below.
            val vo = Parcels.unwrap<Any>(parcelable) as BizGroupMemberVO?
            if (vo != null) {
                groupMember = vo.toBizGroupMember()
                // The member's fields go into signupData slots that the form reuses: fullName into
                // userId (the name field), phoneNumber into firstName (the phone account), title
                // into countryCode (the job-title field) and isOwner into internalUser.
                // submitSignup writes the edited values back into the same slots.
                groupMember?.run {
                    signupData.userId = fullName
                    signupData.email = email
                    signupData.firstName = phoneNumber
                    signupData.countryCode = title
                    signupData.internalUser = isOwner
                }
            }
        }
    }

    /**
     * The views are bound before the two loads start, so the result handlers that touch the
     * lateinit views find them set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)

        authViewModel.fetchGroupObject(signupData.domain)
        signupViewModel.loginByEmail(signupData.domain)
    }

    /**
     * The insets listener sits on the activity's decor view, which outlives this fragment's view.
     * Clearing it stops the activity from padding a discarded root and holding on to it.
     */
    override fun onDestroyView() {
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    /**
     * Both observers are tied to viewLifecycleOwner, so they stop delivering once the view is
     * destroyed.
     */
    override fun bindObservers2() {
        super.bindObservers2()

        authViewModel.groupObjectLiveDataValue.observe(viewLifecycleOwner) { bind ->
            onStateChanged(bind)
        }
        signupViewModel.loginResult.observe(viewLifecycleOwner) { required ->
            onPasswordRulesLoaded(required)
        }
    }

    /**
     * FAILED is handled like COMPLETED. On failure bind.data may be null, and updateLogo treats
     * null as not freemium. Loading states change nothing. Internal users keep the name field
     * enabled as bindViews set it, while other users follow the org's name-editing flag.
     */
    private fun onStateChanged(bind: LoadResult<OrgConfig>) {
        when (bind.state) {
            LoadResult.LoadState.COMPLETED, LoadResult.LoadState.FAILED -> {
                updateLogo(bind.data)
                updatePasswordToggle()
                if (!signupData.internalUser) {
                    mNameLayout.setEnabled(!authViewModel.currentGroupObject.isClientNameEditingDisabled)
                }
            }
            else -> {}
        }
    }

    /**
     * Only a completed load passes the JSON to the password view. Failures leave the rules it
     * already had.
     */
    private fun onPasswordRulesLoaded(bind: LoadResult<JsonData>) {
        when (bind.state) {
            LoadResult.LoadState.COMPLETED -> {
                mPwdView.setPasswordRuleVos(bind.data)
            }
            else -> {}
        }
    }

    /**
     * Finds the views, fills the texts from signupData, and wires the focus, text, click and
     * insets listeners. updateLogo(null) runs as soon as both logo views are found, so the
     * non-freemium layout shows until the org config arrives.
     */
    private fun bindViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackClicked(it)
        }
        mToolbarLogo = view.findViewById(R.id.iv_belrazo_logo)
        mLogo = view.findViewById(R.id.logo_signup)
        updateLogo(null)

        val titleView = view.findViewById<TextView>(R.id.tv_title_signup)
        mSubTitleTv = view.findViewById(R.id.tv_subtitle_signup)
        mAccountEdit = view.findViewById(R.id.edit_account_id_signup)
        mAccountLayout = view.findViewById(R.id.layout_account_id_signup)
        // With no member the screen reads as profile setup. With a member it names the invited
        // account from accountValue.
        if (groupMember == null) {
            titleView.text = getString(R.string.Setup_your_profile)
            mSubTitleTv.text = getString(R.string.Add_the_information_below_to_get_started)
        } else {
            titleView.text = getString(R.string.Create_your_account)
            mSubTitleTv.text = getString(R.string.You_are_accepting_an_invitation_sent_to_X, accountValue)
        }

        // An email wins over a phone number. Either way the field is filled and disabled.
        if (!signupData.email.isNullOrEmpty()) {
            mAccountLayout.hint = getString(R.string.Email_Address)
            mAccountEdit.setText(signupData.email)
            mAccountLayout.setEnabled(false)
        } else if (!signupData.firstName.isNullOrEmpty()) {
            mAccountLayout.hint = getString(R.string.Phone_Number)
            mAccountEdit.setText(PhoneFormatter.formatUserPhone(groupMember!!))
            mAccountLayout.setEnabled(false)
        }

        // always hide the account input edit
        mAccountLayout.visibility = View.GONE

        mNameEdit = view.findViewById(R.id.edit_full_name_signup)
        mNameLayout = view.findViewById(R.id.layout_full_name_signup)
        mJobTitleEdit = view.findViewById(R.id.edit_job_title_signup)
        mJobTitleLayout = view.findViewById(R.id.layout_job_title_signup)
        mCreateBtn = view.findViewById(R.id.btn_create_account)
        mPwdView = view.findViewById(R.id.password_view)
        mPwdView.setHintText(getString(R.string.Password))
        // Set keyboard actions
        mPwdView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId != EditorInfo.IME_ACTION_NEXT) {
                    return false
                }
                mNameEdit.requestFocus()
                return true
            }
        })
        // Uses whatever org object is current now. onStateChanged applies it again once the org
        // config has loaded.
        updatePasswordToggle()

        mNameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit clears an error shown by showRequiredError.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // clean the error msg
                mNameLayout.isErrorEnabled = false
                mNameLayout.error = null
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        mNameEdit.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus -> onNameFocusChanged(hasFocus) }

        // The length filter allows the larger of the resource limit and the prefilled name. For
        // example, with a limit of 50 and a 60-character invited name, the filter allows 60 so
        // setText doesn't cut the name, but validateInput still rejects it until the user shortens
        // it to 50.
        if (!signupData.userId.isNullOrEmpty()) {
            val maxLength = (resources.getInteger(R.integer.name_max_length)).coerceAtLeast(signupData.userId!!.length)
            mNameEdit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            mNameEdit.setText(signupData.userId)
        }
        if (!signupData.countryCode.isNullOrEmpty()) {
            mJobTitleEdit.setText(signupData.countryCode)
        }

        // Internal users can always edit their name and see the job-title field. For other users
        // the job title is hidden and name editing follows the org flag.
        if (signupData.internalUser) {
            mNameLayout.setEnabled(true)
            mJobTitleLayout.visibility = View.VISIBLE
        } else {
            val enable = !authViewModel.currentGroupObject.isClientNameEditingDisabled
            mNameLayout.setEnabled(enable)
            mJobTitleLayout.visibility = View.GONE
        }

        mCreateBtn.setOnClickListener { onCreateClicked(it) }

        // The listener is put on the decor view so it receives the system-bar and keyboard insets,
        // and applyInsets pads this fragment's root with them.
        val root = view.findViewById<ViewGroup>(R.id.layout_root)
        val decorView = requireActivity().window.decorView
        ViewCompat.setOnApplyWindowInsetsListener(
            decorView
        ) { v, insets ->
            applyInsets(
                root,
                v,
                insets
            )
        }
    }

    /**
     * Gaining focus clears the required-field error, matching the text watcher.
     */
    private fun onNameFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            // clean the error msg
            mNameLayout.isErrorEnabled = false
            mNameLayout.error = null
        }
    }

    /**
     * Goes through the host activity's back dispatcher so registered back callbacks run. Nothing
     * happens without a host activity.
     */
    private fun onBackClicked(v: View?) {
        val fa = hostActivity
        fa?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * Nothing is submitted while validation fails. When the org hides terms, the terms dialog is
     * skipped and the form is sent at once.
     */
    private fun onCreateClicked(v: View?) {
        if (validateInput()) {
            // Validate successfully
            if (authViewModel.currentGroupObject.isTermsPolicyHidden) {
                submitSignup()
            } else {
                showTermsDialog()
            }
        }
    }

    /**
     * A bad password marks the result false but does not return, so the name is still checked.
     * Name failures return at once. For example, a bad password and an empty name show both errors
     * and return false. The length check runs on the trimmed text before the empty check, so a
     * name of only spaces gets the required error.
     */
    private fun validateInput(): Boolean {
        UiUtils.hideKeyboard(requireActivity())
        var result = true

        // Validate pwd view
        mPwdView.clearPasswordFocus()
        if (!mPwdView.validatePassword(mPwdView.password)) {
            mPwdView.updateFocusState(true)
            result = false
        }

        mNameEdit.clearFocus()
        // Name max length
        if (getTrimmedText(mNameEdit).length > resources.getInteger(R.integer.name_max_length)) {
            showCharLimitError()
            return false
        }

        if (getTrimmedText(mNameEdit).isEmpty()) {
            showRequiredError(mNameLayout)
            return false
        }
        return result
    }

    /**
     * The email when it is non-empty, else firstName, which carries the phone number. It is null
     * when neither is set.
     */
    private val accountValue: String?
        get() = signupData.email?.takeIf { it.isNotEmpty() } ?: signupData.firstName

    /**
     * System bars and the keyboard are combined, so the bottom padding grows while the keyboard is
     * open. The side padding is kept, and the insets are returned unconsumed.
     */
    private fun applyInsets(root: ViewGroup, v: View?, insets: WindowInsetsCompat): WindowInsetsCompat {
        val inset = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        root.setPadding(root.paddingLeft, inset.top, root.paddingRight, inset.bottom)
        return insets
    }

    /**
     * The first four characters, "icon", are covered by the image span, and the two spaces after
     * them separate the icon from the message.
     */
    private fun showRequiredError(layout: TextInputLayout) {
        val plainText = "icon  " +  ApplicationDelegate.getStringResource(R.string.Required_field)
        val spannable = SpannableString(plainText)
        val imageSpan = ImageSpan(requireContext(), R.drawable.verify_password_error_icon, ImageSpan.ALIGN_BASELINE)
        spannable.setSpan(imageSpan, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        layout.isErrorEnabled = true
        layout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2)

        layout.error = spannable
    }

    /**
     * Trims every character up to the space character, which includes control characters, from
     * both ends. A null text gives "".
     */
    private fun getTrimmedText(editText: EditText): String {
        return editText.text?.trim { it <= ' ' }?.toString() ?: ""
    }

    /**
     * The dialog cannot be cancelled, so the user must press OK, which puts focus back on the name
     * field.
     */
    private fun showCharLimitError() {
        val alertBuilder = MaterialAlertDialogBuilder(requireContext())
        alertBuilder
            .setTitle(R.string.Error)
            .setMessage(R.string.Character_limit_exceeded)
            .setPositiveButton(R.string.OK) { dialog: DialogInterface, which: Int ->
                onCharLimitOkClicked(
                    dialog,
                    which
                )
            }
            .setCancelable(false)
        alertBuilder.show()
    }

    private fun onCharLimitOkClicked(dialog: DialogInterface, which: Int) {
        mNameEdit.requestFocusFromTouch()
    }

    private fun showTermsDialog() {
        val alertBuilder = MaterialAlertDialogBuilder(requireContext())
        alertBuilder
            .setTitle(R.string.Terms_of_Service)
            .setMessage(R.string.By_creating_an_account_you_agree_to_our_Terms_of_Service_and_Provacy_Policy)
            .setNeutralButton(R.string.View_Terms_and_Policies) { dialog: DialogInterface, which: Int ->
                onViewTermsClicked(
                    dialog,
                    which
                )
            }
            .setPositiveButton(R.string.I_agree) { dialog: DialogInterface, which: Int ->
                onAgreeClicked(
                    dialog,
                    which
                )
            }
        alertBuilder.show()
    }

    private fun onViewTermsClicked(dialog: DialogInterface, which: Int) {
        val url = ApplicationDelegate.getInstance().policiesUrl
        UiUtils.openUrl(requireContext(), url)
    }

    private fun onAgreeClicked(dialog: DialogInterface, which: Int) {
        submitSignup()
    }

    /**
     * Writes the edited fields back into signupData and splits the full name with ActorNameUtils
     * into the phoneNumber and region slots. It then calls the registration method that matches
     * signupType. Any signupType other than the four handled sends nothing.
     */
    private fun submitSignup() {
        signupData.run {
            lastName = mPwdView.password//lastName use for pwd
            userId = getTrimmedText(mNameEdit)
            countryCode = getTrimmedText(mJobTitleEdit)
            phoneNumber = ActorNameUtils.getFirstName(userId)
            region = ActorNameUtils.getLastName(userId)
            when (signupType) {
                100 -> {
                    signupViewModel.registerWithVerificationCode2(
                        domain,
                        internalUser,
                        email,
                        firstName,
                        lastName,
                        userId,
                        phoneNumber,
                        region,
                        countryCode,
                        locale,
                        regionCode,
                        accountId
                    )
                }
                // This path needs a non-null password and accountId, because the !! throws if
                // either is null.
                200 -> {
                    signupViewModel.registerWithToken2(
                        domain,
                        email,
                        firstName,
                        lastName!!,
                        userId,
                        phoneNumber,
                        region,
                        countryCode,
                        accountId!!
                    )
                }
                300 -> {
                    signupViewModel.registerByGoogle(
                        domain,
                        internalUser,
                        userId,
                        phoneNumber,
                        region,
                        countryCode,
                        lastName,
                        idToken,
                        accountId
                    )
                }
                400 -> {
                    signupViewModel.registerByApple(
                        domain,
                        internalUser,
                        userId,
                        phoneNumber,
                        region,
                        countryCode,
                        lastName,
                        appleIdToken,
                        accountId
                    )
                }
            }
        }
    }

    /**
     * The eye toggle on the password field follows the org's password-show flag.
     */
    private fun updatePasswordToggle() {
        mPwdView.setPasswordVisibilityToggleEnabled(authViewModel.currentGroupObject.isPasswordShowButtonEnabled)
    }

    /**
     * A null config counts as not freemium. Freemium orgs hide both logos. Otherwise both logos
     * show only on tablets, and the compounded logo is configured only when a domain is known.
     */
    private fun updateLogo(orgConfig: OrgConfig?) {
        val isFreemium = orgConfig?.isFreemium ?: false
        if (isFreemium) {
            mToolbarLogo.visibility = View.GONE
            mLogo.visibility = View.GONE
        } else {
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
}
