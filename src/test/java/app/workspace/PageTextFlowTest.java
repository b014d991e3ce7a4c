package app.workspace;

import static app.workspace.PageViewFlowTest.drag;
import static app.workspace.PageViewFlowTest.leave;
import static app.workspace.PageViewFlowTest.openPlan;
import static app.workspace.PageViewFlowTest.reopen;
import static app.workspace.PageViewFlowTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.mepwl.bundle.AppDriver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.annotation.element.ElementList;
import app.annotation.element.SvgElement;
import app.annotation.element.TextAreaElement;
import app.contacts.Org;
import app.span.ScaledEditText;

/**
 * The plan of PageViewFlowTest, its pages editable: the strip's Text, a tap on the page opens a field there to
 * type in; after the strip's Done its words are kept and show where it was tapped, on that page only, again when the
 * file is opened again.
 * After a tool's Done, taps draw nothing and hide the bar or bring it back, as before any tool was picked.
 * (A class of its own: a flow test runs from the program's start in a process of its own.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageTextFlowTest {

    @Test
    public void textKeptAndTapAfterDone() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        openPlan(d);
        leave(d, false);
        Org.admin(d, "group_tags", "{\"Show_Share\":\"0\"}");
        ViewPager pager = reopen(d, files);
        View page = page(pager);
        float w = page.getWidth(), h = page.getHeight();
        tap(d, pager, w / 2, h / 2);
        ((View) d.view("tool_text")).performClick();
        d.idle();
        // A tap on the white above the page's green opens the field there, to be seen and typed in.
        tap(d, page, w * 0.2f, h * 0.25f);
        EditText field = FilesFlowTest.find(page, ScaledEditText.class);
        assertTrue(field.isShown() && field.isFocused() && field.getWidth() > 0);
        // Typed as a keyboard types, which offers Enter here, not Done: the strip's Done keeps the words.
        field.onCreateInputConnection(new EditorInfo()).commitText("Roses by the gate", 1);
        d.click("annotation_done_button");
        // Done: the field is gone, its words are the page's and show where it was tapped.
        assertFalse(field.isShown());
        assertEquals("Roses by the gate", words(page));
        assertTrue(dark(d, page, w * 0.2f, h * 0.25f));
        d.screenshot("page_text");
        // The next page holds none of them.
        pager.setCurrentItem(1, false);
        d.idle();
        assertTrue(elements(page(pager)).isEmpty());
        leave(d, false);
        pager = reopen(d, files);
        page = page(pager);
        assertEquals("Roses by the gate", words(page));
        assertTrue(dark(d, page, w * 0.2f, h * 0.25f));

        // A Pen mark, Done: a tap then draws nothing and hides the bar, a second brings it back.
        ActionBar bar = ((AppCompatActivity) d.activity).getSupportActionBar();
        tap(d, pager, w / 2, h / 2);
        ((View) d.view("tool_points")).performClick();
        d.idle();
        drag(d, page, w * 0.2f, h * 0.7f, w * 0.45f, h * 0.75f);
        d.click("annotation_done_button");
        int marks = elements(page).size();
        tap(d, page, w * 0.6f, h * 0.7f);
        assertFalse(bar.isShowing());
        tap(d, page, w * 0.6f, h * 0.7f);
        assertEquals(marks, elements(page).size());
        leave(d, false);
        assertEquals(marks, elements(page(reopen(d, files))).size());
    }

    static View page(ViewPager pager) {
        return ((PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment()).getPageView();
    }

    /** The page's elements as its drawn layer holds them. */
    static List<SvgElement> elements(View page) throws Exception {
        SvgLayer layer = FilesFlowTest.find(page, SvgLayer.class);
        java.lang.reflect.Field list = SvgLayer.class.getDeclaredField("elementList");
        list.setAccessible(true);
        return ((ElementList) list.get(layer)).getChildren();
    }

    /** The words of the page's text element, if it has one. */
    static String words(View page) throws Exception {
        for (SvgElement e : elements(page)) {
            if (e instanceof TextAreaElement) {
                return ((TextAreaElement) e).getValue();
            }
        }
        return null;
    }

    /** Black (text) in the window as seen, within 200 px right of and 100 px below (x, y) on the page. */
    static boolean dark(AppDriver d, View page, float x, float y) {
        Bitmap b = PageViewFlowTest.shown(d, page);
        for (int i = 0; i < 200; i++) {
            for (int j = 0; j < 100; j++) {
                int c = b.getPixel((int) x + i, (int) y + j);
                if (Color.red(c) < 80 && Color.green(c) < 80 && Color.blue(c) < 80) {
                    return true;
                }
            }
        }
        return false;
    }
}
