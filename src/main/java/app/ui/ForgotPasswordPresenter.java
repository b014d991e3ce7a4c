/*
 * Presenter contract for the password reset screen: code requests and org sign-up settings.
 */
package app.ui;

import app.ui.base.Presenter;

interface ForgotPasswordPresenter extends Presenter<ForgotPasswordView, Void> {
    void fetchVerificationCode2(String domain, String account, String countryCode);

    boolean hasEmailSwitch();

    void loadSiteInfo(String domain);

    boolean isSiteNameDisabled();
}
