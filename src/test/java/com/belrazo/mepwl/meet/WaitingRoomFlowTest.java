package com.belrazo.mepwl.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetingFlowTest;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import api.json.JsonData;

/**
 * Ann, on a second device, starts a meeting with its waiting room on; Bob opens its link and waits
 * in the waiting room until Ann lets him in, then he is in the meeting with her. Ann ends it, and
 * Bob's meeting ends; she ends her next meeting while he waits in its waiting room, and it closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class WaitingRoomFlowTest {
    @Test
    public void waitThenAdmitted() throws Exception {
        AppDriver d = new AppDriver().start();
        d.signUp("bob@example.com", "Bob Ray");
        assertTrue(d.activity instanceof MainActivity);
        Activity main = d.activity;
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        SecondDevice ann = new SecondDevice(d, "ann@example.com", "Ann", "Lee");
        JsonData meet = ann.send("START_MEET", null, "topic", "Gate check", "enable_waiting_room", true);
        String board = meet.getString("board_id");
        Uri link = JoinByLinkFlowTest.link(meet.getString("meet_key"));
        HandleJoinMeetActivity.start(d.activity, link);
        d.follow();
        assertTrue(d.activity instanceof WaitingRoomActivity);
        assertEquals("Gate check", d.text("waiting_room_meet_name"));
        d.screenshot("waiting_room");

        // Opening the link again while waiting: still waiting, once.
        HandleJoinMeetActivity.start(d.activity, link);
        d.follow();
        assertTrue(d.activity instanceof WaitingRoomActivity);
        List<JsonData> waiting = ann.send("RETRIEVE_LIST", board, "property", "waiting_users").getList("waiting_users");
        assertEquals(1, waiting.size());

        // Ann lets Bob in, as her waiting room's admit does; Bob is in the meeting with her.
        ann.send("UPDATE_WAITING_USER", board, "waiting_user_status", 20,
                "waiting_users", new JSONArray().put(waiting.get(0).getString("id")));
        d.follow();
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertEquals(List.of("Bob Ray me", "Ann Lee"), JoinByLinkFlowTest.names(d));

        // Ann ends the meeting on her device: Bob's meeting screen closes, and his meeting and its notification are gone.
        Activity meeting = d.activity;
        assertNotNull(LiveMeetingFlowTest.notification(d));
        ann.send("END_MEET", board, "meet_key", meet.getString("meet_key"));
        d.idle();
        assertTrue(meeting.isFinishing());
        AppDriver.destroy(meeting);
        assertFalse(MeetManager.isMeetInProgress());
        assertNull(LiveMeetingFlowTest.notification(d));

        // Bob waits in the waiting room of Ann's next meeting; she ends it: his waiting room closes.
        JsonData next = ann.send("START_MEET", null, "topic", "Yard check", "enable_waiting_room", true);
        HandleJoinMeetActivity.start(d.returnTo(main).activity, JoinByLinkFlowTest.link(next.getString("meet_key")));
        d.follow();
        assertTrue(d.activity instanceof WaitingRoomActivity);
        ann.send("END_MEET", next.getString("board_id"), "meet_key", next.getString("meet_key"));
        d.idle();
        assertTrue(d.activity.isFinishing());
        AppDriver.destroy(d.activity);
    }
}
