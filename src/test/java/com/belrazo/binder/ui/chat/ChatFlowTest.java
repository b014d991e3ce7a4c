package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetShareFlowTest;
import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.workspace.FilesFlowTest;
import com.talmelor.pestdaily.R;

/**
 * Messages typed into a conversation show in its list; a blank one sends nothing. Two pictures attached from the
 * input (its add-file sheet, Files) show there too; a file with no preview (.csv) shows its name, a contact card (.vcf)
 * its card's name, the user's own and a member's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ChatFlowTest {

    @Test
    public void sentMessagesShow() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        SecondDevice bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        String alpha = Timeline.conversation("Alpha", "bob@example.com");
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

        // A file with no preview shows as a file row with its name, a contact card as the card's name: Ann's, then Bob's.
        d.type("input_message", "").click("btn_send");
        FilesFlowTest.entry(d, "Files");
        FilesFlowTest.pick(d, file(d, "prices.csv", "item,price\nrake,12\n"), file(d, "bob.vcf", card("Bob Stone")));
        assertTrue(shownAtEnd(d, "chat_csv_vcf").containsAll(Arrays.asList("prices.csv", "Bob Stone")));
        bob.send("UPLOAD_ORIGINAL_FILE", alpha, "path", file(d, "stock.csv", "item,count\nhoe,3\n").getPath(), "name", "stock.csv");
        bob.send("UPLOAD_ORIGINAL_FILE", alpha, "path", file(d, "cara.vcf", card("Cara Diaz")).getPath(), "name", "cara.vcf");
        assertTrue(shownAtEnd(d, "chat_csv_vcf_bob").containsAll(Arrays.asList("stock.csv", "Cara Diaz")));
    }

    private static File file(AppDriver d, String name, String text) throws Exception {
        File file = new File(d.app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private static String card(String name) {
        return "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + name + "\r\nEND:VCARD\r\n";
    }

    /** The texts that the conversation's list shows once scrolled to its end (a screenshot saved under that name). */
    private static List<String> shownAtEnd(AppDriver d, String screenshot) throws Exception {
        d.idle();
        ListView list = d.view("al");
        // A row that turns from card to file refreshes the list, which can undo a scroll made before it.
        for (int i = 0; i < 5 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.setSelection(list.getCount() - 1);
            d.idle();
        }
        d.screenshot(screenshot);
        return GlobalSearchFlowTest.texts(list);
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
