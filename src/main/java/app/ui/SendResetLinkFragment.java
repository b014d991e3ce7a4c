/*
 * Lets a user ask for a password reset code by email or by phone number. onCreate builds a
 * SendResetLinkPresenter and reads the domain. onViewCreated attaches the presenter, binds the
 * widgets and wires the listeners, and sets the email/phone switch from the cached org config. It
 * then asks the presenter to load the domain's config, which may later reshape the inputs through
 * showEmailOrPhone. Each text or phone change re-validates the active input, and sending hands
 * that input to the presenter, whose result comes back through onCodeSent or showError.
 */
package app.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.kit.ApplicationDelegate;
import app.ui.base.BaseViewFragment;
import app.util4.TextValidator;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.i18n.phonenumbers.Phonenumber;

public class SendResetLinkFragment extends BaseViewFragment implements ForgotPasswordView, View.OnClickListener, TextWatcher, EditPhoneNumberView.OnPhoneNumberChangedListener {
    private static final String KEY_DOMAIN = "key_domain";

    private ForgotPasswordPresenter presenter;
    private TextInputEditText emailInput;
    private Button sendButton;
    private TextView hintText;
    private TextView errorMessage;
    private Group errorGroup;
    private EditPhoneNumberView phoneNumberView;
    private EmailPhoneNumberSwitch emailPhoneSwitch;
    private TextInputLayout emailInputLayout;
    /**
     * Null if the fragment has no arguments; empty if the arguments lack the key.
     */
    private String domain;

    public static SendResetLinkFragment newInstance(String domain) {
        SendResetLinkFragment fragment = new SendResetLinkFragment();
        Bundle args = new Bundle();
        args.putString(KEY_DOMAIN, domain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the network check fails, this call returns and resubmit is given to the check as its
     * retry action. Otherwise the active input is sent, and the other kind is passed as null so
     * the presenter can tell which one was chosen.
     */
    private void submit() {
        if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> resubmit())) {
            return;
        }

        if (emailPhoneSwitch.isPhoneSelected()) {
            String phone = phoneNumberView.getE164Number();
            presenter.fetchVerificationCode2(domain, null, phone);
        } else {
            String email = emailInput.getText().toString().trim();
            presenter.fetchVerificationCode2(domain, email, null);
        }
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), emailInput);
    }

    /**
     * Email mode trims the text before validating, so surrounding spaces don't block the button.
     */
    private void updateSendButton(boolean isPhoneSelected) {
        if (isPhoneSelected) {
            sendButton.setEnabled(phoneNumberView.isValidNumber());
        } else {
            String email = emailInput.getText().toString().trim();
            sendButton.setEnabled(TextValidator.isEmail(email));
        }
    }

    /**
     * Only acts when asked to and when the error group is on screen; every caller passes true.
     */
    private void hideErrorGroup(boolean hideErrorMessage) {
        if (hideErrorMessage && errorGroup.isShown()) {
            errorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * When isPhoneFirst is false, the switch keeps its current selection rather than being set to
     * email.
     */
    @Override
    public void showEmailOrPhone(boolean hasSwitch, boolean isPhoneFirst) {
        if(!hasSwitch) {
            hintText.setText(ApplicationDelegate.getStringResource(R.string.Enter_the_email_associated_with_your_account_to_continue));
        } else {
            hintText.setText(ApplicationDelegate.getStringResource(R.string.Enter_the_email_or_phone_number_associated_with_your_account_to_continue));
        }
        emailPhoneSwitch.setVisibility(hasSwitch? View.VISIBLE: View.GONE);
        if(isPhoneFirst){
            emailPhoneSwitch.setPhoneSelected(true);
        }
    }

    /**
     * Registered only on the phone number view, so it validates in phone mode.
     */
    @Override
    public void onPhoneNumberChanged(Phonenumber.PhoneNumber numberInfo) {
        updateSendButton(true);
        hideErrorGroup(true);
    }

    @Override
    public void showError(int errorCode, String errorMsg) {
        // Starts from a generic dialog and overrides it per code. 413 and 429 get their own title
        // and message with a Dismiss button, while 3000 becomes a no-connection message only when
        // the device is offline. Example: 3000 while connected falls through to the generic title,
        // message and OK button. Any other code also shows the generic dialog.
        int messageResId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        int titleResId = R.string.Something_went_wrong;
        int buttonResId = R.string.OK;

        switch (errorCode) {
            case 413:
                titleResId = R.string.Too_Many_Requests;
                messageResId = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                buttonResId = R.string.Dismiss;
                break;
            case 429:
                titleResId = R.string.Too_many_attempts;
                messageResId = R.string.Password_retrieval_has_been_temporarily_disbaled_for_security_reasons;
                buttonResId = R.string.Dismiss;
                break;
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getHostActivity())) {
                    titleResId = R.string.No_Internet_Connection;
                    messageResId = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(getHostActivity());
        // The positive button has a null listener, so it only closes the dialog.
        dialogBuilder.setTitle(titleResId)
                .setMessage(messageResId)
                .setPositiveButton(buttonResId, null);
        dialogBuilder.show();
    }

    @Override
    public void onCodeSent(String domain, String account, boolean isPhoneNum) {
        errorGroup.setVisibility(View.GONE);
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), emailInput);

        // If the host does not implement AuthNavigator, the screen stays where it is after a
        // successful send.
        if (getHostActivity() instanceof AuthNavigator) {
            ((AuthNavigator) getHostActivity()).onSendResetLink(domain, account, isPhoneNum, false);
        }

    }

    @Override
    public void onClick(final View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_forgot_password_send) {
            submit();
        } else if (viewId == R.id.email_phone_number_switch_forgot_password) {
            // Toggles the mode: if the email field is showing, phone becomes selected, otherwise
            // email. The selection listener then swaps the visible inputs.
            emailPhoneSwitch.setPhoneSelected(emailInputLayout.isShown());
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created with the fragment rather than its view. It is attached in onViewCreated and
        // detached in onDestroyView, so the same instance serves a recreated view.
        presenter =  new SendResetLinkPresenter();
        Bundle args = getArguments();
        if (args != null) {
            domain = args.getString(KEY_DOMAIN, "");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_reset_link, container, false);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Re-checks whichever input is active and clears any stale error as soon as the user
        // types.
        updateSendButton(emailPhoneSwitch.isPhoneSelected());
        hideErrorGroup(true);
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Attaching here gives the presenter the verifier that send requests need, before the send
        // button can be clicked.
        presenter.attachView(this);
        emailInputLayout = view.findViewById(R.id.layout_forgot_password_email);
        emailInput = view.findViewById(R.id.et_forgot_password_email);
        sendButton = view.findViewById(R.id.btn_forgot_password_send);
        hintText = view.findViewById(R.id.tv_forgot_password_hint);
        errorMessage = view.findViewById(R.id.tv_forgot_password_error_msg);
        errorGroup = view.findViewById(R.id.group_forgot_password_error_msg);
        phoneNumberView = view.findViewById(R.id.edit_phone_number_view_forgot_password);
        emailPhoneSwitch = view.findViewById(R.id.email_phone_number_switch_forgot_password);

        final Toolbar toolbar = view.findViewById(R.id.toolbar_forgot_password);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        sendButton.setOnClickListener(this);
        // Disabled until a change event finds a valid email or phone number.
        sendButton.setEnabled(false);
        emailInput.addTextChangedListener(this);
        emailPhoneSwitch.setOnClickListener(this);
        // Shows exactly one of the email field and the phone view for the selected mode, then
        // re-validates for that mode.
        emailPhoneSwitch.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSelectedListener() {
            @Override
            public void onSelected(boolean isPhoneSelected) {
                if (isPhoneSelected) {
                    emailInputLayout.setVisibility(View.GONE);
                    phoneNumberView.setVisibility(View.VISIBLE);
                }else {
                    phoneNumberView.setVisibility(View.GONE);
                    emailInputLayout.setVisibility(View.VISIBLE);
                }

                updateSendButton(isPhoneSelected);
                hideErrorGroup(true);
            }
        });
        // Sets the initial layout from the cached org config; loadSiteInfo below can override it
        // once the domain's config arrives.
        emailPhoneSwitch.setVisibility(presenter.hasEmailSwitch() ? View.VISIBLE : View.GONE);
        // Phone is preselected when the site-name feature is off and the cached config offers
        // phone sign-up.
        if(presenter.isSiteNameDisabled()){
            emailPhoneSwitch.setPhoneSelected(true);
        }

        phoneNumberView.setFragmentManager(getParentFragmentManager());
        // Phone edits arrive in onPhoneNumberChanged.
        phoneNumberView.setPhoneNumberWatcher(this);

        if(presenter != null){
            presenter.loadSiteInfo(domain);
        }
    }

    /**
     * Retry action for the network check in submit; it runs the whole submit path again, including
     * that check.
     */
    private void resubmit() {
        submit();
    }
}
