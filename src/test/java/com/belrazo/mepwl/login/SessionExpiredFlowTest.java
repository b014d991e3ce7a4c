package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/**
 * A signed-in device left alone past the org's session timeout: the session ends, "Session expired" shows,
 * and Log In leads to the login page (PreLoginInterimFragment), where the user logs in again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SessionExpiredFlowTest {

    @Test
    public void expiredSessionLogsInAgain() throws Exception {
        AppDriver d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        // The org admin's session timeout: 2 seconds of no use.
        MxBinderSdkCoreWrapper.setSessionTimeout(
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), 2);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // a poll within the timeout: still signed in
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);

        Thread.sleep(2500); // the device is left alone
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS); // the next poll
        d.follow();
        assertTrue(String.valueOf(d.activity), d.activity instanceof OnBoardingActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Org.shows(dialog.getWindow().getDecorView(), d.app.getString(R.string.To_continue_please_log_in_again)));
        d.press(DialogInterface.BUTTON_POSITIVE); // Log In
        d.follow();
        d.type("login_password", "wrong#2026").click("login_button");
        assertEquals(d.app.getString(R.string.Incorrect_Email_Or_Password), d.text("text_error_msg"));
        d.screenshot("relogin");
        d.type("login_password", "Secret#2026x").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        assertEquals("Ann Lee", d.text("name_text"));
    }
}
