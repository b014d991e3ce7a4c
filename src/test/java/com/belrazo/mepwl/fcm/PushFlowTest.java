/*
 * Checks how the app's Firebase messaging service turns push payloads into notifications, and
 * where tapping them leads. A second client signs up and drives the server directly through
 * send(): it creates a conversation, invites the signed-in user and mentions them, so the pushes
 * refer to real records. push() hands a payload to a newly built FCMService and returns the single
 * notification it adds. open() fires that notification's content intent. actions() reads the rows
 * of the notifications list, which is checked while full, cleared through its action button and
 * confirm dialog, and then a chat push is opened.
 */
package com.belrazo.mepwl.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import api.json.ApiRequest;
import app.res.IdRes;
import app.sdk.client.BinderSdkClient;
import session.ServiceLocator;

/**
 * Pushes handed to the app: one opens the user's notifications (another user added them to a
 * conversation and mentioned them there), which "clear" empties; a chat push opens that chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PushFlowTest {

    @Test
    public void notificationsAndChatPush() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        // The signed-in user's id from the app's session is used both as the mention target and as
        // each push's user_id.
        String ann = ServiceLocator.getBinderSdkApi().getUserId();
        BinderSdkClient bob = Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.logsIn(bob, "bob@example.com");
        // The board id from the create response is reused by the invite, the comment and the later
        // chat push.
        String board = send(bob, "CREATE_BOARD", null, "name", "Garden").getData().getString("board_id");
        send(bob, "BOARD_INVITE", board, "emails", Arrays.asList("ann@example.com"));
        send(bob, "CREATE_COMMENT", board, "text", "@Ann Lee look", "mentioned_user_ids", Arrays.asList(ann));
        d.idle();

        // The push kind comes from loc_key: this test shows GIM leading to the notifications list,
        // and BCM with a board_id leading to that chat.
        open(d, push(d, ann, "loc_key", "GIM", "body", "Bob added you"));
        d.screenshot("notifications");
        // Newest first: both come within the same moment, so either may be on top.
        assertEquals(Set.of("mentioned you in a conversation", "added you to a conversation"), Set.copyOf(actions(d)));

        d.click("action_button");
        d.press(DialogInterface.BUTTON_POSITIVE);
        // After the clear is confirmed, actions() is empty whether the list has no rows or is
        // hidden.
        assertEquals(new ArrayList<String>(), actions(d));
        assertEquals("No notifications", ((TextView) d.<android.view.ViewGroup>view("action_item_empty").getChildAt(0)).getText().toString());

        open(d, push(d, ann, "board_id", board, "loc_key", "BCM", "body", "Bob: look"));
        assertTrue(String.valueOf(d.activity), d.activity instanceof OpenChat.ChatActivity);
    }

    /**
     * Builds a request of the given type and uses the type as its request id as well; the object
     * id is set only when a board is given. data is read as key and value pairs, so ("name",
     * "Garden") puts name=Garden. An odd-length array throws ArrayIndexOutOfBoundsException at the
     * last key, and a key that is not a String throws ClassCastException.
     */
    private static api.json.JsonResponse send(BinderSdkClient client, String type, String board, Object... data) {
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(type);
        if (board != null) {
            request.setObjectId(board);
        }
        for (int i = 0; i < data.length; i += 2) {
            request.putData((String) data[i], data[i + 1]);
        }
        return client.sendRequest(request, null);
    }

    /** Hands the push (a MEP one for the user, with those fields) to the app's messaging service; the notification it posts. */
    private static Notification push(AppDriver d, String user, String... fields) {
        // The payload always carries a fixed marker entry and the target user, and fields adds
        // further key and value pairs read the same way as in send().
        Map<String, String> data = new HashMap<>();
        data.put("belrazo", "1");
        data.put("user_id", user);
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        NotificationManager manager = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        // A new service instance goes through its create lifecycle for each call and receives a
        // message built from the map.
        Robolectric.buildService(FCMService.class).create().get().onMessageReceived(new RemoteMessage(data, null));
        d.idle();
        // The shadow lists them in no set order: the new one is the one not there before.
        List<Notification> all = new ArrayList<>(shadowOf(manager).getAllNotifications());
        all.removeAll(before);
        // Each push must add exactly one notification; none or two fails here rather than
        // returning the wrong one.
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static void open(AppDriver d, Notification notification) throws Exception {
        // Sending the PendingIntent starts its target, and follow() runs before the driver's
        // activity is checked against it.
        notification.contentIntent.send();
        d.follow();
    }

    /** The action lines of the notification rows, top first. */
    private static List<String> actions(AppDriver d) {
        RecyclerView list = d.view("notifications_recyclerview");
        List<String> actions = new ArrayList<>();
        // A hidden list counts as having no rows, which is what the check after clearing relies
        // on.
        if (!list.isShown()) {
            return actions;
        }
        // Only the rows the RecyclerView has laid out are read, not every adapter item, so rows
        // beyond the screen would not appear in the result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View action = list.getChildAt(i).findViewById(IdRes.tv_action_item_action);
            if (action != null) {
                actions.add(((TextView) action).getText().toString());
            }
        }
        return actions;
    }
}
