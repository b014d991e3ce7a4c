/*
 * Drives the app as one signed-up user, with two more users registered on other clients. It
 * creates a conversation and opens its settings from the first row's long-press menu, where the
 * count shows one member. It then adds the other two users on the add screen and checks the new
 * count and the member names. The helpers read views directly: popupList takes the newest window
 * root from the shadow window manager and searches it depth-first with find for a ListView, and
 * names reads each member row's name text in child order.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.res.IdRes;

/**
 * A conversation's settings, from the row's long-press menu: two members added (through the add screen, whose bar
 * shows its one search) show in its member list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationMembersFlowTest {

    @Test
    public void twoMembersAdded() throws Exception {
        // The user signs up on the screens first, so requests sent through the shared service
        // locator are sent as this user. The other two sign-ups only register accounts, so they
        // can be offered as contacts later.
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.signsUpElsewhere(d, "cy@example.com", "Cy");
        // The board is made by request rather than on the screens, so the list holds one row and
        // index 0 below is this conversation.
        Timeline.send("CREATE_BOARD", "name", "Alpha");
        d.idle();

        Timeline.rows(d).get(0).performLongClick();
        d.idle();
        // The long-press menu is a popup in its own window, so it is found through the window
        // manager and not in the activity's view tree.
        ListView menu = popupList(d);
        // Item 0 must be the settings entry; checking its title first makes a reordered menu fail
        // here instead of opening another screen.
        assertEquals("Open chat", ((TextView) menu.getChildAt(0).findViewById(androidx.appcompat.R.id.title)).getText().toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        d.follow();
        assertTrue(d.activity instanceof OpenChatSetting.ChatSettingActivity);
        // At this point the creator is the only member.
        assertEquals("1 member", d.text("member_count"));
        d.screenshot("chat_members");

        d.click("add_fab");
        // The add screen's toolbar must show exactly one menu item, the search, compared as a
        // one-element list.
        assertEquals(Arrays.asList("Item search"), GlobalSearchFlowTest.shown(((Toolbar) d.view("toolbar")).getMenu()));
        RecyclerView contacts = d.view("contact_list");
        // Only rows the RecyclerView has laid out as children are scanned. A row without a title
        // view is skipped.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            TextView title = contacts.getChildAt(i).findViewById(IdRes.txv_title);
            if (title != null && Arrays.asList("Bob", "Cy").contains(title.getText().toString())) {
                // The click goes to the row's container view, not its title, to select that
                // contact.
                contacts.getChildAt(i).findViewById(IdRes.container).performClick();
            }
        }
        d.idle();
        d.click("btn_send");

        // One member before, plus the two added, gives three.
        assertEquals("3 members", d.text("member_count"));
        // The order is the list's child order, with the creator first.
        assertEquals(Arrays.asList("Ann Lee", "Bob", "Cy"), names(d.view("member_list")));
    }

    /** The list of the popup menu shown last. */
    private static ListView popupList(AppDriver d) {
        WindowManager windows = (WindowManager) d.activity.getSystemService(android.content.Context.WINDOW_SERVICE);
        // getViews returns the root views added to the window manager in the order they were
        // added, so the last one is the newest window, here the popup.
        List<View> roots = Shadow.<ShadowWindowManagerImpl>extract(windows).getViews();
        // If the popup holds no ListView this returns null; an empty list of roots would throw on
        // index -1.
        return find(roots.get(roots.size() - 1), ListView.class);
    }

    /**
     * Each row's name view is cast to TextView, so a row without that view makes this throw.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(IdRes.name)).getText().toString());
        }
        return names;
    }

    /**
     * Searches depth-first in pre-order: the view itself is tested before its children, and the
     * first match down the leftmost branch wins. Returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
