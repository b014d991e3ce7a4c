/*
 * Runs a verification-code screen: it shows where a code went, sends or resends codes through a
 * SignUpPresenter, submits the code once every digit is typed, and runs a 60-second resend
 * countdown on a Handler. onCreate reads the domain, contact, action number and auto-send flag and
 * builds the presenter for email or phone. onViewCreated binds the views, titles the toolbar by
 * action, wires listeners and then attaches the presenter. SignUpView callbacks toggle the code
 * view, status text and resend controls, and pass a verified result on after 1.5 seconds to
 * whichever listener the factory set. The countdown runnable sits in a field so onSignUpSuccess
 * and onDestroyView can cancel it.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.util.Log;

import java.util.List;

import account.SignUpPresenter;
import account.SignUpView;

import app.ui.base.BaseViewFragment;
import app.meet3.ResultListener;
import app.kit.ApplicationDelegate;
import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.res.DrawableResources;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.PhoneFormatter;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class VerifyCodeFragment extends BaseViewFragment implements SignUpView {

    /**
     * Logging tag used when a verified result is handed on.
     */
    public final static String TAG27 = VerifyCodeFragment.class.getSimpleName();

    /**
     * Set only by newInstanceWithContact and called from showSuggestions with the paths the
     * presenter reports.
     */
    public interface CodeSentListener {
        void onCodeSentTo(List<String> paths);
    }

    /**
     * Set by the email and phone factories and called from showAccountInfo; the config argument is
     * null if the org config fetch started in onStart has not succeeded.
     */
    public interface VerifySuccessListener {
        void onVerified(OrgConfig groupObject, String contact, BizGroupMember member);
    }

    private SignUpPresenter presenter;

    /**
     * Holds the email if one was given, otherwise the phone number.
     */
    private String contact = null;
    private MXVerifyCodeView codeView;
    private View sendingContainer;
    private TextView resendButton;
    private TextView statusText;
    private TextView countdownText;
    private String domain;
    private VerifySuccessListener resultCallback;
    private CodeSentListener codeSentListener;
    private TextView resendHint;
    private OrgConfig groupObject;
    private boolean autoSend = false;
    /**
     * Overwritten in onCreate from the arguments. 300, 400, 100 (only when linked), 500 and 800
     * choose the toolbar title; 200 switches submit and resend to signUp and verifyCode2; 100
     * passes resend type 2; 100 and 200 also pick their own too-many-attempts messages.
     */
    private int verificationCodeAction = 100;

    public VerifyCodeFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_verify_code, container, false);
    }

    /**
     * Skipped when the fragment has no activity, since the dialog builder needs one.
     */
    private void showMessageDialog(int titleId, int messageId, int okId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(okId, null);
        builder.show();
    }

    /**
     * The domain is stored only when non-empty, and the action is fixed at 200, so this instance
     * submits through signUp and resends through verifyCode2. It stores no QR token and no
     * auto-send flag.
     */
    public static VerifyCodeFragment newInstanceWithContact(String domain, String contact, boolean isPhone, CodeSentListener callback) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(domain)) {
            args.putString("domain", domain);
        }
        if (isPhone) {
            args.putString("phone", contact);
        } else {
            args.putString("email", contact);
        }
        args.putInt("verification_code_action", 200);

        fragment.setArguments(args);
        fragment.codeSentListener = callback;
        return fragment;
    }

    /**
     * Email variant; the caller chooses the action number and whether a code is sent as soon as
     * the view is built.
     */
    public static VerifyCodeFragment newEmailInstance(String domain, String email, String qrToken, int action, boolean isAutoSend, VerifySuccessListener callback) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("email", email);
        args.putString("qr_token", qrToken);
        args.putInt("verification_code_action", action);
        args.putBoolean("arg_auto_send", isAutoSend);
        fragment.setArguments(args);
        fragment.resultCallback = callback;
        return fragment;
    }

    /**
     * Phone variant of newEmailInstance with the same arguments.
     */
    public static VerifyCodeFragment newPhoneInstance(String domain, String phone, String qrToken, int action, boolean autoSend, VerifySuccessListener callback) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString("phone", phone);
        args.putString("qr_token", qrToken);
        args.putInt("verification_code_action", action);
        args.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(args);
        fragment.resultCallback = callback;
        return fragment;
    }

    /**
     * Shows the code_check_failed status, then re-enables the code view in its error state through
     * onCodeSent.
     */
    @Override
    public void showLoading() {

        statusText.setText(StringRes.code_check_failed);
        statusText.setVisibility(View.VISIBLE);

        onCodeSent();
    }

    @Override
    public void showSignUpForm() {
        codeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    /**
     * When isInputValid() is true, the resend button is hidden and a fresh 60-second CountdownTask
     * is posted. Otherwise a hint is shown for 2 seconds before onSignUpSuccess brings the resend
     * button back.
     */
    @Override
    public void showCodeInput() {
        if (presenter.isInputValid()) {
            resendButton.setVisibility(View.GONE);
            resendButton.setEnabled(false);
            countdownText.setVisibility(View.VISIBLE);
            countdownTask = new CountdownTask();
            handler.post(countdownTask);

        } else {
            resendButton.setVisibility(View.GONE);
            resendButton.setEnabled(false);
            countdownText.setVisibility(View.GONE);
            resendHint.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSignUpSuccess();
                }
            }, 2000);
        }
    }

    /**
     * Returns the code view to empty, enabled and error-free, and hides the status, sending and
     * hint views. The null checks allow it to run before all views are bound.
     */
    @Override
    public void showSuccess() {
        if (codeView != null) {
            codeView.clearCode();
            codeView.setEnabled(true);
            codeView.setErrorEnabled(false);
        }
        if (statusText != null) {
            statusText.setVisibility(View.GONE);
        }
        if (sendingContainer != null) {
            sendingContainer.setVisibility(View.GONE);
        }
        if (resendHint != null) {
            resendHint.setVisibility(View.GONE);
        }
    }

    /**
     * Same as showLoading but with the code_rejected status.
     */
    @Override
    public void showNextStep() {

        statusText.setText(StringRes.code_rejected);
        statusText.setVisibility(View.VISIBLE);


        onCodeSent();
    }

    /**
     * Locks the input and shows the sending view. The listener is called 1.5 seconds later with
     * the same paths.
     */
    @Override
    public void showSuggestions(final List<String> paths) {
        sendingContainer.setVisibility(View.VISIBLE);

        codeView.setEnabled(false);
        resendButton.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (codeSentListener != null) {
                    codeSentListener.onCodeSentTo(paths);
                }
            }
        }, 1500);
    }

    /**
     * The token goes in as the second argument of onVerified. groupObject is read only when the
     * delayed runnable runs, so a config that arrives within the 1.5 seconds is still passed on.
     */
    @Override
    public void showAccountInfo(final String newVersionToken, final BizGroupMember member) {
        sendingContainer.setVisibility(View.VISIBLE);

        codeView.setEnabled(false);
        resendButton.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG27, "showVerifySuccess(), mGroupObject={}, member={}", groupObject, member);
                if (resultCallback != null) {
                    resultCallback.onVerified(groupObject, newVersionToken, member);
                }
            }
        }, 1500);

    }


    /**
     * Ends the countdown and shows an enabled resend button. Nulling countdownTask also stops a
     * running task from reposting, because CountdownTask checks the field before posting again.
     */
    @Override
    public void onSignUpSuccess() {
        if (presenter.isInputValid()) {
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
            countdownText.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        } else {
            countdownText.setVisibility(View.GONE);
            resendHint.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        }
    }

    /**
     * Re-enables the code view with error display on, so the next focus on a digit clears the
     * entry through showSuccess.
     */
    @Override
    public void onCodeSent() {
        codeView.setErrorEnabled(true);
        codeView.setEnabled(true);
    }

    /**
     * 413 shows request-too-large. 429 picks its message by action: 100 for verify, 200 for a new
     * contact, anything else the general text. Every other code shows a generic error.
     */
    @Override
    public void showError(int code) {

        if (code == 413) {
            showMessageDialog(StringRes.request_too_large_title, StringRes.request_too_large_message, StringRes.button_close);
        } else if (code == 429) {
            int verificationAction = verificationCodeAction;
            if (verificationAction == 100) {
                showMessageDialog(StringRes.too_many_attempts_title, StringRes.too_many_attempts_verify, StringRes.button_ok);
            } else if (verificationAction == 200) {
                showMessageDialog(StringRes.too_many_attempts_title, StringRes.too_many_attempts_new_contact, StringRes.button_ok);
            } else if (verificationAction == 300 || verificationAction == 400) {
                showMessageDialog(StringRes.too_many_attempts_title, StringRes.too_many_attempts, StringRes.button_ok);
            } else {
                showMessageDialog(StringRes.too_many_attempts_title, StringRes.too_many_attempts, StringRes.button_ok);
            }
        } else {
            showMessageDialog(StringRes.error_title, StringRes.error_message, StringRes.button_close);
        }


    }

    /**
     * This callback shows the no-network dialog.
     */
    @Override
    public void hideLoading() {
        showMessageDialog(StringRes.no_network_title, StringRes.no_network_message, StringRes.button_close);
    }

    /**
     * Email wins over phone. If both are empty, the presenter stays null and onViewCreated backs
     * out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            domain = args.getString("domain");
            // getInt without a default gives 0 when the key is absent; every factory sets it.
            verificationCodeAction = args.getInt("verification_code_action");
            String qrToken = args.getString("qr_token");
            autoSend = args.getBoolean("arg_auto_send", false);
            contact = args.getString("email");
            if (!TextUtils.isEmpty(contact)) {
                presenter = VerificationPresenter.forEmail(domain, contact, qrToken);
            } else {
                contact = args.getString("phone");
                if (!TextUtils.isEmpty(contact)) {
                    presenter = VerificationPresenter.forPhone(domain, contact, qrToken);
                }
            }

        }
    }

    /**
     * Created with the fragment; it runs the countdown and the delayed 1.5- and 2-second
     * callbacks.
     */
    private final Handler handler = new Handler();
    private Runnable countdownTask = null;

    /**
     * Removes only the countdown, so it stops touching the views this fragment no longer shows.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!TextUtils.isEmpty(domain)) {
            // The config is kept for showAccountInfo. Errors are ignored, leaving groupObject as
            // it was.
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(domain, new ResultListener<OrgConfig>() {
                @Override
                public void onSuccess(OrgConfig data) {
                    groupObject = data;
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {

                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        // Without a presenter there is no contact to verify, so the screen closes before any view
        // is bound or listener set.
        if (presenter == null) {
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }
        Toolbar toolbar = (Toolbar) view.findViewById(IdRes.verify_code_toolbar);
        TextView messageView = (TextView) view.findViewById(IdRes.verify_message);
        codeView = (MXVerifyCodeView) view.findViewById(IdRes.verify_code_view);
        sendingContainer = view.findViewById(IdRes.sending_container);
        resendButton = (TextView) view.findViewById(IdRes.resend_button);
        statusText = (TextView) view.findViewById(IdRes.status_text);
        countdownText = (TextView) view.findViewById(IdRes.countdown_text);
        resendHint = (TextView) view.findViewById(IdRes.resend_hint);

        // Linking matters only for action 100. Example: action 100 when not linked falls through
        // to a null title.
        boolean isLinked = MepClient.isLinked();

        if (verificationCodeAction == 300) {
            toolbar.setTitle(StringRes.change_username);
        } else if (verificationCodeAction == 400) {
            toolbar.setTitle(StringRes.change_email);
        } else if (isLinked && verificationCodeAction == 100) {
            toolbar.setTitle(StringRes.change_password);
        } else if (verificationCodeAction == 500) {
            toolbar.setTitle(StringRes.update_profile);
        } else if (verificationCodeAction == 800) {
            toolbar.setTitle(StringRes.reset_password);
        } else {
            toolbar.setTitle(null);
        }
        toolbar.setNavigationIcon(DrawableResources.ic_back);
        toolbar.setNavigationContentDescription(StringRes.navigate_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Focusing a digit while an error shows clears the entered code and the error state.
        codeView.setOnChildFocusChangeListener(new MXVerifyCodeView.OnChildFocusChangeListener() {
            @Override
            public void onChildFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    if (codeView.isErrorEnabled()) {
                        showSuccess();
                    }
                }
            }
        });

        // A partial code just clears the error. A full code, whose length equals getmEtNumber(),
        // locks the input and submits. For action 200, isInputValid() routes the contact into the
        // phone slot, otherwise the email slot, and signUp also receives the app package name.
        codeView.setOnCodeChangeListener(new MXVerifyCodeView.OnCodeChangeListener() {
            @Override
            public void onCodeChanged(String oldCode, String newCode) {
                statusText.setVisibility(View.GONE);
                if (newCode.length() != codeView.getmEtNumber()) {
                    codeView.setErrorEnabled(false);
                } else {
                    codeView.setEnabled(false);
                    resendButton.setEnabled(false);

                    if (verificationCodeAction == 200) {
                        String email = presenter.isInputValid() ? null : contact;
                        String phone = presenter.isInputValid() ? contact : null;
                        final String packageName = ApplicationDelegate.getAppPackageName();
                        presenter.signUp(domain, email, phone, newCode, packageName);
                    } else {
                        presenter.sendCode(newCode);
                    }
                }
            }
        });

        // The resend button repeats sendVerificationCode's request without first resetting the
        // code view.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verificationCodeAction == 200) {
                    String email = presenter.isInputValid() ? null : contact;
                    String phone = presenter.isInputValid() ? contact : null;
                    presenter.verifyCode2(domain, email, phone);
                } else {
                    // Action 100 passes type 2; every other non-200 action passes 0.
                    int type = 0;
                    if (verificationCodeAction == 100) {
                        type = 2;
                    }
                    presenter.onSignUpError(type);
                }
            }
        });

        // The contact is formatted with PhoneFormatter only when isInputValid() is true; action
        // 200 uses the new-contact wording.
        String formatedContact = contact;
        if (presenter.isInputValid()) {
            formatedContact = PhoneFormatter.formatPhoneNumber(contact);
        }
        if (verificationCodeAction == 200) {
            messageView.setText(getString(StringRes.code_sent_to_new_contact, formatedContact));
        } else {
            messageView.setText(getString(StringRes.code_sent_to, formatedContact));
        }

        // Sets the initial state before the presenter is attached, so early callbacks find the
        // views bound. showCodeInput starts the countdown; onSignUpSuccess shows the resend button
        // at once.
        codeView.setFocusable(true);
        showSuccess();
        if (presenter.isInputValid()) {
            showCodeInput();
        } else {
            onSignUpSuccess();
        }
        presenter.attachView(this);
        if (autoSend) {
            sendVerificationCode();
        }
    }

    /**
     * Public, so a host can trigger a send. It clears the code view first and does nothing when no
     * presenter was built. The email and phone split matches the code-change listener.
     */
    public void sendVerificationCode() {
        showSuccess();
        if (presenter != null) {
            if (verificationCodeAction == 200) {
                String email = presenter.isInputValid() ? null : contact;
                String phone = presenter.isInputValid() ? contact : null;
                presenter.verifyCode2(domain, email, phone);
            } else {
                int type = 0;
                if (verificationCodeAction == 100) {
                    type = 2;
                }
                presenter.onSignUpError(type);
            }
        }
    }

    /**
     * Each run shows the remaining seconds, decrements and reposts the countdownTask field after
     * one second while that field is non-null. From 60 it shows 60 down to 1, and on the next run,
     * at 0, calls onSignUpSuccess, about 60 seconds after it starts.
     */
    private final class CountdownTask implements Runnable {

        private int secondsLeft = 60;

        @Override
        public void run() {

            if (secondsLeft <= 0) {
                onSignUpSuccess();

            } else {
                if (VerifyCodeFragment.this.countdownText != null) {
                    countdownText.setText(getResources().getString(StringRes.resend_countdown, secondsLeft));
                }
                secondsLeft--;
                if (VerifyCodeFragment.this.countdownTask != null) {
                    handler.postDelayed(VerifyCodeFragment.this.countdownTask, 1000);
                }
            }
        }
    }

}
