package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;
import app.kit.ApplicationDelegate;
import app.util5.LoginNavigator;

/**
 * A user of an org that lets its users delete their account deletes theirs from the account profile, with a
 * code sent to their email: with another account on the device the app switches to it; the last one deleted,
 * the app shows the login screens and the account's login is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DeleteAccountFlowTest {
    private AppDriver d;

    @Test
    public void deleteOwnAccount() throws Exception {
        d = Org.signUp("ann@example.com", "Ann Lee");
        deletionAllowed(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret());
        // Bob's account on his org's portal is added too, and is the one in use: deleted, the app switches to Ann's.
        Timeline.signsUpElsewhere(d, "https://acme.portal.example", "bob@example.com", "Bob");
        deletionAllowed("https://acme.portal.example");
        ActivityController<AddAccountActivity> add = Robolectric.buildActivity(AddAccountActivity.class,
                LoginNavigator.createDefaultIntent(d.activity)).setup();
        d.activity = add.get();
        d.type("login_site_name", "acme").click("login_continue");
        d.type("login_email", "bob@example.com").type("login_password", "Secret#2026y").click("login_button");
        assertTrue(add.get().isFinishing());
        add.destroy(); // as the system does with a finished activity
        delete("bob@example.com");
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        assertEquals("Ann Lee", d.text("name_text"));
        d.screenshot("account_deleted_switched");

        // The last account: deleted, the app goes to the login screens.
        delete("ann@example.com");
        assertTrue(String.valueOf(d.activity), d.activity instanceof OnBoardingActivity);
        d.screenshot("account_deleted");
        d.press(DialogInterface.BUTTON_POSITIVE); // the notice that the account is signed out

        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertEquals(d.app.getString(R.string.Incorrect_Email_Or_Password), d.text("text_error_msg"));
    }

    /** The signed-in user deletes their account from the account profile's row: the code sent to their email, the three notes, Delete. */
    private void delete(String email) throws Exception {
        SwitchAccountFlowTest.profileRow(d, "delete_account_item");
        d.screenshot("delete_account_verify");
        d.click("btn_request_verification_code");
        assertTrue(d.text("verify_message").contains(email));
        d.code("verify_code_view", d.codeSentTo(email)).idle();

        toggle("switch_delete_account_note1");
        toggle("switch_delete_account_note2");
        assertFalse(d.view("btn_delete_account_delete").isEnabled());
        toggle("switch_delete_account_note3");
        d.screenshot("delete_account");
        d.click("btn_delete_account_delete");
    }

    /** The admin of the org of that portal lets its users delete their account (the admin console's setting). */
    private void deletionAllowed(String domain) throws Exception {
        Org.adminOn(d, domain, "group_caps", new JSONObject().put("enable_client_delete_account", true));
        d.idle();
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
