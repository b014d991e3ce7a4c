/*
 * Callbacks the reset presenter uses to report a sent code, an error, or the input options.
 */
package app.ui;

import app.ui.base.BaseView;

interface ForgotPasswordView extends BaseView {
    void onCodeSent(String domain,String account, boolean isPhoneNum);

    void showError(int errorCode, String errorMsg);

    void showEmailOrPhone(boolean hasSwitch, boolean isPhoneFirst);
}
