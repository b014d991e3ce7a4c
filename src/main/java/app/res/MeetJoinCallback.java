/*
 * Passes the result of a password join to the meet helpers: success opens the call screen through
 * handleJoinMeetSuccess, and failures are translated by handleJoinMeetFailed before they reach the
 * caller's callback.
 */
package app.res;

import app.call.info.CallParticipants;
import app.ui.listener.ResultCallback;

class MeetJoinCallback implements ResultCallback<CallParticipants> {

    final ResultCallback callback;

    MeetJoinCallback(final ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(CallParticipants messages) {
        MepClientInternal.handleJoinMeetSuccess(messages, callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        MepClientInternal.handleJoinMeetFailed(errorCode, errorMsg, callback);
    }
}
