package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.contacts.Org;
import app.res.IdRes;
import app.timeline.filter.SearchHeaderAdapter;

/**
 * Two conversations archived from their settings leave the conversation list and show among the archived
 * conversations (Settings tab, Archived); the one not archived stays. There, a search while the list
 * is scrolled; Unarchive asks before it unarchives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ArchivedConversationsFlowTest {

    @Test
    public void twoArchived() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.send("CREATE_BOARD", "name", "Alpha");
        Timeline.send("CREATE_BOARD", "name", "Beta");
        Timeline.send("CREATE_BOARD", "name", "Gamma");
        d.idle();
        Activity main = d.activity;
        assertEquals(3, Timeline.rows(d).size());

        archive(d, main, "Alpha");
        archive(d, main, "Beta");
        assertEquals(Arrays.asList("Gamma"), Timeline.titles(d));

        TabLayout tabs = d.view("main_tabs");
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        d.idle();
        d.click("archived_item");
        d.screenshot("archived_conversations");
        List<String> archived = new ArrayList<>();
        texts(d.view("archived_binders_list"), archived);
        assertEquals(archived.toString(), true, archived.containsAll(Arrays.asList("Alpha", "Beta")));
        assertEquals(archived.toString(), false, archived.contains("Gamma"));

        // A keyword typed and the list scrolled before its search runs, half a second on (scrolling
        // hides the keyboard): first with no search made yet, then after one, to the list's end,
        // where the next page is asked for. No loading row stays at the end.
        for (int i = 0; i < 41; i++) {
            Timeline.send("CREATE_BOARD", "name", "Room " + i);
        }
        RecyclerView list = d.view("archived_binders_list");
        SearchView search = Timeline.find(list, SearchView.class);
        search.setQuery("Room", false);
        drag(list);
        d.idle();
        search.setQuery("Roo", false);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        drag(list);
        d.idle();
        d.screenshot("archived_search");
        for (RecyclerView.Adapter<?> part : ((ConcatAdapter) list.getAdapter()).getAdapters()) {
            assertFalse(part instanceof SearchHeaderAdapter);
        }

        // Unarchive (the menu's), the first conversation picked: the button asks first, telling
        // what unarchiving does.
        Toolbar bar = d.view("archived_binders_toolbar");
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_sortby, 0));
        d.idle();
        RecyclerView rows = d.view("unarchived_binders_list");
        int first = 0;
        while (Timeline.find(rows.getChildAt(first), CheckBox.class) == null) {
            first++;
        }
        rows.getChildAt(first).performClick();
        Toolbar unarchive = d.view("unarchived_binders_toolbar");
        unarchive.getMenu().findItem(R.id.mepsdk_unarchive_all).getActionView().findViewById(R.id.button).performClick();
        d.idle();
        d.screenshot("unarchive_confirm");
        assertTrue(Org.shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), d.app.getString(R.string.mepsdk_unarchive_message)));
    }

    /** A slow drag up the list and let go: its scroll goes idle where it stands. */
    private static void drag(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getHeight() / 2f, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 200, MotionEvent.ACTION_MOVE, x, list.getHeight() / 2f - i * 20, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x, list.getHeight() / 2f - 100, 0));
    }

    /** From the list: the conversation's settings (long-press, Open chat), Archive, back to the list. */
    private static void archive(AppDriver d, Activity main, String title) throws Exception {
        Timeline.rows(d).get(Timeline.titles(d).indexOf(title)).performLongClick();
        d.idle();
        Timeline.pick(d, "Open chat");
        d.click("archive_toggle");
        if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()) {
            d.screenshot("archive_settings");
            d.press(DialogInterface.BUTTON_POSITIVE);
        }
        d.activity.finish();
        d.returnTo(main);
        d.idle();
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
