package sso;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SsoOption;

@RunWith(RobolectricTestRunner.class)
public class SsoUtilsTest {
    @Test
    public void ssoTypeFollowsWhichUsersHaveAnIdentityProvider() {
        SsoOption option = new SsoOption();
        assertEquals(0, SsoUtils.getSsoType(option));
        option.internalIdpId = "idp1";
        assertEquals(1, SsoUtils.getSsoType(option));
        option.clientIdpId = "idp1";
        assertEquals(3, SsoUtils.getSsoType(option));
        option.clientIdpId = "idp2";
        assertEquals(4, SsoUtils.getSsoType(option));
        option.internalIdpId = null;
        assertEquals(2, SsoUtils.getSsoType(option));
    }
}
