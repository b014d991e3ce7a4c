package com.belrazo.binder.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * In an org without workflows, the chat input's "+" panel makes a to-do (CREATE_TODO) twice; both
 * show in the chat and on the Actions tab; Ann opens hers from its row and marks it completed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChatTodoFlowTest {

    @Test
    public void todosFromChatInput() throws Exception {
        Actions a = new Actions("group_tags", "{\"Show_Todo\":\"1\",\"Enable_Flow\":\"0\"}").conversation("Pest plan");
        TabLayout tabs = a.d.view("tabs");
        tabs.getTabAt(0).select();
        a.d.idle();

        todo(a, "Check bait stations", "Bob Ray", true);
        todo(a, "Refill traps", "Ann Lee", false);
        a.d.screenshot("chat_todos");
        List<String> chat = texts(a.d.view("al"));
        assertEquals(List.of("Check bait stations", "Refill traps"), chat.stream()
                .filter(t -> t.equals("Check bait stations") || t.equals("Refill traps")).collect(java.util.stream.Collectors.toList()));
        assertTrue(chat.toString(), chat.contains("Assigned to you"));

        tabs.getTabAt(tabs.getTabCount() - 1).select();
        a.d.idle();
        a.d.screenshot("chat_todos_actions");
        assertEquals(List.of("Refill traps"), a.rowsUnder("Your turn"));
        assertEquals(List.of("Check bait stations"), a.rowsUnder("Pending"));

        // Ann opens hers from its row, sees its name and herself as assignee, and completes it.
        Actions.clickRow(a.d.view("recyclerview_actions"), R.id.tv_action_title, "Refill traps");
        a.d.follow();
        a.d.screenshot("todo_details");
        List<String> details = texts(a.d.activity.getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("Refill traps") && details.contains("Ann Lee"));
        // A blank comment adds nothing; a comment is listed below the to-do.
        RecyclerView page = a.d.view("mainPage");
        a.d.type("inputText", "   ").click("sendButton");
        assertEquals(1, page.getAdapter().getItemCount());
        a.d.type("inputText", "Two traps refilled").click("sendButton");
        a.d.screenshot("todo_comment");
        assertEquals(2, page.getAdapter().getItemCount());
        assertTrue(texts(page.getChildAt(1)).contains("Two traps refilled"));
        assertTrue(a.d.view("action_btn").isEnabled());
        a.d.click("action_btn");
        a.d.screenshot("todo_details_done");
        assertEquals("Completed", a.d.text("state_text"));
        a.backToChat();
        // Off the Actions tab's open rows, listed under View completed.
        assertEquals(List.of(), a.rowsUnder("Your turn"));
        assertEquals(List.of("Check bait stations"), a.rowsUnder("Pending"));
        RecyclerView actions = a.d.view("recyclerview_actions");
        View viewCompleted = actions.getChildAt(actions.getChildCount() - 1).findViewById(R.id.action_bottom);
        assertEquals("View completed", String.valueOf(((android.widget.TextView) viewCompleted).getText()));
        viewCompleted.performClick();
        a.d.follow();
        a.d.screenshot("todos_completed");
        List<String> completed = texts(a.d.activity.getWindow().getDecorView());
        assertTrue(completed.toString(), completed.contains("Refill traps") && !completed.contains("Check bait stations"));
        // Its row tells who made it.
        assertTrue(completed.toString(), completed.stream().anyMatch(t -> t.endsWith(" • Ann Lee")));
    }

    /** The chat input's "+" panel, its To-Do entry, the form filled and sent; back on the chat. */
    private static void todo(Actions a, String name, String assignee, boolean screenshots) throws Exception {
        a.d.click("btn_send");
        if (screenshots) {
            a.d.screenshot("chat_plus_panel");
        }
        entry(a, "To-Do");
        a.d.follow();
        Activity form = a.d.activity;
        if (screenshots) {
            // Without a name there is no moving on.
            assertFalse(a.d.view("btn_menu").isEnabled());
        }
        a.d.type("tie_name", name);
        if (screenshots) {
            a.d.screenshot("chat_todo_form");
        }
        a.d.click("btn_menu");
        a.pick(form, assignee);
        a.d.click("btn_menu");
        if (screenshots) {
            a.d.screenshot("chat_todo_preview");
        }
        a.d.click("btn_menu");
        assertTrue(form.isFinishing());
        a.backToChat();
    }

    static List<String> texts(android.view.View v) {
        List<String> out = new java.util.ArrayList<>();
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

    /** Taps the entry of the chat's "+" panel so titled, scrolling the panel along to it. */
    private static void entry(Actions a, String title) {
        RecyclerView entries = a.d.view("entryList");
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (int i = 0; i < entries.getAdapter().getItemCount(); i++) {
            entries.scrollToPosition(i);
            a.d.idle();
            seen.addAll(Actions.texts(entries, R.id.item_title));
            if (Actions.texts(entries, R.id.item_title).contains(title)) {
                Actions.clickRow(entries, R.id.item_title, title);
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in " + seen);
    }
}
