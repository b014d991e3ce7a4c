/*
 * Each step drives the app through an AppDriver whose activity field follows each screen a click
 * opens, so the test points it back at the main screen or the form by hand before acting there.
 * The picker's answer is relayed by hand: once the picker finishes, its result code and intent are
 * read from its shadow and delivered to the form against the intent the form started it with. The
 * Calendar tab is then read through MeetEditFlowTest's calendar and titles helpers.
 */
package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Ann schedules two meetings, the second in another time zone picked from the scheduler's time
 * zone field (searched for in the picker); the field shows it, and both meetings are listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TimeZoneFlowTest {

    @Test
    public void pickATimeZoneForAMeeting() throws Exception {
        AppDriver d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        // Kept so the driver can be pointed back at the main screen once a form has opened over
        // it.
        MainActivity main = (MainActivity) d.activity;
        d.click("fab").click("layout_schedule_meeting").type("meet_name_input", "Roof survey").click("btn_send");

        // Reset because the previous send left the driver on whatever screen followed it.
        d.activity = main;
        d.click("fab").click("layout_schedule_meeting").type("meet_name_input", "Tokyo call");
        Activity form = d.activity;
        // The starting label is pinned so the later check proves that the pick changed it.
        assertEquals("America - Los Angeles", d.text("time_zone_text"));
        d.click("time_zone_layout");
        assertTrue(d.activity instanceof TimeZoneActivity);
        Activity picker = d.activity;
        d.screenshot("time_zone");
        // The search in the toolbar: "Tokyo" leaves its zone.
        MenuItem search = this.<Toolbar>view(d, "toolbar").getMenu().findItem(R.id.menu_search);
        // Expanding the item and then setting the query without submitting it takes the same
        // text-change path as typing.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Tokyo", false);
        RecyclerView zones = d.view("recycler_view");
        // The list filters on a worker thread of its own, then posts back.
        for (int i = 0; i < 100 && zones.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            d.idle();
        }
        // The loop above gives the filter at most 100 rounds of 20 ms, about two seconds, idling
        // the main looper each round so the posted result is applied; if the list still holds
        // other than one row, the test fails here.
        assertEquals(1, zones.getAdapter().getItemCount());
        View row = app.contacts.Org.row(zones, 0);
        // The name is read before the click so the form's label can be compared with what the row
        // showed.
        String tokyo = ((TextView) row.findViewById(R.id.tv_zone_name)).getText().toString();
        row.performClick();
        d.idle();
        // A row click alone ends the picker; no confirm step follows.
        assertTrue(picker.isFinishing());
        ShadowActivity result = shadowOf(picker);
        // Pairing the result with the form's started intent lets Robolectric route it to the
        // request code the form used.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        d.activity = form;
        // Idled so the form applies the result before its label is read.
        d.idle();
        assertEquals(tokyo, d.text("time_zone_text"));
        assertEquals("Asia - Tokyo", tokyo);
        d.click("btn_send");

        d.activity = main;
        RecyclerView list = MeetEditFlowTest.calendar(d);
        assertEquals(List.of("Roof survey", "Tokyo call"), MeetEditFlowTest.titles(list));
    }

    /**
     * Wraps d.view so the call site can give the type argument and chain calls on the result
     * directly.
     */
    private <T extends View> T view(AppDriver d, String id) {
        return d.view(id);
    }
}
