package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.util.Arrays;

import app.res.IdRes;

/** From a message's menu one message is edited and one deleted; a member picked from the "@" list is mentioned. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChatEditFlowTest {

    @Test
    public void editDeleteAndMention() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.conversation("Alpha", "bob@example.com");
        d.idle();
        Timeline.rows(d).get(0).performClick();
        d.follow();
        d.type("input_message", "Hello there");
        d.click("h4");
        d.type("input_message", "Second note");
        d.click("h4");

        longPress(d, 0);
        Timeline.pick(d, "Edit");
        assertEquals("Hello there", d.text("input_message"));
        d.type("input_message", "Hello again");
        d.screenshot("chat_edit");
        d.click("HD");

        longPress(d, 1);
        Timeline.pick(d, "Delete");
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Hello again - edited "), ChatFlowTest.messages(d.view("al")));

        // "@Bo" typed into the focused field of the focused window opens the list of members.
        AutoCompleteTextView input = d.view("input_message");
        Shadow.<ShadowViewRootImpl>extract(input.getViewRootImpl()).callWindowFocusChanged(true);
        input.requestFocus();
        input.setSelection(input.length());
        input.append("@Bo");
        for (int i = 0; i < 50 && input.getAdapter().getCount() != 1; i++) {
            Thread.sleep(20); // the list is filtered on a thread of its own
            d.idle();
        }
        input.showDropDown();
        ListView members = Timeline.popupList(d);
        assertEquals(1, members.getAdapter().getCount());
        members.performItemClick(null, 0, 0);
        assertEquals("@Bob ", d.text("input_message"));
        input.append("see this");
        d.click("h4");
        d.type("input_message", "  ");
        d.click("h4");

        assertEquals(Arrays.asList("Hello again - edited ", "@Bob see this"), ChatFlowTest.messages(d.view("al")));
    }

    /** Long-presses the text of the message row at that position, which opens its menu. */
    private static void longPress(AppDriver d, int row) {
        ListView list = d.view("al");
        ((ViewGroup) list.getChildAt(row).findViewById(IdRes.text)).getChildAt(0).performLongClick();
        d.idle();
    }
}
