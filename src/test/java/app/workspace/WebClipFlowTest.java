package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.webclip.WebClipActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A web page bookmarked from the add-file sheet's web clip screen (CREATE_FILE): a new file in the
 * workspace's files; bookmarking before any page is open makes none. A second one, tapped, opens on its own page
 * as a web page loading its address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WebClipFlowTest {

    @Test
    public void bookmark() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        RecyclerView list = d.view("files_list");

        // No page open yet: the bookmark is off (the screen is left without a file made).
        int rows = list.getAdapter().getItemCount();
        webClip(d);
        assertFalse(d.view("btn_bookmark").isEnabled());
        d.activity.finish();
        d.returnTo(files);
        assertEquals(rows, list.getAdapter().getItemCount());

        // A page opened from its address, then bookmarked.
        webClip(d);
        d.type("et_url", "https://example.org/garden");
        ((TextView) d.view("et_url")).onEditorAction(EditorInfo.IME_ACTION_GO);
        d.idle();
        d.screenshot("web_clip");
        d.click("btn_bookmark");
        d.activity = files;
        d.idle();
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        FilesFlowTest.row(list, "garden");

        // A second one; tapped, it opens on its own page.
        webClip(d);
        d.type("et_url", "https://example.org/pond");
        ((TextView) d.view("et_url")).onEditorAction(EditorInfo.IME_ACTION_GO);
        d.idle();
        d.click("btn_bookmark");
        d.activity = files;
        d.idle();
        FilesFlowTest.row(list, "pond").performClick();
        d.follow();
        assertEquals("https://example.org/pond", String.valueOf(d.<Toolbar>view("toolbar").getTitle()));
        // It opens as a web page on its address.
        WebView web = FilesFlowTest.find(d.activity.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.org/pond", shadowOf(web).getLastLoadedUrl());
    }

    private static void webClip(AppDriver d) {
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Label web clip");
        d.follow();
        assertTrue(d.activity instanceof WebClipActivity);
    }
}
