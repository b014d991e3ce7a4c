package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Messages typed into a conversation show in its list; a blank one sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {

    @Test
    public void sentMessagesShow() {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.send("CREATE_BOARD", "name", "Alpha");
        d.idle();
        Timeline.rows(d).get(0).performClick();
        d.follow();

        d.type("input_message", "Hello there");
        d.click("h4");
        d.type("input_message", "Second note");
        d.click("h4");
        d.type("input_message", "   ");
        d.click("h4");

        assertEquals(Arrays.asList("Hello there", "Second note"), messages(d.view("al")));
    }

    /** The texts of the message rows, top first. */
    static List<String> messages(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            collect(list.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof FlexibleRichTextView) {
            ViewGroup rich = (ViewGroup) view;
            for (int i = 0; i < rich.getChildCount(); i++) {
                if (rich.getChildAt(i) instanceof TextView) {
                    texts.add(String.valueOf(((TextView) rich.getChildAt(i)).getText()));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
