package com.belrazo.mepwl.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.config.DomainConfig;
import app.link.LinkUtils;

/**
 * Ann, on a second device, starts a meeting; Bob opens its link (its meeting id as the session code)
 * from his mail and is in the meeting with her. A link with a wrong id says the meeting doesn't exist.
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

        SecondDevice ann = new SecondDevice(d, "ann@example.com", "Ann", "Lee");
        String key = ann.send("START_MEET", null, "topic", "Gate check").getString("meet_key");
        d.returnTo(main);
        // The link handed on from a mail app, as the system resolves it.
        d.openLink(link(key));
        assertTrue(d.activity instanceof LiveMeetActivity);
        assertEquals(List.of("Bob Ray me", "Ann Lee"), names(d));
        d.screenshot("join_link_roster");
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
