package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import com.belrazo.binder.ui.meet.LiveMeetShareFlowTest;
import com.belrazo.binder.ui.search.global.GlobalSearchFlowTest;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * input (its add-file sheet, Files) show there too, with no waiting alert left over the chat; a file with no preview
 * (.csv) shows its name, a contact card (.vcf) its card's name, a text document (.txt) its first page with the text,
 * the user's own and a member's; a tap on that page opens the file in the page viewer, which its bar's arrow and the
 * Back key leave.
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
        post(d, new File(LiveMeetShareFlowTest.picture(d, "kitchen.png", Color.RED)),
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
        post(d, file(d, "prices.csv", "item,price\nrake,12\n"), file(d, "bob.vcf", card("Bob Stone")));
        assertTrue(shownAtEnd(d, "chat_csv_vcf").containsAll(Arrays.asList("prices.csv", "Bob Stone")));
        bob.send("UPLOAD_ORIGINAL_FILE", alpha, "path", file(d, "stock.csv", "item,count\nhoe,3\n").getPath(), "name", "stock.csv");
        bob.send("UPLOAD_ORIGINAL_FILE", alpha, "path", file(d, "cara.vcf", card("Cara Diaz")).getPath(), "name", "cara.vcf");
        assertTrue(shownAtEnd(d, "chat_csv_vcf_bob").containsAll(Arrays.asList("stock.csv", "Cara Diaz")));
        // A card whose photo is a link, with no picture in it, shows its name too.
        d.type("input_message", "").click("btn_send");
        FilesFlowTest.entry(d, "Files");
        post(d, file(d, "dan.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Dan Reyes\r\nPHOTO;VALUE=uri:http://example.com/d.jpg\r\nEND:VCARD\r\n"));
        assertTrue(shownAtEnd(d, "chat_vcf_photo_link").contains("Dan Reyes"));

        // A text document shows its first page, its text dark on it: Ann's, then Bob's; opened from Files, in the page viewer.
        d.type("input_message", "").click("btn_send");
        FilesFlowTest.entry(d, "Files");
        post(d, file(d, "notes.txt", "Water the roses\nMow the lawn\n"));
        bob.send("UPLOAD_ORIGINAL_FILE", alpha, "path", file(d, "plan.txt", "Dig the beds\n").getPath(), "name", "plan.txt");
        shownAtEnd(d, "chat_txt");
        List<View> pages = pages(d.view("al"));
        View ann = pages.get(pages.size() - 2), bobs = pages.get(pages.size() - 1);
        for (int i = 0; i < 20 && !(inked(ann) && inked(bobs)); i++) {
            d.idle();
        }
        d.screenshot("chat_txt");
        assertTrue(inked(ann) && inked(bobs));
        // A tap on a row's page opens that file in the page viewer: Ann's own, then Bob's.
        Activity chat = d.activity;
        for (String name : Arrays.asList("notes.txt", "plan.txt")) {
            pages = pages(d.view("al"));
            pages.get(pages.size() - (name.equals("notes.txt") ? 2 : 1)).performClick();
            d.follow();
            d.screenshot("chat_txt_opened");
            assertTrue(GlobalSearchFlowTest.texts(d.activity.getWindow().getDecorView()).contains(name) && inked(shownPage(d)));
            // Left by the bar's arrow (Ann's), then by the Back key (Bob's).
            app.workspace.PageViewFlowTest.leave(d, name.equals("notes.txt"));
            d.returnTo(chat);
        }
        d.<TabLayout>view("tabs").getTabAt(1).select();
        d.idle();
        FilesFlowTest.row(d.view("files_list"), "plan").performClick();
        d.follow();
        d.screenshot("page_txt");
        assertTrue(inked(shownPage(d)));
    }

    /**
     * Picks the files in the device's picker. The waiting alerts that their uploads start open as screens of their own,
     * and none is left once the uploads end.
     */
    private static void post(AppDriver d, File... files) {
        FilesFlowTest.pick(d, files);
        List<Activity> alerts = new ArrayList<>();
        for (Intent i; (i = shadowOf(d.app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(MXAlertDialog.class.getName())) {
                alerts.add(Robolectric.buildActivity(MXAlertDialog.class, i).setup().get());
            }
        }
        d.idle();
        for (Activity alert : alerts) {
            assertTrue("an alert left over the chat", alert.isFinishing());
        }
    }

    /** The page that the page viewer shows. */
    private static View shownPage(AppDriver d) {
        return ((PageFragment) ((PageAdapter) d.<ViewPager>view("pager").getAdapter()).getCurrentFragment()).getPageView();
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
        for (View page : pages(list)) {
            colours.add(drawn(page).getPixel(page.getWidth() / 2, page.getHeight() / 2));
        }
        return colours;
    }

    /** The pages (pictures) that the rows show, top first. */
    private static List<View> pages(ListView list) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View page = list.getChildAt(i).findViewById(R.id.pageImage);
            if (page != null && page.isShown()) {
                pages.add(page);
            }
        }
        return pages;
    }

    private static Bitmap drawn(View view) {
        Bitmap shown = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    /** Whether the view draws dark pixels (text). */
    private static boolean inked(View view) {
        Bitmap shown = drawn(view);
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int c = shown.getPixel(x, y);
                if (Color.alpha(c) > 200 && Color.red(c) + Color.green(c) + Color.blue(c) < 200) {
                    return true;
                }
            }
        }
        return false;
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
