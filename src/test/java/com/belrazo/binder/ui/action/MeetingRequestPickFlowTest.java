package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.calendar.MeetEditFlowTest;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.fenvaria.AvailabilityFlowTest;
import com.belrazo.mepsdk.timeline.Timeline;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.contacts.Org;

/**
 * Ann asks Bob for a meeting (as MeetingRequestFlowTest does), saves her availability and logs out;
 * Bob logs in, opens the request and picks one of the free times, all within her working hours: the
 * meeting is booked and shows in his calendar and, once she is back, in Ann's. Confirming before a
 * time is picked does nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeetingRequestPickFlowTest {

    @Test
    public void bobPicksATime() throws Exception {
        // The phone is in the org's zone (the app's default, as Ann's availability is): times read the same.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Los_Angeles"));
        Actions a = new Actions("group_caps", new JSONObject().put("enable_service_request", true));
        a.conversation("Ann and Bob");
        Activity form = a.newAction("Meeting Request");
        a.d.type("tie_name", "Site visit").click("btn_menu");
        a.pick(form, "layout_select", "Bob Ray");
        a.d.click("btn_menu").click("btn_menu").click("btn_menu");
        a.backToChat();
        assertEquals(List.of("Site visit"), a.rowsUnder("Pending"));

        a.chat.finish();
        // Ann, the host, saves her availability (Mon-Fri 9-5, as the screen offers it, with a buffer).
        Activity main = a.d.open(new Intent(a.d.app, MainActivity.class)).activity;
        TabLayout settings = a.d.view("main_tabs");
        settings.getTabAt(settings.getTabCount() - 1).select();
        a.d.idle();
        a.d.click("details_view").click("meet_request_availability").view("switch_buffer_time").performClick();
        AvailabilityFlowTest.clickText(a.d, a.d.app.getString(R.string.Save));
        a.d.activity = main;
        a.d.logOut();
        logIn(a, "bob@example.com", "pw");
        Timeline.rows(a.d).get(0).performClick();
        a.d.follow();
        TabLayout tabs = a.d.view("tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        a.d.idle();
        assertEquals(List.of("Site visit"), a.rowsUnder("Your turn"));
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Site visit");
        a.d.follow();
        // A typed action (a meeting request) opens its details with the time slots.
        assertEquals(ActionDetailsFragment.class.getName(), a.d.activity.getIntent().getStringExtra("primary_fragment_clazz"));
        RecyclerView slots = a.d.view("rv_time_slots");
        a.d.screenshot("meeting_request_pick");
        assertTrue(slots.getAdapter().getItemCount() > 0);
        // Only half hours within her working hours are offered, up to the last one ending at 5 PM.
        List<String> open = new ArrayList<>();
        for (LocalTime t = LocalTime.of(9, 0); t.isBefore(LocalTime.of(17, 0)); t = t.plusMinutes(30)) {
            open.add(t.format(DateTimeFormatter.ofPattern("h:mm a", Locale.US)));
        }
        if (a.d.view("tv_show_more").isShown()) {
            a.d.click("tv_show_more");
        }
        List<String> offered = Org.titles(slots, R.id.title).stream().map(t -> t.replace('\u202f', ' ')).toList();
        assertTrue(offered.toString(), open.containsAll(offered));
        assertEquals("4:30 PM", offered.get(offered.size() - 1));
        assertFalse(a.d.text("btn_day"), a.d.text("btn_day").matches("(?i)(sat|sun).*"));

        // Confirm with no time picked: nothing is booked.
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Confirm");
        a.d.idle();
        assertEquals("0/1", a.d.text("id_transaction_participants_progress"));

        View first = Org.row(slots, 0);
        String picked = String.valueOf(((TextView) first.findViewById(R.id.title)).getText());
        first.performClick();
        a.d.idle();
        Actions.clickText(a.d.view("id_buttons_container"), R.id.id_transaction_button, "Confirm");
        a.d.idle();
        assertEquals(a.d.app.getString(R.string.statusDone), a.d.text("id_transaction_participants_progress"));

        a.d.activity.finish();
        a.d.open(new Intent(a.d.app, MainActivity.class));
        RecyclerView calendar = MeetEditFlowTest.calendar(a.d);
        assertEquals(List.of("Site visit"), MeetEditFlowTest.titles(calendar));
        // Booked at the time picked (the slots are offered in the org's zone, not the device's).
        assertEquals(picked, start(calendar));
        a.d.logOut();
        logIn(a, "ann@example.com", "Secret#2026x");
        assertEquals(List.of("Site visit"), MeetEditFlowTest.titles(MeetEditFlowTest.calendar(a.d)));
    }

    /** The start that the Calendar tab lists for the meeting. */
    private static String start(RecyclerView calendar) {
        for (int i = 0; i < calendar.getAdapter().getItemCount(); i++) {
            View row = Org.row(calendar, i);
            TextView title = row.findViewById(R.id.tv_title);
            if (title != null && "Site visit".contentEquals(title.getText())) {
                return String.valueOf(((TextView) row.findViewById(R.id.tv_time)).getText()).replace('\u202f', ' ');
            }
        }
        return null;
    }

    private static void logIn(Actions a, String email, String password) {
        a.d.click("btn_login").type("login_site_name", "pestdaily").click("login_continue");
        a.d.type("login_email", email).type("login_password", password).click("login_button");
        assertTrue(a.d.activity instanceof MainActivity);
    }
}
