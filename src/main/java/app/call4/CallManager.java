/*
 * Keeps one process-wide holder for the active call session and relays that session's reconnect
 * and end callbacks as CallStateEvent posts on the default EventBus. A session reaches it through
 * attachCall, which also registers this object as the session's listener, so no events flow before
 * that call. onEnded drops the held session and resets the reconnect counter. Separately, it
 * stores the most recent ringing call info, which IncomingCallActivity sets when it is created and
 * clears when it is destroyed.
 */
package app.call4;

import android.os.Handler;

import callinfo.CallState;
import callinfo.PbxCallInfo;

import call.CallSession;

import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

public class CallManager implements CallSession.CallSessionListener {

    private static final String TAG = "f";

    private static Handler handler = new Handler();
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built object.
     */
    private static volatile CallManager instance;
    private CallSession call;
    private int reconnectAttempts;
    //the last call that was ringing
    private volatile PbxCallInfo lastRingCall;

    /**
     * The lock is taken only while no instance exists yet, and the second null check inside it
     * keeps two racing threads from building two instances.
     */
    public static CallManager getInstance() {
        if (instance == null) {
            synchronized (CallManager.class) {
                if (instance == null) {
                    instance = new CallManager();
                }
            }
        }
        return instance;
    }

    private CallManager() {
    }

    /**
     * Passing null clears the held session without touching the old session's listener. A non-null
     * session gets this object as its listener, so its callbacks arrive here.
     */
    public void attachCall(CallSession call) {
        this.call = call;
        if (this.call != null) {
            this.call.setListener(this);
        }
    }

    public CallSession getCall() {
        return call;
    }

    @Override
    public void onReconnectFailed(CallSession call) {
        CallStateEvent event = new CallStateEvent(call, CallEventType.RECONNECT_FAILED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onDetached() {

    }

    @Override
    public void onEnded(CallSession call) {
        // ENDED is posted before the session is dropped, so subscribers such as the ring screen's
        // presenter can still react to the event.
        CallStateEvent event = new CallStateEvent(call, CallEventType.ENDED);
        EventBus.getDefault().post(event);
        // This clears whichever session is currently held, not only the one passed in, and
        // detaches the listener so that no later callbacks from it reach this object.
        if (this.call != null) {
            this.call.setListener(null);
            this.call = null;
        }
        reconnectAttempts = 0;
    }

    @Override
    public void onReconnected(CallSession call) {
        CallStateEvent event = new CallStateEvent(call, CallEventType.RECONNECTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onReconnecting(CallSession call) {
        CallStateEvent event = new CallStateEvent(call, CallEventType.RECONNECTING);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onStatusChanged(CallState state) {

    }

    /**
     * Payload posted on the EventBus. Subscribers read only the event type through getState.
     */
    public static class CallStateEvent {
        private CallSession call;
        CallEventType state;

        public CallStateEvent(CallSession call, CallEventType state) {
            this.call = call;
            this.state = state;
        }

        public CallEventType getState() {
            return state;
        }
    }

    public enum CallEventType {
        MEET_STARTED,
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED
    }

    public class CallEvent {
    }

    /**
     * Set last call item ringing
     * @param lastRingCall the ringing call, or null to clear it
     */
    public void setLastRingCall(PbxCallInfo lastRingCall) {
        // Logged on every change, including the clear to null from IncomingCallActivity.onDestroy.
        Log.i(TAG, "setLastRingCall: call={}", lastRingCall);
        this.lastRingCall = lastRingCall;
    }
    /**
     * Get last call item ringing
     */
    public PbxCallInfo getLastRingCall() {
        return lastRingCall;
    }
}
