package app.meet.join;

import app.call.info.CallParticipants;
import app.ui.listener.ResultCallback;

/** Joins a meeting by its id under a name, or starts one, answering with the call's session. */
public interface MeetJoinerApi {
    void joinMeet(String meetId, String name, ResultCallback<CallParticipants> callback);

    void startMeetWithMeetId(String meetId, ResultCallback<CallParticipants> callback);
}
