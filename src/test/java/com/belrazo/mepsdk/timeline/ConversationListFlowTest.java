package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.res.IdRes;

/** New conversations made with the FAB show as rows of the conversation list. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListFlowTest {

    @Test
    public void newConversationsShowAsRows() {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Activity main = d.activity;
        assertEquals("No conversations yet", d.text("tv_title"));

        newConversation(d, "Alpha", "Bob");
        d.activity = main;
        newConversation(d, "Beta", "Bob");
        d.activity = main;
        d.idle();

        assertEquals(Arrays.asList("Beta", "Alpha"), Timeline.titles(d));
        // Each row spans the list (its title and time not cut short).
        for (ChatItemView row : Timeline.rows(d)) {
            assertEquals(d.view("timeline_list").getWidth(), row.getWidth());
        }
    }

    /** FAB, then "new conversation": a name and a member picked from the list, then done. */
    private static void newConversation(AppDriver d, String name, String member) {
        d.click("fab_home");
        d.click("layout_new_conversation");
        d.type("create_chat_name", name);
        RecyclerView contacts = d.view("contact_list");
        for (int i = 0; i < contacts.getChildCount(); i++) {
            View row = contacts.getChildAt(i);
            TextView title = row.findViewById(IdRes.txv_title);
            if (title != null && member.contentEquals(title.getText())) {
                row.findViewById(IdRes.container).performClick();
            }
        }
        d.idle();
        d.click("btn_send");
    }
}
