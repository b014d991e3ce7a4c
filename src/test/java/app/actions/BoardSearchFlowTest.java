package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import app.contacts.Org;
import org.json.JSONObject;
import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;

/**
 * The conversation search (the dashboard's recent-conversations link opens it so): it lists the user's two
 * conversations; a keyword in one conversation's name keeps that one; a keyword in neither shows the empty view.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class BoardSearchFlowTest {

    @Test
    public void keywordKeepsOneConversation() throws Exception {
        AppDriver d = new AppDriver().start();
        // As the org's admin would (web console): the dashboard on (it is the root screen with auto record).
        Org.admin(d, "group_settings", new JSONObject().put("enable_meet_auto_recording", true));
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(String.valueOf(d.activity), d.activity instanceof DashboardActivity);
        // No conversation yet: the dashboard shows no link to them.
        assertEquals(View.GONE, d.view("recent_binders_title").getVisibility());
        Timeline.conversation("Garden plans");
        Timeline.conversation("Kitchen rota");
        d.idle();
        d.screenshot("board_search_dashboard");

        d.click("recent_binders_title");
        d.follow();
        d.screenshot("board_search");
        RecyclerView list = d.view("board_list");
        assertEquals(Arrays.asList("Garden plans", "Kitchen rota", "Recent binders title"), sorted(GlobalSearchFlowTest.texts(list)));

        d.click("menu_search");
        SearchView search = d.view("menu_search");
        search.setQuery("garden", true);
        d.idle();
        d.screenshot("board_search_results");
        List<String> hits = GlobalSearchFlowTest.texts(list);
        assertTrue(hits.toString(), hits.contains(d.app.getString(R.string.BE, "Garden plans")));
        assertFalse(hits.toString(), hits.contains(d.app.getString(R.string.BE, "Kitchen rota")));

        // A keyword in neither conversation: the empty view says so.
        search.setQuery("tulip", true);
        d.idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(Arrays.asList("No search results"), GlobalSearchFlowTest.texts(d.view("empty_view")));
        // A blank query runs no search: the whole list is back.
        search.setQuery("", true);
        d.idle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, d.view("empty_view").getVisibility());
        assertEquals(Arrays.asList("Garden plans", "Kitchen rota", "Recent binders title"), sorted(GlobalSearchFlowTest.texts(list)));
    }

    private static List<String> sorted(List<String> texts) {
        List<String> copy = new java.util.ArrayList<>(texts);
        java.util.Collections.sort(copy);
        return copy;
    }
}
