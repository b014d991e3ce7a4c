/*
 * The test changes the password from the details screen, then logs out and back in. At login a
 * different password must be refused and the new one accepted. The emailed verification code is
 * read through the driver's record of codes sent to the address and entered before any password.
 * The submit helper clicks the button inside the toolbar item's action view and idles. Whether the
 * change screen then finishes tells a refused submit from an accepted one.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Changing the password from the profile: a code to the user's email, then a new password that the next login takes. */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {
    private AppDriver d;

    @Test
    public void changePassword() {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        // Kept because logout sits on the main screen, reached again after the details close.
        Activity main = d.activity;
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();

        d.click("details_view");
        Activity details = d.activity;
        // Checks that the row is labelled as the change-password entry before it is clicked.
        assertEquals(d.app.getString(R.string.change_password), d.<ViewGroup>view("password_row").<TextView>findViewById(R.id.title).getText().toString());
        d.click("password_row");
        assertTrue(d.activity instanceof ChangePasswordActivity);
        // Idled so the screen moves on from the code to the password entry.
        d.code("verify_code_view", d.codeSentTo("ann@example.com")).idle();
        d.type("passwordEditText", "short");
        submit();
        assertFalse(d.activity.isFinishing()); // too short for the org's rule: nothing sent
        d.type("passwordEditText", "NewSecret#2027");
        submit();
        // Accepted this time: the change screen finishes itself.
        assertTrue(d.activity.isFinishing());
        // The details are closed by hand and the driver pointed at main, where the logout row
        // lives.
        details.finish();
        d.activity = main;

        // The positive button confirms the logout prompt.
        d.click("logout_view").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof OnBoardingActivity);
        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        // A password other than the new one must fail with the generic wrong email or password
        // message.
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertEquals(d.app.getString(R.string.Incorrect_Email_Or_Password), d.text("text_error_msg"));
        d.type("login_password", "NewSecret#2027").click("login_button");
        assertTrue(d.activity instanceof MainActivity);
    }

    private void submit() {
        Toolbar toolbar = d.view("change_password_toolbar");
        // The item shows a custom action view, so the click goes to the button inside it.
        View submit = toolbar.getMenu().findItem(R.id.menu_submit).getActionView().findViewById(R.id.btn_menu);
        assertTrue(submit.performClick());
        // Idled so the submit's outcome is applied before the caller checks whether the screen is
        // finishing.
        d.idle();
    }
}
