/*
 * Handles the result of an earlier step in an anonymous join. On success it builds a session
 * config from the stored session id, username, email and token and asks SessionManager to join,
 * handing the outcome to SessionJoinCallback. On error it passes the code and message to the join
 * listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.util.Log;

import app.meet.SessionManager;
import app.meet.SessionTypes;
import app.meet3.ResultListener;
import session.ServiceLocator;

/**
 * Fields are package-visible because SessionJoinCallback reads meetManager, sessionId and
 * joinListener from this object after the join completes.
 */
class AnonymousJoinCallback implements ResultListener<Void> {
    final String username;
    final MeetManager meetManager;
    final String email;
    final String token;
    final MeetManager.JoinListener joinListener;
    final String sessionId;

    AnonymousJoinCallback(MeetManager meetManager, String sessionId, String username, String email, String token, MeetManager.JoinListener joinListener) {
        this.meetManager = meetManager;
        this.sessionId = sessionId;
        this.username = username;
        this.email = email;
        this.token = token;
        this.joinListener = joinListener;
    }

    @Override
    public void onSuccess(Void v) {
        SessionTypes.SessionConfig sessionConfig = new SessionTypes.SessionConfig();
        sessionConfig.sessionId = this.sessionId;
        sessionConfig.username = this.username;
        sessionConfig.email = this.email;
        sessionConfig.token = this.token;
        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");
        // The join uses the application and component listener held by meetManager, and passing
        // this object lets SessionJoinCallback reach that same manager and listener.
        SessionManager.getInstance().joinSession(this.meetManager.mApplication, null, ServiceLocator.getInstance(), sessionConfig, this.meetManager.mComponentListener, new SessionJoinCallback(this));
    }

    @Override
    public void onError2(int errorCode, String errorMessage) {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}",
                errorCode, errorMessage);
        // With a null listener the error is only logged.
        if (this.joinListener != null) {
            this.joinListener.onError(errorCode, errorMessage);
        }
    }
}
