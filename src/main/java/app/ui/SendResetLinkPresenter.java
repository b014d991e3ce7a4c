/*
 * Presenter for the password reset screen: it turns the screen's email or phone input into one
 * verification code request and reports the outcome back to the attached view. attachView must run
 * before a request, because it obtains the verifier that sends it. detachView unregisters the
 * connection observer that attachView created. The org settings it exposes come from the session's
 * cached config or, in loadSiteInfo, from an asynchronous fetch.
 */
package app.ui;

import android.text.TextUtils;

import com.talmelor.pestdaily.R;
import com.belrazo.util.Log;

import app.core.TermsManager;
import app.meet3.FileApi;
import app.meet3.ResultListener;
import app.model.OrgConfig;
import app.sync.SessionManager;
import app.ui.base.BasePresenter;
import app.util4.ConnectionStateObserver;

import feature.FeatureToggles;

public class SendResetLinkPresenter extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordPresenter{
    private FileApi verifier;
    private ConnectionStateObserver fetcher;

    /**
     * Email accounts go through setPermission and phone numbers through setQuota, both with the
     * same listener. That listener hides progress, then reports success or the error code to the
     * view if one is still attached.
     */
    private void doFetchVerificationCode(String domain, String account, boolean isPhoneNum) {
        Log.d("SendResetLinkPresenter", "doFetchVerificationCode(), account={}, isPhoneNum={}", account, isPhoneNum);

        ResultListener<Void> sendEmailListener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void arg1) {
                Log.d("SendResetLinkPresenter", "doFetchVerificationCode onCompleted.");
                if (view != null) {
                    view.hideProgress();
                    view.onCodeSent(domain, account, isPhoneNum);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("SendResetLinkPresenter", "doFetchVerificationCode onError, errorCode={}, message={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, errorMsg);
                }
            }
        };

        if (!isPhoneNum) {
            verifier.setPermission(domain, null, account, null, 2, sendEmailListener);
        } else {
            verifier.setQuota(domain, null, account, null, 2, sendEmailListener);
        }
    }

    @Override
    public boolean isSiteNameDisabled(){
        boolean siteNameEnabled = FeatureToggles.getInstance().isEnabled(R.bool.enable_site_name);
        // True only when the site-name toggle is off and the cached org config makes phone sign-up
        // available.
        return !siteNameEnabled
                && SessionManager.getInstance().getMessageCache().getOrgConfig().isPhoneSignUpAvailable();
    }

    @Override
    public void detachView() {
        super.detachView();
        if (fetcher != null) {
            fetcher.unregister();
            fetcher = null;
        }
    }

    @Override
    public void attachView(ForgotPasswordView v) {
        super.attachView(v);
        verifier = TermsManager.getInstance().getTermsLoader();
        fetcher = new ConnectionStateObserver();
    }

    @Override
    public void fetchVerificationCode2(String domain, String account, String phoneNumber) {
        Log.d("SendResetLinkPresenter", "fetchVerificationCode(), domain={}, email={}, phoneNumber={}", domain, account, phoneNumber);

        // The phone path is taken only when no account is given but a phone number is, and that
        // number then becomes the account. Example: (d, null, N) goes down the phone path with
        // account N. Passing both an email and a number uses the email.
        boolean isPhoneNum = false;
        if (TextUtils.isEmpty(account) && !TextUtils.isEmpty(phoneNumber)) {
            isPhoneNum = true;
        }
        if(isPhoneNum){
            account = phoneNumber;
        }
        if (view != null) {
            view.showProgress();
        }
        doFetchVerificationCode(domain, account, isPhoneNum);
    }

    @Override
    public boolean hasEmailSwitch() {
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        return orgConfig.isPhoneNumberSignUpEnabled();
    }

    @Override
    public void loadSiteInfo(String domain) {
        // The domain gets an https scheme prefix before the config fetch. On success, the view's
        // switch visibility comes from isPhoneNumberSignUpEnabled and the phone preselection from
        // isPhoneSignUpAvailable. Errors are ignored, leaving the layout as it was set from the
        // cached config.
        String encryDomain = "https://" + domain;
        SessionManager.getInstance().getMessageCache().fetchOrgConfig(encryDomain, new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig orgConfig) {
                if(view != null) {
                    boolean phoneFirst = orgConfig.isPhoneSignUpAvailable();
                    view.showEmailOrPhone(orgConfig.isPhoneNumberSignUpEnabled(), phoneFirst);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {

            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
