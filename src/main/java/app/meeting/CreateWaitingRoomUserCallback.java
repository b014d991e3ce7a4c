/*
 * Handles the result of adding the current user to a meeting's waiting room, reading the context,
 * join data and meeting binder from the WaitingRosterCallback that created it. Success closes the
 * loading dialog and opens the waiting room, while an error only closes the dialog. Both paths
 * disconnect the parent's API client, ending the exchange.
 */
package app.meeting;

import app.meet3.ResultListener;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

class CreateWaitingRoomUserCallback implements ResultListener<Void> {
    final WaitingRosterCallback parent;

    CreateWaitingRoomUserCallback(WaitingRosterCallback waitingRosterCallback) {
        this.parent = waitingRosterCallback;
    }

    @Override
    public void onSuccess(final Void aVoid) {
        Log.d("MeetingLinkUtils", "createWaitingRoomUser() onCompleted");
        MeetingLinkUtils.dismissLoading(parent.outer.context);
        // Go waiting room
        WaitingRoomActivity.start(parent.outer.context, parent.joinData, parent.meetingBinder);
        parent.apiClient.disconnect();
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.w("MeetingLinkUtils", "createWaitingRoomUser() onError, errorCode={}, message={}", errorCode, message);
        MeetingLinkUtils.dismissLoading(parent.outer.context);
        parent.apiClient.disconnect();
    }
}
