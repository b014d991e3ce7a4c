/*
 * Plays one incoming call from start to end on a simulated device, with the org setting changed
 * before the user signs up. The audio and phone-state permissions are granted and the telephony
 * state is put off-hook, so the device reports a phone call in progress. A second device then
 * rings this user, and the test accepts the call. The ring activity is held so that, after the
 * dialog's positive button is pressed, the test can check that it is finishing and that no meet is
 * running.
 */
package com.belrazo.binder.ui.meet.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.mepwl.bundle.AppDriver;
import com.belrazo.mepwl.bundle.SecondDevice;
import com.talmelor.pestdaily.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.contacts.Org;
import app.kit.ApplicationDelegate;

/**
 * Where the org has scheduled meetings off, a call is not opened as a meeting: Ann, in a phone call,
 * accepts Bob's call and is told it can't be made; the ring screen closes and she joins nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CannotMakeCallFlowTest {

    @Test
    public void callDuringPhoneCall() throws Exception {
        AppDriver d = new AppDriver().start();
        // Set before sign-up, so the user who signs up next belongs to an org that already has
        // this tag.
        Org.admin(d, "group_tags", "{\"UI_Enable_Schedule_Meeting\":\"0\"}");
        d.signUp("ann@example.com", "Ann Lee");
        shadowOf(d.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        // CALL_STATE_OFFHOOK makes the telephony shadow report an active phone call, and that is
        // what turns the accept into a refusal.
        shadowOf(d.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SecondDevice bob = new SecondDevice(d, "bob@example.com", "Bob", "Ray");
        // bobCalls is given the last logged-in user id, which is Ann's, so Bob's call is addressed
        // to her.
        CallRingFlowTest.ring(d, CallRingFlowTest.bobCalls(bob, ApplicationDelegate.getLastLoginUserId()));
        // Held here because accepting moves d.activity on, and the ring screen itself is the one
        // that must end up finishing.
        Activity ringing = d.activity;
        d.screenshot("cannot_make_call_ring");
        d.click("acceptButton");
        d.follow();
        // The text is read from the latest dialog's standard message view, so it is checked
        // whatever the dialog's own layout is.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(d.app.getString(R.string.cannot_make_call), String.valueOf(message.getText()));
        d.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ringing.isFinishing());
        // This shows that a refused accept leaves no meet behind, not only that the screen closed.
        assertFalse(MeetManager.isMeetInProgress());
    }
}
