/*
 * Implements the call behaviour shared by both call kinds, on top of a CallParticipants meeting
 * session. All checks go through meetSession, which endSession nulls, and after that the counts
 * read 0, isInCall is false, leave succeeds at once and hangup2 reports error 259. A single
 * main-thread Handler runs the ring timer. startSessionTimer arms it, and notifyMeetStarted,
 * hangup2 and endSession cancel it, so onTimeout fires only if none of those run within a minute.
 * The leaving flag is set by markLeaving and never cleared here, and it keeps isInCall false from
 * then on.
 */
package call;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.ui.meet.MeetManager;

import java.util.List;

import app.call.info.CallParticipants;
import app.core.UserItem;
import app.meet.impl.MeetUser;
import app.model.SessionRoster;
import app.ui.listener.ResultCallback;
import app.user.CallObject;
import callinfo.CallState;
import meeting.CallParticipant;

/**
 * What a call does the same way whether the peer is an app user or a phone: counting who has
 * joined, the no-answer timer, hanging up, and telling the listener about reconnects.
 */
public abstract class AbstractCallSession implements CallSession {
    /** How long an unanswered call rings before onTimeout. */
    private static final long RING_TIMEOUT_MS = 60 * 1000;

    protected CallParticipants meetSession;
    protected CallSessionListener listener;
    private boolean leaving;
    /**
     * The handler is bound to the main looper, so onTimeout runs on the main thread whichever
     * thread armed the timer.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    protected AbstractCallSession(CallParticipants meetSession) {
        this.meetSession = meetSession;
    }

    /** The meeting behind the call has ended. */
    public abstract void onMeetJoined();

    /** Nobody answered in time. */
    protected abstract void onTimeout();

    @Override
    public void setListener(CallSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public CallParticipants getMeetSession() {
        return meetSession;
    }

    @Override
    public CallState getChatSession() {
        return null;
    }

    public void sendDtmf(char code) {
        MeetManager.getInstance().sendDtmf(code);
    }

    public void cancelPending(ResultCallback<Void> callback) {
    }

    public boolean isInCall() {
        // All three conditions must hold: a session is held, no leave has started, and MeetManager
        // reports a meeting in progress.
        return meetSession != null && !leaving && MeetManager.isMeetInProgress();
    }

    public int getParticipantCount() {
        // This counts every participant whatever its state, so someone still ringing is included.
        List<CallParticipant> users = meetSession == null ? null : meetSession.getParticipants();
        return users == null ? 0 : users.size();
    }

    public int getJoinedCount() {
        int joined = 0;
        List<CallParticipant> users = meetSession == null ? null : meetSession.getParticipants();
        if (users != null) {
            for (CallParticipant user : users) {
                // Only JOINED participants are counted. For example, a caller who has joined plus
                // a peer who is still ringing gives 1.
                if (user.getState() == CallParticipant.ParticipantState.JOINED) joined++;
            }
        }
        return joined;
    }

    /** The first other person who has joined. */
    @Override
    public CallObject getActiveParticipant() {
        List<CallParticipant> users = meetSession == null ? null : meetSession.getParticipants();
        if (users != null) {
            for (CallParticipant user : users) {
                // Each participant is read as a MeetUser to get its roster. A null roster or this
                // user's own roster is passed over.
                SessionRoster roster = ((MeetUser) user).getParticipant();
                if (roster != null && !roster.equals(MeetManager.getInstance().getMyRoster()) && user.getState() == CallParticipant.ParticipantState.JOINED) {
                    return new UserItem(roster);
                }
            }
        }
        return null;
    }

    protected void startSessionTimer() {
        // If the timer is posted twice it fires twice, and a single removeCallbacks drops every
        // pending post.
        timer.postDelayed(timeout, RING_TIMEOUT_MS);
    }

    @Override
    public void leave(final ResultCallback<Void> callback) {
        if (meetSession == null) {
            if (callback != null) callback.onSuccess(null);
            return;
        }
        // The leaving flag is set before the asynchronous leave, so isInCall turns false right
        // away instead of on its reply.
        markLeaving();
        meetSession.leaveMeet(new ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) callback.onSuccess(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) callback.onError(errorCode, message);
            }
        });
    }

    /** The host of a call that nobody else is left in ends it; anyone else leaves it. */
    public void hangup2(ResultCallback<String> callback) {
        // The timer is cancelled first, so hanging up while ringing cannot also trigger onTimeout
        // later.
        timer.removeCallbacks(timeout);
        if (meetSession == null) {
            if (callback != null) callback.onError(259, "No call in progress");
            return;
        }
        // A host with a joined count of 1 ends the meeting for everyone. A host with a count of 2
        // or more, or any non-host, only leaves.
        if (MeetManager.getInstance().isHost() && getJoinedCount() < 2) {
            meetSession.endMeet(callback);
        } else {
            meetSession.leaveMeet(callback);
        }
    }

    /** After a peer left: hangs up when this user is alone in the call. */
    protected boolean checkAutoHangup() {
        if (isInCall() && getJoinedCount() < 2) {
            // No callback is passed, so nothing reports whether this automatic hang-up succeeded.
            hangup2(null);
            return true;
        }
        return false;
    }

    public void markLeaving() {
        leaving = true;
    }

    protected void notifyMeetStarted() {
        timer.removeCallbacks(timeout);
        if (listener != null) listener.onAttached(this);
    }

    public void onReconnectState(CallParticipants.ReconnectState state) {
        if (listener == null) return;
        // Any state other than RECONNECTING or RECONNECTED is reported as a failed reconnect.
        switch (state) {
            case RECONNECTING:
                listener.onReconnecting(this);
                break;
            case RECONNECTED:
                listener.onReconnected(this);
                break;
            default:
                listener.onReconnectFailed(this);
                break;
        }
    }

    /** A meeting event came: when the meeting is gone, the call is over. */
    protected void onMeetEvent(Object event) {
        // The event itself is not read. This fires on every event while the session is still held
        // and the meeting is gone, until endSession nulls the session.
        if (!MeetManager.isMeetInProgress() && meetSession != null) {
            onMeetJoined();
        }
    }

    protected void endSession() {
        timer.removeCallbacks(timeout);
        if (meetSession != null) {
            // The session is cleaned up before it is dropped. Nulling it turns every later call
            // into the no-session path.
            meetSession.cleanup();
            meetSession = null;
        }
    }
}
