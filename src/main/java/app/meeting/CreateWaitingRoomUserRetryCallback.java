/*
 * Handles the waiting-room entry that WaitingRosterCallback adds after its roster query fails. It
 * behaves like the callback used when no roster entry exists. Success closes the loading dialog
 * and opens the waiting room with the parent's join data and binder, while failure only closes the
 * dialog. Both paths disconnect the parent's API client.
 */
package app.meeting;

import app.meet3.ResultListener;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

class CreateWaitingRoomUserRetryCallback implements ResultListener<Void> {
    final WaitingRosterCallback parent;

    CreateWaitingRoomUserRetryCallback(WaitingRosterCallback waitingRosterCallback) {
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
