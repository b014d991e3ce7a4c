package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * In Ann's live meeting she starts co-browsing a web page (a bad address is refused first); Bob's
 * device sees the meeting co-browse; she closes its last tab and stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LiveMeetCoBrowseFlowTest {
    @Test
    public void startCoBrowse() throws Exception {
        LiveMeeting m = new LiveMeeting("Site walk");
        AppDriver d = m.d;
        // Ann presents (from her roster row), so she may close the browser's last tab.
        LiveMeeting.menu(d, m.ann, "Make presenter");
        UiUtils.startStackActivityWithName(d.activity, Navigator.getActivityClass(8), StartCoBrowseFragment.class.getName(), new Bundle(), "cobrowse");
        d.follow();
        d.screenshot("start_cobrowse");

        d.type("start_cobrowse_url", "not a page").click("start_cobrowse_start");
        assertEquals("Invalid URL", String.valueOf(d.<TextInputLayout>view("start_cobrowse_url_group").getError()));
        assertFalse(MeetManager.getInstance().isCoBrowsing());

        d.type("start_cobrowse_url", "example.com/plan").click("start_cobrowse_start");
        assertTrue(d.activity.isFinishing());
        assertTrue(MeetManager.getInstance().isCoBrowsing());
        assertEquals("true", coBrowsing(m));

        // The shared browser's tabs: the page opened.
        UiUtils.startStackActivityWithName(d.activity, Navigator.getActivityClass(8), CoBrowseTabsFragment.class.getName(), new Bundle(), "tabs");
        d.follow();
        RecyclerView tabs = d.view("cobrowse_tabs_recycler_view");
        assertEquals(1, tabs.getAdapter().getItemCount());
        assertEquals("https://example.com/plan", ((TextView) tabs.getChildAt(0).findViewById(com.talmelor.pestdaily.R.id.cb_tab_subtitle)).getText().toString());
        d.screenshot("cobrowse_tabs");

        // Closing the last tab asks to stop co-browsing; confirmed, the meeting shares no page.
        tabs.getChildAt(0).findViewById(com.talmelor.pestdaily.R.id.cb_tab_close).performClick();
        d.idle();
        d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertFalse(MeetManager.getInstance().isCoBrowsing());
        assertEquals("false", coBrowsing(m));
    }

    /** Whether the meeting co-browses, as Bob's device reads it. */
    private static String coBrowsing(LiveMeeting m) {
        return String.valueOf("true".equals(m.bob.client.getStringValue(m.meeting, "", "desktop_share__is_cobrowsing")));
    }
}
