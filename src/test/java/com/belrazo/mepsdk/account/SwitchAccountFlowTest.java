package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.meet3.MyProfileInteractorImpl;

/**
 * Ann, signed in on the pestdaily portal, adds Bob's account on his org's portal (acme) with the account list's Add: the app
 * switches to it and the main screen shows Bob. In the account list (the account profile's Accounts row)
 * a tap on Bob's own row is refused (he is the one in use), a tap on Ann's
 * switches back to her, and one on Bob's again to him. The Settings header names the org of the
 * account in use (acme for Bob, pestdaily for Ann); once billing cancels acme's subscription, the
 * switch to Bob meets the billing-expired gate (Ann's org is not gated). The list's Edit logs an account out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SwitchAccountFlowTest {
    private AppDriver d;

    @Test
    public void switchBetweenAccountsOfTwoPortals() throws Exception {
        d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "https://acme.portal.example", "bob@example.com", "Bob");

        accountList();
        d.click("add_button"); // the account list's Add
        d.type("login_site_name", "acme").click("login_continue");
        d.type("login_email", "bob@example.com").type("login_password", "Secret#2026y").click("login_button");
        assertEquals("Bob", profileName());
        assertEquals("acme", d.text("title_text")); // the Settings header names the org of the account in use

        RecyclerView accounts = accountList();
        assertEquals(2, accounts.getAdapter().getItemCount());
        d.screenshot("switch_account_list");
        tap(accounts, "bob@example.com"); // the account in use: refused, the list stays
        d.follow();
        assertTrue(String.valueOf(d.activity), d.activity instanceof AccountActivity);

        // Billing cancels acme's subscription: Ann's org is not gated, Bob's is once switched to.
        MxBinderSdkCoreWrapper.setSubscriptionStatus("https://acme.portal.example", "GROUP_CANCELED_SUBSCRIPTION");
        tap(accounts, "ann@example.com");
        loadingScreen("switch_loading");
        assertEquals("Ann Lee", profileName());
        assertEquals("pestdaily", d.text("title_text"));
        d.screenshot("switch_main_ann");

        assertNull(gate()); // acme's subscription is canceled, Ann's org's is not
        tap(accountList(), "bob@example.com");
        d.follow();
        assertEquals("Bob", profileName());
        assertEquals("acme", d.text("title_text"));
        d.screenshot("switch_main_bob");
        DialogFragment gate = gate();
        assertNotNull(gate);
        assertTrue(gate.getDialog().isShowing());
        View shown = gate.getDialog().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        shown.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/switch_billing_expired.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The list's Edit: a tap on Ann's row logs her account out, and the list reads again without her.
        accountList();
        d.click("account_list_action");
        RecyclerView edit = d.view("account_list");
        assertEquals(2, edit.getAdapter().getItemCount());
        d.screenshot("switch_edit_accounts");
        tap(edit, "ann@example.com");
        d.idle();
        assertEquals(1, ((RecyclerView) d.view("account_list")).getAdapter().getItemCount());
    }

    private DialogFragment gate() {
        return (DialogFragment) ((FragmentActivity) d.activity).getSupportFragmentManager().findFragmentByTag("BillingExpiredDialog");
    }


    private RecyclerView accountList() {
        profileRow(d, "account_item");
        return d.view("account_list");
    }

    /**
     * The account profile (ProfileFragment), from the cover of the client settings page, and its row of that id
     * pressed. A client reaches that page from the landing screen's profile_settings (AddAccountFlowTest walks it);
     * these users are not clients, so the page is opened at ProfileDetailsActivity's show_external (its own entry).
     */
    static void profileRow(AppDriver d, String row) {
        d.open(ProfileDetailsActivity.newExternalIntent(d.activity, MyProfileInteractorImpl.getInstance().getCurrentUser()));
        d.click("client_profile_cover").click(row);
    }

    private static void tap(RecyclerView accounts, String email) {
        for (int i = 0; i < accounts.getChildCount(); i++) {
            View row = accounts.getChildAt(i);
            if (email.contentEquals(((TextView) row.findViewById(android.R.id.text2)).getText())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no account row " + email);
    }

    /** The loading screen the switch opens, looked at before it hands over to the main screen. */
    private void loadingScreen(String name) throws Exception {
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(d.app).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertEquals(LoadingActivity.class.getName(), next.getComponent().getClassName());
        d.activity = Robolectric.buildActivity(LoadingActivity.class, next).setup().get();
        d.screenshot(name);
        d.follow();
    }

    /** The name on the main screen's last tab (the profile). */
    private String profileName() {
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        return d.text("name_text");
    }
}
