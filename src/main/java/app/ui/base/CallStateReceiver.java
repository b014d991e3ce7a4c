/*
 * Turns phone-state and outgoing-call broadcasts into call events. onReceive maps the EXTRA_STATE
 * string to a TelephonyManager state, and handleState compares it with the previous state and
 * calls one of the protected hooks, which subclasses override. The state sits in static fields
 * because Android may create a new receiver for each broadcast, so the previous state, direction,
 * start time and number must outlive the instance. For example, RINGING, OFFHOOK, IDLE gives
 * answered then incoming-ended; RINGING, IDLE gives missed; IDLE, OFFHOOK, IDLE gives
 * outgoing-started then outgoing-ended.
 */
package app.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belrazo.util.Log;

import java.util.Date;

public abstract class CallStateReceiver extends BroadcastReceiver {
    private static final String TAG = CallStateReceiver.class.getSimpleName();
    /**
     * Starts at IDLE, so an IDLE broadcast received first produces no event.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming = false;
    private static Date stateChangeTime;
    private static String phoneNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The outgoing-call broadcast only records the dialled number; the OFFHOOK state broadcast
        // that follows reports it through onOutgoingCallStarted.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        } else {
            String stateString = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (stateString != null) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                int state = TelephonyManager.CALL_STATE_IDLE;
                // Any state string other than OFFHOOK or RINGING falls through as IDLE.
                if (!stateString.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if (stateString.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    } else if (stateString.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        state = TelephonyManager.CALL_STATE_RINGING;
                    }
                }
                handleState(context, state, number);
            }
        }
    }

    private void handleState(Context context, int state, String number) {
        // Repeated broadcasts of the same state are dropped, so each transition fires at most one
        // hook.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // Incoming call ringing
                isIncoming = true;
                stateChangeTime = new Date();
                // Replaces any dialled number; a second ring while off hook also resets the start
                // time.
                phoneNumber = number;
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Incoming call answered
                    isIncoming = true;
                    stateChangeTime = new Date();
                    onIncomingCallAnswered(context, phoneNumber, stateChangeTime);
                } else {
                    // Outgoing call started
                    isIncoming = false;
                    stateChangeTime = new Date();
                    onOutgoingCallStarted(context, phoneNumber, stateChangeTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                Log.i(TAG, "onCallStateChanged: lastState={}, isIncoming={}", lastState, isIncoming);
                // RINGING straight to IDLE means the call was never answered; otherwise isIncoming
                // picks which end hook runs, with the stored start time and now as the end.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    // Incoming call missed
                    onMissedCall(context, phoneNumber, stateChangeTime);
                } else if (isIncoming) {
                    // Incoming call ended
                    onIncomingCallEnded(context, phoneNumber, stateChangeTime, new Date());
                } else {
                    // Outgoing call ended
                    onOutgoingCallEnded(context, phoneNumber, stateChangeTime, new Date());
                }
                break;
        }
        // Updated only after a real change, so the next broadcast is compared against this state.
        lastState = state;
    }

    protected void onIncomingCallEnded(Context context, String number, Date start, Date end) {
    }

    protected void onOutgoingCallStarted(Context context, String number, Date start) {
    }

    protected void onOutgoingCallEnded(Context context, String number, Date start, Date end) {
    }

    protected void onMissedCall(Context context, String number, Date start) {
    }

    protected void onIncomingCallAnswered(Context context, String number, Date start) {
    }
}
