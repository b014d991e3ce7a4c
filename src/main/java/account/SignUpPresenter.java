package account;

import app.ui.base.Presenter;

/**
 * Presenter of the verification-code step: sends and checks the code sent to an email address or
 * a phone number.
 */
public interface SignUpPresenter extends Presenter<SignUpView, Void> {
    /** True when the contact is a phone number, false for an email address. */
    boolean isInputValid();

    void signUp(String domain, String email, String phoneNumber, String code, String text);

    void sendCode(String code);

    void verifyCode2(String domain, String email, String phoneNumber);

    void onSignUpError(int errorCode);
}
