package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.ViewerController;
import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.meet.SessionManager;
import app.talvavia.MeetPresenter;

/**
 * In Ann's live meeting (Bob joined on his device) she presents a file through the session's file
 * viewer, the entry the meeting offers (no screen opens it): sharing a file the meeting already has
 * is refused while it has none (784); she adds a plan, its first page is shared and Bob's device
 * sees it; her page view shows its sharing tools; she stops and the sharing ends for both.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LiveMeetShareFlowTest {
    private final List<Object> results = new ArrayList<>();

    @Test
    public void sharePage() throws Exception {
        LiveMeeting m = new LiveMeeting("Plan review");
        AppDriver d = m.d;
        final ViewerController[] viewer = new ViewerController[1];
        SessionManager.getInstance().getSession().joinTalvaVia(new ViewerController.ViewerListener() {
            public void onViewerReady(ViewerController v) {
            }

            public void onViewerClosed() {
            }
        }, new Callback<ViewerController>() {
            public void onSuccess(ViewerController v) {
                viewer[0] = v;
            }

            public void onError(ListItem e) {
                results.add(e.getIndex());
            }
        });
        d.idle();

        // The meeting has no file yet: nothing to share.
        viewer[0].shareExistedFile(keep());
        d.idle();
        assertEquals(Arrays.asList(784), results);
        assertEquals("", shared(m));

        File plan = new File(d.app.getCacheDir(), "plan.pdf");
        try (FileOutputStream out = new FileOutputStream(plan)) {
            out.write("%PDF-1.4 /Type /Page /MediaBox [0 0 612 792]".getBytes());
        }
        viewer[0].addFile(plan.getPath(), keep());
        d.idle();
        assertEquals(Arrays.asList(784, "ok"), results);
        String page = MeetManager.getInstance().getSharingPage().getId();
        assertTrue(MeetManager.getInstance().isTalvaVia());
        assertEquals(page, shared(m));
        assertEquals("plan.pdf", m.bob.client.getStringValue(m.meeting, page, "name"));

        UiUtils.startStackActivityWithName(d.activity, Navigator.getActivityClass(8), MeetSessionException.class.getName(), new Bundle(), "page");
        d.follow();
        assertEquals(View.VISIBLE, d.view("action_panel").getVisibility());
        d.screenshot("live_meet_page_view");

        ((MeetPresenter) viewer[0]).quitShare(keep());
        d.idle();
        assertEquals(Arrays.asList(784, "ok", "ok"), results);
        assertFalse(MeetManager.getInstance().isTalvaVia());
        assertEquals("", shared(m));
    }

    private Callback<Void> keep() {
        return new Callback<Void>() {
            public void onSuccess(Void v) {
                results.add("ok");
            }

            public void onError(ListItem e) {
                results.add(e.getIndex());
            }
        };
    }

    /** The page the meeting shares, as Bob's device reads it ("" when none). */
    private static String shared(LiveMeeting m) {
        String page = m.bob.client.getStringValue(m.meeting, "", "page_share_sharing_page");
        return page == null ? "" : page;
    }
}
