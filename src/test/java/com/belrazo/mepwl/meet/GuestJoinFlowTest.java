package com.belrazo.mepwl.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepwl.anonymous.PreJoinMeetingActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.config.DomainConfig;
import app.link.LinkUtils;

/**
 * Ann, signed in on her device, starts a password-protected meeting; on the login screen, with no
 * account, a guest opens its link (which asks no password), gives a name and is in the meeting with
 * Ann, where Share hands on its link. A wrong meeting id is not found; joining without a name asks for one.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GuestJoinFlowTest {
    @Test
    public void guestJoinsByLink() throws Exception {
        AppDriver d = new AppDriver().start();
        assertTrue(d.activity instanceof OnBoardingActivity);
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SecondDevice ann = new SecondDevice(d, "ann@example.com", "Ann", "Lee");
        long now = System.currentTimeMillis();
        String board = ann.send("SCHEDULE_MEET", null, "topic", "Gate check", "scheduled_start_time", now,
                "scheduled_end_time", now + 3_600_000, "is_password_protected", true).getString("board_id");
        String key = ann.send("START_MEET", null, "board_id", board, "topic", "Gate check").getString("meet_key");

        HandleJoinMeetActivity.start(d.activity, link("999000111"));
        d.follow();
        assertEquals(d.app.getString(R.string.Meeting_Doesnt_Exist),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        d.press(android.content.DialogInterface.BUTTON_POSITIVE);

        HandleJoinMeetActivity.start(d.activity, link(key));
        d.follow();
        assertTrue(d.activity instanceof PreJoinMeetingActivity);
        d.click("btn_join");
        assertEquals(d.app.getString(R.string.Required_field), String.valueOf(d.<TextInputLayout>view("input_layout_name").getError()));
        d.type("edit_name", "Gil Guest");
        d.screenshot("guest_join_name");
        d.click("btn_join");
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertEquals(List.of("Gil Guest me", "Ann Lee"), JoinByLinkFlowTest.names(d));
        d.screenshot("guest_join_roster");
        // Share hands on the meeting's link, for the guest as for the host.
        Intent share = d.click("btn_share").handedOn.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(link(key).toString(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Uri link(String meetingId) {
        return Uri.parse(LinkUtils.formatMeetUrl(DomainConfig.getInstance().getDomain(), meetingId, false));
    }
}
