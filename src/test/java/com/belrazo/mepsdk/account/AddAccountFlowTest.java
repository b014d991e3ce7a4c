package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.Org;
import app.util5.LoginNavigator;

/**
 * Signed in as Ann, an account is added (Navigator 23, AddAccountActivity): on the portal she is signed in
 * to, the app first asks to log her out; then Bob logs in, and the account list holds his account.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AddAccountFlowTest {
    private AppDriver d;

    @Test
    public void addAccountOnSignedInPortal() throws Exception {
        d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");

        d.open(LoginNavigator.createDefaultIntent(d.activity));
        assertTrue(String.valueOf(d.activity), d.activity instanceof AddAccountActivity);
        d.screenshot("add_account");
        d.type("login_site_name", "pestdaily").click("login_continue");
        assertTrue(Org.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                d.app.getString(R.string.You_are_already_logged_in)));
        d.press(DialogInterface.BUTTON_POSITIVE); // Log out
        d.type("login_email", "bob@example.com").type("login_password", "Secret#2026y").click("login_button");
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        assertEquals("Bob", d.text("name_text"));

        // The account list: the account profile's Accounts row.
        SwitchAccountFlowTest.profileRow(d, "account_item");
        RecyclerView accounts = d.view("account_list");
        assertEquals(1, accounts.getAdapter().getItemCount());
        assertTrue(Org.shows(accounts, "bob@example.com"));
    }
}
