/*
 * Drives a sign-up and login flow through a file API object taken from TermsManager, and reports
 * progress and results to an attached view that may be null at any moment. login and
 * resendVerification request a code, checkLoginStatus checks one, and loginWithSession or
 * performLogin finish sign-up. Each of those finishing calls hands its returned session string to
 * handleLoginError. That method switches straight to the session, adds and switches an account, or
 * first asks the user to log out. The methods share userName, password, rememberMe, sessionId,
 * sessionKey and a cached OrgConfig, and most network errors with code 3000 offer a retry that
 * reruns the same method with the same arguments.
 */
package signup;

import app.chat.LinkAccessTokenHandler;
import app.core.TermsManager;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.meet3.FileApi;
import app.meet3.ResultListener;
import app.res.MepClient;
import app.sync.SessionManager;
import app.ui.listener.ResultCallback;
import app.util5.EarlyRequestSender;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.AccountManager.AccountOperationListener;
import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import api.json.JsonData;

import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.OrgConfig;

import app.config.DomainConfig;

class LoginPresenter implements BaseObject {
    private static final String TAG = "g1";
    /**
     * Read from the TermsManager singleton when the presenter is built; every server request in
     * this class goes through this one object.
     */
    private final FileApi api = TermsManager.getInstance().getTermsLoader();
    /**
     * Package-private so SwitchSessionCallback can reach it; null until attach and again after
     * detach, which is why every callback checks it before use.
     */
    MeetPresenter view;
    /**
     * Chooses between paired API calls (setQuota or setPermission, copyFile or moveFile). It also
     * decides which of onSignUpConflict's two arguments receives the password.
     */
    private boolean rememberMe;
    private OrgConfig userInfo;
    private String password;
    private String sessionId;
    private String sessionKey;
    private String loginType;
    private final String userName;
    /**
     * Set only by the four-argument constructor; loginWithSession reads email and phone number
     * from it, so that method needs a presenter built that way.
     */
    private BizGroupMember loginRequest;

    @Override
    public void loginWithSession(String verificationCode, String isDeveloperId, String firstname, String lastname, String encryptedPassword, String source) {
        // Read before the request so the 409 branch can hand both values to onSignUpConflict.
        String email = loginRequest.getEmail();
        String accountType = loginRequest.getPhoneNumber();
        ResultListener<String> listener = new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                TextUtils.isEmpty(email);
                if (view != null) {
                    view.hideProgress();
                }
                // Posted to the main handler so the account checks and dialogs in handleLoginError
                // run on the main thread whatever thread delivered the result.
                AppExecutors.mainHandler().post(() -> {
                    handleLoginError(result);
                });
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    // Progress is hidden first, then 3000 offers a retry, 2070 shows session
                    // expired, 409 reports a conflict with the email and phone, and any other code
                    // shows a generic failure.
                    if (errorCode == 3000) {
                        view.showNoNetworkAlert(() -> retry(verificationCode, isDeveloperId, firstname, lastname, encryptedPassword, source));
                    } else if (errorCode == 2070) {
                        view.showSessionExpired();
                    } else if (errorCode == 409) {
                        view.onSignUpConflict(email, accountType);
                    } else {
                        view.onRequestFailed();
                    }
                }

            }

            // Reruns the outer method with the captured arguments, so progress is shown again and
            // a fresh upload request is sent.
            private void retry(String verificationCode, String isDeveloperId, String firstname, String lastname, String encryptedPassword, String source) {
                LoginPresenter.this.loginWithSession(verificationCode, isDeveloperId, firstname, lastname, encryptedPassword, source);
            }
        };
        if (view != null) {
            view.showProgress();
        }
        // The tenth argument is always null here; the listener above receives the session string
        // or an error code.
        api.uploadFile(userName, email, accountType, verificationCode, loginType, isDeveloperId, firstname, lastname, encryptedPassword, null, listener);
    }

    @Override
    public void checkLoginStatus(String cookie) {
        if (view != null) {
            view.showProgress();
        }
        ResultListener<BizGroupMember> listener = new ResultListener<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember user) {
                if (view != null) {
                    view.hideProgress();
                    // A null member goes to onInvitedInfoLoaded just like an invited one, a new
                    // user gets the delayed inactive-account prompt, and anyone else is a
                    // conflict. For example, with rememberMe true and password "p", the call is
                    // onSignUpConflict(null, "p").
                    if (user == null) {
                        view.onInvitedInfoLoaded(user);
                    } else if (user.isNewUser()) {
                        view.showInactiveAccountDelayed(rememberMe);
                    } else if (user.hasInvitation()) {
                        view.onInvitedInfoLoaded(user);
                    } else {
                        view.onSignUpConflict((rememberMe ? null : password), (rememberMe ? password : null));
                    }

                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    // Maps errors onto onCodeVerifyError: 400 gives 100, 2070 gives 200, 3000
                    // shows the retry alert and then 0, and any other code shows a generic failure
                    // and then 0.
                    if (errorCode == 400) {
                        view.onCodeVerifyError(100);
                    } else if (errorCode == 2070) {
                        view.onCodeVerifyError(200);
                    } else if (errorCode == 3000) {
                        view.showNoNetworkAlert(() -> retry(cookie));
                        view.onCodeVerifyError(0);
                    } else {
                        view.onRequestFailed();
                        view.onCodeVerifyError(0);
                    }
                }

            }

            private void retry(String cookie) {
                LoginPresenter.this.checkLoginStatus(cookie);
            }
        };
        // Both branches send userName, a null, the stored password and the cookie; only the API
        // method differs.
        if (rememberMe) {
            api.copyFile(userName, null, password, cookie, listener);
        } else {
            api.moveFile(userName, null, password, cookie, listener);
        }
    }

    /**
     * Needs a host activity; if the view or its activity is null, no dialog appears and the flow
     * ends here without a callback.
     */
    private void showAlreadyLoggedInDialog(AccountEntity accountEntity, final String session) {
        Activity activity = view == null ? null : view.getHostActivity();
        if (activity != null) {
            // Drives the next step after logout: a deleted or switched account leads to
            // logoutAndLogin, no remaining account leads to switchToSession, and an error shows a
            // generic failure.
            AccountOperationListener stubbedListener = new AccountOperationListener() {
                @Override
                public void onAccountDeleted(AccountEntity account) {
                    logoutAndLogin(session);
                }

                @Override
                public void onAccountSwitched(AccountEntity account, AccountEntity newAccount) {
                    logoutAndLogin(session);
                }

                @Override
                public void onNoAccountLeft(AccountEntity account) {
                    switchToSession(session);
                }

                @Override
                public void onError(int code, String errorMsg) {
                    if (view != null) {
                        view.onRequestFailed();
                    }
                }
            };
            // A null account happens on the non-tablet path, where the org name comes from the
            // cached org config instead.
            String orgName = accountEntity != null ? accountEntity.getOrgName() : SessionManager.getInstance().getMessageCache().getOrgConfig().getName();
            // The tablet branch formats a plural string with quantity 1 and the org name;
            // otherwise a fixed message without a name is used.
            String message = LinkUtils.isTablet() ? ApplicationDelegate.getQuantityString2(R.plurals.You_need_to_log_out_of_X_before_you_can_log_in_with_a_different_account, 1, new Object[]{orgName}) : ApplicationDelegate.getStringResource(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account);
            // Log Out goes to onLogoutConfirmed and Cancel to onCancelClicked; the last argument
            // is false.
            AndroidUtils.showDialog(activity, ApplicationDelegate.getStringResource(R.string.You_Are_Already_Logged_In), message, ApplicationDelegate.getStringResource(R.string.Log_Out), (dialog, which) -> onLogoutConfirmed(accountEntity, stubbedListener, session, dialog, which), ApplicationDelegate.getStringResource(R.string.Cancel), (dialog, which) -> onCancelClicked(dialog, which), false);
        }

    }

    /**
     * Two chained steps: add or update the account for userName with this session, then switch to
     * it. The progress shown here is hidden only inside the nested callbacks, and a failure in
     * either step ends in a generic error.
     */
    private void logoutAndLogin(String sessionId) {
        if (view != null) {
            view.showProgress();
        }

        AccountManager.getInstance().addOrUpdateAccount(this.userName, sessionId, new ResultListener<AccountEntity>() {
            @Override
            public void onSuccess(AccountEntity accountEntity) {
                AccountManager.getInstance().switchAccount(accountEntity, false, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (view != null) {
                            view.hideProgress();
                            // true here, while switchToSession passes false on its success path.
                            view.onBiometricToggled(true);
                        }

                    }

                    @Override
                    public void onError2(int errorCode, String errorMsg) {
                        if (view != null) {
                            view.hideProgress();
                            view.onRequestFailed();
                        }

                    }
                });
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    view.onRequestFailed();
                }

            }
        });
    }

    /**
     * Receives the session string returned by a successful sign-up request.
     */
    private void handleLoginError(final String session) {
        // Tablet: with no accounts it switches directly, with no account for this userName it adds
        // one via logoutAndLogin, and otherwise it asks to log out of the existing account.
        // Non-tablet: it asks only when the client is already linked.
        if (LinkUtils.isTablet()) {
            AccountEntity accountEntity = AccountManager.getInstance().getAccountByDomain(this.userName);
            if (!LinkUtils.hasAccounts()) {
                this.switchToSession(session);
            } else if (accountEntity == null) {
                this.logoutAndLogin(session);
            } else {
                this.showAlreadyLoggedInDialog(accountEntity, session);
            }
        } else if (MepClient.isLinked()) {
            this.showAlreadyLoggedInDialog((AccountEntity) null, session);
        } else {
            this.switchToSession(session);
        }

    }

    /**
     * Requests a verification code; a successful response opens the verify page.
     */
    private void login() {
        if (view != null) {
            view.showProgress();
        }

        ResultListener<Void> listener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.showVerifyPage();
                    // rememberMe true starts the resend countdown; false only resets the verify
                    // view.
                    if (rememberMe) {
                        view.startResendCountdown();
                    } else {
                        view.resetVerifyView();
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showNoNetworkAlert(() -> retry());
                    } else if (errorCode == 413) {
                        view.showTooManyRequests();
                    } else {
                        view.onRequestFailed();
                    }

                    // Runs after every error branch, including the one that offers a retry.
                    view.resetVerifyView();
                }

            }

            private void retry() {
                LoginPresenter.this.login();
            }
        };
        // The same pair of calls, with the constant 1 and sessionId, is also sent by
        // resendVerification.
        if (rememberMe) {
            api.setQuota(userName, null, password, sessionId, 1, listener);
        } else {
            api.setPermission(userName, null, password, sessionId, 1, listener);
        }
    }

    /**
     * The isRememberMe parameter picks the request, but the rememberMe field is what gets sent and
     * what the 409 branch uses. Callers show progress before calling, because this method does
     * not.
     */
    private void performLogin(final boolean isRememberMe, final String email, final String firstname, final String lastname, final String verificationCode, final String clientId, final String referralCode, final String isSocialLogin) {
        ResultListener<String> listener = new ResultListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.hideProgress();
                }

                AppExecutors.mainHandler().post(() -> {
                    handleLoginError(result);
                });
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    // Each handled case returns, so only unmatched codes reach the generic
                    // failure.
                    switch (errorCode) {
                        case 409:
                            view.onSignUpConflict((rememberMe ? null : password), (rememberMe ? password : null));
                            return;
                        case 2070:
                            view.showSessionExpired();
                            return;
                        case 2086:
                            view.showConflictPage();
                            return;
                        case 3000:
                            view.showNoNetworkAlert(() -> retry(isRememberMe, email, firstname, lastname, verificationCode, clientId, referralCode, isSocialLogin));
                            return;
                        default:
                            view.onRequestFailed();
                    }

                }

            }

            private void retry(boolean isRememberMe, String email, String firstname, String lastname, String verificationCode, String clientId, String referralCode, String isSocialLogin) {
                LoginPresenter.this.performLogin(isRememberMe, email, firstname, lastname, verificationCode, clientId, referralCode, isSocialLogin);
            }
        };
        // updateShare receives clientId and sessionKey, while searchShares receives sessionId and
        // no clientId.
        if (isRememberMe) {
            this.api.updateShare(this.userName, this.password, this.rememberMe, email, firstname, lastname, verificationCode, clientId, this.sessionKey, referralCode, listener);
        } else {
            this.api.searchShares(this.userName, this.password, this.rememberMe, email, firstname, lastname, verificationCode, this.sessionId, referralCode, listener);
        }

    }

    /**
     * Package-private and final so SwitchSessionCallback can call it after unlinking.
     */
    final void switchToSession(final String session) {
        final ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void arg) {
                if (view != null) {
                    view.hideProgress();
                    view.onBiometricToggled(false);
                }

            }

            @Override
            public void onError2(int code, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    if (code == 3000) {
                        view.showNoNetworkAlert(() -> retrySwitch(session));
                    } else {
                        view.onRequestFailed();
                    }

                }
            }

            private void retrySwitch(String session) {
                LoginPresenter.this.switchToSession(session);
            }
        };
        if (view != null) {
            view.showProgress();
        }

        // Sets up the domain for userName synchronously, before the token request is queued below.
        MepClient.setupDomain2(this.userName, DomainConfig.getInstance());
        // send() is deferred by sendWhenConnected, so the token handler runs with the session once
        // a connection is available.
        EarlyRequestSender task = new EarlyRequestSender() {
            @Override
            protected void send() {
                new LinkAccessTokenHandler(callback).execute(session);
            }
        };
        task.sendWhenConnected();
    }

    /**
     * Stores the value as the password and sets rememberMe, so later login, resend and check calls
     * use setQuota and copyFile.
     */
    @Override
    public void loginWithPassword(String cookie) {
        this.password = cookie;
        this.rememberMe = true;
        this.login();
    }

    @Override
    public void fetchUserInfo(Void arg) {
        ResultListener<OrgConfig> listener = new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig data) {
                if (data != null) {
                    LoginPresenter.this.userInfo = data;
                }

            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
            }
        };
        // An empty or null userName fetches the default org config instead of the one for that
        // name.
        if (TextUtils.isEmpty(this.userName)) {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(listener);
        } else {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(this.userName, listener);
        }

    }

    /**
     * Password flow: loginType and loginRequest stay null. userInfo is seeded from the cache so
     * its getters have a value before fetchUserInfo returns.
     */
    LoginPresenter(String userName, String sessionId, String sessionKey, String password, boolean rememberMe) {
        this.userName = userName;
        this.sessionId = sessionId;
        this.sessionKey = sessionKey;
        this.password = password;
        this.rememberMe = rememberMe;
        this.userInfo = SessionManager.getInstance().getMessageCache().getOrgConfig();
    }

    /**
     * Sign-up flow: rememberMe starts false and password starts null, and the cookie becomes the
     * sessionId.
     */
    LoginPresenter(final String username, final String loginType, final BizGroupMember member, final String cookie) {
        this.userName = username;
        this.loginType = loginType;
        this.loginRequest = member;
        this.sessionId = cookie;
        this.userInfo = SessionManager.getInstance().getMessageCache().getOrgConfig();
    }

    @Override
    public void requestData(String cookie) {
        // Fetches the password rules; null data and errors are ignored.
        api.downloadThumbnail(cookie, new ResultListener<JsonData>() {
            @Override
            public void onSuccess(JsonData data) {
                if (data != null && view != null) {
                    view.onPasswordRules(data);
                }

            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Same as loginWithPassword, but with rememberMe false, so setPermission and moveFile are
     * used.
     */
    @Override
    public void loginWithPasswordAlt(String cookie) {
        this.password = cookie;
        this.rememberMe = false;
        this.login();
    }

    @Override
    public String getUserName() {
        // Returns the org config name, not the userName field.
        return this.userInfo.getName();
    }

    @Override
    public void onStart() {
    }

    /**
     * Sends the same request as login, but a success resets the verify state instead of opening
     * the verify page.
     */
    @Override
    public void resendVerification() {
        if (view != null) {
            view.showProgress();
        }

        ResultListener<Void> listener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                    view.resetVerifyState();
                    if (rememberMe) {
                        view.startResendCountdown();
                    } else {
                        view.showVerifyCodeSent();
                    }
                }

            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                    if (errorCode == 3000) {
                        view.showNoNetworkAlert(() -> retry());
                    } else {
                        view.onRequestFailed();
                    }

                    // Both resets run after any error, including the retry case.
                    view.resetVerifyState();
                    view.resetVerifyView();
                }

            }

            private void retry() {
                LoginPresenter.this.resendVerification();
            }
        };
        if (rememberMe) {
            api.setQuota(this.userName, null, this.password, this.sessionId, 1, listener);
        } else {
            api.setPermission(this.userName, null, this.password, this.sessionId, 1, listener);
        }

    }

    @Override
    public boolean isFeatureEnabled() {
        return this.userInfo.isPasswordShowButtonEnabled();
    }

    @Override
    public void loginWithToken(String idToken, String firstname, String lastname, String email, String clientId, String referralCode) {
        if (view != null) {
            view.showProgress();
        }

        // Passes clientId in performLogin's email slot, email as its verificationCode, null
        // clientId, idToken as referralCode and referralCode as isSocialLogin; with false,
        // searchShares receives them in those positions.
        this.performLogin(false, clientId, firstname, lastname, email, null, idToken, referralCode);
    }

    @Override
    public void loginWithOAuth(String accessToken, String email, String firstname, String lastname, String clientId, String refreshToken, String referralCode) {
        if (view != null) {
            view.showProgress();
        }

        // With true, updateShare is used: refreshToken fills email, email fills firstname,
        // firstname fills lastname, lastname fills verificationCode, and accessToken fills
        // referralCode.
        this.performLogin(true, refreshToken, email, firstname, lastname, clientId, accessToken, referralCode);
    }

    @Override
    public boolean isRememberMe() {
        return this.rememberMe;
    }

    @Override
    public boolean isActive() {
        return this.userInfo.isActive();
    }

    @Override
    public void setPasswordAndClearRemember(String cookie) {
        this.password = cookie;
        this.rememberMe = false;
    }

    @Override
    public OrgConfig getUserInfo() {
        return this.userInfo;
    }

    @Override
    public boolean isFlag() {
        return this.userInfo.isMode300Available();
    }

    @Override
    public void attach(MeetPresenter presenter) {
        this.view = presenter;
    }

    @Override
    public void detach() {
        this.view = null;
    }

    @Override
    public boolean isEnabled() {
        return this.userInfo.isEnabled();
    }


    /**
     * On a tablet the account is logged out and the listener built in showAlreadyLoggedInDialog
     * continues the flow. Otherwise the client is unlinked and SwitchSessionCallback switches to
     * the session on success.
     */
    private void onLogoutConfirmed(AccountEntity authToken, AccountOperationListener listener, String session, DialogInterface dialog, int id) {
        if (LinkUtils.isTablet()) {
            AccountManager.getInstance().logoutAccount(authToken, listener);
        } else {
            MepClient.unlink(new SwitchSessionCallback(this, session));
        }

    }

    private void onCancelClicked(DialogInterface dialog, int id) {
        // Closes sign-up when a view is attached; the dialog itself is dismissed by the dialog
        // helper.
        if (view != null) {
            view.closeSignUp();
        }

    }

    @Override
    public boolean isNotVerified() {
        // True whenever the cached org config is not freemium.
        return !this.userInfo.isFreemium();
    }
}
