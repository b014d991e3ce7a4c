/*
 * Implemented by the hosting activity; the auth fragments check for it and call these methods to
 * move on to the reset or sign-up steps.
 */
package app.ui;

import app.model.BizGroupMember;

public interface AuthNavigator {
    void onSendResetLink(String domain, String account, boolean isPhoneNum, boolean isResendEmail);

    void onSignUpWithObject(String domain, BizGroupMember member, boolean isPhoneNum, String verificationCode);

    void onSignUpWithAccount(String domain, String account, boolean isPhoneNum, String verificationCode, String country);
}
