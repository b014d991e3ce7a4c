package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Two web notes written from the add-file sheet (CREATE_FILE): each a new file in the workspace's
 * files, holding what was typed, which its page shows when opened; a note left with Back after typing is
 * discarded when asked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WebNoteFlowTest {

    @Test
    public void twoNotes() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        RecyclerView list = d.view("files_list");
        int rows = list.getAdapter().getItemCount();

        // A note typed into, then left with Back: asked, discarded, no file.
        open(d, "<p>Never mind</p>");
        d.activity.onBackPressed();
        d.press(DialogInterface.BUTTON_POSITIVE);
        d.activity = files;
        d.idle();
        assertEquals(rows, list.getAdapter().getItemCount());

        note(d, files, "<p>Water the roses</p>", true);
        note(d, files, "<p>Prune the apple tree</p>", false);
        assertEquals(rows + 2, list.getAdapter().getItemCount());
        FilesFlowTest.row(list, "NOTE");
        FilesFlowTest.row(list, "NOTE_1").performClick();
        d.follow();
        // Opened, the note's page loads what was typed (the page's address is the kept file).
        WebView web = FilesFlowTest.find(d.activity.getWindow().getDecorView(), WebView.class);
        String shown = new String(Files.readAllBytes(new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath()).toPath()), "UTF-8");
        assertTrue(shown, shown.contains("<p>Prune the apple tree</p>"));
    }

    /** A new note, typed into as the page would report it, then Done. */
    static void note(AppDriver d, Activity files, String html, boolean shot) throws Exception {
        open(d, html);
        if (shot) {
            d.screenshot("web_note");
        }
        assertTrue(shadowOf(d.activity).clickMenuItem(1));
        d.activity = files;
        d.idle();
        // What the page reported is what was saved.
        String saved = new String(Files.readAllBytes(new File(d.app.getCacheDir(), "NOTE.html").toPath()), "UTF-8");
        assertTrue(saved, saved.contains(html));
    }

    private static void open(AppDriver d, String html) throws Exception {
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Label web doc");
        d.follow();
        assertTrue(d.activity instanceof WebNoteActivity);
        WebView web = FilesFlowTest.find(d.activity.getWindow().getDecorView(), WebView.class);
        // The page's script calls WebNote.onChange(innerHTML) on each input; Robolectric runs no script.
        Object bridge = shadowOf(web).getJavascriptInterface("WebNote");
        Method onChange = bridge.getClass().getMethod("onChange", String.class);
        onChange.setAccessible(true);
        onChange.invoke(bridge, html);
    }
}
