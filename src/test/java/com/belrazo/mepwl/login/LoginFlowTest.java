/*
 * Runs two accounts through login on one app instance. The first signs up in the app; the second
 * registers through a separate BinderSdkClient against the same server. Each then logs in while
 * the other is logged out. The d field holds the driver shared by the helpers, so the test sets it
 * before calling any of them. An unknown portal name is tried first, and the test waits for its
 * error before logging in. Passwords follow one rule, a fixed prefix plus the email's first
 * letter, used by both the sign-up and the logins.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import com.belrazo.isdk.BinderSdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.json.ApiRequest;
import app.kit.ApplicationDelegate;
import app.sdk.client.BinderSdkClient;

/** Two users, signed up on two devices, log in here one after the other with a logout between; an unknown portal is refused. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private AppDriver d;

    @Test
    public void twoUsersLogInInTurn() throws InterruptedException {
        d = new AppDriver().start();
        signUp("ann@example.com", "Ann Lee");
        logOut();
        bobSignsUpElsewhere();

        d.click("btn_login").type("login_site_name", "nosuchportal").click("login_continue");
        TextView error = d.view("tv_url_error_msg");
        // The stand-in tries the unknown host over the network on a thread of its own.
        for (int i = 0; i < 100 && error.getVisibility() != View.VISIBLE; i++) {
            // Polls up to 100 times at 50 ms, about five seconds, with idle() between sleeps so
            // the result from the other thread can reach the view; if the error never shows, the
            // next assertion fails.
            Thread.sleep(50);
            d.idle();
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(d.app.getString(R.string.Portal_URL_not_found), error.getText().toString());

        d.type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "bob@example.com").type("login_password", "Secret#2026b").click("login_button");
        // The profile shows the first and last names the second client registered with, joined by
        // a space: Bob and Ray give "Bob Ray".
        assertEquals("Bob Ray", profileName());
        logOut();

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026a").click("login_button");
        assertEquals("Ann Lee", profileName());
    }

    /** Bob signs up on another device: a second client of the same server. */
    private void bobSignsUpElsewhere() {
        BinderSdkConfig config = new BinderSdkConfig();
        config.cachePath = d.app.getCacheDir().getPath();
        // The second client is pointed at the same server domain the app is configured with, so
        // both accounts belong to one portal.
        config.domainUrl = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        BinderSdkClient other = new BinderSdkClient();
        other.init4(d.app, config);
        ApiRequest request = new ApiRequest("REGISTER");
        request.setRequestId("REGISTER");
        request.putData("email", "bob@example.com");
        request.putData("passcode", "Secret#2026b");
        request.putData("first_name", "Bob");
        request.putData("last_name", "Ray");
        // The test fails here if the server refuses the registration.
        assertTrue(other.sendRequest(request, null).isSuccess());
    }

    private void signUp(String email, String name) {
        d.click("unlocking_signup").type("signup_email_page_email", email).click("signup_email_page_continue");
        d.code("signup_verify_page_code", d.codeSentTo(email)).follow().type("passwordEditText", "Secret#2026" + email.charAt(0)).type("signup_submit_page_full_name", name)
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
    }

    /** The name on the last tab (the profile). */
    private String profileName() {
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        // The last tab is the profile; idle() runs after selecting it and before name_text is
        // read.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        return d.text("name_text");
    }

    private void logOut() {
        // Called for what it does rather than for its result: it checks that the main screen is
        // showing and opens the profile tab, where logout_view is found.
        profileName();
        d.click("logout_view").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof OnBoardingActivity);
    }
}
