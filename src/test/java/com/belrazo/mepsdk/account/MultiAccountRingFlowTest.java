package com.belrazo.mepsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;
import com.belrazo.mepwl.fcm.FCMService;
import com.belrazo.mepwl.fcm.FcmPushService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.res.MepClientInternal;
import app.util5.LoginNavigator;
import session.ServiceLocator;

/**
 * Ann (pestdaily) adds Bob's account (acme) and uses it; Carl, on Ann's portal, calls Ann: the push for
 * Ann rings on the multi-account ring screen with Carl's name. Ann declines the first call; she accepts
 * the second, which switches the app to her account and joins Carl's call.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MultiAccountRingFlowTest {
    private AppDriver d;
    private SecondDevice carl;

    @Test
    public void ringForTheOtherAccount() throws Exception {
        d = Timeline.signUp("ann@example.com", "Ann Lee");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The push service a device with Google Play services has (SplitWLApp sets it when they are there).
        MepClientInternal.setMeetManager(new FcmPushService());
        String ann = ServiceLocator.getBinderSdkApi().getUserId();
        carl = new SecondDevice(d, "carl@example.com", "Carl", "Moe");
        Timeline.signsUpElsewhere(d, "https://acme.portal.example", "bob@example.com", "Bob");
        d.open(LoginNavigator.createDefaultIntent(d.activity));
        d.type("login_site_name", "acme").click("login_continue");
        d.type("login_email", "bob@example.com").type("login_password", "Secret#2026y").click("login_button");

        ring(ann, carlCalls(ann));
        assertTrue(String.valueOf(d.activity), d.activity instanceof MultiMeetRingActivity);
        assertEquals("Carl Moe", d.text("peerNameText"));
        d.screenshot("multi_account_ring");
        d.click("declineButton");
        assertTrue(d.activity.isFinishing());

        String call = carlCalls(ann);
        ring(ann, call);
        d.click("acceptButton");
        d.follow();
        assertEquals(ann, ServiceLocator.getBinderSdkApi().getUserId());
        assertEquals(call, MeetManager.getInstance().getSessionKey());
        assertTrue(String.valueOf(d.activity), d.activity instanceof LiveMeetActivity);
        d.screenshot("multi_account_ring_joined");
    }

    /** Carl starts a call and invites Ann to it; its meet key. */
    private String carlCalls(String ann) throws Exception {
        JSONArray tags = new JSONArray().put(new JSONObject().put("key", "API_MXCallFlag").put("value", "true"));
        api.json.JsonData meet = carl.send("START_MEET", null, "topic", "Carl Moe", "tags", tags);
        for (String type : new String[] {"BOARD_INVITE", "MEET_INVITE_IN_MEET"}) {
            carl.send(type, meet.getString("board_id"), "user_ids", new JSONArray().put(ann));
        }
        return meet.getString("meet_key");
    }

    /** The call push for Ann handed to the app's messaging service; its notification's full-screen intent opened. */
    private void ring(String user, String key) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("belrazo", "1");
        data.put("user_id", user);
        data.put("action_loc_key", "MIA");
        data.put("session_key", key);
        data.put("title", "Carl Moe");
        NotificationManager manager = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data, null));
        shadowOf(Looper.getMainLooper()).idle(); // the heads-up ring, before it turns into a plain notification
        List<Notification> all = new ArrayList<>(shadowOf(manager).getAllNotifications());
        all.removeAll(before);
        assertEquals(1, all.size());
        Notification n = all.get(0);
        n.fullScreenIntent.send();
        d.follow();
    }

}
