package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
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
import java.time.Duration;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;

/**
 * A file of two pages opened from a workspace's files tab, read-only (a tap offers no drawing tool),
 * then again with pages editable: the tool row's annotation mode, paged
 * through, a page comment (an empty one is not sent), two rectangles drawn on a page,
 * then its More menu. Its bar's arrow, and the Back key, return to the files tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageViewFlowTest {

    @Test
    public void pagesCommentAndShapes() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        // Pages are read-only (Annotate off) unless the org's Show_Share tag is "0": a tap offers no drawing tool.
        ViewPager pager = openPlan(d);
        tap(d, pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
        assertFalse(d.<View>view("tool_points").isShown());
        tap(d, pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
        leave(d, true);
        // The admin lets members edit pages.
        Org.admin(d, "group_tags", "{\"Show_Share\":\"0\"}");
        pager = reopen(d, files);
        d.screenshot("page_view");
        // A tap on the page shows it full screen, its bar hidden; a second tap brings the bar back.
        androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) d.activity).getSupportActionBar();
        tap(d, pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
        assertFalse(bar.isShowing());
        // The first tap also shows the tool strip: the tool list's tools (its defaults), no meeting's Pointer.
        assertEquals("[Pen, Highlight, Arrow, Eraser, Text, Rectangle]", offered(d).toString());
        d.screenshot("page_tools");
        tap(d, pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
        assertTrue(bar.isShowing());
        // A plain file has no signing step: its bar offers no Sign.
        java.util.ArrayList<View> sign = new java.util.ArrayList<>();
        d.activity.getWindow().getDecorView().findViewsWithText(sign, "Menu Sign", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(sign.isEmpty());
        // The tool row's Annotation mode switches the tools to a picked one: its Done shows, which goes back.
        d.click("mode_image");
        assertTrue(d.<View>view("annotation_done_button").isShown());
        d.click("annotation_done_button");
        // A plain file, under no signature: its viewer offers no Decline or Sign.
        assertFalse(d.<View>view("leftActionButton").isShown() || d.<View>view("rightActionButton").isShown());
        // The page shows its picture, rendered from the PDF: the green rectangle in its middle.
        View first = ((PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment()).getPageView();
        Bitmap shown = Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
        first.draw(new Canvas(shown));
        assertEquals(Color.rgb(0, 153, 0), shown.getPixel(first.getWidth() / 2, first.getHeight() / 2));
        pager.setCurrentItem(1);
        d.idle();
        assertEquals(1, pager.getCurrentItem());

        // A long press on the page opens the comment box there; the comment is sent from it.
        View page = ((PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment()).getPageView();
        longPress(d, page, page.getWidth() / 2f, page.getHeight() / 2f);
        EditText comment = d.view("comment_input");
        assertTrue(comment.isShown());
        d.screenshot("page_comment_box");
        // Sent empty, nothing is sent and the box stays.
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        d.idle();
        assertEquals(View.VISIBLE, d.view("comment_container").getVisibility());
        comment.setText("Move the shed here");
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        d.idle();
        // The comment shows as a badge where it was placed.
        assertEquals(1, FilesFlowTest.find(page, PositionCommentLayer.class).getChildCount());
        View badge = FilesFlowTest.find(page, PositionCommentLayer.class).getChildAt(0);
        assertEquals(page.getWidth() / 2f, badge.getLeft() + badge.getWidth() / 2f, badge.getWidth());
        assertEquals(page.getHeight() / 2f, badge.getTop() + badge.getHeight() / 2f, badge.getHeight());
        d.screenshot("page_comment");

        // Annotating: two rectangles drawn on the page, then done.
        Activity viewer = d.activity;
        // The page can be clipped too (the camera is on).
        assertTrue(d.<View>view("cameraButton").isEnabled());
        d.click("annotateButton");
        // The button also opens the page's comments over the viewer (HalfFlowFlowTest); closed, the
        // viewer is annotating.
        d.click("closeButton");
        d.returnTo(viewer);
        assertEquals(2, app.annotation.AnnotationState.getInstance().getMode());
        d.screenshot("page_annotate");
        // The tool buttons are checked, not clicked: they have no click listener.
        android.widget.Checkable rect = d.view("tool_rect");
        ((View) rect).performClick();
        d.idle();
        assertTrue(rect.isChecked());
        float w = page.getWidth(), h = page.getHeight();
        drag(d, page, w * 0.2f, h * 0.3f, w * 0.45f, h * 0.4f);
        drag(d, page, w * 0.6f, h * 0.6f, w * 0.85f, h * 0.7f);
        d.click("annotation_done_button");
        // Each is drawn where it was dragged (the window as seen, over the page's box): the
        // rectangles' edges are inked in the toolbar's blue, their insides are not.
        Bitmap drawn = shown(d, page);
        assertTrue(inked(drawn, w * 0.2f, h * 0.35f) && inked(drawn, w * 0.3f, h * 0.4f));
        assertTrue(inked(drawn, w * 0.6f, h * 0.65f) && inked(drawn, w * 0.725f, h * 0.6f));
        assertFalse(inked(drawn, w * 0.3f, h * 0.35f) || inked(drawn, w * 0.725f, h * 0.65f));
        d.screenshot("page_annotated");
        // More opens the page's own actions, as before the drawing.
        d.click("menuMore");
        assertEquals("Page info", String.valueOf(((MenuItem) FilesFlowTest.popup().getAdapter().getItem(0)).getTitle()));
        // The bar's arrow returns to the files tab; opened again, so does the Back key, annotating
        // after a tap too (the tap keeps the bar, and what Back does).
        leave(d, true);
        pager = reopen(d, files);
        d.click("annotateButton");
        tap(d, pager, pager.getWidth() / 2f, pager.getHeight() / 2f);
        leave(d, false);
    }

    /** Back on the files tab, the finished viewer taken down, opens the plan again. */
    static ViewPager reopen(AppDriver d, Activity files) {
        AppDriver.destroy(d.activity);
        d.returnTo(files);
        FilesFlowTest.row(d.view("files_list"), "plan").performClick();
        return d.follow().view("pager");
    }

    /** The words of the tool strip's tools shown. */
    static java.util.List<CharSequence> offered(AppDriver d) {
        java.util.List<CharSequence> words = new java.util.ArrayList<>();
        android.view.ViewGroup tools = d.view("tools");
        for (int i = 0; i < tools.getChildCount(); i++) {
            if (tools.getChildAt(i).isShown()) {
                words.add(((android.widget.TextView) tools.getChildAt(i)).getText());
            }
        }
        return words;
    }

    /** Leaves the page viewer by its bar's arrow, or by one press of the Back key: it closes. */
    public static void leave(AppDriver d, boolean arrow) {
        Activity viewer = d.activity;
        if (arrow) {
            d.back("toolbar");
        } else {
            viewer.onBackPressed();
        }
        assertTrue(viewer.isFinishing());
    }

    /** Uploads a file of two pages to the workspace's files tab and opens it in the page viewer. */
    static ViewPager openPlan(AppDriver d) throws Exception {
        // A PDF of two pages, each a green rectangle, from the device's storage.
        File pdf = new File(d.app.getCacheDir(), "plan.pdf");
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 2; i++) {
                PDPage p = new PDPage(PDRectangle.LETTER);
                doc.addPage(p);
                try (PDPageContentStream s = new PDPageContentStream(doc, p)) {
                    s.setNonStrokingColor(0f, 0.6f, 0f);
                    s.addRect(100, 250, 412, 300);
                    s.fill();
                }
            }
            doc.save(pdf);
        }
        ViewPager pager = open(d, pdf);
        assertEquals(2, pager.getAdapter().getCount());
        return pager;
    }

    /** Uploads the PDF to the workspace's files tab from the device's storage and opens it in the page viewer. */
    static ViewPager open(AppDriver d, File pdf) throws Exception {
        RecyclerView list = d.view("files_list");
        d.click("btn_add_file");
        FilesFlowTest.entry(d, "Files");
        FilesFlowTest.pick(d, pdf);
        d.idle();
        while (shadowOf(d.app).getNextStartedActivity() != null) {
            // The picker asked for is no screen of the program's.
        }

        // Tapped, the file opens in the page viewer on its first page.

        FilesFlowTest.row(list, pdf.getName().replace(".pdf", "")).performClick();
        d.follow();
        assertTrue(d.activity.getClass().getName(), d.activity instanceof PagerActivity);
        return d.view("pager");
    }

    /** The window as seen over the view's box. */
    static Bitmap shown(AppDriver d, View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        canvas.translate(-at[0], -at[1]);
        d.activity.getWindow().getDecorView().draw(canvas);
        return b;
    }

    /** A pixel near (x, y) in the toolbar's blue. */
    static boolean inked(Bitmap b, float x, float y) {
        for (int i = -4; i <= 4; i++) {
            for (int j = -4; j <= 4; j++) {
                int c = b.getPixel((int) x + i, (int) y + j);
                if (Color.blue(c) > 200 && Color.red(c) < 100) {
                    return true;
                }
            }
        }
        return false;
    }

    static void drag(AppDriver d, View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
        d.idle();
    }

    /** A single tap at (x, y) on the view, confirmed once no second tap follows. */
    public static void tap(AppDriver d, View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        d.idle();
    }

    static void longPress(AppDriver d, View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        d.idle();
    }
}
