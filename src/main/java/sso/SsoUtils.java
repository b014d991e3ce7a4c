package sso;

import android.text.TextUtils;

import app.model.SsoOption;

public class SsoUtils {

    /**
     * Which users of the org sign in through SAML SSO: 1 internal users only, 2 client users only,
     * 3 both through one identity provider, 4 both through separate ones, 0 none.
     */
    public static int getSsoType(SsoOption option) {
        if (option == null) {
            return 0;
        }
        boolean internal = !TextUtils.isEmpty(option.internalIdpId);
        boolean client = !TextUtils.isEmpty(option.clientIdpId);
        if (internal && client) {
            return option.internalIdpId.equals(option.clientIdpId) ? 3 : 4;
        }
        return internal ? 1 : client ? 2 : 0;
    }
}
