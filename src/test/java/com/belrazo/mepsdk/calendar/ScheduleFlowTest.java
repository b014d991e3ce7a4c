package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.talmelor.pestdaily.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/**
 * Ann schedules two meetings from the main screen's button, the first password protected (picked
 * in the security picker; its details show its password); a third, starting earlier today, is
 * refused. Bob, on his device, schedules one and invites her. The Calendar tab lists the three;
 * when Bob starts his (password protected), Ann, invited, joins it from its row without its password.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFlowTest {

    @Test
    public void scheduleTwoMeetingsAndSeeThemInTheCalendar() throws InterruptedException {
        AppDriver d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        MainActivity main = (MainActivity) d.activity;
        SecondDevice bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        long later = System.currentTimeMillis() + Duration.ofHours(2).toMillis();
        String fence = bob.send("SCHEDULE_MEET", null, "topic", "Fence repair", "scheduled_start_time", later,
                "scheduled_end_time", later + Duration.ofHours(1).toMillis(), "is_password_protected", true).getString("board_id");
        bob.send("MEET_INVITE", fence, "user_ids", new JSONArray().put(ApplicationDelegate.getLastLoginUserId()));

        for (String topic : new String[]{"Roof survey", "Gate check"}) {
            d.activity = main;
            d.click("fab").click("layout_schedule_meeting").type("meet_name_input", topic);
            if (topic.equals("Roof survey")) {
                // Picked in the security picker (the org sets no meeting passwords): its row, then back.
                Activity form = d.activity;
                d.click("security_layout").click("security_password");
                assertTrue(d.<RadioButton>view("security_password_rb").isChecked());
                d.activity.onBackPressed();
                shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                        Activity.RESULT_OK, shadowOf(d.activity).getResultIntent());
                d.activity = form;
                assertEquals("Password protected", d.text("security_text"));
            }
            d.click("btn_send");
            assertEquals(d.app.getString(R.string.meet_scheduled), ShadowToast.getTextOfLatestToast());
        }

        // A start picked earlier today, now past, is refused with its message.
        d.activity = main;
        d.click("fab").click("layout_schedule_meeting").type("meet_name_input", "Late start");
        d.click("start_date_layout");
        FragmentManager fm = ((FragmentActivity) d.activity).getSupportFragmentManager();
        DatePickerDialog date = (DatePickerDialog) fm.findFragmentByTag("Datepickerdialog");
        // Today in the meeting's zone (the picker's earliest day): the proposed start may be tomorrow's.
        java.util.Calendar today = date.getMinDate();
        date.onDayOfMonthSelected(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(R.id.mdtp_ok).performClick();
        d.idle();
        TimePickerDialog time = (TimePickerDialog) fm.findFragmentByTag("Timepickerdialog");
        // The user turns the clock's hand to midnight and confirms.
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(0, 0));
        time.getDialog().findViewById(R.id.mdtp_ok).performClick();
        d.idle();
        d.click("btn_send");
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(d.app.getString(R.string.invalid_start_time_title),
                ((TextView) refused.findViewById(R.id.alertTitle)).getText().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.activity.finish();
        d.idle();

        d.activity = main;
        TabLayout tabs = d.view("main_tabs");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (d.app.getString(R.string.p3).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        // The calendar reloads itself every five minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        d.idle();
        RecyclerView list = d.view("Lk");
        // The calendar loads on a background dispatcher: let it post back.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            d.idle();
        }
        List<String> titles = new ArrayList<>();
        View bobsRow = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Org.row(list, i);
            TextView title = row.findViewById(R.id.tv_title);
            if (title != null && title.getVisibility() == View.VISIBLE) titles.add(title.getText().toString());
            if (title != null && "Fence repair".contentEquals(title.getText())) bobsRow = row;
        }
        assertEquals(List.of("Roof survey", "Gate check", "Fence repair"), titles);
        // Its details read back the password Roof survey was given.
        MeetEditFlowTest.rowOf(list, "Roof survey").findViewById(R.id.xl).performClick();
        d.follow();
        assertTrue(d.text("notice_text"), d.text("notice_text").matches("Meet password notice: \\d+"));
        d.activity = main;

        // Bob starts his meeting; Ann, invited, joins it from its row.
        String key = bob.send("START_MEET", null, "board_id", fence, "topic", "Fence repair").getString("meet_key");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TextView join = bobsRow.findViewById(R.id.tv_join);
        assertEquals("JOIN", join.getText().toString());
        assertTrue(join.performClick());
        d.follow();
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertEquals(key, MeetManager.getInstance().getSessionKey());
    }
}
