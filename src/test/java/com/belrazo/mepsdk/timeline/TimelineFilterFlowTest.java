/*
 * Checks the conversation list's filter screen. The signed-up user makes two conversations with a
 * second user, who signs in on another client and comments in one of them. The filter helper opens
 * the filter screen, clicks the given items, applies, and hands the screen's result back to the
 * main activity by hand through Robolectric shadows. texts collects the shown non-empty texts
 * under a view, which is used to check the empty-list message.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import api.json.ApiRequest;
import app.sdk.client.BinderSdkClient;

/**
 * The conversation list's filter: of two conversations, "Unread" keeps the one Bob wrote in; with
 * "Direct" too, nothing matches and the list says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TimelineFilterFlowTest {

    @Test
    public void filterKeepsTheMatchingConversation() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        BinderSdkClient bob = Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        // The second user must be signed in on that client so the comment below is sent as them.
        Timeline.logsIn(bob, "bob@example.com");
        // Its id is kept as the target of the comment.
        String garden = Timeline.conversation("Garden plans", "bob@example.com");
        Timeline.conversation("Kitchen rota", "bob@example.com");
        ApiRequest comment = new ApiRequest("CREATE_COMMENT");
        comment.setRequestId("CREATE_COMMENT");
        comment.setObjectId(garden);
        comment.putData("text", "Seeds are in");
        // A comment from the other user is what makes this conversation unread for the driven
        // user.
        assertTrue(bob.sendRequest(comment, null).isSuccess());
        d.idle();
        // The order of the rows is not asserted, so the titles are sorted first.
        assertEquals(Arrays.asList("Garden plans", "Kitchen rota"), sorted(Timeline.titles(d)));

        filter(d, "item_unread");
        assertEquals(Arrays.asList("Garden plans"), Timeline.titles(d));
        // The no-results message must not show while a row still matches.
        assertFalse(texts(d.view("timeline_list")).contains("No results"));

        // Both are direct (two members): leaving Direct out too keeps none, and the list says so.
        filter(d, "item_direct");
        d.screenshot("timeline_filtered");
        assertEquals(Arrays.asList(), Timeline.titles(d));
        assertTrue(texts(d.view("timeline_list")).containsAll(Arrays.asList("No results", "No conversations match")));
    }

    /** The list's filter button, the filter screen with those items checked, Apply; back on the list. */
    private static void filter(AppDriver d, String... items) throws Exception {
        // Saved before the filter screen opens, because the result has to be delivered to this
        // activity.
        Activity main = d.activity;
        // The plain icon, or once a filter is set the button that shows it.
        d.click(d.view("timeline_search_filter_icon").isShown() ? "timeline_search_filter_icon" : "timeline_search_filter_button");
        d.screenshot("timeline_filter");
        for (String item : items) {
            d.view(item).performClick();
            // Each item click is followed by idle before the next item is clicked.
            d.idle();
        }
        d.click("btn_apply");
        // The filter screen is captured before the driver is pointed back at the list.
        Activity screen = d.activity;
        // Robolectric does not pass a finished activity's result back on its own. The intent the
        // main activity started for a result is taken, and the filter screen's result code and
        // data are handed back with receiveResult.
        Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(sent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The driver's current activity is set back to the list before idle and the reads that
        // follow.
        d.activity = main;
        d.idle();
    }

    private static List<String> sorted(List<String> list) {
        // Sorts the given list in place in natural order, since a null comparator means natural
        // order, and returns that same list.
        list.sort(null);
        return list;
    }

    static List<String> texts(android.view.View v) {
        List<String> out = new java.util.ArrayList<>();
        // Only shown TextViews with non-empty text count, so hidden or empty views do not appear.
        // A parent's text comes before its children's texts.
        if (v instanceof android.widget.TextView && v.isShown() && ((android.widget.TextView) v).getText().length() > 0) {
            out.add(String.valueOf(((android.widget.TextView) v).getText()));
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
