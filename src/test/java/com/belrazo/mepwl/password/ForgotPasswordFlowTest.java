/*
 * Drives the pre-login screens through one shared driver, in order, so that each step starts on
 * the screen the previous one left: sign-up is refused without a full name and then completes, a
 * password reset through the emailed code replaces the password, and a contact-us message is sent
 * from the login screen. The final logins tie these steps together, because the old password now
 * fails and the new one succeeds.
 */
package com.belrazo.mepwl.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.contactus.ContactUsActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;

/**
 * Before login: sign-up asks for the full name; a forgotten password is reset with a code sent to the
 * email, after which the new password logs in; a message goes to the org through contact us.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ForgotPasswordFlowTest {
    /**
     * Set once at the start of the test; every later step acts on the driver's current activity.
     */
    private AppDriver d;

    @Test
    public void signUpForgotPasswordContactUs() throws Exception {
        d = new AppDriver().start();
        d.click("unlocking_signup").type("signup_email_page_email", "ann@example.com").click("signup_email_page_continue");
        // Submitting before any full name is typed is what makes the required-field error show
        // below.
        d.code("signup_verify_page_code", d.codeSentTo("ann@example.com")).follow().type("passwordEditText", "Secret#2026x")
                .click("signup_submit_page_submit");
        TextInputLayout fullName = d.view("signup_submit_page_full_name_group");
        // String.valueOf turns a missing error into the text "null", so the check fails instead of
        // throwing; endsWith lets the shown error carry text before the required-field message.
        assertTrue(String.valueOf(fullName.getError()).endsWith(d.app.getString(R.string.Required_field)));
        d.screenshot("signup_required");
        // The positive press closes the dialog shown after submission; only then is the main
        // screen current.
        d.type("signup_submit_page_full_name", "Ann Lee").click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof MainActivity);
        d.logOut();

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        // Kept so that later steps can come back to the login screen after the reset and
        // contact-us screens finish.
        Activity login = d.activity;
        d.click("text_forget_password");
        assertTrue(d.activity instanceof ForgotPasswordActivity);
        // Turned, the screen comes back with its page in place.
        Activity turned = Robolectric.buildActivity(ForgotPasswordActivity.class, d.activity.getIntent()).setup().recreate().get();
        // The recreated copy is separate from the activity that the driver goes on using, so this
        // checks only that recreation keeps the email page.
        assertTrue(turned.findViewById(R.id.et_forgot_password_email).isShown());
        d.type("et_forgot_password_email", "ann@");
        // An address with nothing after the @ must keep send disabled.
        assertFalse(d.view("btn_forgot_password_send").isEnabled());
        d.type("et_forgot_password_email", "ann@example.com");
        d.screenshot("forgot_password");
        d.click("btn_forgot_password_send");
        assertTrue(d.text("verify_message").contains("ann@example.com"));
        d.screenshot("reset_code");
        d.code("verify_code_view", d.codeSentTo("ann@example.com")).idle();
        d.type("passwordEditText", "NewSecret#2027");
        Toolbar toolbar = d.view("change_password_toolbar");
        // The submit item is an action view, so its inner button is clicked directly; performClick
        // returns true only when a click listener handled it.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_submit).getActionView().findViewById(R.id.btn_menu).performClick());
        d.idle();
        assertTrue(d.activity.isFinishing());
        d.returnTo(login);

        d.open(ContactUsActivity.createIntent(login, "pestdaily"));
        d.type("et_contact_us_name", "Ann Lee").type("et_contact_us_email", "ann@example").type("et_contact_us_message", "Which plans are there?");
        // An address without a dotted domain keeps send disabled even when the other fields are
        // filled.
        assertFalse(d.view("btn_contact_us_send").isEnabled());
        d.type("et_contact_us_email", "ann@example.com");
        d.screenshot("contact_us");
        d.click("btn_contact_us_send");
        assertTrue(d.activity.isFinishing());
        d.returnTo(login);
        assertTrue(Org.shows(login.getWindow().getDecorView(), d.app.getString(R.string.Message_sent)));

        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        // The old password being refused shows the reset really replaced it.
        assertEquals(d.app.getString(R.string.Incorrect_Email_Or_Password), d.text("text_error_msg"));
        d.type("login_password", "NewSecret#2027").click("login_button");
        assertTrue(d.activity instanceof MainActivity);
    }
}
