/*
 * Receives the result of creating a session for a meet that has not started and routes it like
 * MeetJoinCallback: success opens the call screen through handleJoinMeetSuccess, and errors go
 * through handleJoinMeetFailed.
 */
package app.res;

import app.call.info.CallParticipants;
import app.ui.listener.ResultCallback;

class MeetJoinFallbackCallback implements ResultCallback<CallParticipants> {

    final ResultCallback callback;

    MeetJoinFallbackCallback(final ResultCallback callback) {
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
