/*
 * Checks how SsoUtils.getSsoType maps the identity provider ids set on an SsoOption to a type from
 * 0 to 4. A null option gives 0.
 */
package sso;

import static org.junit.Assert.assertEquals;

import app.model.SsoOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SsoUtilsTest {

    private static SsoOption option(String idp, String internal, String client) {
        SsoOption o = new SsoOption();
        o.idpId = idp;
        o.internalIdpId = internal;
        o.clientIdpId = client;
        return o;
    }

    /** The login page is chosen by these types: none, employees, clients, everyone, both apart. */
    @Test
    public void ssoTypeFollowsTheIdentityProvidersSet() {
        assertEquals(0, SsoUtils.getSsoType(null));
        // An empty internal id counts as unset here, so the type stays 0.
        assertEquals(0, SsoUtils.getSsoType(option(null, "", null)));
        assertEquals(1, SsoUtils.getSsoType(option(null, "emp", null)));
        assertEquals(2, SsoUtils.getSsoType(option(null, null, "cli")));
        assertEquals(3, SsoUtils.getSsoType(option("all", null, null)));
        // With the shared id and both separate ids set, the type is 4 rather than 3.
        assertEquals(4, SsoUtils.getSsoType(option("all", "emp", "cli")));
    }
}
