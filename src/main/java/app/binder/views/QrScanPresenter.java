/*
 * Shows a QR invite code for the current user. attachView takes the user token from the profile
 * config, or fetches one when it is empty, and then calls launchScanner. launchScanner makes sure
 * the QR scanner feature module is present, asking the installer to install it and retrying once
 * it reports INSTALLED. It then asks the config loader for a boolean flag, builds an invite URL
 * from the token and that flag, and renders it as a 600-size bitmap in the view. A failed fetch
 * ends with view.confirmExit, and a failed install ends with view.openSupport.
 */
package app.binder.views;

import app.modules.FeatureModuleManager;

import com.belrazo.util.Log;

import app.qrcode.QrScanService;

import app.qrmodule.QrScanModule;

import app.util2.StringUtil;

import app.meet3.EntryStore;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.AppConfigInteractor;
import app.meet3.AppConfigInteractorImpl;
import app.meet3.ResultListener;

import app.util5.GroupJoinLinkHandler;

import app.sync.SessionManager;

final class QrScanPresenter implements BinderInfoPresenter {

    private static final String LOG_TAG = "y2";

    // repository to access api
    private final EntryStore session = MyProfileInteractorImpl.getInstance();

    private AppConfigInteractor configLoader = new AppConfigInteractorImpl();

    private BinderInfoView view;

    @Override
    public void attachView(BinderInfoView view) {
        this.view = view;
        // An empty token means none is cached, so one is fetched asynchronously and that result is
        // used as the token.
        String token = session.getConfig().getCurrentUserToken();
        if (StringUtil.isEmpty(token)) {
            session.fetchAvatarUrl(new ResultListener<String>() {
                @Override
                public void onError2(int code, String status) {
                    Log.d(LOG_TAG, "retrieve t failed: code={}, msg={}", code, status);
                    // This is the outer field read from inside the anonymous listener, and it may
                    // already be null after detachView or destroy.
                    if (QrScanPresenter.this.view != null) {
                        QrScanPresenter.this.view.confirmExit();
                    }
                }

                @Override
                public void onSuccess(String tx) {
                    launchScanner(tx);
                }
            });
        } else {
            launchScanner(token);
        }
    }

    private void launchScanner(final String token) {
        // The lookup returns null while the module is not installed yet.
        final QrScanService service = (QrScanService) FeatureModuleManager.getModule(QrScanModule.class);
        // An install is requested only when an installer exists and the module is missing. The
        // call then returns, and the QR code is built from the install callback.
        if (FeatureModuleManager.getInstaller() != null && service == null) {
            FeatureModuleManager.getInstaller().onRequest("QRScanner",
                    new FeatureModuleManager.Callback() {
                        @Override
                        public void onStateChanged(FeatureModuleManager.State state) {
                            Log.i(LOG_TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                            if (state == FeatureModuleManager.State.INSTALLED) {
                                // A retry looks the module up again. If the install worked, it now
                                // passes the check and goes on to render.
                                launchScanner(token);
                            } else if (view != null) {
                                view.openSupport();
                            }
                        }
                    });
            return;
        }

        configLoader.isM0App2(configLoader.getWebAppId2(), new ResultListener<Boolean>() {
            @Override
            public void onSuccess(Boolean fromM0App2) {
                // This checks whether the current user is enabled, not whether a view is attached.
                if (!isVisible()) {
                    return;
                }
                try {
                    // The flag from the config lookup goes into the invite URL, so the same token
                    // can give a different link depending on that answer.
                    view.showImage(service.generateQrBitmap(
                            GroupJoinLinkHandler.buildQrInviteUrl(token, fromM0App2), 600));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError2(int errorCode, String msg) {
                Log.w(LOG_TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, msg);
                if (view != null) {
                    view.confirmExit();
                }
            }
        });
    }

    @Override
    public void bindModel(Void model) {
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public String getName() {
        // Both the name and isVisible read the current user from the session's message cache on
        // every call.
        return SessionManager.getInstance().getMessageCache().getCurrentUser().getDisplayName();
    }

    @Override
    public String getDescription() {
        return MyProfileInteractorImpl.getInstance().getConfig().getDescription();
    }

    @Override
    public boolean isVisible() {
        return SessionManager.getInstance().getMessageCache().getCurrentUser().isEnabled();
    }

}
