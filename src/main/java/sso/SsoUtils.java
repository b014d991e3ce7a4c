package sso;

import android.text.TextUtils;

import app.model.SsoOption;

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
}
