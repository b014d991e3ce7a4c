package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Ann schedules two meetings from the main screen's button; the Calendar tab lists them. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFlowTest {

    @Test
    public void scheduleTwoMeetingsAndSeeThemInTheCalendar() throws InterruptedException {
        AppDriver d = new AppDriver().start();
        d.click("unlocking_signup").type("signup_email_page_email", "ann@example.com").click("signup_email_page_continue");
        ViewGroup code = d.view("signup_verify_page_code");
        for (int i = 0; i < code.getChildCount(); i++) {
            ((TextView) code.getChildAt(i)).setText(String.valueOf(i + 1));
        }
        d.follow().type("passwordEditText", "Secret#2026x").type("signup_submit_page_full_name", "Ann Lee")
                .click("signup_submit_page_submit").press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.activity instanceof MainActivity);
        MainActivity main = (MainActivity) d.activity;

        for (String topic : new String[]{"Roof survey", "Gate check"}) {
            d.activity = main;
            d.click("fab").click("layout_schedule_meeting").type("meet_name_input", topic).click("btn_send");
            assertEquals(d.app.getString(R.string.meet_scheduled), ShadowToast.getTextOfLatestToast());
        }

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
