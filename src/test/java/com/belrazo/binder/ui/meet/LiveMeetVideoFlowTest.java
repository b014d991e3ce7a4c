package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * In Ann's live meeting, her camera is turned on the way the live meeting screen does it (the
 * meeting's camera-on option and its permission) and then off by the screen's End; Bob's device sees
 * her roster's video on, then off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LiveMeetVideoFlowTest {
    @Test
    public void videoOnThenOff() throws Exception {
        LiveMeeting m = new LiveMeeting("Site walk");
        AppDriver d = m.d;
        assertEquals("false", video(m));

        // Camera permission refused: the screen starts no video.
        MeetManager.getInstance().setCameraEnabled(true);
        d.open(LiveMeetActivity.createCallIntent(d.app, null, 2));
        d.activity.onRequestPermissionsResult(8225, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        d.idle();
        assertEquals("false", video(m));

        // Granted: the screen turns the front camera on.
        shadowOf(d.app).grantPermissions(Manifest.permission.CAMERA);
        d.activity.finish();
        d.open(LiveMeetActivity.createCallIntent(d.app, null, 2));
        assertTrue(MeetManager.getInstance().isVideoOn());
        assertEquals("true", video(m));
        d.screenshot("live_meet_video_on");

        // The screen has no camera switch (MeetVideoFragment only shows the video): its End stops her video too.
        d.click("btn_end");
        assertEquals("false", video(m));
    }

    /** Whether Ann's roster shows video, as Bob's device reads it. */
    private static String video(LiveMeeting m) {
        return String.valueOf("true".equals(m.bob.client.getStringValue(m.meeting, m.ann, "is_broadcast")));
    }
}
