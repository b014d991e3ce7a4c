/*
 * Drives a screen share in a live meeting through the session provider's own entry and checks it
 * from both sides: Ann's app state and the values Bob's client reads from the meeting. The
 * side-panel listener, the start callbacks and the quit callback all append to one shared results
 * list, so each list assertion also checks the order in which events arrived. Every call is
 * followed by d.idle() so the queued work runs before anything is asserted. The steps must run in
 * order: start, start again, then quit through the provider, which is null afterwards.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.SidePanel;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.meet.MeetSessionProvider;
import app.meet.SessionManager;

/**
 * In Ann's live meeting (Bob joined on his device) she shares her screen through the session's
 * entry (no control opens it; a null source shares the app's own screen): Bob's device sees the
 * meeting share a desktop page; starting again while she shares is refused (514); she stops and
 * the share ends for both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LiveMeetScreenShareFlowTest {
    /**
     * Lists are compared whole, so an extra or reordered entry from any callback fails the test.
     */
    private final List<Object> results = new ArrayList<>();

    @Test
    public void screenShare() throws Exception {
        LiveMeeting m = new LiveMeeting("Screen walk");
        AppDriver d = m.d;
        MeetSessionProvider session = SessionManager.getInstance().getSession();
        SidePanel.SidePanelListener panel = new SidePanel.SidePanelListener() {
            public void onPanelOpened(SidePanel sender) {
            }

            public void onPanelItemSelected(SidePanel sender, ListItem item) {
            }

            public void onShareError(SidePanel sender, ListItem error) {
                // Errors record their index (514 on the refused second start) so they sit
                // alongside the "ok" and "stopped" strings.
                results.add(error.getIndex());
            }

            public void onShareStopped(SidePanel sender) {
                results.add("stopped");
            }
        };

        // A null source shares the app's own screen; success appends "ok".
        session.startScreenShare(null, panel, keep());
        d.idle();
        assertEquals(Arrays.asList("ok"), results);
        assertTrue(MeetManager.getInstance().isScreenShareActive());
        assertEquals("true", m.bob.client.getStringValue(m.meeting, "", "desktop_share_is_in_progress"));
        // The shared page's id comes from the meeting's root; its page_type is then read on that
        // page's own object.
        String page = m.bob.client.getStringValue(m.meeting, "", "page_share_sharing_page");
        assertEquals(80, m.bob.client.getLongValue(m.meeting, page, "page_type"));
        d.screenshot("live_meet_screen_share");

        // Starting again while she shares is refused.
        session.startScreenShare(null, panel, keep());
        d.idle();
        // The refused start appends only its error index, with no "ok".
        assertEquals(Arrays.asList("ok", 514), results);

        session.getScreenShareProvider().quitShare(new Callback<Void>() {
            public void onSuccess(Void v) {
                results.add("quit");
            }

            public void onError(ListItem e) {
                results.add(e.getIndex());
            }
        });
        d.idle();
        // "stopped" from the panel precedes "quit", so the listener fires before the quit callback
        // succeeds.
        assertEquals(Arrays.asList("ok", 514, "stopped", "quit"), results);
        assertFalse(MeetManager.getInstance().isScreenShareActive());
        // Once quit, the session no longer holds a provider to call.
        assertNull(session.getScreenShareProvider());
        assertFalse("true".equals(m.bob.client.getStringValue(m.meeting, "", "desktop_share_is_in_progress")));
        assertNull(m.bob.client.getStringValue(m.meeting, "", "page_share_sharing_page"));
    }

    /**
     * A fresh callback for each start call; both outcomes write to the shared list.
     */
    private Callback<SidePanel> keep() {
        return new Callback<SidePanel>() {
            public void onSuccess(SidePanel v) {
                results.add("ok");
            }

            public void onError(ListItem e) {
                results.add(e.getIndex());
            }
        };
    }
}
