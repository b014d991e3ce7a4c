package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.profile.fenvaria.AvailabilityFlowTest;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.Set;

import app.contacts.Org;

/**
 * Ann asks Bob for a meeting from their conversation (new action type 40): the new meeting request
 * (a title, Bob as its assignee, its duration and window, their free time slots) is sent
 * (CREATE_TRANSACTION) and waits among the conversation's actions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeetingRequestFlowTest {

    @Test
    public void requestAMeeting() throws Exception {
        // The org's admin has turned meeting requests on.
        Actions a = new Actions("group_caps", new JSONObject().put("enable_service_request", true));
        a.conversation("Ann and Bob");

        a.d.click("btn_add_actions");
        RecyclerView entries = a.d.view("entryList");
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            View row = Org.row(entries, i);
            if ("Meeting Request".contentEquals(((TextView) row.findViewById(R.id.item_title)).getText())) {
                row.performClick();
            }
        }
        a.d.follow();
        Activity form = a.d.activity;
        assertEquals(a.d.app.getString(R.string.new_meeting_request_details), a.d.text("tv_action_title"));
        a.d.type("tie_name", "Site visit").click("btn_menu");

        // The assignee: the picker lists the conversation's members; Bob comes back to the form.
        a.pick(form, "layout_select", "Bob Ray");
        assertEquals("Bob", a.d.text("tv_user_name"));

        // Its time: half an hour, within the next 30 days; Ann hosts and Bob is asked.
        a.d.click("btn_menu");
        assertEquals(a.d.app.getString(R.string.duration_minutes, 30), a.d.text("tv_duration"));
        // Host video's switch shows its state: a thumb apart from the track, on and off drawn differently.
        CompoundButton video = a.d.view("switch_host_video_on");
        Set<Integer> before = AvailabilityFlowTest.colours(video);
        video.performClick();
        a.d.idle();
        Set<Integer> after = AvailabilityFlowTest.colours(video);
        assertTrue(before + " " + after, before.size() > 1 && after.size() > 1 && !before.equals(after));
        a.d.screenshot("meeting_request");
        // Free half hours in the window, from the meeting-request service (neither has a meeting).
        assertEquals(a.d.app.getString(R.string.available_time_slots, "99+"), a.d.text("tv_result"));
        a.d.click("btn_menu");
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());

        a.backToChat();
        assertEquals(List.of("Site visit"), a.rowsUnder("Pending"));
    }
}
