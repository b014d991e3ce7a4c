package app.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.PageAdapter;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.contacts.Org;

/**
 * Two comments placed on a page of a file; the page's flow then opens over the viewer in the
 * half-screen flow details, listing both comments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HalfFlowFlowTest {

    @Test
    public void pageCommentsInHalfFlow() throws Exception {
        AppDriver d = Workspaces.filesTab("Garden plan");
        // The admin lets members edit pages: they are read-only unless the org's Show_Share tag is "0".
        Org.admin(d, "group_tags", "{\"Show_Share\":\"0\"}");
        ViewPager pager = PageViewFlowTest.openPlan(d);
        View page = ((PageFragment) ((PageAdapter) pager.getAdapter()).getCurrentFragment()).getPageView();
        comment(d, page, 0.3f, "Move the shed here");
        comment(d, page, 0.7f, "Plant roses there");

        // The viewer's comments button (annotateButton: it restores the page's comments) opens the
        // page's flow over the viewer.
        d.click("annotateButton");
        assertTrue(d.activity.getClass().getName(), d.activity instanceof HalfFlowDetailActivity);
        d.screenshot("half_flow");
        // Both comments are listed below the page's header, in the order they were made.
        RecyclerView list = d.view("mainPage");
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Move the shed here", content(list.getChildAt(1)));
        assertEquals("Plant roses there", content(list.getChildAt(2)));
        assertTrue(text(list.getChildAt(1), "nameAndTimeView").startsWith("Ann Lee"));

        // Empty, there is nothing to send: Send is off.
        assertFalse(d.<View>view("sendButton").isEnabled());

        // Closed, the flow details end (the viewer lies under them).
        d.click("closeButton");
        assertTrue(d.activity.isFinishing());
    }

    private static String content(View row) {
        return ((TextView) ((ViewGroup) row.findViewById(row.getResources().getIdentifier("contentView", "id", row.getContext().getPackageName()))).getChildAt(0)).getText().toString();
    }

    private static String text(View row, String id) {
        return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName()))).getText().toString();
    }

    private static void comment(AppDriver d, View page, float y, String text) {
        PageViewFlowTest.longPress(d, page, page.getWidth() / 2f, page.getHeight() * y);
        EditText comment = d.view("comment_input");
        comment.setText(text);
        comment.onEditorAction(EditorInfo.IME_ACTION_SEND);
        d.idle();
    }
}
