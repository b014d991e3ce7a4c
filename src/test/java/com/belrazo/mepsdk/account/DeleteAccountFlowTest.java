package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;

import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;

/** A user deletes their own account with a code sent to their email; after that its login is refused. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DeleteAccountFlowTest {
    private AppDriver d;

    @Test
    public void deleteOwnAccount() throws Exception {
        d = Org.signUp("ann@example.com", "Ann Lee");
        // ProfileFragment's delete_account_item sends this intent; an internal user's profile has no such row.
        d.open(new Intent(d.activity, DeleteAccountActivity.class));
        d.screenshot("delete_account_verify");
        d.click("btn_request_verification_code");
        assertTrue(d.text("verify_message").contains("ann@example.com"));
        d.code("verify_code_view", d.codeSentTo("ann@example.com")).idle();

        toggle("switch_delete_account_note1");
        toggle("switch_delete_account_note2");
        assertFalse(d.view("btn_delete_account_delete").isEnabled());
        toggle("switch_delete_account_note3");
        d.screenshot("delete_account");
        d.click("btn_delete_account_delete");
        assertTrue(String.valueOf(d.activity), d.activity instanceof OnBoardingActivity);
        d.screenshot("account_deleted");
        d.press(DialogInterface.BUTTON_POSITIVE); // the notice that the account is signed out

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertEquals(d.app.getString(R.string.Incorrect_Email_Or_Password), d.text("text_error_msg"));
    }

    /** A switch pressed: it turns on (it has a change listener, not a click listener). */
    private void toggle(String id) {
        CompoundButton note = d.view(id);
        assertTrue(note.isShown());
        note.performClick();
        assertTrue(note.isChecked());
        d.idle();
    }
}
