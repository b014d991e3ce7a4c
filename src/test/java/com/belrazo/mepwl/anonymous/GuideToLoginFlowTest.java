package com.belrazo.mepwl.anonymous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A meeting link opened without an account signed in: the guide page's Log in leads to the
 * portal's login page (OnBoardingActivity with the link as its pending task), the user is signed
 * in and the link goes on to the meeting's join page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GuideToLoginFlowTest {
    private AppDriver d;

    @Test
    public void guideLeadsToLogin() throws Exception {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        d.logOut();
        assertTrue(d.activity instanceof OnBoardingActivity);

        PreJoinMeetingActivity.launchGuide(d.activity, "pestdaily.portal.example",
                Uri.parse("https://pestdaily.portal.example/meet?action=join&sessioncode=123456789"));
        d.follow();
        assertTrue(String.valueOf(d.activity), d.activity instanceof PreJoinMeetingActivity);
        d.screenshot("guide_to_login");
        // Its "powered by" logo opens the portal's site.
        assertEquals("https://pestdaily.portal.example", d.click("iv_powered_by_belrazo").handedOn.getDataString());
        d.click("btn_login");
        assertTrue(String.valueOf(d.activity), d.activity instanceof OnBoardingActivity);
        d.screenshot("guide_login_page");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        // Signed in, the meeting link is handed on: its meeting is looked up (this one doesn't exist).
        assertTrue(!android.text.TextUtils.isEmpty(app.session.SessionManager.getInstance().getUserId()));
        assertTrue(String.valueOf(d.activity), d.activity instanceof com.belrazo.mepwl.meet.HandleJoinMeetActivity);
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.Meeting_Doesnt_Exist),
                ((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog()
                        .findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }
}
