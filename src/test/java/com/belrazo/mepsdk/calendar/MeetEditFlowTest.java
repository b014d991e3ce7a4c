package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.MonthAdapter;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.talmelor.pestdaily.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/**
 * Ann schedules two meetings, opens one from the Calendar tab, shares its invitation (its name and
 * link), edits its name and saves; back from the details, the Calendar row shows the new name. The org's meetings take
 * passwords: the details show the one the meeting was given. She starts it ahead of its time from
 * its details and ends it: its details still name her as its creator.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeetEditFlowTest {

    @Test
    public void renameAScheduledMeetingFromItsDetails() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): members may edit their meetings, which take passwords.
        Org.admin(d, "can_edit_meet", true, "group_settings", new JSONObject().put("enable_meet_password", true));
        // Billing's word: the org's meetings last two hours at most.
        MxBinderSdkCoreWrapper.setPlanCap(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret(),
                "meet_duration_max", Duration.ofHours(2).toMillis());
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        MainActivity main = (MainActivity) d.activity;
        for (String topic : new String[]{"Roof survey", "Gate check"}) {
            d.activity = main;
            d.click("fab").click("layout_schedule_meeting").type("meet_name_input", topic).click("btn_send");
        }
        d.activity = main;
        RecyclerView list = calendar(d);
        assertEquals(List.of("Roof survey", "Gate check"), titles(list));
        // The day header over the list's top: its words stand out from its strip (contrast 4.5:1 at least).
        Bitmap shot = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(shot));
        double strip = Color.luminance(shot.getPixel(list.getWidth() - 2, 2)), contrast = 1;
        for (int x = 0; x < list.getWidth(); x++) {
            for (int y = 0; y < list.getChildAt(0).getTop(); y++) {
                double l = Color.luminance(shot.getPixel(x, y));
                contrast = Math.max(contrast, (Math.max(l, strip) + 0.05) / (Math.min(l, strip) + 0.05));
            }
        }
        assertTrue("header contrast " + contrast, contrast >= 4.5);

        rowOf(list, "Gate check").findViewById(R.id.xl).performClick();
        d.follow();
        Activity details = d.activity;
        d.screenshot("meet_details");
        assertEquals("Gate check", d.text("meet_name"));
        assertTrue(d.text("notice_text"), d.text("notice_text").matches("Meet password notice: \\d+"));
        String invite = d.click("link_icon").handedOn.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invite, invite.startsWith("Join online conference: Gate check, https://pestdaily.portal.example/meet?action=join&sessioncode="));
        assertEquals("Edit", d.text("primary_button"));
        d.click("primary_button");
        Activity edit = d.activity;
        d.screenshot("meet_edit");
        assertEquals("Gate check", d.text("Ga"));
        // She moves its end a day later (past the plan's two hours) and saves: the cap shows, no progress stays, the editor stays open.
        endDayLater(d, (FragmentActivity) edit, 1);
        d.click("G3");
        assertTrue(d.activity instanceof MXAlertDialog);
        assertEquals(d.app.getString(R.string.duration_alert_format, 2),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("progress still shown", shown.isShowing() && shown.findViewById(R.id.progressMessage) != null);
        }
        assertFalse(edit.isFinishing());
        d.press(DialogInterface.BUTTON_POSITIVE);
        d.activity = edit;
        endDayLater(d, (FragmentActivity) edit, -1);
        d.type("Ga", "Gate repair").click("G3");
        // Saved, the edit screen closes; Back on the details: the Calendar's row has the new name.
        assertTrue(edit.isFinishing());
        details.onBackPressed();
        assertTrue(details.isFinishing());
        AppDriver.destroy(edit, details);
        d.activity = main;
        d.idle();
        assertEquals(List.of("Roof survey", "Gate repair"), titles(list));

        rowOf(list, "Gate repair").findViewById(R.id.xl).performClick();
        d.follow();
        details = d.activity;
        d.click("secondary_button");
        // The details hand the start to the Calendar that opened them.
        shadowOf(main).receiveResult(details.getIntent(), Activity.RESULT_OK, shadowOf(details).getResultIntent());
        d.activity = main;
        d.follow();
        assertTrue(d.activity instanceof LiveMeetActivity);
        d.click("btn_end");
        d.activity = main;
        rowOf(calendar(d), "Gate repair").findViewById(R.id.xl).performClick();
        d.follow();
        assertEquals("Created by: Ann Lee", d.text("creator_name"));
        // Ended before its scheduled end: the app offers to start it again (its restart).
        assertEquals("Join early", d.text("secondary_button"));
    }

    /** Picks the editor's end date the given days from the one shown, keeping its time. */
    private static void endDayLater(AppDriver d, FragmentActivity edit, int days) {
        d.click("Ki");
        FragmentManager fm = edit.getSupportFragmentManager();
        DatePickerDialog date = (DatePickerDialog) fm.findFragmentByTag("Datepickerdialog");
        MonthAdapter.CalendarDay day = date.getSelectedDay();
        Calendar end = new GregorianCalendar(day.getYear(), day.getMonth(), day.getDay() + days);
        date.onDayOfMonthSelected(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(R.id.mdtp_ok).performClick();
        d.idle();
        ((TimePickerDialog) fm.findFragmentByTag("Timepickerdialog")).getDialog().findViewById(R.id.mdtp_ok).performClick();
        d.idle();
    }

    public static RecyclerView calendar(AppDriver d) throws InterruptedException {
        TabLayout tabs = d.view("main_tabs");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (d.app.getString(R.string.p3).contentEquals(tabs.getTabAt(i).getText())) tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        d.idle();
        RecyclerView list = d.view("Lk");
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            d.idle();
        }
        return list;
    }

    public static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = Org.row(list, i).findViewById(R.id.tv_title);
            if (title != null && title.getVisibility() == View.VISIBLE) titles.add(title.getText().toString());
        }
        return titles;
    }

    static View rowOf(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Org.row(list, i);
            TextView t = row.findViewById(R.id.tv_title);
            if (t != null && title.contentEquals(t.getText())) return row;
        }
        throw new AssertionError("no row " + title);
    }
}
