package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import com.belrazo.audio.AudioController;
import com.belrazo.audio.SecondDeviceAudio;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.participant.MeetParticipantAdapter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.SessionRoster;
import chat.ChatFragment;

/**
 * Ann starts a meeting from the main screen's button; Bob, on a second device, joins it with his
 * audio. Ann sees both, shares the meeting's link, joins the audio, mutes Bob, both chat; Ann goes
 * back from the meeting, returns to it by its notification; Bob leaves, hers goes on; he joins again, and
 * her end control ends it for him too.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetingFlowTest {
    @Test
    public void startJoinMuteChatLeave() throws Exception {
        LiveMeeting m = new LiveMeeting("Gate check");
        AppDriver d = m.d;
        SecondDevice bob = m.bob;
        String key = m.key;
        String ann = m.ann;
        String bobRoster = m.bobRoster;
        AudioController bobAudio = SecondDeviceAudio.join(d.app, key, bobRoster);
        d.idle();
        assertEquals(List.of("Ann Lee me", "Bob Ray"), names(d));
        // The add-member cell, last, is drawn at full strength while the meeting runs.
        AbsListView grid = d.activity.findViewById(android.R.id.list);
        assertSame(MeetParticipantAdapter.placeholderItem, grid.getAdapter().getItem(2));
        assertEquals(1f, grid.getChildAt(2).getAlpha(), 0f);
        // Share offers the meeting's join link.
        Intent share = d.click("btn_share").handedOn.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://pestdaily.portal.example/meet?action=join&sessioncode=" + key, share.getStringExtra(Intent.EXTRA_TEXT));

        // Ann's own menu joins her to the audio; then Bob's row offers to mute him, and he is muted.
        LiveMeeting.menu(d, ann, "Call using voip");
        assertTrue(LiveMeeting.menu(d, bobRoster, "Mute").contains("Remove participant"));
        assertTrue(bobAudio.isMuted());
        assertFalse(LiveMeeting.menu(d, bobRoster, null).contains("Mute"));

        // The meeting's chat: Ann writes, Bob answers from his device.
        Activity screen = d.activity;
        String meeting = MeetManager.getInstance().getBinderObject().getBinderId();
        Bundle args = new Bundle();
        args.putString("binder_id", meeting);
        UiUtils.startStackActivityWithName(d.activity, Navigator.getActivityClass(8), ChatFragment.class.getName(), args, "chat");
        d.follow();
        d.type("et_message", "Gate is open").click("btn_send");
        bob.send("CREATE_COMMENT", meeting, "text", "On my way");
        d.idle();
        assertEquals(List.of("Gate is open", "On my way"), chat(d));
        // Bob's line names him: the roster that wrote it.
        ListView lines = d.activity.findViewById(android.R.id.list);
        assertTrue(((TextView) lines.getChildAt(1).findViewById(com.talmelor.pestdaily.R.id.chat_time)).getText().toString().contains("Bob Ray"));

        // Back from the chat and from the meeting: it goes on, and its notification leads back to it.
        back(d.activity);
        back(screen);
        assertTrue(MeetManager.isMeetInProgress());
        Notification going = notification(d);
        assertNotNull(going);
        assertNotNull(d.app.getSystemService(NotificationManager.class).getNotificationChannel(going.getChannelId()));
        going.contentIntent.send();
        d.follow();
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertEquals(List.of("Ann Lee me", "Bob Ray"), names(d));
        // Bob only leaves: Ann's meeting goes on.
        bob.send("LEAVE_MEET", null, "meet_key", key);
        d.idle();
        assertFalse(d.activity.isFinishing());
        assertTrue(MeetManager.isMeetInProgress());
        bob.send("JOIN_MEET", null, "meet_key", key);
        d.click("btn_end");
        assertTrue(d.activity.isFinishing());
        assertFalse(MeetManager.isMeetInProgress());
        assertNull(notification(d));
        assertEquals("true", bob.client.getStringValue(m.meeting, "", "is_meet_ended"));

        // With no meeting, the screen says it has ended.
        d.open(LiveMeetActivity.createCallIntent(d.app, null, 2));
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.meetEnded),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** Back on the screen: it closes and, as on a device, is destroyed. */
    private static void back(Activity screen) {
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        AppDriver.destroy(screen);
    }

    /** The in-meeting notification once the work asked for so far has run, or null. */
    public static Notification notification(AppDriver d) throws Exception {
        WorkQuery unfinished = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED);
        for (int i = 0; i < 50 && !WorkManager.getInstance(d.app).getWorkInfos(unfinished).get().isEmpty(); i++) {
            d.idle();
        }
        return shadowOf(d.app.getSystemService(NotificationManager.class)).getNotification(-1001);
    }

    private static List<String> names(AppDriver d) {
        AbsListView grid = d.activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(com.talmelor.pestdaily.R.id.name);
            if (name.getVisibility() == android.view.View.VISIBLE) names.add(name.getText().toString());
        }
        return names;
    }

    private static List<String> chat(AppDriver d) {
        ListView list = d.activity.findViewById(android.R.id.list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup text = list.getChildAt(i).findViewById(com.talmelor.pestdaily.R.id.chat_rich_text);
            texts.add(((TextView) text.getChildAt(0)).getText().toString());
        }
        return texts;
    }
}
