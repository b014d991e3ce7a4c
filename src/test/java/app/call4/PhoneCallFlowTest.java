package app.call4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.isdk.core.MxBinderSdkCoreWrapper;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;
import com.belrazo.binder.ui.notification.MXRemoteNotificationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.kit.ApplicationDelegate;
import session.ServiceLocator;

/**
 * The phone system rings Ann: its push (ACA) opens the incoming-call screen with the caller's name. She declines
 * Dan's call, which closes the screen (a late copy of its push rings no more); Fay gives up ringing, which closes it
 * too; Ann accepts Eve's, which goes on in the call screen; when Bob, who joined its meeting, leaves, she is alone
 * and the call ends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PhoneCallFlowTest {

    @Test
    public void phoneCallRings() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device plays the app's ring sound (its raw resources) as any sound file (an hour long: the ring loops).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        String ann = ServiceLocator.getBinderSdkApi().getUserId();
        String domain = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();

        String callId = MxBinderSdkCoreWrapper.ringPhoneCall(domain, ann, "Dan", "Moss");
        ring(d, ann, callId, "Dan Moss");
        assertTrue(String.valueOf(d.activity), d.activity instanceof IncomingCallActivity);
        assertEquals("Dan Moss", d.text("peerNameText"));
        d.screenshot("incoming_phone_call");
        // Decline sends the declined state; the call log's change closes the screen.
        Activity declined = d.activity;
        d.click("declineButton");
        assertTrue(declined.isFinishing());

        // The same push again (a late copy): the call is no longer ringing, so nothing rings.
        ring(d, ann, callId, "Dan Moss");
        assertFalse(String.valueOf(d.activity), d.activity instanceof IncomingCallActivity);

        // Fay gives up while it rings: the screen closes.
        String fay = MxBinderSdkCoreWrapper.ringPhoneCall(domain, ann, "Fay", "Hart");
        ring(d, ann, fay, "Fay Hart");
        assertEquals("Fay Hart", d.text("peerNameText"));
        Activity given = d.activity;
        MxBinderSdkCoreWrapper.hangUpPhoneCall(domain, ann, fay);
        d.idle();
        assertTrue(given.isFinishing());

        ring(d, ann, MxBinderSdkCoreWrapper.ringPhoneCall(domain, ann, "Eve", "Stone"), "Eve Stone");
        assertEquals("Eve Stone", d.text("peerNameText"));
        d.click("acceptButton");
        d.follow();
        assertTrue(String.valueOf(d.activity), d.activity instanceof LiveMeetActivity);
        assertTrue(((LiveMeetActivity) d.activity).getSupportFragmentManager().findFragmentByTag("OngoingCallFragment") != null);
        assertTrue(MeetManager.isMeetInProgress());
        d.screenshot("phone_call_accepted");
        // Bob joins the call's meeting, then leaves: Ann, its host, is left alone in it, so her call hangs up by itself,
        // ending the meeting and closing the call screen.
        Activity call = d.activity;
        String key = MeetManager.getInstance().getSessionKey();
        SecondDevice bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        bob.send("JOIN_MEET", null, "meet_key", key);
        d.idle();
        assertTrue(MeetManager.isMeetInProgress());
        bob.send("LEAVE_MEET", null, "meet_key", key);
        d.idle();
        assertFalse(MeetManager.isMeetInProgress());
        assertTrue(call.isFinishing());
    }

    /**
     * The phone system's push for the user (its call log named by call id), opened at the push trampoline that hands
     * it to PushActionHandler (MXRemoteNotificationActivity: the app's own notifications open MEPNotificationActivity,
     * which has no ACA branch, so nothing here opens it).
     */
    private static void ring(AppDriver d, String user, String callId, String caller) throws Exception {
        JSONObject request = new JSONObject().put("object", new JSONObject().put("user",
                new JSONObject().put("call_logs", new JSONArray().put(new JSONObject().put("call_id", callId)))));
        Intent push = new Intent(d.app, MXRemoteNotificationActivity.class)
                .putExtra("belrazo", "1").putExtra("user_id", user).putExtra("action_loc_key", "ACA")
                .putExtra("arg1", caller).putExtra("request", request.toString());
        d.open(push);
        d.follow();
    }
}
