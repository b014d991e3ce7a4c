package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A user who forgot the portal URL finds it from the login page's help: a code to the email, the
 * portals that email has an account on, and the login page of the one picked; an email with no
 * account finds none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PortalUrlHelpFlowTest {
    private AppDriver d;

    @Test
    public void findsThePortalOfAnEmail() throws Exception {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        d.logOut();
        assertTrue(d.activity instanceof OnBoardingActivity);

        d.click("btn_login").click("tv_portal_url_help");
        assertTrue(String.valueOf(d.activity), d.activity instanceof PortalUrlHelpActivity);
        d.screenshot("portal_url_help");

        findPortals("nobody@example.com");
        assertEquals(d.app.getString(R.string.no_portals_found), d.text("your_portals_title"));
        d.screenshot("no_portals");
        d.activity.onBackPressed();
        d.idle();

        findPortals("ann@example.com");
        d.screenshot("your_portals");
        assertEquals(d.app.getString(R.string.your_portals), d.text("your_portals_title"));
        RecyclerView list = d.view("rv_portals");
        assertTrue(d.view("tv_try_diff").isShown());
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(R.id.tv_title);
        assertEquals("pestdaily", row.getText().toString());

        assertTrue(list.getChildAt(0).performClick());
        d.follow();
        assertTrue(String.valueOf(d.activity), d.activity instanceof OnBoardingActivity);
        d.screenshot("portal_login");
        assertEquals("pestdaily.portal.example", d.text("login_site_name"));
        d.click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
    }

    /** The email on the retrieval page, then the code sent to it. */
    private void findPortals(String email) throws Exception {
        d.type("et_retrieve_portal_url_email", email).click("btn_retrieve_portal_url_continue");
        d.screenshot("portal_url_code");
        d.code("verify_code_view", d.codeSentTo(email)).follow();
    }
}
