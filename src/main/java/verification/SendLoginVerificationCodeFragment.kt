/*
 * Lets the user choose email or SMS for a login verification code and requests that code through
 * the activity-scoped LoginViewModel. The arguments bundle supplies the login data, user id,
 * displayed email and phone, and which contact is primary. onViewCreated fills the subtitles and
 * preselects a radio button, and onSendClicked reads the same bundle to make the request. The
 * result LiveData is observed from onStart. REQUESTING shows progress, COMPLETED hands off to the
 * hosting activity's TwoFAView.sendCode with the chosen channel, and FAILED shows an error dialog
 * chosen by error code.
 */
package verification

import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.resource.LoadResult
import app.resource.LoadResult as Resource
import app.ui.base.BaseViewFragment
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginViewModel
import com.belrazo.mepwl.login.LoginViewModelFactory
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class SendLoginVerificationCodeFragment : BaseViewFragment() {
    /**
     * Scoped to the activity, so every fragment that asks with the same activity gets this
     * LoginViewModel instance, and it outlives this fragment.
     */
    private val viewModel: LoginViewModel by lazy {
        ViewModelProvider(
            requireActivity(),
            LoginViewModelFactory()
        ).get(LoginViewModel::class.java)
    }

    private lateinit var mEmailSubtitleTv: TextView
    private lateinit var mSMSSubtitleTv: TextView
    private lateinit var mEmailRadioBtn: RadioButton
    private lateinit var mSMSRadioBtn: RadioButton

    /**
     * A null result is ignored and any unlisted state only hides progress. On COMPLETED, an
     * activity that does not implement TwoFAView gets no callback.
     */
    private fun observeResult(result: Resource<Void?>?) {
        if (result == null) return
        when (result.state) {
            LoadResult.LoadState.REQUESTING -> {
                showProgress()
            }
            LoadResult.LoadState.COMPLETED -> {
                hideProgress()
                (activity as? TwoFAView)?.sendCode(true, mEmailRadioBtn.isChecked)
            }
            LoadResult.LoadState.FAILED -> {
                hideProgress()
                showError(result.errorCode, result.message)
            }
            else -> {
                hideProgress()
            }
        }
    }

    private fun onSendClicked(view: View) {
        // From API 33 the typed getParcelable overload is used. Older versions cast with as?, so a
        // value of another type yields a null username instead of throwing.
        val username = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireArguments().getParcelable("login_data", LoginData::class.java)
        } else {
            requireArguments().getParcelable<Parcelable>("login_data") as? LoginData
        }?.username
        // requireArguments throws when the fragment has no arguments; newInstance sets them.
        val userId = requireArguments().getString("user_id")
        val displayedEmail = requireArguments().getString("displayed_email")
        val displayedPhoneNumber = requireArguments().getString("displayed_phone_number")
        // The channel is read at click time, and an unchecked email button means SMS.
        val byEmail = mEmailRadioBtn.isChecked
        viewModel.requestEmailVerificationCode(username, userId, displayedEmail, displayedPhoneNumber, byEmail)
    }

    /**
     * Starts from a generic title, message and OK button, and overrides them only for known codes,
     * so any other code shows the generic dialog. The dialog text comes only from string resources
     * chosen by errorCode.
     */
    fun showError(errorCode: Int, errorMessage: String?) {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        var titleRes = R.string.Something_went_wrong
        var messageRes = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var positiveBtnRes = R.string.OK
        when (errorCode) {
            // Rate limit
            413 -> {
                titleRes = R.string.Too_Many_Requests
                messageRes = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                positiveBtnRes = R.string.Dismiss
            }
            // Too many verification attempts
            429 -> {
                titleRes = R.string.Too_many_attempts
                messageRes = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                positiveBtnRes = R.string.Dismiss
            }
            // No internet available
            3000 -> {
                // Code 3000 switches to the no-internet text only when the device is actually
                // offline; otherwise the generic text stays.
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    titleRes = R.string.No_Internet_Connection
                    messageRes =
                        R.string.Please_try_again_once_you_have_a_network_connection
                }
            }
        }
        // The positive button has no listener, so it only dismisses the dialog, and with
        // setCancelable(false) a back press or outside tap does not close it.
        builder.setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(positiveBtnRes, null)
            .setCancelable(false)
        builder.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_send_login_verification_code, container, false)
    }

    /**
     * Observes with the fragment as owner from onStart; the observer of an earlier start is
     * removed first.
     */
    override fun onStart() {
        super.onStart()
        viewModel.verificationCodeStateValue.removeObservers(this)
        viewModel.verificationCodeStateValue.observe(this) { result ->
            observeResult(result)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackClicked(it) }
        mEmailSubtitleTv = view.findViewById(R.id.tv_email_item_subtitle)
        mEmailRadioBtn = view.findViewById(R.id.radio_btn_email_item)
        mSMSSubtitleTv = view.findViewById(R.id.tv_sms_item_subtitle)
        mSMSRadioBtn = view.findViewById(R.id.radio_btn_sms_item)
        val emailIconImage = view.findViewById<ImageView>(R.id.iv_email_item_icon)
        val smsIconImage = view.findViewById<ImageView>(R.id.iv_sms_item_icon)
        // A single drawable instance is set as the background of both icons.
        val background = createRoundedBackground()
        emailIconImage.background = background
        smsIconImage.background = background
        view.findViewById<Button>(R.id.btn_send).setOnClickListener { onSendClicked(it) }
        // Each radio button unchecks the other. Setting isChecked to its current value fires no
        // callback, so the pair settles: checking SMS unchecks email, whose listener sets SMS to
        // true again, which is already true.
        mEmailRadioBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            onEmailChecked(
                buttonView,
                isChecked
            )
        }
        mSMSRadioBtn.setOnCheckedChangeListener { buttonView, isChecked ->
            onSmsChecked(
                buttonView,
                isChecked
            )
        }

        // The listeners are attached before these assignments, so the preselection also passes
        // through them. A missing is_phone_number_primary reads as false, which selects email.
        arguments?.let {
            mEmailSubtitleTv.text = it.getString("displayed_email")
            mSMSSubtitleTv.text = it.getString("displayed_phone_number")
            mEmailRadioBtn.isChecked = !it.getBoolean("is_phone_number_primary")
            mSMSRadioBtn.isChecked = it.getBoolean("is_phone_number_primary")
        }
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    private fun onEmailChecked(buttonView: CompoundButton?, isChecked: Boolean) {
        mSMSRadioBtn.isChecked = !isChecked
    }

    private fun onSmsChecked(buttonView: CompoundButton?, isChecked: Boolean) {
        mEmailRadioBtn.isChecked = !isChecked
    }

    private fun createRoundedBackground(): Drawable {
        // All eight radii, an x and a y for each corner, are 4dp converted to pixels.
        val radii = FloatArray(8) { UiUtils.dpToPx(requireContext(), 4f).toFloat() }
        val shape = RoundRectShape(radii, null, null)
        val shapeDrawable = ShapeDrawable(shape)
        // LightingColorFilter multiplies by black, which is zero, and then adds the theme's
        // primary color, so the shape is painted in that color whatever its own paint is.
        shapeDrawable.colorFilter =
            LightingColorFilter(
                Color.BLACK,
                MaterialColors.getColor(requireContext(), R.attr.colorPrimary, "No primary color")
            )
        // About 10% opacity
        shapeDrawable.alpha = 26
        return shapeDrawable
    }

    companion object Factory {
        /**
         * Expects the keys that onViewCreated and onSendClicked read: login_data, user_id,
         * displayed_email, displayed_phone_number and is_phone_number_primary.
         */
        fun newInstance(args: Bundle): Fragment {
            val fragment: Fragment = SendLoginVerificationCodeFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
