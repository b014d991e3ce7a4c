package com.belrazo.mepsdk.profile.fenvaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import app.contacts.Org;

/**
 * Ann sets her meeting-request availability from her profile details: she turns the buffer time on
 * and saves; when she opens the screen again, it shows what she saved (UPDATE_ME_BUSY_TIME read
 * back as her busy_time).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AvailabilityFlowTest {

    @Test
    public void saveAndReopenAvailability() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (from the web console): meeting requests on.
        Org.admin(d, "group_caps", new JSONObject().put("enable_service_request", true));
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("details_view");
        assertTrue(d.activity instanceof ProfileDetailsActivity);
        Activity details = d.activity;
        d.click("meet_request_availability");
        assertTrue(d.activity instanceof FenvaRiaAvailabilityActivity);
        d.screenshot("availability");
        // The bar's title reads on it, and so does its Save, disabled while nothing has changed.
        assertTrue(GlobalSearchFlowTest.contrast(d.view("app_bar_layout"), d.text("toolbar_title")) >= 4.5);
        assertTrue(GlobalSearchFlowTest.contrast(d.view("app_bar_layout"), d.app.getString(R.string.Save)) >= 3);
        // Week schedule: its bar holds its Save alone; Sunday's switch shows its state (a thumb apart from the track, off and on
        // drawn differently), switched on and saved from the bar it shows on Availability.
        d.click("tv_edit_work_hours");
        assertEquals(1, GlobalSearchFlowTest.shown(d.<Toolbar>view("toolbar").getMenu()).size());
        CompoundButton sunday = d.<RecyclerView>view("recyclerview_week").getChildAt(0).findViewById(R.id.switch_view);
        Set<Integer> off = colours(sunday);
        sunday.performClick();
        d.idle();
        Set<Integer> on = colours(sunday);
        assertTrue(off + " " + on, off.size() > 1 && on.size() > 1 && !off.equals(on));
        assertTrue(d.<RecyclerView>view("recyclerview_week").getChildAt(0).findViewById(R.id.ed_start).isShown());
        // Sunday takes a second slot through its Add (5 PM to 6 PM) and loses its first through that slot's delete control.
        d.click("tv_add");
        assertEquals(2, sundaySlots(d));
        d.screenshot("week_schedule");
        d.click("iv_close");
        assertEquals(1, sundaySlots(d));
        // Monday to Friday closed, Sunday's slot is the week's only one: it can't go (the conflict dialog).
        RecyclerView week = d.view("recyclerview_week");
        for (int day = 1; day <= 5; day++) {
            week.scrollToPosition(day);
            d.idle();
            week.findViewHolderForAdapterPosition(day).itemView.findViewById(R.id.switch_view).performClick();
            d.idle();
        }
        week.scrollToPosition(0);
        d.click("iv_close");
        assertEquals(d.app.getString(R.string.time_slot_conflict_message),
                String.valueOf(org.robolectric.shadows.ShadowDialog.getLatestDialog().<TextView>findViewById(android.R.id.message).getText()));
        d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, sundaySlots(d));
        clickText(d, d.app.getString(R.string.Save));
        assertTrue(sundayHours(d));
        // A special day, added with its editor's defaults.
        d.click("tv_add_special_hours");
        clickText(d, d.app.getString(R.string.Save));
        assertEquals(1, d.<RecyclerView>view("recyclerview_special_hours").getChildCount());
        d.screenshot("availability_special_day");
        // Availability's own week list shows the hours alone: the day row's switch, Add, time fields and delete control are the Week schedule's.
        View sundayRow = d.<RecyclerView>view("recyclerview_week").getChildAt(0);
        for (int id : new int[] {R.id.switch_view, R.id.tv_add, R.id.ed_start, R.id.iv_close}) assertFalse(sundayRow.findViewById(id).isShown());
        CompoundButton buffer = d.view("switch_buffer_time");
        assertEquals(false, buffer.isChecked());
        buffer.performClick();
        d.idle();
        String duration = d.text("tv_duration");
        assertEquals(d.app.getString(R.string.x_minutes, 15), duration);
        clickText(d, d.app.getString(R.string.Save));
        assertTrue(d.activity.isFinishing());

        d.activity = details;
        d.click("meet_request_availability");
        assertTrue(d.activity instanceof FenvaRiaAvailabilityActivity);
        buffer = d.view("switch_buffer_time");
        assertTrue(buffer.isChecked());
        assertEquals(duration, d.text("tv_duration"));
        assertTrue(sundayHours(d));
        assertEquals(d.app.getString(R.string.Closed), GlobalSearchFlowTest.texts(d.<RecyclerView>view("recyclerview_week").getChildAt(1)).get(1));
        // The special day deleted from its row, and saved.
        d.click("iv_close");
        assertEquals(0, d.<RecyclerView>view("recyclerview_special_hours").getChildCount());
        clickText(d, d.app.getString(R.string.Save));
        d.activity = details;
        d.click("meet_request_availability");
        assertEquals(0, d.<RecyclerView>view("recyclerview_special_hours").getChildCount());

        // Turned off and on again, nothing has changed: there is nothing to save.
        buffer.performClick();
        buffer.performClick();
        d.idle();
        assertFalse(find(d.activity.getWindow().getDecorView(), d.app.getString(R.string.Save)).isEnabled());

        // Week schedule: only Sunday's end time changed, to 7 PM in its picker, turns Save on;
        // saved, Availability shows it.
        d.click("tv_edit_work_hours");
        assertFalse(find(d.activity.getWindow().getDecorView(), d.app.getString(R.string.Save)).isEnabled());
        assertTrue(d.<RecyclerView>view("recyclerview_week").getChildAt(0).findViewById(R.id.ed_end).performClick());
        d.idle();
        TimePickerDialog time = (TimePickerDialog) ((FragmentActivity) d.activity).getSupportFragmentManager().findFragmentByTag("Timepickerdialog");
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.mdtp_time_picker)).setTime(new Timepoint(19, 0));
        time.getDialog().findViewById(R.id.mdtp_ok).performClick();
        d.idle();
        assertTrue(find(d.activity.getWindow().getDecorView(), d.app.getString(R.string.Save)).isEnabled());
        clickText(d, d.app.getString(R.string.Save));
        assertTrue(GlobalSearchFlowTest.texts(d.<RecyclerView>view("recyclerview_week").getChildAt(0)).contains("5:00 PM - 7:00 PM"));
    }

    private static boolean sundayHours(AppDriver d) {
        return GlobalSearchFlowTest.texts(d.<RecyclerView>view("recyclerview_week").getChildAt(0)).contains("5:00 PM - 6:00 PM");
    }

    /** Sunday's slot rows on the Week schedule. */
    private static int sundaySlots(AppDriver d) {
        return ((ViewGroup) d.<RecyclerView>view("recyclerview_week").getChildAt(0).findViewById(R.id.layout_times)).getChildCount();
    }

    /** The colours of the view's opaque pixels as drawn. */
    public static Set<Integer> colours(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) == 255) colours.add(bitmap.getPixel(x, y));
            }
        }
        return colours;
    }

    /** Clicks the shown view whose text is the given one. */
    public static void clickText(AppDriver d, String text) {
        View view = find(d.activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        assertTrue(view.performClick());
        d.follow();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
