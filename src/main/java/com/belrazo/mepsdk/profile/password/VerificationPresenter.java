/*
 * Moves a sign-up view through a series of server steps for one account known by email or by
 * phone, sending every request through a FileApi taken from TermsManager. Instances come only from
 * forEmail or forPhone, which leave the other identifier null. Each step shows progress on the
 * attached view, calls the API with a ResultCallback, and on return hides progress and chooses the
 * next view state, often by branching on numeric error codes. signUp and verifyCode2 use the
 * values passed to them, while sendCode and onSignUpError use the stored email when it is
 * non-empty and otherwise the phone number. Each view access is null-checked, so results that
 * arrive after detachView change nothing.
 */
package com.belrazo.mepsdk.profile.password;

import account.SignUpPresenter;
import account.SignUpView;

import android.text.TextUtils;

import app.meet3.FileApi;
import app.ui.listener.ResultCallback;
import app.ui.base.BasePresenter;
import app.core.TermsManager;
import app.model.BizGroupMember;

import com.belrazo.util.Log;

import java.util.List;

final class VerificationPresenter extends BasePresenter<SignUpView,Void> implements SignUpPresenter {
    private final static String TAG = "i";
    /**
     * Fetched when the field initialiser runs for each new presenter, and every request in this
     * class goes through it.
     */
    private final FileApi profileApi = TermsManager.getInstance().getTermsLoader();
    private String domain;
    private final String email;
    private final String phoneNumber;
    /**
     * True only when email is empty and the phone number is not. forPhone("d", "555", "a") gives
     * true, and forEmail always gives false because it passes a null phone number.
     */
    private boolean phoneOnly = false;
    private final String appId;

    private VerificationPresenter(String domain, String email, String phoneNumber, String appId) {
        this.domain = domain;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.appId = appId;
        this.phoneOnly = TextUtils.isEmpty(email) && !TextUtils.isEmpty(phoneNumber);

    }

    @Override
    public void signUp(String domain, String email, String phoneNumber, String code, String text) {
        Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber(), domain={}, email={}, phoneNumber={}, appId={}", domain, email, phoneNumber, text);

        if (view != null) {
            view.showProgress();
        }

        // The search returns a list of strings, which goes straight to showSuggestions.
        profileApi.searchFiles(domain, email, phoneNumber, code, text, new ResultCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> domains) {
                Log.d(TAG, "lookUpOrgsByEmailOrPhoneNumber() onCompleted");

                if (view != null) {
                    view.hideProgress();
                    view.showSuggestions(domains);
                }

            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "lookUpOrgsByEmailOrPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMsg);

                if (view != null) {
                    view.hideProgress();
                    // Every error first brings back the sign-up form, and then the code picks one
                    // more step: 400 calls showLoading, 2070 calls showNextStep, 3000 calls
                    // hideLoading then onCodeSent, and any other code calls showError then
                    // onCodeSent.
                    view.showSignUpForm();

                    if (errorCode == 400) {
                        view.showLoading();
                    } else if (errorCode == 2070) {
                        view.showNextStep();
                    } else if (errorCode == 3000) {
                        view.hideLoading();
                        view.onCodeSent();
                    } else {
                        view.showError(errorCode);
                        view.onCodeSent();
                    }

                }
            }
        });

    }

    @Override
    public void verifyCode2(String domain, String email, String phoneNumber) {
        Log.d(TAG, "fetchGlobalVerificationCode(), domain={}, email={}, phoneNumber={}", domain, email, phoneNumber);

        if (view != null) {
            view.showProgress();
        }

        profileApi.moveToTrash(domain, email, phoneNumber, new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void data) {
                Log.d(TAG, "fetchGlobalVerificationCode() onComplete");

                if (view != null) {
                    view.hideProgress();
                    // On success the view shows success and then moves to code entry.
                    view.showSuccess();
                    view.showCodeInput();
                }
            }

            @Override
            public void onError2(int code, String msg) {
                Log.e(TAG, "fetchGlobalVerificationCode() onError, errorCode={}, message={}", code, msg);

                if (view != null) {
                    view.hideProgress();

                    // Code 3000 hides the loading state in place of an error. Either way,
                    // showSuccess and onSignUpSuccess run afterwards, so every error still ends in
                    // those two calls.
                    if (code == 3000) {
                        view.hideLoading();
                    } else {
                        view.showError(code);
                    }

                    view.showSuccess();
                    view.onSignUpSuccess();
                }
            }

        });

    }

    @Override
    public void sendCode(final String code) {
        if (view != null) {
            view.showProgress();
        }

        // One callback serves both the email and phone branches. On success it passes the entered
        // code back with the returned member, so the view gets both.
        ResultCallback<BizGroupMember> callback = new ResultCallback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember member) {
                Log.d(TAG, "verifyCode() onCompleted, member={}", member);

                if (view != null) {
                    view.hideProgress();
                    view.showAccountInfo(code,member);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.w(TAG, "verifyCode() onError, errorCode={}, message={}", errorCode, errorMsg);

                if (view != null) {
                    view.hideProgress();
                    view.showSignUpForm();

                    // Same mapping from error code to view calls as the error handler in signUp.
                    if (errorCode == 400) {
                        view.showLoading();
                    } else if (errorCode == 2070) {
                        view.showNextStep();
                    } else if (errorCode == 3000) {
                        view.hideLoading();
                        view.onCodeSent();
                    } else {
                        view.showError(errorCode);
                        view.onCodeSent();
                    }

                }
            }
        };

        // Email wins when both are set. When both are empty, no request is sent, so no callback
        // arrives and the progress shown above is never hidden.
        if (!TextUtils.isEmpty(email)) {
            Log.d(TAG, "verifyCode(), email={}", email);
            profileApi.moveFile(domain, null, email, code, callback);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            Log.d(TAG, "verifyCode(), phoneNumber={}", phoneNumber);
            profileApi.copyFile(domain, null, phoneNumber, code, callback);
        }

    }

    @Override
    public void onSignUpError(int errorCode) {
        if (view != null) {
            view.showProgress();
        }

        // Handles results the same way as the callback in verifyCode2.
        ResultCallback<Void> callback = new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void data) {

                if (view != null) {
                    view.hideProgress();
                    view.showSuccess();
                    view.showCodeInput();
                }
            }

            @Override
            public void onError2(int code, String msg) {
                if (view != null) {
                    view.hideProgress();

                    if (code == 3000) {
                        view.hideLoading();
                    } else {
                        view.showError(code);
                    }

                    view.showSuccess();
                    view.onSignUpSuccess();
                }

            }
        };

        if (!TextUtils.isEmpty(email)) {
            // Like sendCode, it passes null as the second argument, and the email takes priority
            // over the phone number.
            profileApi.setPermission(domain, null, email, appId, errorCode, callback);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            profileApi.setQuota(domain, null, phoneNumber, appId, errorCode, callback);
        }

    }

    static VerificationPresenter forEmail(String domain, String email, String text) {
        return new VerificationPresenter(domain, email, null, text);
    }

    static VerificationPresenter forPhone(String domain, String phoneNumber, String text) {
        return new VerificationPresenter(domain, null, phoneNumber, text);
    }

    /**
     * Returns phoneOnly, so it is true only for a presenter built with an empty email and a
     * non-empty phone number.
     */
    @Override
    public boolean isInputValid() {
        return phoneOnly;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void attachView(SignUpView signUpView) {
        super.attachView(signUpView);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

}
