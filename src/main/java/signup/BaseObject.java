/*
 * Declares the sign-up and login calls a presenter offers to its view. It has login entry points
 * that take a cookie, a session code or token strings, boolean queries on state and flags, and
 * attach and detach, which link it to a MeetPresenter view.
 */
package signup;

import app.model.OrgConfig;

/**
 * The sign-up and login presenter that SignUpFragment calls; LoginPresenter implements it.
 */
interface BaseObject {

    void loginWithSession(String verificationCode, String isDeveloperId, String firstname, String lastname, String encryptedPassword, String source);

    void checkLoginStatus(String cookie);

    void loginWithPassword(String cookie);

    /**
     * A Void parameter can only ever be passed null.
     */
    void fetchUserInfo(Void arg);

    void requestData(String cookie);

    void loginWithPasswordAlt(String cookie);

    String getUserName();

    void onStart();

    void resendVerification();

    boolean isFeatureEnabled();

    void loginWithToken(String idToken, String firstname, String lastname, String email, String clientId, String referralCode);

    void loginWithOAuth(String accessToken, String email, String firstname, String lastname, String clientId, String refreshToken, String referralCode);

    boolean isRememberMe();

    boolean isActive();

    void setPasswordAndClearRemember(String cookie);

    OrgConfig getUserInfo();

    boolean isFlag();

    void attach(MeetPresenter presenter);

    void detach();

    boolean isEnabled();

    boolean isNotVerified();
}
