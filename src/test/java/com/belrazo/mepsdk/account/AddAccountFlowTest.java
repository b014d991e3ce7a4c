package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.freemium.ClientProjectActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.Org;
import app.util5.LoginNavigator;

/**
 * Ann, an internal user of an org on the free plan with the dashboard as home, logs in again and lands on the
 * projects' screen (ClientProjectActivity), whose View profile opens her profile (ToolbarFragment).
 * Signed in as Ann, an account is added (Navigator 23, AddAccountActivity): on the portal she is signed in
 * to, the app first asks to log her out; then Bob, a client of her org (on the free plan, the dashboard its
 * home), logs in and lands on his projects' screen (ClientProjectActivity, none yet): his profile's settings,
 * its cover, the Accounts row, and the account list holds his account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AddAccountFlowTest {
    private AppDriver d;

    @Test
    public void addAccountOnSignedInPortal() throws Exception {
        d = Timeline.signUp("ann@example.com", "Ann Lee");
        // As the org's admin would: the free plan (workspaces), the dashboard as home, clients may delete their account.
        Org.admin(d, "group_caps", new JSONObject().put("is_freemium", true).put("enable_client_delete_account", true),
                "group_settings", new JSONObject().put("enable_meet_auto_recording", true));
        Org.send("REGISTER", null, "email", "bob@example.com", "passcode", "Secret#2026y", "first_name", "Bob", "user_type", 120);
        d.logOut().click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof ClientProjectActivity);
        d.click("profile_settings");
        assertEquals("Ann Lee", d.text("name_text"));
        d.screenshot("client_landing_profile");
        d.click("details_view");
        assertEquals("Ann Lee", d.text("display_name_text"));

        d.open(LoginNavigator.createDefaultIntent(d.activity));
        assertTrue(String.valueOf(d.activity), d.activity instanceof AddAccountActivity);
        d.screenshot("add_account");
        d.type("login_site_name", "pestdaily").click("login_continue");
        assertTrue(Org.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                d.app.getString(R.string.You_are_already_logged_in)));
        d.press(DialogInterface.BUTTON_POSITIVE); // Log out
        d.type("login_email", "bob@example.com").type("login_password", "Secret#2026y").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof ClientProjectActivity);
        d.screenshot("client_landing");

        // The account list: the profile's settings, its cover (the account profile), its Accounts row.
        assertEquals(d.app.getString(R.string.view_profile), d.text("profile_settings"));
        d.click("profile_settings").click("client_profile_cover");
        assertTrue(d.view("delete_account_item").isShown());
        assertEquals(d.app.getString(R.string.None), d.text("notification_level_0_radio"));
        assertEquals(d.app.getString(R.string.All), d.text("notification_level_20_radio"));
        d.click("account_item");
        RecyclerView accounts = d.view("account_list");
        assertEquals(1, accounts.getAdapter().getItemCount());
        assertTrue(Org.shows(accounts, "bob@example.com"));
    }
}
