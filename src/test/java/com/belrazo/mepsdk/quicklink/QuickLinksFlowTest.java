package com.belrazo.mepsdk.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.actions.ActionLink;
import app.contacts.Org;

/**
 * Quick links: the org's links show in the Settings tab (one, then "more"); a web link opens in the
 * browser screen, "more" opens the full list, where a JWT link opens with its token and a link
 * whose service can't be reached shows the generic error. With the dashboard on, its quick-link
 * section shows them too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class QuickLinksFlowTest {

    @Test
    public void quickLinks() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): three quick links for the org's own users.
        JSONArray links = new JSONArray()
                .put(new JSONObject().put("name", "Price list").put("url", "https://example.com/prices").put("order_number", 1))
                .put(new JSONObject().put("name", "Field portal").put("url", "https://example.com/portal")
                        .put("identity", "JWT").put("order_number", 2))
                .put(new JSONObject().put("name", "Reports").put("url", "https://pestdaily.portal.example/reports?t=$srltoken")
                        .put("identity", "stonehage").put("order_number", 3));
        Org.admin(d, "group_tags", new JSONObject().put("Quick_Links_Internal", links.toString()).toString());

        d.signUp("ann@example.com", "Ann Lee");
        Activity main = d.activity;
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("quick_links_item");
        d.screenshot("ql_settings");
        RecyclerView row = d.view("quick_links_list");
        assertEquals(2, row.getAdapter().getItemCount()); // the first link and "more"
        TextView first = (TextView) Org.row(row, 0);
        assertEquals("Price list", first.getText().toString());

        first.performClick();
        d.follow();
        assertTrue(d.activity instanceof BrowserActivity);
        assertEquals("https://example.com/prices", ((ActionLink) d.activity.getIntent().getParcelableExtra("action_link")).getUrl());

        d.activity = main;
        Org.row(row, 1).performClick();
        d.follow();
        d.screenshot("ql_list");
        RecyclerView all = d.view("recycler_view");
        assertEquals(3, all.getAdapter().getItemCount());
        Activity list = d.activity;

        Org.row(all, 1).performClick();
        d.follow();
        assertTrue(d.activity instanceof BrowserActivity);
        assertEquals(3, d.activity.getIntent().getStringExtra("jwt").split("\\.").length);

        // The org's server has no report service: the link fails.
        d.activity = list;
        Org.row(all, 2).performClick();
        d.idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertTrue(Org.shows(error.getWindow().getDecorView(), d.app.getString(R.string.genericErrorTitle)));
        d.press(DialogInterface.BUTTON_POSITIVE);

        // The admin turns the dashboard on; Ann logs in again and sees it, with the links.
        Org.admin(d, "group_settings", new JSONObject().put("enable_client_self_signup", true)
                .put("enable_meet_auto_recording", true));
        d.activity = main;
        d.click("logout_view").press(DialogInterface.BUTTON_POSITIVE);
        d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        d.type("login_email", "ann@example.com").type("login_password", "Secret#2026x").click("login_button");
        assertTrue(d.activity instanceof DashboardActivity);
        d.screenshot("ql_dashboard");
        assertTrue(Org.shows(d.view("your_quick_links_layout"), "Price list"));
        assertTrue(Org.shows(d.view("your_quick_links_layout"), "Field portal"));
    }
}
