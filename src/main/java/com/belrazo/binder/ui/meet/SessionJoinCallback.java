/*
 * Completes an anonymous join once the meet SDK returns a session. On success it stores the
 * session, its id and the start time on the MeetManager and attaches the manager's presenter and
 * session listeners. It then either finishes the join or tells the listener to wait. On failure it
 * either dismisses the progress dialog in the users-limit case or reports the error.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.MeetSdk;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.List;

import app.meet.MeetSessionProvider;
import app.model.Board;
import app.model.SessionRoster;
import app.util4.UserCapUtil;

class SessionJoinCallback implements Callback<MeetSdk> {
    final AnonymousJoinCallback anonymousCallback;

    SessionJoinCallback(AnonymousJoinCallback anonymousJoinCallback) {
        this.anonymousCallback = anonymousJoinCallback;
    }

    @Override
    public void onCompleted(MeetSdk param) {
        Log.i("LiveMeetManager", "joinSessionAsAnonymousForApp successfully!");
        MeetManager.logSessionEvent("LiveMeetManager", "joinSessionAsAnonymousForApp() onCompleted");
        // All state is kept on the MeetManager reached through the anonymous callback. The cast
        // assumes the SDK object is a MeetSessionProvider.
        this.anonymousCallback.meetManager.mForeground.addListener(this.anonymousCallback.meetManager);
        this.anonymousCallback.meetManager.mSession = (MeetSessionProvider) param;
        this.anonymousCallback.meetManager.mSessionKey = this.anonymousCallback.meetManager.mSession.getSessionId();
        this.anonymousCallback.meetManager.mStartTime = System.currentTimeMillis();
        this.anonymousCallback.meetManager.mSession.setPresenterListener(this.anonymousCallback.meetManager.mPresenterListener);
        this.anonymousCallback.meetManager.mSession.setSessionListener(this.anonymousCallback.meetManager.mSessionListener);
        Board controlBinder = this.anonymousCallback.meetManager.mSession.getMeetSession();
        // Looks for any participant flagged as host; each non-null entry is cast to SessionRoster.
        List<ParticipantState> participants = this.anonymousCallback.meetManager.mSession.getParticipants();
        boolean exists = false;
        if (participants != null) {
            for (ParticipantState rosterInfo : participants) {
                if (rosterInfo != null && ((SessionRoster) rosterInfo).isHost2()) {
                    exists = true;
                    break;
                }
            }
        }
        // The join finishes unless the board is a personal room with no host present. For example,
        // a personal room whose participants are all non-hosts leads to onWaiting(WAITING). A null
        // board, a room that is not personal, or any host present makes it join chat, report the
        // session id and post the event.
        if (controlBinder == null || !controlBinder.isPersonalRoom() || exists) {
            this.anonymousCallback.meetManager.joinChat2();
            if (this.anonymousCallback.joinListener != null) {
                this.anonymousCallback.joinListener.onJoined(this.anonymousCallback.meetManager.mSession.getSessionId());
            }
            // Posts a DualEvent with code 259 whose first field is the session id this join was
            // asked for, not the id returned by the session.
            MeetEventBus.DualEvent dualEvent = new MeetEventBus.DualEvent(259);
            dualEvent.first = this.anonymousCallback.sessionId;
            MeetEventBus.post(dualEvent);
            return;
        }
        Log.i("LiveMeetManager", "joinMeetWithAccount: completed, it is personal room.");
        if (this.anonymousCallback.joinListener != null) {
            this.anonymousCallback.joinListener.onWaiting(MeetManager.JoinState.WAITING);
        }
    }

    @Override
    public void onFailed(ListItem param) {
        Log.e("LiveMeetManager", "joinSessionAsAnonymousForApp failed and error code is " + param.getIndex() + ", error message is " + param.getLabel());
        MeetManager.logSessionFormatted("LiveMeetManager", "joinSessionAsAnonymousForApp() onFailed, error={}", param);
        // When checkMeetUsersLimit returns true, the dialog is dismissed and the join listener is
        // not called.
        if (UserCapUtil.checkMeetUsersLimit(this.anonymousCallback.sessionId, param.getIndex())) {
            ProgressDialogManager.dismissDialog();
        } else if (this.anonymousCallback.joinListener != null) {
            this.anonymousCallback.joinListener.onError(param.getIndex(), param.getLabel());
        }
    }
}
