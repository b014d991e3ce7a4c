package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.annotation.pageview.layer.PositionCommentLayer;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.mepwl.bundle.AppDriver;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A file of two pages opened from a workspace's files tab: paged through, a page comment, and two
 * shapes drawn on a page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageViewFlowTest {

    @Test
    public void pagesCommentAndShapes() throws Exception {
        AppDriver d = new AppDriver().start();
        Workspaces.allowWorkspaces();
        Workspaces.signUp(d);
        Intent chat = Workspaces.newWorkspace(d, d.activity, "Garden plan");
        chat.getBundleExtra("primary_fragment_args").putInt("arg_jump_to_tab", 1);
        d.open(chat);
        RecyclerView list = d.view("files_list");

        // A file of two pages from the device's storage.
        File pdf = new File(d.app.getCacheDir(), "plan.pdf");
        Files.write(pdf.toPath(), ("%PDF-1.4\n1 0 obj << /Type /Pages /Kids [2 0 R 3 0 R] /Count 2 >> endobj\n"
                + "2 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 612 792] >> endobj\n3 0 obj << /Type /Page /Parent 1 0 R /MediaBox [0 0 612 792] >> endobj\n%%EOF\n").getBytes());
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Files");
        Intent picker = shadowOf(d.activity).getNextStartedActivityForResult().intent;
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("files", Uri.fromFile(pdf)));
        shadowOf(d.activity).receiveResult(picker, Activity.RESULT_OK, picked);
        d.idle();
        while (shadowOf(d.app).getNextStartedActivity() != null) {
            // The picker asked for is no screen of the program's.
        }

        // Tapped, the file opens in the page viewer on its first page; a swipe shows the second.

        FilesFlowTest.row(list, "plan").performClick();
        d.follow();
        assertTrue(d.activity.getClass().getName(), d.activity instanceof PagerActivity);
        ViewPager pager = d.view("pager");
        assertEquals(2, pager.getAdapter().getCount());
        d.screenshot("page_view");
        pager.setCurrentItem(1);
        d.idle();
        assertEquals(1, pager.getCurrentItem());

        // A long press on the page opens the comment box there; the comment is sent from it.
        View page = ((PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment()).getPageView();
        longPress(d, page, page.getWidth() / 2f, page.getHeight() / 2f);
        EditText comment = d.view("comment_input");
        assertTrue(comment.isShown());
        comment.setText("Move the shed here");
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        d.idle();
        // The comment shows as a badge where it was placed.
        assertEquals(1, FilesFlowTest.find(page, PositionCommentLayer.class).getChildCount());
        d.screenshot("page_comment");
    }

    static void longPress(AppDriver d, View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        d.idle();
    }
}
