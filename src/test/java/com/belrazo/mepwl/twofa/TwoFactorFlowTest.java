package com.belrazo.mepwl.twofa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.kit.ApplicationDelegate;

/**
 * Two-factor login: with two-factor on for her account, Ann's password login asks for the code sent to her email
 * (a wrong one is refused); once she trusts the device, the password is enough there.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorFlowTest {
    private AppDriver d;

    @Test
    public void passwordThenCode() {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        logOut();

        // The org admin turns two-factor on for Ann's account.
        MxBinderSdkCoreWrapper.setTwoFactor(
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), "ann@example.com", true);

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(d.activity instanceof TwoFAActivity);
        assertTrue(d.text("tv_verify_verification_code_subtitle").endsWith("ann@example.com"));
        // A wrong code is refused with the app's message; the one sent to her email lets her in.
        String sent = d.codeSentTo("ann@example.com");
        d.code("verify_code_view", sent.equals("0000") ? "1111" : "0000").idle();
        assertEquals(d.app.getString(R.string.Incorrect_verification_code_Please_try_again), d.text("tv_verify_verification_code_error"));
        assertTrue(d.view("tv_verify_verification_code_error").isShown());
        d.code("verify_code_view", sent).idle();
        d.press(DialogInterface.BUTTON_POSITIVE); // trust this device
        assertTrue(d.activity instanceof MainActivity);

        // From the trusted device the password is enough.
        logOut();
        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(d.activity instanceof MainActivity);
    }

    private void logOut() {
        d.logOut();
        assertTrue(d.activity instanceof OnBoardingActivity);
    }
}
