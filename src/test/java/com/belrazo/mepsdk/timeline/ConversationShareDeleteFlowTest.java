/*
 * Checks copying a conversation's share link and deleting the conversation from its settings. Two
 * boards are made by request, and the settings of the first one are opened from the list. The
 * share button's result is read back from the system clipboard. The delete dialog is cancelled
 * once and then confirmed, and the test returns to the saved main activity to read the titles that
 * remain.
 */
package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;


/** A conversation's settings: its share link copied, then the conversation deleted: it leaves the list, the other stays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ConversationShareDeleteFlowTest {

    @Test
    public void shareAndDelete() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.send("CREATE_BOARD", "name", "Alpha");
        Timeline.send("CREATE_BOARD", "name", "Beta");
        d.idle();
        // Kept so the test can return to the list after it finishes the settings screen.
        Activity main = d.activity;
        assertEquals(2, Timeline.rows(d).size());

        Timeline.settings(d, "Alpha");
        d.click("share_button");
        String link = String.valueOf(((ClipboardManager) d.app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // The link needs an https host, a path ending in ws, and the query fields id and pwd; (?s)
        // lets .* span line breaks in the copied text.
        assertTrue(link, link.matches("(?s).*https://\\S+/ws\\?id=\\w+&pwd=\\S+.*"));
        // The password ends the link percent-encoded: no line break and no bare '+', '/' or '='.
        assertTrue(link, link.matches("(?s).*&pwd=[\\w%.~'()*!-]+"));
        d.screenshot("conversation_settings_owner");
        // Delete, then Cancel: nothing goes.
        d.click("delete");
        d.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Alpha", d.text("title"));
        d.click("delete");
        d.press(DialogInterface.BUTTON_POSITIVE);
        // The test finishes the settings screen itself before switching the driver back to the
        // list.
        d.activity.finish();
        d.returnTo(main);
        d.idle();
        // Only the conversation that was not deleted is still listed.
        assertEquals(Arrays.asList("Beta"), Timeline.titles(d));
    }
}
