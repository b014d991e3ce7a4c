/*
 * Pauses the meeting's VoIP audio while a phone call is active and brings it back once the call is
 * over. The base receiver's phone-state callbacks feed two private handlers: an answered incoming
 * call or a started outgoing call goes to onCallStarted, while an ended call or a missed call goes
 * to onCallEnded. A static flag pairs each end with an earlier start, so audio is restored only if
 * it was actually left. When no MeetManager instance exists, both handlers do nothing.
 */
package com.belrazo.binder.ui.meet.misc;

import android.content.Context;

import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.Date;

import app.ui.base.CallStateReceiver;

public class CallReceiver extends CallStateReceiver {
    private static final String TAG = CallReceiver.class.getSimpleName();
    /**
     * Static, so the value is kept across receiver instances. Only onCallStarted sets it and only
     * onCallEnded clears it.
     */
    private static boolean isVoipLeft = false;

    private void onCallEnded() {
        Log.i(TAG, "callEnded: isVoipLeft={}", isVoipLeft);
        // A missed call that had no matching start finds the flag false, so nothing is restored.
        if (MeetManager.getInstance() != null && isVoipLeft) {
            // The flag is cleared before restoring, so a second end event cannot restore twice.
            isVoipLeft = false;
            MeetManager.logSessionInfo("CallReceiver callEnded");
            MeetManager.getInstance().restoreVoip();
            MeetManager.getInstance().restoreFlags();
        }
    }

    private void onCallStarted() {
        Log.i(TAG, "callStarted");
        if (MeetManager.getInstance() != null) {
            isVoipLeft = true;
            MeetManager.logSessionInfo("CallReceiver callStarted");
            // The current VoIP state and flags are saved before they are changed, which gives
            // onCallEnded something to restore.
            MeetManager.getInstance().saveAndLeaveVoip();
            MeetManager.getInstance().saveAndOverrideFlags();
        }
    }

    @Override
    protected void onIncomingCallAnswered(Context context, String number, Date start) {
        this.onCallStarted();
    }

    @Override
    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
        Log.i(TAG, "onIncomingCallEnded");
        this.onCallEnded();
    }

    @Override
    protected void onOutgoingCallStarted(Context context, String number, Date start) {
        this.onCallStarted();
    }

    @Override
    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
        Log.i(TAG, "onOutgoingCallEnded");
        this.onCallEnded();
    }

    @Override
    protected void onMissedCall(Context context, String number, Date start) {
        Log.i(TAG, "onMissedCall");
        this.onCallEnded();
    }
}
