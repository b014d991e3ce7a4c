package app.call.info;

import android.os.Parcelable;

import java.util.List;

import app.ui.listener.ResultCallback;
import call.CallInfo;
import meeting.CallParticipant;

/**
 * A joined meeting seen from a call: its people, its info, and leaving or ending it. The state
 * enums name what its listeners are told.
 */
public interface CallParticipants extends Parcelable {

    enum VoipState {
        VoIP_JOINED,
        VoIP_LEFT
    }

    enum ReconnectState {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    enum VideoState {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum ShareState {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    CallInfo getInfo();

    List<CallParticipant> getParticipants();

    void leaveMeet(ResultCallback<String> callback);

    void endMeet(ResultCallback<String> callback);

    void cleanup();
}
