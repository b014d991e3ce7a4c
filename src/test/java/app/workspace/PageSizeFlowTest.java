package app.workspace;

import static app.workspace.PageTextFlowTest.dark;
import static app.workspace.PageTextFlowTest.elements;
import static app.workspace.PageTextFlowTest.page;
import static app.workspace.PageViewFlowTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.mepwl.bundle.AppDriver;

import java.io.File;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.annotation.element.TextAreaElement;
import app.contacts.Org;
import app.span.ScaledEditText;

/**
 * An A4 page saved as PDFBox saves by default (its page dictionary packed in an object stream) is mapped at its
 * own size: words placed with Text near its bottom edge stand there on the page, in its own points.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageSizeFlowTest {

    @Test
    public void packedA4PageKeepsItsSize() throws Exception {
        AppDriver d = Workspaces.filesTab("Timetables");
        Org.admin(d, "group_tags", "{\"Show_Share\":\"0\"}");
        File pdf = new File(d.app.getCacheDir(), "timetable.pdf");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(pdf);
        }
        ViewPager pager = PageViewFlowTest.open(d, pdf);
        View page = page(pager);
        float w = page.getWidth(), h = page.getHeight();
        // The page's picture fills the width, centred: 28 points above its bottom edge is y = bottom - 28 * scale.
        float scale = w / 595f, y = (h + 842 * scale) / 2 - 28 * scale;
        tap(d, pager, w / 2, h / 2);
        ((View) d.view("tool_text")).performClick();
        d.idle();
        tap(d, page, w * 0.2f, y);
        EditText field = FilesFlowTest.find(page, ScaledEditText.class);
        field.onCreateInputConnection(new EditorInfo()).commitText("Winter timetable from 3 January", 1);
        d.click("annotation_done_button");
        d.screenshot("page_a4_text");
        TextAreaElement words = (TextAreaElement) elements(page).get(0);
        assertEquals("Winter timetable from 3 January", words.getValue());
        assertEquals(842 - 28, words.getY(), 6);
        assertTrue(dark(d, page, w * 0.2f, y));
    }
}
