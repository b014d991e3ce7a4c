package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.kit.ApplicationDelegate;

/**
 * Login on a portal without single sign-on asks for the password; once the org's admin sets one
 * identity provider for all its users (READ_SSO_OPTIONS answers it), the portal's login opens the
 * sign-in service's page in SSOWebActivity for that provider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SsoLoginFlowTest {
    private AppDriver d;

    @Test
    public void portalWithSsoOpensItsSignInPage() throws Exception {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        logOut();

        // No single sign-on: the portal asks for the password.
        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");

        // The org's admin sets one identity provider for all its users.
        MxBinderSdkCoreWrapper.setSsoIdps(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                new JSONArray().put(new JSONObject().put("idp_name", "Pest Okta").put("idp_id", "okta-7")
                        .put("idp_roles", new JSONArray().put("ROLE_TYPE_NORMAL"))));
        logOut();
        // The login screen offers the org's single sign-on in place of the password login.
        assertFalse(d.view("btn_login").isShown());
        d.screenshot("sso_login_screen");
        d.click("btn_shared_sso_login");
        assertTrue(String.valueOf(d.activity), d.activity instanceof SSOWebActivity);
        WebView web = find((ViewGroup) d.activity.getWindow().getDecorView());
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("pestdaily.portal.example", page.getHost());
        assertEquals(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                page.getScheme() + "://" + page.getHost());
        assertEquals("/sp/startSSO", page.getPath());
        assertEquals("okta-7", page.getQueryParameter("idpid"));
        // The provider sends the sign-in back to the target, a link of the app's scheme that its scheme activity takes.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getQueryParameter("target"))).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MoxoSchemeActivity.class.getName(),
                d.app.getPackageManager().resolveActivity(back, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        d.screenshot("sso_web");

        // A meeting link opened signed out: the guide's Log in goes to the same provider's page.
        com.belrazo.mepwl.anonymous.PreJoinMeetingActivity.launchGuide(d.activity, "pestdaily.portal.example",
                Uri.parse("https://pestdaily.portal.example/meet?action=join&sessioncode=123456789"));
        d.follow().click("btn_login");
        assertTrue(String.valueOf(d.activity), d.activity instanceof SSOWebActivity);
        web = find((ViewGroup) d.activity.getWindow().getDecorView());
        assertEquals("okta-7", Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("idpid"));
    }

    private void logOut() {
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        d.logOut();
        assertTrue(d.activity instanceof OnBoardingActivity);
    }

    private static WebView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof WebView) {
                return (WebView) child;
            }
            if (child instanceof ViewGroup) {
                WebView found = find((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
