package com.belrazo.mepwl.twofa;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.kit.ApplicationDelegate;

/**
 * Two-factor login: with two-factor on for her account, Ann's password login asks for a code sent to her email;
 * once she trusts the device, the password is enough there.
 */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorFlowTest {
    private AppDriver d;

    @Test
    public void passwordThenCode() {
        d = new AppDriver().start();
        d.click("unlocking_signup").type("signup_email_page_email", "ann@example.com").click("signup_email_page_continue");
        code("signup_verify_page_code");
        d.follow().type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", "Ann Lee")
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
        logOut();

        // The org admin turns two-factor on for Ann's account.
        MxBinderSdkCoreWrapper.setTwoFactor(
                ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(), "ann@example.com", true);

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(d.activity instanceof TwoFAActivity);
        assertTrue(d.text("tv_verify_verification_code_subtitle").endsWith("ann@example.com"));
        code("verify_code_view");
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

    private void code(String id) {
        ViewGroup code = d.view(id);
        for (int i = 0; i < code.getChildCount(); i++) {
            ((TextView) code.getChildAt(i)).setText(String.valueOf(i + 1));
        }
    }
}
