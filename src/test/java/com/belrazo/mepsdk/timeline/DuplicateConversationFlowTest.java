/*
 * Checks duplicating a conversation from its settings. The view with id archive_button must read
 * Duplicate, and pressing it opens the duplicate screen with the source name filled in. The test
 * renames the copy, selects one contact and sends it. It then points the driver back at the saved
 * main activity and checks that the copy heads the list and that its time field shows when it was
 * made.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import app.res.IdRes;

/** From a conversation's settings its owner duplicates it: the new-conversation screen opens on its name; the copy shows as a row. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class DuplicateConversationFlowTest {

    @Test
    public void duplicateShowsAsRow() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        // One invitee is enough for that user to be offered in the duplicate screen's contact
        // list.
        Timeline.conversation("Alpha", "bob@example.com");
        d.idle();
        Activity main = d.activity;

        Timeline.rows(d).get(0).performLongClick();
        d.idle();
        Timeline.pick(d, "Open chat");
        d.screenshot("duplicate_settings");
        // The id names an archive button, but the test goes by its text, which must read
        // Duplicate.
        assertEquals("Duplicate", d.text("archive_button"));
        d.click("archive_button");
        d.follow();
        // The activity's string form is the failure message, so a failure names the screen that
        // opened instead.
        assertTrue(String.valueOf(d.activity), d.activity instanceof DuplicateConversationActivity);
        assertEquals("Alpha", d.text("create_chat_name"));
        // The prefilled source name is replaced, so the copy can be told apart in the list.
        d.type("create_chat_name", "Alpha copy");
        RecyclerView contacts = d.view("contact_list");
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            TextView title = row.findViewById(IdRes.txv_title);
            if (title != null && "Bob".contentEquals(title.getText())) {
                row.findViewById(IdRes.container).performClick();
            }
        }
        d.idle();
        d.screenshot("duplicate_conversation");
        // Read just before the send, so the time the copy was made is at or after this value.
        long sent = System.currentTimeMillis();
        d.click("btn_send");

        // The driver's activity is set back directly, without finishing the duplicate screen.
        d.activity = main;
        d.idle();
        // The newest conversation is listed first, so the copy sits above its source.
        assertEquals(Arrays.asList("Alpha copy", "Alpha"), Timeline.titles(d));
        // A conversation with no messages yet shows when it was made.
        String made = String.valueOf(((TextView) Timeline.rows(d).get(0).findViewById(IdRes.tv_timeline_chat_msg_time)).getText());
        // The minute may turn while the list loads: made at the send or at the check.
        assertTrue(made, Arrays.asList(app.util4.DateTimeUtils.formatTimeOrDate(sent),
                app.util4.DateTimeUtils.formatTimeOrDate(System.currentTimeMillis())).contains(made));
        d.screenshot("duplicate_list");
    }
}
