package com.belrazo.mepsdk.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.mepwl.bundle.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.res.IdRes;

/**
 * A conversation's settings: a member invited by an email no one has signed up with (not joined yet): from
 * the member's menu, the member's detail; the invitation sent again (once: the button then rests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ResendInvitationFlowTest {

    @Test
    public void resend() throws Exception {
        AppDriver d = Timeline.signUp("ann@example.com", "Ann Lee");
        Timeline.signsUpElsewhere(d, "bob@example.com", "Bob");
        Timeline.conversation("Alpha", "bob@example.com", "dan@example.com");
        d.idle();
        Timeline.rows(d).get(0).performLongClick();
        d.idle();
        Timeline.pick(d, "Open chat");
        d.screenshot("members_invited");

        row(d, "dan@example.com").performLongClick();
        d.idle();
        Timeline.pick(d, "Member details");
        assertEquals("dan@example.com", d.text("conversation_member_name"));
        d.screenshot("member_detail");
        // Pressed, and read at once: the note shows for a few seconds.
        d.view("btn_resend_invitation").performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        d.screenshot("invitation_sent");
        assertTrue(shows(d.activity.getWindow().getDecorView(), d.activity.getString(com.talmelor.pestdaily.R.string.invitation_sent)));
        assertFalse(d.view("btn_resend_invitation").isEnabled());
    }

    /** The member row of that name, among the members or the invited ones. */
    private static View row(AppDriver d, String name) {
        for (String list : new String[]{"member_list", "pending_list"}) {
            RecyclerView rows = d.view(list);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(IdRes.name);
                if (title != null && name.contentEquals(title.getText())) {
                    return rows.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no member " + name);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
