package com.belrazo.binder.ui.meet.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetingFlowTest;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import api.json.ApiRequest;
import api.json.JsonData;
import app.kit.ApplicationDelegate;
import app.call2.RingCallManager;
import app.meet3.ResultListener;
import app.model.UserBinder;

/**
 * Bob, on a second device, calls Ann; the push reaches Ann's app, which rings with Bob's name.
 * Ann declines the first call; Bob hangs up the second while it rings, and its ring closes; she accepts
 * the third, talks, and hangs up: she leaves, and Bob's call goes on. Bob hangs up, or leaves, a call she took:
 * her call screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CallRingFlowTest {
    private SecondDevice bob;

    @Test
    public void ringDeclineAcceptHangUp() throws Exception {
        AppDriver d = new AppDriver().start();
        signUp(d, "ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String ann = ApplicationDelegate.getLastLoginUserId();

        bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        String key = bobCalls(bob, ann);
        ring(d, key);
        assertTrue(d.activity instanceof MeetRingActivity);
        assertEquals("Bob Ray", d.text("peerNameText"));
        d.screenshot("call_ring");
        d.click("declineButton");
        assertTrue(d.activity.isFinishing());

        // Bob hangs up while it rings: alone in his call, his hang-up ends it (END_MEET); the ring closes at once.
        String hungUp = bobCalls(bob, ann);
        ring(d, hungUp);
        Activity ringing = d.activity;
        bob.send("END_MEET", null, "meet_key", hungUp);
        d.idle();
        assertTrue(ringing.isFinishing());
        AppDriver.destroy(ringing);
        assertFalse(MeetManager.isMeetInProgress());

        String call = bobCalls(bob, ann);
        ring(d, call);
        assertTrue(d.view("acceptButton").isEnabled());
        d.click("acceptButton");
        assertEquals(call, MeetManager.getInstance().getSessionKey());
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertTrue(((LiveMeetActivity) d.activity).getSupportFragmentManager().findFragmentByTag("OngoingCallFragment") != null);

        // Ann hangs up: she leaves Bob's call, which goes on, and the screen closes.
        String board = MeetManager.getInstance().getBinderObject().getBinderId();
        d.click("btn_end");
        assertTrue(d.activity.isFinishing());
        assertFalse(MeetManager.isMeetInProgress());
        assertNull(bob.client.getStringValue(board, "", "is_meet_ended"));
        AppDriver.destroy(d.activity);

        // Bob hangs up a call Ann took (END_MEET), then leaves one (LEAVE_MEET): her call screen closes at once.
        for (String hangUp : new String[] {"END_MEET", "LEAVE_MEET"}) {
            String taken = bobCalls(bob, ann);
            ring(d, taken);
            ringing = d.activity;
            d.click("acceptButton");
            Activity callScreen = d.activity;
            bob.send(hangUp, null, "meet_key", taken);
            d.idle();
            assertTrue(callScreen.isFinishing());
            AppDriver.destroy(callScreen, ringing); // the ring under it closed with the call
            assertFalse(MeetManager.isMeetInProgress());
            assertNull(LiveMeetingFlowTest.notification(d));
        }

        // While a phone call is in progress, a call can't be taken.
        shadowOf(d.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(d.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        ring(d, bobCalls(bob, ann));
        d.click("acceptButton");
        d.follow();
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.phoneCallInProgress), ShadowToast.getTextOfLatestToast());
        assertFalse(MeetManager.isMeetInProgress());
    }

    /** Rings as the push for the signed-in account does: the meet by its key, then its ring screen. */
    static void ring(AppDriver d, String key) {
        MeetManager.getInstance().queryMeetAndRetrieve(key, true, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder meet) {
                RingCallManager.getInstance().startMeetRing(meet, null, false);
            }
        });
        d.idle();
        d.follow();
    }

    /** Signs up through the start's screens. */
    private static void signUp(AppDriver d, String email, String name) {
        d.signUp(email, name);
    }

    /** Bob starts a call and invites Ann to it; its meet key. */
    static String bobCalls(SecondDevice bob, String ann) throws JSONException {
        ApiRequest start = new ApiRequest("START_MEET");
        start.setRequestId("START_MEET");
        start.putData("topic", "Bob Ray");
        start.putData("tags", new JSONArray().put(new JSONObject().put("key", "API_MXCallFlag").put("value", "true")));
        JsonData meet = bob.client.sendRequest(start, null).getData();
        for (String type : new String[] {"BOARD_INVITE", "MEET_INVITE_IN_MEET"}) {
            ApiRequest invite = new ApiRequest(type);
            invite.setRequestId(type);
            invite.setObjectId(meet.getString("board_id"));
            invite.putData("user_ids", new JSONArray().put(ann));
            bob.client.sendRequest(invite, null);
        }
        return meet.getString("meet_key");
    }
}
