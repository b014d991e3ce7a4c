/*
 * One test builds the conversation Alpha with Bob and Cy, who sign up elsewhere, and opens its
 * settings through the list's long-press menu. There it removes Cy through the member's long-press
 * menu and a confirmation, then renames the conversation through a dialog. The member count text
 * and the names in the member rows are read back after each step. Both helpers scan the member
 * list's laid-out children by their name view.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.res.IdRes;

/** A conversation's settings: a member removed from the member's menu, the conversation renamed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationMembersEditFlowTest {

    @Test
    public void removeAndRename() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.signsUpElsewhere(d, "cy@example.com", "Cy");
        Timeline.conversation("Alpha", "bob@example.com", "cy@example.com");
        d.idle();
        // Row 0 is Alpha, the only conversation made.
        Timeline.rows(d).get(0).performLongClick();
        d.idle();
        Timeline.pick(d, "Open chat");
        assertEquals("3 members", d.text("member_count"));

        row(d, "Cy").performLongClick();
        d.idle();
        Timeline.pick(d, "Remove");
        // Cy is removed only once the confirmation's positive button is pressed, taking the count
        // from 3 to 2.
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 members", d.text("member_count"));
        // The names come in the list's child order, so Ann Lee must sit above Bob.
        assertEquals(Arrays.asList("Ann Lee", "Bob"), names(d));

        d.click("rename_button");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(IdRes.rename_input)).setText("Alpha team");
        d.press(DialogInterface.BUTTON_POSITIVE);
        d.screenshot("conversation_members");
        assertEquals("Alpha team", d.text("title"));
    }

    /**
     * Returns the first laid-out row whose name text equals the given name; contentEquals compares
     * the CharSequence as it is.
     */
    private static View row(AppDriver d, String name) {
        RecyclerView list = d.view("member_list");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(IdRes.name)).getText())) {
                return list.getChildAt(i);
            }
        }
        // Only attached children are searched, so a member scrolled out of view also ends here.
        throw new AssertionError("no member " + name);
    }

    /**
     * Collects names in child order, limited to the same laid-out rows as row.
     */
    private static List<String> names(AppDriver d) {
        RecyclerView list = d.view("member_list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(IdRes.name)).getText().toString());
        }
        return names;
    }
}
