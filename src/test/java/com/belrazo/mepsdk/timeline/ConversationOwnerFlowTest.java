/*
 * Checks handing ownership to another member and a blocked removal, both in a conversation's
 * settings. Three users exist, and the conversation and its invitations are made by request. A
 * to-do assigned to the third member is created through the service locator, with the member's id
 * found by first name in member. The settings are then opened from the list row's menu, member
 * rows are found by name with row, and owners reads the names of the rows whose badge view is
 * shown.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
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

import app.model.Board;
import app.model.GroupMembership;
import app.res.IdRes;

/**
 * A conversation's settings: another member made owner from the member's menu; the owner's badge moves to them.
 * A member with an open to-do there can't be removed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationOwnerFlowTest {

    @Test
    public void makeOwner() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.signsUpElsewhere(d, "cy@example.com", "Cy");
        // Both other users are invited, so the conversation has three members, which the later
        // count checks expect.
        String board = Timeline.conversation("Alpha", "bob@example.com", "cy@example.com");
        // Cy has an open to-do of the conversation: Cy can't be removed from it.
        api.json.ApiRequest todo = new api.json.ApiRequest("CREATE_TODO");
        todo.setRequestId("CREATE_TODO");
        todo.setObjectId(board);
        todo.putData("name", "Send the plan");
        // The assignee is the member entity id, not an email; member looks it up among the board's
        // members by first name.
        todo.putData("assignee", member(board, "Cy"));
        // The to-do exists before the settings open, so the block on removing that member is in
        // place when Remove is picked.
        session.ServiceLocator.getBinderSdkApi().sendRequest(todo, null);
        d.idle();
        Timeline.rows(d).get(0).performLongClick();
        d.idle();
        Timeline.pick(d, "Open chat");
        // At first only the creator's row shows the owner badge.
        assertEquals(Arrays.asList("Ann Lee"), owners(d));

        // row throws an AssertionError if no laid-out row shows that name.
        row(d, "Bob").performLongClick();
        d.idle();
        d.screenshot("member_menu");
        Timeline.pick(d, "Make owner");
        d.screenshot("conversation_owner");
        // The badge moves rather than being added: exactly one row shows it, and it is no longer
        // on the creator's row.
        assertEquals(Arrays.asList("Bob"), owners(d));
        // Changing the owner keeps the count at three.
        assertEquals("3 members", d.text("member_count"));

        row(d, "Cy").performLongClick();
        d.idle();
        Timeline.pick(d, "Remove");
        // The dialog title is compared with the string resource, not with a literal, so changing
        // the wording keeps the test passing.
        assertEquals(d.activity.getString(app.res.StringRes.remove_blocked_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.press(DialogInterface.BUTTON_POSITIVE);
        // After the notice is confirmed the count is still three: the member was not removed.
        assertEquals("3 members", d.text("member_count"));
    }

    /** The member entity of that name in the binder. */
    private static String member(String board, String name) {
        // Matches on first name only; if two members share one, the first in getMembers order
        // wins, and no match throws an AssertionError.
        for (GroupMembership m : new Board(board).getMembers()) {
            if (name.equals(m.getFirstName())) {
                return m.getId();
            }
        }
        throw new AssertionError("no member " + name);
    }

    /**
     * Searches only the rows laid out as children of the member list; contentEquals compares the
     * displayed CharSequence directly.
     */
    static View row(AppDriver d, String name) {
        RecyclerView list = d.view("member_list");
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(IdRes.name)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no member " + name);
    }

    /** The members whose row shows the owner's badge. */
    private static List<String> owners(AppDriver d) {
        RecyclerView list = d.view("member_list");
        List<String> owners = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // isShown is true only when the badge and all of its ancestors are visible and
            // attached to a window, so a hidden badge is not counted.
            if (list.getChildAt(i).findViewById(IdRes.badge).isShown()) {
                owners.add(((TextView) list.getChildAt(i).findViewById(IdRes.name)).getText().toString());
            }
        }
        return owners;
    }
}
