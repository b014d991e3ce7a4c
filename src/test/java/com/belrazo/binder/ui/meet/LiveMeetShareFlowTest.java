package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
 * is refused while it has none (784); she adds a plan (a blue picture), its first page is shared and
 * Bob's device sees it; her page view (opened by nothing: its entry) shows the page and its sharing
 * tools; she stops and the sharing ends for both. Then Bob shares his map (green) from his device:
 * Ann's app joins its viewer and her page view shows his page; he stops and her app's viewer ends;
 * he shares it again and her page view shows it again.
 * Pages are read from the screen: the colour drawn in the middle of the page view's page area.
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

        viewer[0].addFile(picture(d, "plan.png", BLUE), keep());
        d.idle();
        assertEquals(Arrays.asList(784, "ok"), results);
        String page = MeetManager.getInstance().getSharingPage().getId();
        assertTrue(MeetManager.getInstance().isTalvaVia());
        assertEquals(page, shared(m));
        assertEquals("plan.png", m.bob.client.getStringValue(m.meeting, page, "name"));

        Activity meeting = d.activity;
        assertEquals(BLUE, pageShown(d));
        assertEquals(View.VISIBLE, d.view("action_panel").getVisibility());
        d.screenshot("live_meet_page_view");

        ((MeetPresenter) viewer[0]).quitShare(keep());
        d.idle();
        assertEquals(Arrays.asList(784, "ok", "ok"), results);
        assertFalse(MeetManager.getInstance().isTalvaVia());
        assertEquals("", shared(m));

        d.activity.finish();
        d.returnTo(meeting);
        String map = "bob-map";
        m.bob.send("UPLOAD_ORIGINAL_FILE", m.meeting, "path", picture(d, "map.png", GREEN), "name", "map.png", "upload_file_id", map);
        d.idle();
        String bobPage = m.bob.client.getStringValue(m.meeting, map, "first_page");
        m.bob.send("SWITCH_PAGE", m.meeting, "page_id", bobPage);
        d.idle();
        assertTrue(MeetManager.getInstance().isTalvaVia());
        assertEquals(bobPage, MeetManager.getInstance().getSharingPage().getId());
        assertEquals(GREEN, pageShown(d));
        d.screenshot("live_meet_page_view_bob");

        m.bob.send("STOP_PAGE_SHARING", m.meeting);
        d.idle();
        assertFalse(MeetManager.getInstance().isTalvaVia());
        assertEquals(null, MeetManager.getInstance().getFilePresenter());
        // The page view open keeps his last page (nothing tells it the sharing ended); opened again it shows none.
        d.activity.finish();
        d.returnTo(meeting);
        assertEquals(0, pageShown(d));
        // He shares it again: her app joins a viewer again.
        d.activity.finish();
        d.returnTo(meeting);
        m.bob.send("SWITCH_PAGE", m.meeting, "page_id", bobPage);
        d.idle();
        assertEquals(GREEN, pageShown(d));
    }

    private static final int BLUE = Color.rgb(30, 90, 200), GREEN = Color.rgb(40, 160, 60);

    /** A picture of one colour, kept as NAME; its path. */
    public static String picture(AppDriver d, String name, int color) throws Exception {
        File file = new File(d.app.getCacheDir(), name);
        Bitmap image = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Opens the meeting's page view (its entry: nothing opens it); the colour drawn at the middle of its page area. */
    private static int pageShown(AppDriver d) {
        UiUtils.startStackActivityWithName(d.activity, Navigator.getActivityClass(8), MeetSessionException.class.getName(), new Bundle(), "page");
        d.follow();
        View page = d.view("fragment_container");
        Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(drawn));
        return drawn.getPixel(page.getWidth() / 2, page.getHeight() / 2);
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
