/*
 * Parcelable handle on a call: the local user, the participant list, leaving the call, and adding
 * or removing listeners that receive state as a String. The nested enums name VoIP, reconnect,
 * video and screen-share transitions.
 */
package meeting;

import android.os.Parcelable;

import app.ui.listener.ResultCallback;

import java.util.List;

public interface CallParticipants extends Parcelable {

    enum VoipEvent {
        VoIP_JOINED,
        VoIP_LEFT
    }

    enum ReconnectEvent {
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED,
        RECONNECT_TIMEOUT
    }

    enum VideoEvent {
        VIDEO_STARTED,
        VIDEO_STOPPED
    }

    enum ScreenShareEvent {
        SCREEN_SHARE_STARTED,
        SCREEN_SHARE_STOPPED
    }

    CallInfo getLocalUser();

    List<CallParticipant> getParticipants();

    void leave();

    void addStateListener(ResultCallback<String> callback);

    void removeStateListener(ResultCallback<String> callback);
}
