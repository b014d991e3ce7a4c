package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetShareFlowTest;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.workspace.FilesFlowTest;
import com.talmelor.pestdaily.R;

/**
 * Messages typed into a conversation show in its list; a blank one sends nothing. Two pictures attached from the
 * input (its add-file sheet, Files) show there too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChatFlowTest {

    @Test
    public void sentMessagesShow() throws Exception {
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

        d.type("input_message", "").click("btn_send");
        FilesFlowTest.entry(d, "Files");
        FilesFlowTest.pick(d, new File(LiveMeetShareFlowTest.picture(d, "kitchen.png", Color.RED)),
                new File(LiveMeetShareFlowTest.picture(d, "garden.png", Color.BLUE)));
        // The pictures load, then fade in while time passes.
        List<Integer> attached = Arrays.asList(Color.RED, Color.BLUE);
        for (int i = 0; i < 20 && !attached.equals(pictures(d.view("al"))); i++) {
            d.idle();
        }
        d.screenshot("chat_files");
        assertEquals(attached, pictures(d.view("al")));
    }

    /** The colours of the pictures that the rows show (the middle of each one's page), top first. */
    private static List<Integer> pictures(ListView list) {
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View page = list.getChildAt(i).findViewById(R.id.pageImage);
            if (page != null && page.isShown()) {
                Bitmap shown = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                page.draw(new Canvas(shown));
                colours.add(shown.getPixel(page.getWidth() / 2, page.getHeight() / 2));
            }
        }
        return colours;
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
