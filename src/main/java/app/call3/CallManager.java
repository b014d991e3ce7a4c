/*
 * Keeps the single current CallSession for the process and turns its listener callbacks into
 * CallEvent objects posted on the default EventBus. setCall registers this manager as the
 * session's listener. Status changes are posted as CALL_STATE_CHANGED with the new state as data,
 * and detaching is posted as PEER_UPDATED. releaseCall, run when a session starts, unregisters the
 * stored call and drops it.
 */
package app.call3;

import callinfo.CallState;

import call.CallSession;

public class CallManager implements CallSession.CallSessionListener {
    /**
     * Being volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private volatile static CallManager instance;
    private CallSession call;
    /**
     * A plain integer state, separate from CallState; releaseCall resets it to 0.
     */
    private int callState;

    private void releaseCall() {
        if (call != null) {
            // The listener is cleared before the reference is dropped, so the old session no
            // longer calls back here.
            call.setListener(null);
            call = null;
        }
        callState = 0;
    }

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

    @Override
    public void onAttached(CallSession call) {

    }

    @Override
    public void onStarted(CallSession call) {
        releaseCall();
    }

    @Override
    public void onStatusChanged(CallState status) {
        // The event carries the stored call, which is null after releaseCall.
        CallEvent event = new CallEvent(call, CallEventType.CALL_STATE_CHANGED);
        event.setData(status);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    @Override
    public void onEnded(CallSession call) {

    }

    @Override
    public void onPaused(CallSession call) {

    }

    @Override
    public void onDetached() {
        CallEvent event = new CallEvent(call, CallEventType.PEER_UPDATED);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    public void setCall(CallSession call) {
        this.call = call;
        if (call != null) {
            call.setListener(this);
        }
    }

    public CallSession getCall() {
        return call;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public int getCallState() {
        return callState;
    }

    public enum CallEventType {MEET_STARTED, ENDED, CALL_STATE_CHANGED, PEER_UPDATED}

    public static class CallEvent {
        private CallEventType type;
        private Object data;
        private CallSession call;

        public CallEvent(CallSession call, CallEventType type) {
            this.call = call;
            this.type = type;
        }

        public Object getData() {
            return data;
        }

        public CallEventType getType() {
            return type;
        }

        public void setData(Object data) {
            this.data = data;
        }
    }


}
