package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.SessionRoster;

/**
 * Ann's live meeting, started from the main screen's button (the live meeting screen open), with
 * Bob signed up on a second device and joined to it.
 */
final class LiveMeeting {
    final AppDriver d;
    final SecondDevice bob;
    /** The meeting's key and binder; Ann's and Bob's rosters. */
    final String key, meeting, ann, bobRoster;

    LiveMeeting(String topic) {
        d = new AppDriver().start();
        d.signUp("ann@example.com", "Ann Lee");
        assertTrue(d.activity instanceof MainActivity);
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        d.click("fab").click("layout_start_meeting").type("meet_name_input", topic).click("menu_item_btn");
        assertTrue(d.activity instanceof LiveMeetActivity);
        key = MeetManager.getInstance().getSessionKey();
        meeting = MeetManager.getInstance().getBinderObject().getBinderId();
        ann = MeetManager.getInstance().getMyRoster().getDisplayName();

        bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        bobRoster = bob.send("JOIN_MEET", null, "meet_key", key).getString("roster_id");
        d.idle();
    }

    /** Opens the roster row's menu and picks the item so titled (none when null); the titles offered. */
    static List<String> menu(AppDriver d, String rosterId, String pick) {
        AbsListView grid = d.activity.findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (rosterId.equals(((SessionRoster) grid.getAdapter().getItem(i)).getDisplayName())) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                d.idle();
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                ListView items = dialog.getListView();
                for (int k = 0; k < items.getAdapter().getCount(); k++) {
                    titles.add(String.valueOf(items.getAdapter().getItem(k)));
                }
                if (titles.contains(pick)) {
                    items.performItemClick(null, titles.indexOf(pick), 0);
                } else {
                    dialog.dismiss();
                }
                d.idle();
            }
        }
        return titles;
    }
}
