package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.widget.SearchView;

import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

/** The conversation list's search bar keeps the conversations that hold the keyword (in a name or a message); a blank query keeps them all. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TimelineSearchFlowTest {

    @Test
    public void keywordFindsOneConversation() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        String garden = Timeline.conversation("Garden plans");
        Timeline.conversation("Kitchen rota");
        d.idle();
        assertEquals(Arrays.asList("Kitchen rota", "Garden plans"), Timeline.titles(d));

        SearchView search = d.view("timeline_search_view");
        search.setQuery("   ", true);
        d.idle();
        assertEquals(Arrays.asList("Kitchen rota", "Garden plans"), Timeline.titles(d));

        search.setQuery("kitch", true);
        d.idle();
        d.screenshot("timeline_search");
        assertEquals(Arrays.asList("Kitchen rota"), Timeline.titles(d));

        // A new search lets the server drop the last one's results.
        search.setQuery("GARDEN", true);
        d.idle();
        assertEquals(Arrays.asList("Garden plans"), Timeline.titles(d));

        // A word only a message holds finds the conversation of that message.
        GlobalSearchFlowTest.send("CREATE_COMMENT", garden, "text", "Tulip bulbs go in on Friday");
        search.setQuery("tulip", true);
        d.idle();
        assertEquals(Arrays.asList("Garden plans"), Timeline.titles(d));

        search.setQuery("", false);
        d.idle();
        assertEquals(Arrays.asList("Garden plans", "Kitchen rota"), Timeline.titles(d));
    }
}
