/*
 * Signs Ann up, seeds two conversations through raw API requests, and drives the global search
 * screen. It checks the flipper page, the tab labels' counts and the visible texts of each result
 * page, which are collected depth-first by texts. It then walks search, filter and channel picker
 * by hand: before each click the current activity is held and its request code is captured with
 * asked. handBack then delivers each screen's result to the one under it, as the system would. The
 * shared AppDriver's current activity is reassigned along the way, so the order of these calls
 * matters.
 */
package com.belrazo.binder.ui.search.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;

import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.json.ApiRequest;
import app.res.IdRes;
import session.ServiceLocator;

/**
 * Global search (opened by nothing: started at GlobalSearchActivity.createIntent): a keyword that is in one of two
 * conversations finds its message and its file, counted in the tabs' labels; a blank query runs no search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GlobalSearchFlowTest {

    @Test
    public void keywordFindsTheMessageAndFileOfOneConversation() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        String garden = Timeline.conversation("Garden plans");
        String kitchen = Timeline.conversation("Kitchen rota");
        // The keyword "tulip" is placed in the Garden plans conversation only, as one message and
        // one file name, so later counts show whether the search reaches outside that
        // conversation.
        send("CREATE_COMMENT", garden, "text", "Tulip bulbs go in on Friday");
        send("CREATE_COMMENT", kitchen, "text", "Ann cooks on Monday");
        send("CREATE_FILE", garden, "name", "tulip-beds.pdf");
        d.idle();

        d.open(OpenGlobalSearch.GlobalSearchActivity.createIntent(d.activity));
        d.screenshot("global_search");
        SearchView search = d.view("menu_search");
        ViewFlipper pages = d.view("view_flipper");
        // A query of spaces is submitted; the flipper stays on page 0 and every tab shows "(-)",
        // meaning no search ran.
        search.setQuery("   ", true);
        d.idle();
        assertEquals(0, pages.getDisplayedChild());
        assertEquals(Arrays.asList("Messages(-)", "Files(-)", "Actions(-)", "Meetings(-)"), tabs(d));

        search.setQuery("tulip", true);
        d.idle();
        d.screenshot("global_search_results");
        // Page 1 of the flipper holds the results pager, shown once a real search returns.
        assertEquals(1, pages.getDisplayedChild());
        assertEquals(Arrays.asList("Messages(1)", "Files(1)", "Actions(0)", "Meetings(0)"), tabs(d));
        ViewPager results = d.view("view_pager");
        List<String> messages = texts(results.getChildAt(0));
        // Conversation titles appear formatted through R.string.BE, so they are compared through
        // the same resource rather than as raw titles.
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(d.app.getString(R.string.BE, "Garden plans"), "Ann Lee", "Tulip bulbs go in on Friday")));
        assertTrue(messages.toString(), messages.contains("Result count single: 1"));
        // Kitchen rota has no "tulip", so its formatted title must not appear among the message
        // hits.
        assertFalse(messages.contains(d.app.getString(R.string.BE, "Kitchen rota")));
        assertTrue(texts(results.getChildAt(1)).containsAll(Arrays.asList(d.app.getString(R.string.BE, "Garden plans"), "tulip-beds.pdf")));

        // The results' filter opens the filter screen; an empty tab's button starts over.
        d.activity.findViewById(IdRes.filter_title).performClick();
        // The press is checked through the shadow's record of started activities, so the filter
        // screen is not opened here.
        assertEquals(MXStackActivity.class.getName(), shadowOf(d.activity).getNextStartedActivity().getComponent().getClassName());
        // Tab 2, Actions, counted 0, so its page shows the empty view and its button.
        results.setCurrentItem(2);
        d.idle();
        results.getChildAt(2).findViewById(IdRes.search_empty_button).performClick();
        d.idle();
        assertEquals(0, pages.getDisplayedChild());
        // Starting over returns to page 0 and clears the query.
        assertEquals("", search.getQuery().toString());

        // Filter -> Shared in one conversation: only its hits are counted and listed.
        search.setQuery("day", true);
        d.idle();
        assertEquals("Messages(2)", tabs(d).get(0));
        // Each screen is held before the click that leaves it, because the click moves d.activity
        // to the screen just opened.
        Activity searching = d.activity;
        d.click("filter_title");
        Activity filter = d.activity;
        // Read right after the click, so the code returned is the request code of the screen that
        // click started.
        int filterAsked = asked(d);
        d.click("shared_in_row");
        Activity channels = d.activity;
        int channelsAsked = asked(d);
        RecyclerView list = d.view("binders_list");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(IdRes.binder_name);
            View box = list.getChildAt(i).findViewById(IdRes.cb_binder);
            // This is a vertical overlap test: the spans meet only if each view's top lies above
            // the other's bottom.
            assertTrue("a row's box and name on one line", box.getTop() < name.getBottom() && name.getTop() < box.getBottom());
            // Both conversations are ticked here; Garden plans is taken out again below through
            // its chip, which tests the remove control.
            if (Arrays.asList("Kitchen rota", "Garden plans").contains(name.getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        d.idle();
        d.screenshot("global_search_picker");
        // The bar: its one search and the Done word, readable; Garden plans' chip pressed away by its remove control.
        Toolbar bar = d.view("toolbar");
        Menu menu = bar.getMenu();
        // shown keeps only visible items, in menu order.
        assertEquals(Arrays.asList(d.app.getString(R.string.done), "Search Item"), shown(menu));
        assertTrue(texts(bar).toString(), texts(bar).contains(d.app.getString(R.string.done)));
        // A result of 4.5 or more means the title text is readable against the app bar's fill
        // colour.
        assertTrue(contrast(d.view("appBar"), d.app.getString(R.string.app_name)) >= 4.5);
        // The chip list is the first child of channels_layout.
        RecyclerView chips = (RecyclerView) ((ViewGroup) d.view("channels_layout")).getChildAt(0);
        for (int i = 0; i < chips.getChildCount(); i++) {
            View remove = chips.getChildAt(i).findViewById(IdRes.channel_remove);
            assertTrue("a chip's remove control shows", remove.isShown() && remove.getWidth() > 0 && remove.getHeight() > 0);
            if (texts(chips.getChildAt(i)).contains("Garden plans")) remove.performClick();
        }
        d.idle();
        // Once Garden plans' chip is removed, only Kitchen rota is left.
        assertEquals(1, chips.getAdapter().getItemCount());
        assertTrue(menu.findItem(IdRes.doneItem).isVisible() && menu.findItem(IdRes.doneItem).isEnabled());
        menu.performIdentifierAction(IdRes.doneItem, 0);
        // The picker's result goes to the filter screen under the request code captured when the
        // picker opened.
        handBack(d, filter, channels, channelsAsked);
        assertEquals("Kitchen rota", d.text("shared_in_text"));
        d.click("apply_button");
        handBack(d, searching, filter, filterAsked);
        // With only Kitchen rota chosen, "day" matches just "Ann cooks on Monday"; the file name
        // holds no "day", so Files shows 0.
        assertEquals(Arrays.asList("Messages(1)", "Files(0)", "Actions(0)", "Meetings(0)"), tabs(d));
        messages = texts(results.getChildAt(0));
        // In depth-first text order, the text right after "Filter" is its badge, which here counts
        // the one chosen conversation.
        assertEquals("1", messages.get(messages.indexOf("Filter") + 1));
        assertTrue("the badge beside the word", results.getChildAt(0).findViewById(IdRes.filter_count).getLeft() >= results.getChildAt(0).findViewById(IdRes.filter_title).getRight());
        assertTrue(messages.toString(), messages.containsAll(Arrays.asList(d.app.getString(R.string.BE, "Kitchen rota"), "Ann cooks on Monday")));
        assertFalse(messages.toString(), messages.contains("Tulip bulbs go in on Friday"));
    }

    /** The request code of the screen the last press opened for a result. */
    private static int asked(AppDriver d) {
        // It stays -1 if no started-for-result intent is recorded.
        int code = -1;
        // The loop drains every pending started-for-result intent and keeps the last non-negative
        // request code, so older entries cannot be read by a later call.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(d.activity).getNextStartedActivityForResult()) != null; ) {
            code = next.requestCode >= 0 ? next.requestCode : code;
        }
        return code;
    }

    /** The screen on top finished: the one under it gets its result and is shown again. */
    private static void handBack(AppDriver d, Activity under, Activity top, int asked) {
        // The top screen's result code and intent are replayed into the screen under it, as the
        // system would do when the top one finishes.
        shadowOf(under).callOnActivityResult(asked, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
        // The lower screen becomes current again, so later d.view and d.click calls act on it.
        d.activity = under;
        d.idle();
    }

    private static List<String> tabs(AppDriver d) {
        TabLayout tabs = d.view("tab_layout");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's label is read from the tab_label view inside its custom view, in tab
            // order.
            labels.add(String.valueOf(((TextView) tabs.getTabAt(i).getCustomView().findViewById(IdRes.tab_label)).getText()));
        }
        return labels;
    }

    public static void send(String type, String board, String... data) {
        ApiRequest request = new ApiRequest(type);
        // The request id is set to the type.
        request.setRequestId(type);
        request.setObjectId(board);
        // data is read as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < data.length; i += 2) {
            request.putData(data[i], data[i + 1]);
        }
        // Each seeding request must report success, so a failed setup stops the test here rather
        // than in a later count.
        assertTrue(ServiceLocator.getBinderSdkApi().sendRequest(request, null).isSuccess());
    }

    /** The titles of the menu's shown items. */
    public static List<String> shown(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return titles;
    }

    /** The contrast of the bar's shown word (a text view holding it) against the bar's colour. */
    public static double contrast(View bar, String word) {
        ArrayList<View> found = new ArrayList<>();
        // The first view found holding the word is taken as the one shown; an empty result list
        // throws.
        bar.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        double b = Color.luminance(((MaterialShapeDrawable) bar.getBackground()).getFillColor().getDefaultColor());
        double w = Color.luminance(((TextView) found.get(0)).getCurrentTextColor());
        // This is the standard contrast ratio of two relative luminances. For example, black text
        // (0) on white (1) gives 1.05 / 0.05 = 21.
        return (Math.max(b, w) + 0.05) / (Math.min(b, w) + 0.05);
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A TextView counts only if isShown, which also checks its ancestors, so text under a
        // hidden parent is left out.
        if (view instanceof TextView && view.isShown()) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            // Children are visited in index order, so the list keeps the layout's depth-first
            // order, which the "Filter" lookup depends on.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
