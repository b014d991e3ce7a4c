/*
 * Declares the callbacks a presenter uses to drive the sign-up screen. Because it extends
 * BaseView, an implementer must also provide BaseView's members.
 */
package signup;

import android.app.Activity;

import api.json.JsonData;

import app.model.BizGroupMember;
import app.ui.base.BaseView;

/**
 * The sign-up view that LoginPresenter drives: pages, verification-code state and prompts.
 */
interface MeetPresenter extends BaseView {

    Activity getHostActivity();

    void resetVerifyView();

    void showVerifyPage();

    void showInactiveAccountDelayed(boolean i);

    void showConflictPage();

    void startResendCountdown();

    void resetVerifyState();

    void showTooManyRequests();

    void closeSignUp();

    /**
     * Gets the conflicting domain and account as two plain strings, in that order.
     */
    void onSignUpConflict(String domain, String account);

    void showNoNetworkAlert(Runnable r);

    void onBiometricToggled(boolean enabled);

    void onInvitedInfoLoaded(BizGroupMember member);

    void onPasswordRules(JsonData data);

    void showSessionExpired();

    void onRequestFailed();

    /**
     * The error code arrives as a raw int.
     */
    void onCodeVerifyError(int errorCode);

    void showVerifyCodeSent();
}
