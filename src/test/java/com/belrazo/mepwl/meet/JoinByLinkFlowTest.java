package com.belrazo.mepwl.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.timeline.Timeline;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.config.DomainConfig;
import app.link.LinkUtils;

/**
 * Ann, on a second device, starts a password-protected meeting; Bob, not invited, opens its link (its
 * meeting id as the session code) from his mail and gives its password: while Ann has it locked he is
 * refused and told so; once unlocked he is in the meeting with her, where Share hands on its link;
 * neither join adds a conversation to his list. A link with a wrong id says the meeting doesn't
 * exist, and its Dismiss takes him back where he was.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class JoinByLinkFlowTest {
    @Test
    public void joinByLink() throws Exception {
        AppDriver d = new AppDriver().start();
        d.signUp("bob@example.com", "Bob Ray");
        assertTrue(d.activity instanceof MainActivity);
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = (MainActivity) d.activity;

        // A wrong meeting id: the meeting is not found.
        HandleJoinMeetActivity.start(d.activity, link("999000111"));
        d.follow();
        assertEquals(d.app.getString(com.talmelor.pestdaily.R.string.Meeting_Doesnt_Exist),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.screenshot("join_link_not_found");
        d.press(android.content.DialogInterface.BUTTON_POSITIVE);
        // Dismissed, the link's screen closes: Bob is back where he was.
        assertTrue(d.activity.isFinishing());
        AppDriver.destroy(d.activity);

        // Ann's meeting is password protected: she tells Bob its password, and locks the meeting for now.
        SecondDevice ann = new SecondDevice(d, "ann@example.com", "Ann", "Lee");
        long now = System.currentTimeMillis();
        String board = ann.send("SCHEDULE_MEET", null, "topic", "Gate check", "scheduled_start_time", now,
                "scheduled_end_time", now + 3_600_000, "is_password_protected", true).getString("board_id");
        String key = ann.send("START_MEET", null, "board_id", board, "topic", "Gate check").getString("meet_key");
        String password = ann.client.getStringValue(board, "", "password");
        ann.send("MEET_LOCK", board);
        d.returnTo(main);
        // The link handed on from a mail app, as the system resolves it; Bob, not invited, gives the password.
        d.openLink(link(key));
        Activity asked = d.activity;
        assertTrue(d.view("edit_password").isShown());
        // His conversations once the link's meeting is looked up: neither the refused join nor the one let in adds any.
        List<String> chats = Timeline.titles(d.returnTo(main));
        d.returnTo(asked);
        d.type("edit_password", password).click("btn_join");
        // The locked meeting refuses him: he is told (the app has no words of its own for that refusal), and the join closes.
        assertEquals("Unknown error", ShadowToast.getTextOfLatestToast());
        assertTrue(d.activity.isFinishing());
        assertEquals(chats, Timeline.titles(d.returnTo(main)));
        ann.send("MEET_UNLOCK", board);
        d.returnTo(asked).click("btn_join");
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertEquals(List.of("Bob Ray me", "Ann Lee"), names(d));
        d.screenshot("join_link_roster");
        // Share, for him as for the host, hands on the meeting's link.
        Intent share = d.click("btn_share").handedOn.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link(key).toString(), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(chats, Timeline.titles(d.returnTo(main)));
    }

    static Uri link(String meetingId) {
        return Uri.parse(LinkUtils.formatMeetUrl(DomainConfig.getInstance().getDomain(), meetingId, false));
    }

    static List<String> names(AppDriver d) {
        AbsListView grid = d.activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = grid.getChildAt(i).findViewById(com.talmelor.pestdaily.R.id.name);
            if (name.getVisibility() == android.view.View.VISIBLE) names.add(name.getText().toString());
        }
        return names;
    }
}
