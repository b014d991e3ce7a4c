package call;

import app.call.info.CallParticipants;
import app.ui.listener.ResultCallback;
import app.user.CallObject;
import callinfo.CallState;

/**
 * A one-to-one call carried by a meeting. Its listener hears of state changes and of the call's
 * life; a listener takes only the events it needs.
 */
public interface CallSession {

    interface CallSessionListener {
        default void onStatusChanged(CallState state) {
        }

        /** The call is over. */
        default void onStarted(CallSession call) {
        }

        /** The call became a meeting of more than two people. */
        default void onAttached(CallSession call) {
        }

        default void onEnded(CallSession call) {
        }

        default void onPaused(CallSession call) {
        }

        default void onDetached() {
        }

        default void onReconnecting(CallSession call) {
        }

        default void onReconnected(CallSession call) {
        }

        default void onReconnectFailed(CallSession call) {
        }
    }

    void setListener(CallSessionListener listener);

    void leave(ResultCallback<Void> callback);

    void hangup2(ResultCallback<String> callback);

    CallParticipants getMeetSession();

    CallInfo getMeetInfo();

    CallObject getActiveParticipant();

    CallState getChatSession();
}
