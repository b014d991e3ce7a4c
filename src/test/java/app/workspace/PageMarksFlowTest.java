package app.workspace;

import static app.workspace.PageViewFlowTest.drag;
import static app.workspace.PageViewFlowTest.leave;
import static app.workspace.PageViewFlowTest.openPlan;
import static app.workspace.PageViewFlowTest.reopen;
import static app.workspace.PageViewFlowTest.shown;
import static app.workspace.PageViewFlowTest.tap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.UUID;

import api.json.ApiRequest;
import app.contacts.Org;
import session.ServiceLocator;

/**
 * On a file whose pages members may edit, a Pen line and an Arrow dragged on the page show where they
 * were dragged, after each tool's Done and again when the file is opened anew.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PageMarksFlowTest {

    @Test
    public void penAndArrowMarks() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        Activity files = d.activity;
        Org.admin(d, "group_tags", "{\"Show_Share\":\"0\"}");
        ViewPager pager = openPlan(d);
        PageFragment fragment = (PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment();
        View page = fragment.getPageView();
        float w = page.getWidth(), h = page.getHeight();
        Bitmap before = shown(d, page);
        // A polyline added to the page (as the web client draws one, with the request the app sends for
        // a mark) in the white left of the green rectangle (x 100 to 512, y 242 to 542 on the 612 x 792
        // page) shows there, scaled with the page.
        ApiRequest mark = new ApiRequest("CREATE_PAGE_ELEMENT");
        mark.setRequestId(UUID.randomUUID().toString());
        mark.setObjectId(fragment.getEntity().getObjectId());
        mark.setItemId(fragment.getEntity().getId());
        mark.putData("svg_tag", "<polyline points=\"80,300 80,500\" style=\"stroke:rgb(255,0,0);stroke-width:4;fill:none\"/>");
        assertTrue(ServiceLocator.getBinderSdkApi().sendRequest(mark, null).isSuccess());
        d.idle();
        int left = 0, right = (int) w - 1, top = 0;
        while (!green(before.getPixel(left, (int) h / 2))) left++;
        while (!green(before.getPixel(right, (int) h / 2))) right--;
        while (!green(before.getPixel((int) w / 2, top))) top++;
        float scale = (right - left) / 412f;
        assertTrue(changed(before, shown(d, page), left - 20 * scale, top + 158 * scale));
        // A tap shows the strip; a Pen line dragged over the white above the green rectangle shows there.
        tap(d, pager, w / 2f, h / 2f);
        d.<View>view("tool_points").performClick();
        d.idle();
        drag(d, page, w * 0.2f, h * 0.24f, w * 0.45f, h * 0.34f);
        d.click("annotation_done_button");
        Bitmap drawn = shown(d, page);
        assertTrue(changed(before, drawn, w * 0.325f, h * 0.29f) && !changed(before, drawn, w * 0.45f, h * 0.24f));
        // An Arrow dragged over the white below it shows there too, and both again on the file reopened.
        d.<View>view("tool_arrow").performClick();
        d.idle();
        drag(d, page, w * 0.55f, h * 0.65f, w * 0.8f, h * 0.75f);
        d.click("annotation_done_button");
        d.screenshot("page_marks");
        drawn = shown(d, page);
        leave(d, false);
        pager = reopen(d, files);
        Bitmap reopened = shown(d, ((PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment()).getPageView());
        for (Bitmap b : new Bitmap[] {drawn, reopened}) {
            assertTrue(changed(before, b, w * 0.325f, h * 0.29f) && changed(before, b, w * 0.675f, h * 0.7f));
            assertFalse(changed(before, b, w * 0.8f, h * 0.65f) || changed(before, b, w * 0.55f, h * 0.75f));
        }
    }

    /** The plan's green. */
    static boolean green(int c) {
        return Color.green(c) > 100 && Color.red(c) < 80 && Color.blue(c) < 80;
    }

    /** A pixel near (x, y) that is not as it was. */
    static boolean changed(Bitmap was, Bitmap is, float x, float y) {
        for (int i = -4; i <= 4; i++) {
            for (int j = -4; j <= 4; j++) {
                if (was.getPixel((int) x + i, (int) y + j) != is.getPixel((int) x + i, (int) y + j)) {
                    return true;
                }
            }
        }
        return false;
    }
}
