package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Ann schedules two meetings from the main screen's button; a third, starting earlier today, is
 * refused; the Calendar tab lists the two.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFlowTest {

    @Test
    public void scheduleTwoMeetingsAndSeeThemInTheCalendar() throws InterruptedException {
        AppDriver d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        MainActivity main = (MainActivity) d.activity;

        for (String topic : new String[]{"Roof survey", "Gate check"}) {
            d.activity = main;
            d.click("fab").click("layout_schedule_meeting").type("meet_name_input", topic).click("btn_send");
            assertEquals(d.app.getString(R.string.meet_scheduled), ShadowToast.getTextOfLatestToast());
        }

        // A start picked earlier today, now past, is refused with its message.
        d.activity = main;
        d.click("fab").click("layout_schedule_meeting").type("meet_name_input", "Late start");
        d.click("start_date_layout");
        FragmentManager fm = ((FragmentActivity) d.activity).getSupportFragmentManager();
        DatePickerDialog date = (DatePickerDialog) fm.findFragmentByTag("Datepickerdialog");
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
            if ("Calendar".contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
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
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && title.getVisibility() == View.VISIBLE) titles.add(title.getText().toString());
        }
        assertEquals(List.of("Roof survey", "Gate check"), titles);
    }
}
