package sso;

import android.content.Context;
import android.text.TextUtils;

import app.model.OrgConfig;
import app.model.SsoOption;
import app.sync.SessionManager;
import app.util4.SharedPrefsUtil;

/**
 * The SAML SSO set-up that an org's SSO option describes: 0 none, 1 employees only, 2 clients
 * only, 3 one identity provider for all users, 4 employees and clients each with their own.
 */
public class SsoUtils {

    public static int getSsoType(SsoOption option) {
        if (option == null) {
            return 0;
        }
        boolean internal = !TextUtils.isEmpty(option.internalIdpId);
        boolean client = !TextUtils.isEmpty(option.clientIdpId);
        if (internal && client) {
            return 4;
        }
        if (internal || client) {
            return internal ? 1 : 2;
        }
        return TextUtils.isEmpty(option.idpId) ? 0 : 3;
    }

    /**
     * Keeps the loaded org's client self sign-up and QR code settings for the onboarding screen,
     * which reads them through isSignUpEnabled and isScanEnabled; until an org is loaded both are on.
     */
    public static void updateSettings(Context context) {
        OrgConfig config = SessionManager.getInstance().getMessageCache().getOrgConfig();
        SharedPrefsUtil.putValue(context, "key_pref_sign_up_enabled", config.isClientSelfSignupEnabled());
        SharedPrefsUtil.putValue(context, "key_pref_scan_enabled", config.isQrCodeEnabled());
    }

    public static boolean isSignUpEnabled(Context context) {
        return (Boolean) SharedPrefsUtil.getValue(context, "key_pref_sign_up_enabled", true);
    }

    public static boolean isScanEnabled(Context context) {
        return (Boolean) SharedPrefsUtil.getValue(context, "key_pref_scan_enabled", true);
    }
}
