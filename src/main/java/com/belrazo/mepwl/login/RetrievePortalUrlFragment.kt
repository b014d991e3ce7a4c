/*
 * Collects an email address or phone number and asks the login view model to send a login code for
 * a domain fixed when the fragment is created. A switch chooses which of the two inputs is
 * visible. Text and phone-number watchers re-check whether Continue may be enabled. Continue
 * checks the network, sends the request and shows progress; the result either passes the domain,
 * target and mode to a LoginView host or opens an error dialog chosen by code. The domain is set
 * in onCreate, so it is in place before any view callback can send.
 */
package com.belrazo.mepwl.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.pestdaily.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import app.ui.base.BaseViewFragment
import app.util4.TextValidator
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber as PhoneNumberInfo
import app.meet3.ResultListener

class RetrievePortalUrlFragment : BaseViewFragment() {

    companion object Factory {
        fun create(): Fragment {
            return RetrievePortalUrlFragment()
        }
    }

    /**
     * Scoped to the activity rather than the fragment, so it outlives this fragment's view;
     * created lazily on first use, which must come after attach or requireActivity throws.
     */
    private val viewModel: DomainLoginViewModel by lazy {
        ViewModelProvider(requireActivity())[DomainLoginViewModel::class.java]
    }

    private lateinit var phoneNumberView: EditPhoneNumberView
    private lateinit var emailEdit: TextInputEditText
    private lateinit var continueBtn: Button
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var emailLayout: TextInputLayout

    /**
     * lateinit and assigned only in onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var domain: String

    /**
     * Runs when the switch reports a selection; after swapping visibility it re-checks the button,
     * because a valid email does not make a phone entry valid and the reverse.
     */
    private fun onSelectedChanged(isPhoneNumber: Boolean) {
        if (isPhoneNumber) {
            emailLayout.visibility = View.GONE
            phoneNumberView.visibility = View.VISIBLE
        } else {
            phoneNumberView.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
        }
        updateContinueButton(isPhoneNumber)
    }

    private fun sendVerification() {
        // When the check returns false nothing is sent; retryAfterPermission is handed over so the
        // same send can be started again.
        if (!AndroidUtils.checkNetworkWithRetry(context, ::retryAfterPermission)) return
        // Captured once before the request, so the success callback reports the exact value that
        // was sent even if the field is edited while waiting.
        val target = if (emailOrPhoneSwitch.isPhoneSelected) {
            phoneNumberView.e164Number
        } else {
            emailEdit.text.toString().trim()
        }

        showProgress()
        viewModel.requestLoginCode(
            domain = domain,
            emailOrPhoneNum = target,
            isPhone = emailOrPhoneSwitch.isPhoneSelected,
            callback = object : ResultListener<Void> {
                override fun onSuccess(data: Void?) {
                    hideProgress()

                    // Hand the domain and the entered email or phone number to the host.
                    (hostActivity as? LoginView)?.onCredentialsReady(
                        domain,
                        target,
                        emailOrPhoneSwitch.isPhoneSelected,
                    )
                }

                override fun onError(error: Int, message: String?) {
                    hideProgress()
                    showError(error, message)
                }
            }
        )
        // The keyboard is hidden as soon as the request starts, without waiting for its result.
        AndroidUtils.hideSoftKeyboard2(hostActivity, emailEdit)
    }

    /**
     * Email text is trimmed before validation, so trailing spaces do not block Continue.
     */
    private fun updateContinueButton(isPhoneNumber: Boolean) {
        if (isPhoneNumber) {
            continueBtn.isEnabled = phoneNumberView.isValidNumber
        } else {
            val email = emailEdit.text.toString().trim()
            continueBtn.isEnabled = TextValidator.isEmail(email)
        }
    }

    /**
     * Returns without a dialog when there is no host activity. Each field starts at the generic
     * texts and only matching codes replace them: 413 gives the wait-before-retrying texts with a
     * Dismiss button, 429 the too-many-attempts texts, and 3000 switches to the no-connection
     * texts only while offline, keeping OK. Any other code, and 3000 while online, shows the
     * generic dialog.
     */
    fun showError(error: Int, message: String?) {
        val activity = hostActivity ?: return
        val builder = MaterialAlertDialogBuilder(requireActivity())

        var title = R.string.Something_went_wrong
        var msg = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var positiveRes = R.string.OK
        when (error) {
            429 -> {
                title = R.string.Too_many_attempts
                msg = R.string.Portal_URL_has_been_temporarily_disabled_for_security_reason
                positiveRes = R.string.Dismiss
            }
            413 -> {
                title = R.string.Too_Many_Requests
                msg = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                positiveRes = R.string.Dismiss
            }
            3000 -> {
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    title = R.string.No_Internet_Connection
                    msg = R.string.Please_try_again_once_you_have_a_network_connection
                }
            }
        }
        builder.setTitle(title)
            .setMessage(msg)
            .setPositiveButton(positiveRes, null)
        builder.show()
    }

    private fun retryAfterPermission() {
        sendVerification()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prefixes "app" to the resource suffix; a suffix of ".example.com" gives
        // "app.example.com".
        domain = "app" + resources.getString(com.talmelor.pestdaily.R.string.moxo_domain_suffix)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_retrieve_portal_url, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Toolbar>(R.id.toolbar).apply {
                setNavigationOnClickListener(::onNavigationClick)
            }
        emailLayout = view.findViewById(R.id.layout_retrieve_portal_url_email)
        emailEdit = view.findViewById(R.id.et_retrieve_portal_url_email)
        phoneNumberView = view.findViewById(R.id.epnv_retrieve_portal_url)
        emailOrPhoneSwitch = view.findViewById(R.id.email_phone_number_switch_retrieve_portal_url)

        continueBtn = view.findViewById(R.id.btn_retrieve_portal_url_continue)
        // Every keystroke in the email field re-checks the button through onInputStateChanged.
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onInputStateChanged(emailOrPhoneSwitch.isPhoneSelected)
            }
        })

        continueBtn.setOnClickListener(::onContinueClick)
        // Stays disabled until a watcher or a switch selection re-checks it.
        continueBtn.isEnabled = false                   // disable in the beginning

        emailOrPhoneSwitch.setOnClickListener(::onSwitchClick)
        emailOrPhoneSwitch.setOnSelectedListener(::onSelectedChanged)
        emailOrPhoneSwitch.visibility = View.VISIBLE
        phoneNumberView.setFragmentManager(parentFragmentManager)
        // The watcher's argument is ignored; validity is read back from the view itself.
        phoneNumberView.setPhoneNumberWatcher { _ ->
            onPhoneNumberChanged(emailOrPhoneSwitch.isPhoneSelected)
        }
    }

    private fun onInputStateChanged(phone: Boolean) {
        updateContinueButton(phone)
    }

    /**
     * The parameter is unused; the switch's current state decides which rule applies.
     */
    private fun onPhoneNumberChanged(isPhoneNumber: Boolean) {
        updateContinueButton(emailOrPhoneSwitch.isPhoneSelected)
    }

    private fun onNavigationClick(v: View) {
        hostActivity?.onBackPressed()
    }

    private fun onContinueClick(v: View) {
        sendVerification()
    }

    private fun onSwitchClick(v: View) {
        // isShown is true only while the email layout is actually visible, so each click selects
        // the mode that is not currently showing.
        emailOrPhoneSwitch.isPhoneSelected = emailLayout.isShown
    }

}
