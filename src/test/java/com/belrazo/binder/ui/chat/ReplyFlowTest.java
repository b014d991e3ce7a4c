/*
 * Drives Ann's app while Bob, signed up and logged in on a second client, posts two comments
 * straight to their shared conversation through API requests. The test checks the unread badge on
 * the timeline row and clears it from the row's long-press menu. It then opens the chat, replies
 * to Bob's second message and checks that the reply comes after both.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.ui.widget.BadgeView;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import api.json.ApiRequest;
import app.res.IdRes;
import app.sdk.client.BinderSdkClient;

/**
 * Bob's two messages make Ann's conversation row show two unread; "Mark as read" from the row's
 * long-press menu clears them. In the chat, a message's "Reply" puts the input in reply mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ReplyFlowTest {

    @Test
    public void markReadAndReply() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        BinderSdkClient bob = Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.logsIn(bob, "bob@example.com");
        // The returned id is the board that Bob's comments are posted to.
        String board = Timeline.conversation("Alpha", "bob@example.com");
        comment(bob, board, "Gate code is 4512");
        comment(bob, board, "Bring the ladder");
        // Lets Ann's app take in the new comments before the badge is read.
        d.idle();
        BadgeView unread = Timeline.rows(d).get(0).findViewById(IdRes.tv_timeline_chat_unread_badge);
        assertEquals(Integer.valueOf(2), unread.getBadgeCount());

        Timeline.rows(d).get(0).performLongClick();
        d.idle();
        Timeline.pick(d, "Mark as read");
        d.idle();
        unread = Timeline.rows(d).get(0).findViewById(IdRes.tv_timeline_chat_unread_badge);
        // A cleared badge may hold null or zero; on failure the message shows the value seen.
        assertTrue(String.valueOf(unread.getBadgeCount()), unread.getBadgeCount() == null || unread.getBadgeCount() == 0);

        Timeline.rows(d).get(0).performClick();
        d.follow();
        assertEquals(Arrays.asList("Gate code is 4512", "Bring the ladder"), ChatFlowTest.messages(d.view("al")));
        // Child 1 of the list is Bob's second message, the one replied to.
        longPress(d, 1);
        Timeline.pick(d, "Reply");
        assertTrue(d.view("input_message").hasFocus());
        d.type("input_message", "On my way with it");
        d.click("h4");
        d.screenshot("chat_reply");
        assertEquals(Arrays.asList("Gate code is 4512", "Bring the ladder", "On my way with it"), ChatFlowTest.messages(d.view("al")));
    }

    /**
     * Posts a comment as the given client; if the request does not succeed, the test fails here
     * rather than later at the badge count.
     */
    private static void comment(BinderSdkClient client, String board, String text) {
        ApiRequest request = new ApiRequest("CREATE_COMMENT");
        request.setRequestId("CREATE_COMMENT");
        request.setObjectId(board);
        request.putData("text", text);
        assertTrue(client.sendRequest(request, null).isSuccess());
    }

    /**
     * Rows are counted among the list's visible children; idling afterwards lets the menu open
     * before an item is picked.
     */
    private static void longPress(AppDriver d, int row) {
        ListView list = d.view("al");
        ((ViewGroup) list.getChildAt(row).findViewById(IdRes.text)).getChildAt(0).performLongClick();
        d.idle();
    }
}
