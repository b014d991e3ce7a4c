/*
 * Restores a session from an access token string, then reports the outcome through a
 * ResultCallback kept apart from the inherited callback, which is left null. On success it resets
 * branding, records the last active time and removes the current user's session timeout. If the
 * profile has a non-empty title, it waits for an OrgConfig built from that title to subscribe or
 * fail before reporting success; otherwise it reports success at once. A restore error is logged,
 * converted to the client's error code and passed on.
 */
package app.chat;

import android.text.TextUtils;

import app.branding.OrgBranding;
import app.core.ErrorMapper;
import app.core.TermsManager;
import app.model.OrgConfig;
import app.res.MepClientInternal;
import app.session.SessionManager;
import app.ui.listener.ResultCallback;

import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import session.ServiceLocator;

public class LinkAccessTokenHandler extends AsyncHandler <String, Void> {
    /**
     * May be null; every report is guarded, so a null callback just drops the outcome.
     */
    private ResultCallback<Void> callback3;

    public LinkAccessTokenHandler(ResultCallback<Void> callback) {
        super(null);
        this.callback3 = callback;
    }

    @Override
    public void execute(String params) {
        TermsManager.getInstance().getTermsLoader().restoreFile(params, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                OrgBranding.getInstance().reset();
                Log.i("LinkWithAccessToken", "linkWithAccessToken: success");
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                AccountManager.removeSessionTimeout(SessionManager.getInstance().getUserId());
                if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getTitle())) {
                    final OrgConfig config = new OrgConfig(ServiceLocator.getAppSession(), MyProfileInteractorImpl.getInstance().getTitle());
                    config.addListener(new OrgConfig.OrgListener() {
                        @Override
                        public void onSubscribed() {
                            // The config is released before reporting, and the error branch below
                            // also reports success, so a failed subscription never fails the link.
                            config.release();
                            if (callback3 != null) {
                                callback3.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            config.release();
                            if (callback3 != null) {
                                callback3.onSuccess(null);
                            }
                        }

                        @Override
                        public void onGroupUpdated() {
                        }
                    });

                } else {
                    if (callback3 != null) {
                        callback3.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("LinkWithAccessToken", "linkWithAccessToken: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (callback3 != null) {
                    // Two-step mapping: the raw restore code becomes an ErrorMapper code, then a
                    // client-facing code, while the original message is kept.
                    callback3.onError(MepClientInternal.mapErrorCode(ErrorMapper.toErrorCode(errorCode)), errorMsg);
                }

            }
        });
    }
}
