/*
 * Each method starts one asynchronous request and hands its result to the attached view. Every
 * callback checks the view for null, because the view may be detached before the reply arrives.
 * The two reset paths show progress before their call and hide it on both success and error. They
 * share onPasswordResetSuccess but report failures through separate view callbacks, so the view
 * can tell a code reset failure from a token reset failure.
 */
package account;

import api.json.JsonData;
import app.core.TermsManager;
import app.meet3.FileApi;
import app.meet3.ResultListener;
import app.model.OrgConfig;
import app.sync.SessionManager;
import app.ui.base.BasePresenter;

/**
 * Loads the password rules (GET_PASSWORD_RULE) and the org config for the screen, and sends
 * RESET_PASSWORD either with the account and its verification code or with a reset token.
 */
public class SetNewPasswordPresenterImpl extends BasePresenter<SetNewPasswordView, Void> implements SetNewPasswordPresenter {
    /**
     * Taken once from the TermsManager singleton when the presenter is built; every request except
     * the org config goes through it.
     */
    private final FileApi api = TermsManager.getInstance().getTermsLoader();

    @Override
    public void fetchAccountInfo(String domain) {
        api.downloadThumbnail(domain, new ResultListener<JsonData>() {
            @Override
            public void onSuccess(JsonData rule) {
                if (view != null) {
                    view.onAccountLoaded(rule);
                }
            }

            // A failed load is dropped here, so the view gets no onAccountLoaded call at all,
            // unlike fetchServerInfo, which reports null.
            @Override
            public void onError(int code, String message) {
            }
        });
    }

    /**
     * A failed load reports a null config.
     */
    @Override
    public void fetchServerInfo(String domain) {
        SessionManager.getInstance().getMessageCache().fetchOrgConfig(domain, new ResultListener<OrgConfig>() {
            @Override
            public void onSuccess(OrgConfig config) {
                if (view != null) {
                    view.onServerInfoLoaded(config);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (view != null) {
                    view.onServerInfoLoaded(null);
                }
            }
        });
    }

    @Override
    public void resetPasswordWithCode(String domain, String account, boolean isPhoneNumber, String verificationCode, String password) {
        showProgress();
        api.setShareLink(domain, account, isPhoneNumber, verificationCode, password, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                if (view != null) {
                    view.onPasswordResetSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                // hideProgress runs on both outcomes, so each showProgress from this method is
                // matched exactly once per request.
                hideProgress();
                if (view != null) {
                    view.onResetCodeError(code, message);
                }
            }
        });
    }

    @Override
    public void resetPassword(String domain, String token, String password) {
        showProgress();
        api.emptyTrash(domain, token, password, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                hideProgress();
                if (view != null) {
                    view.onPasswordResetSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                hideProgress();
                if (view != null) {
                    view.onResetPasswordError(code, message);
                }
            }
        });
    }
}
