package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The profile tab: the user's details, and presence statuses picked in turn (the list still open to a pick after each),
 * read back onto the tab; New status from the list closes from its bar's back control.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {
    private AppDriver d;
    private Activity main;

    @Test
    public void detailsAndPresence() {
        d = new AppDriver().start();
        signUp("ann@example.com", "Ann Lee");
        main = d.activity;
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        TextView presence = d.view("presence_text");
        assertEquals(View.VISIBLE, presence.getVisibility());
        assertEquals(d.app.getString(R.string.statusOnline), presence.getText().toString());

        pickPresence(2);
        assertEquals(d.app.getString(R.string.presence_preset_away_title), presence.getText().toString());
        pickPresence(1);
        pickPresence(0);
        assertEquals(d.app.getString(R.string.statusOnline), presence.getText().toString());

        // Presence's New status holds no stray button, and its bar's back control closes it, back to the list.
        d.click("details_view").click("presence_row").click("add_presence_button");
        assertEquals(null, d.activity.findViewById(R.id.btn_clear));
        assertEquals(d.app.getString(R.string.new_presence_title), d.back("edit_presence_toolbar"));
        assertTrue(d.view("presence_list").isShown());
    }

    /** Opens the details, from there the presence list, picks the status at the position, and goes back to the tab. */
    private void pickPresence(int position) {
        d.click("details_view");
        assertTrue(d.activity instanceof ProfileDetailsActivity);
        Activity details = d.activity;
        assertEquals("Ann Lee", d.text("display_name_text"));
        assertEquals("ann@example.com", d.<ViewGroup>view("name_item").<TextView>findViewById(R.id.title).getText().toString());
        d.click("presence_row");
        assertTrue(d.activity instanceof EditPresenceActivity);
        RecyclerView list = d.view("presence_list");
        assertEquals(4, list.getAdapter().getItemCount());
        list.getChildAt(position).performClick();
        d.idle();
        assertTrue(((RadioButton) list.getChildAt(position).findViewById(R.id.presence_status_radio)).isChecked());
        d.activity.onBackPressed();
        details.onBackPressed();
        d.idle();
        assertTrue(d.activity.isFinishing() && details.isFinishing());
        d.activity = main;
    }

    private void signUp(String email, String name) {
        d.signUp(email, name);
        assertTrue(String.valueOf(d.activity), d.activity instanceof MainActivity);
    }
}
