package account;

import app.ui.base.Presenter;

/**
 * Presenter of the new-password screen: loads the password rules and the org config of a domain,
 * and sets the new password with a verification code or with a reset token.
 */
public interface SetNewPasswordPresenter extends Presenter<SetNewPasswordView, Void> {
    void fetchAccountInfo(String domain);

    void fetchServerInfo(String domain);

    void resetPasswordWithCode(String domain, String account, boolean isPhoneNumber, String verificationCode, String password);

    void resetPassword(String domain, String token, String password);
}
