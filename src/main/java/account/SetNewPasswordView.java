package account;

import api.json.JsonData;
import app.model.OrgConfig;
import app.ui.base.BaseView;

/**
 * The view of the new-password screen: shows the password rules and the org's settings, and the
 * outcome of the reset.
 */
public interface SetNewPasswordView extends BaseView {
    void onAccountLoaded(JsonData accountdata);

    void onServerInfoLoaded(OrgConfig orgConfig);

    void onPasswordResetSuccess();

    void onResetPasswordError(int code, String message);

    void onResetCodeError(int code, String message);
}
