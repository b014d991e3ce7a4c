/*
 * Handles the waiting-room roster query that MeetingBinderCallback starts, using the user's own
 * entry to choose the next step. With no entry, one is added from the profile name and email and
 * CreateWaitingRoomUserCallback finishes the flow. A pending entry opens the waiting room, a
 * blocked one shows an error dialog, and an approved one joins the meeting. If the query itself
 * fails, an entry is added anyway through the retry callback.
 */
package app.meeting;

import app.meet3.ApiClient;
import app.meet3.ResultListener;
import app.meeting.join.JoinMeetingData;
import app.model.SessionRoster;
import app.model.UserBinder;
import session.RosterStatus;
import app.util5.MeetUtil;
import meet.join2.MeetJoiner;

import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import java.util.List;

class WaitingRosterCallback implements ResultListener<List<SessionRoster>> {
    /**
     * Owning callback; its context is used for every dialog and screen started here and in both
     * follow-up callbacks.
     */
    final MeetingBinderCallback outer;
    final ApiClient apiClient;
    final UserBinder meetingBinder;
    final String name;
    final String email;
    final JoinMeetingData joinData;

    WaitingRosterCallback(MeetingBinderCallback meetingBinderCallback, ApiClient apiClient,  UserBinder meetingBinder, String name, String email, JoinMeetingData joinData) {
        this.outer = meetingBinderCallback;
        this.apiClient = apiClient;
        this.meetingBinder = meetingBinder;
        this.name = name;
        this.email = email;
        this.joinData = joinData;
    }

    @Override
    public void onSuccess(List<SessionRoster> rosters) {
        SessionRoster myRoster = MeetUtil.findPrimaryItem(rosters);
        Log.d("MeetingLinkUtils", "myRoster={}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);
        // The API client stays connected in this branch because the add-entry callback disconnects
        // it once the request completes.
        if (myRoster == null) {
            // Add roster
            apiClient.addEntry(meetingBinder.getBoard().getId(), name, email, new CreateWaitingRoomUserCallback(this));
        } else if (myRoster.getWaitingUserStatus() == RosterStatus.pending) {
            // Go waiting room
            MeetingLinkUtils.dismissLoading(outer.context);
            WaitingRoomActivity.start(outer.context, joinData, meetingBinder);
            apiClient.disconnect();
        } else if (myRoster.getWaitingUserStatus() == RosterStatus.blocked) {
            MeetingLinkUtils.dismissLoading(outer.context);
            MeetUtil.showErrorDialog(outer.context, null);
            apiClient.disconnect();
        } else if (myRoster.getWaitingUserStatus() == RosterStatus.approved) {
            MeetingLinkUtils.dismissLoading(outer.context);
            new MeetJoiner(outer.context, meetingBinder).join();
            apiClient.disconnect();
        }
    }

    @Override
    public void onError2(int errorCode, String message) {
        Log.w("MeetingLinkUtils", "fetchWaitingRoomUsers() onError, errorCode={}, message={}", errorCode, message);
        // The loading dialog is left open; the retry callback closes it on either outcome.
        apiClient.addEntry(meetingBinder.getBoard().getId(), name, email, new CreateWaitingRoomUserRetryCallback(this));
    }
}
