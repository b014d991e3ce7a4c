/*
 * Wraps a UserBinder's MeetSessionInfo as the CallParticipants handed back by joins and starts.
 * Every EventBus subscriber method turns a recognised numeric event type into one state value for
 * the matching listener, and ignores any other type. Leave and end go through MeetManager and
 * report the session key they captured. The participant list is read from MeetManager on each
 * call. Parceling writes just the meet's ID and object ID, and unparceling resolves them back
 * through the cache, so a session passed between components stays the same live instance while it
 * is still registered.
 */
package app.meet.impl;

import android.os.Parcel;
import android.os.Parcelable;

import call.CallInfo;
import meeting.CallParticipant;
import app.call.info.CallParticipants;
import app.sdk.BinderSdkApi.SyncState;
import app.user.CallObject;
import app.core.ErrorMapper;
import app.core.KeyValueCache;
import app.model.SessionRoster;
import app.model.UserBinder;
import org.greenrobot.eventbus.Subscribe;
import app.ui.listener.ContextAction;
import app.ui.listener.ResultCallback;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Live meet session. It registers with KeyValueCache under its session key and with MeetEventBus for
 * events, and forwards those events to optional listeners until cleanup undoes both.
 */
public class MeetSession implements CallParticipants {

    private static final String TAG = MeetSession.class.getSimpleName();
    private final CallInfo info;
    private boolean ended = false;
    private ContextAction<Integer> countListener;
    private ContextAction<SyncState> userStateListener;
    private ContextAction<List<CallObject>> participantsListener;

    private ContextAction<Void> endListener;
    private ContextAction<CallParticipants.VideoState> videoListener;
    private ContextAction<CallParticipants.VoipState> voipListener;
    private ContextAction<CallParticipants.ShareState> shareListener;
    private ContextAction<CallParticipants.ReconnectState> reconnectListener;
    private ContextAction<String> meetIdListener;
    private ContextAction<CallParticipant> participantJoinedListener;
    private ContextAction<CallParticipant> participantLeftListener;
    private ContextAction<CallParticipant> participantUpdatedListener;

    /**
     * The session is cached under its session key before it subscribes to events, and cleanup
     * reverses both steps.
     */
    public MeetSession(UserBinder binder) {
        this.info = new MeetSessionInfo(binder);
        KeyValueCache.getInstance().put(info.getSessionKey(), "MeetSession", this);
        MeetEventBus.register(this);
        ended = false;
    }

    /**
     * Returns the cached session for the binder's session key when one exists, or else a new
     * session, which registers itself. A null binder gives null.
     */
    private static MeetSession getOrCreate(UserBinder meet) {
        if (meet == null) return null;
        MeetSession session = (MeetSession) KeyValueCache.getInstance().get(meet.getMeetSessionKey(), "MeetSession");
        return session != null ? session : new MeetSession(meet);
    }

    /**
     * A null roster list gives null rather than an empty list. Every entry must be a
     * SessionRoster, because each one is cast before it is wrapped in a MeetUser.
     */
    private List<CallParticipant> toParticipants(List<ParticipantState> rosters) {
        List<CallParticipant> participants = null;
        if (rosters != null) {
            participants = new ArrayList<>();
            for (ParticipantState roster : rosters) {
                SessionRoster sessionRoster = (SessionRoster) roster;
                participants.add(new MeetUser(sessionRoster));
            }
        }

        return participants;
    }

    @Override
    public void leaveMeet(final ResultCallback<String> callback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", callback);
        // The key is read before the leave request, so the success callback reports the key of the
        // meet that was being left.
        final String sessionKey = MeetManager.getInstance().getSessionKey();
        MeetManager.getInstance().leaveMeet(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", sessionKey);
                if (callback != null) {
                    callback.onCompleted(sessionKey);
                }
            }

            @Override
            public void onFailed(ListItem item) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", item);
                if (callback != null) {
                    // Failure codes come from ErrorMapper.getErrorCategory on the failed item and
                    // are passed out without mapErrorCode. Either outcome is dropped when the
                    // callback is null.
                    int errCode = ErrorMapper.getErrorCategory(item);
                    String errMsg = ErrorMapper.getErrorMessage(errCode);
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void endMeet(final ResultCallback<String> callback) {
        Log.i(TAG, "endOrLeaveMeet() called with: apiCallback = {}", callback);
        final String sessionKey = MeetManager.getInstance().getSessionKey();
        // Same flow as leaveMeet, but it calls leaveOrEndMeet with true instead of
        // MeetManager.leaveMeet.
        MeetManager.getInstance().leaveOrEndMeet(true, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "endOrLeaveMeet: success with meetId = {}", sessionKey);
                if (callback != null) {
                    callback.onCompleted(sessionKey);
                }
            }

            @Override
            public void onFailed(ListItem item) {
                Log.e(TAG, "endOrLeaveMeet: onFailed() called with: error = {}", item);
                if (callback != null) {
                    int errCode = ErrorMapper.getErrorCategory(item);
                    String errMsg = ErrorMapper.getErrorMessage(errCode);
                    callback.onError(errCode, errMsg);
                }
            }
        });
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.ValueEvent event) {
        // Two event types map to VoIP_JOINED and VoIP_LEFT, and nothing is sent when voipListener
        // is unset.
        switch (event.getType()) {
            case 1794:
                if (voipListener != null) {
                    voipListener.onAction(CallParticipants.VoipState.VoIP_JOINED);
                }
                break;
            case 1795:
                if (voipListener != null) {
                    voipListener.onAction(CallParticipants.VoipState.VoIP_LEFT);
                }
        }
    }

    @Subscribe
    public void onRosterEvent(MeetEventBus.ParticipantEvent event) {
        // Each event builds a new MeetUser, so listeners get separate objects for the same
        // participant, though equals compares the wrapped rosters. The joined type reports only
        // rosters whose invite response is JOINED, while the update and leave types report every
        // roster.
        switch (event.getType()) {
            case 1025:
                SessionRoster addedUser = event.roster;
                if (addedUser.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
                    if (participantJoinedListener != null) {
                        participantJoinedListener.onAction(new MeetUser(addedUser));
                    }
                }
                break;
            case 1026:
                if (participantUpdatedListener != null) {
                    SessionRoster updatedUser = event.roster;
                    participantUpdatedListener.onAction(new MeetUser(updatedUser));
                }
                break;
            case 1027:
                if (participantLeftListener != null) {
                    SessionRoster removedUser = event.roster;
                    participantLeftListener.onAction(new MeetUser(removedUser));
                }
                break;
            case 1033:
                if (videoListener != null) {
                    // Only Boolean.TRUE in event.data gives VIDEO_STARTED. Null, FALSE or any
                    // other value gives VIDEO_STOPPED.
                    videoListener.onAction(Boolean.TRUE.equals(event.data) ?
                            CallParticipants.VideoState.VIDEO_STARTED : CallParticipants.VideoState.VIDEO_STOPPED);
                }
                break;
        }
    }

    @Subscribe
    public void onShareEvent(MeetEventBus.ShareControlEvent shareControlEvent) {
        switch (shareControlEvent.getType()) {
            case 519:
                if (shareListener != null) {
                    shareListener.onAction(CallParticipants.ShareState.SCREEN_SHARE_STARTED);
                }
                break;
            case 520:
                if (shareListener != null) {
                    shareListener.onAction(CallParticipants.ShareState.SCREEN_SHARE_STOPPED);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.LifecycleEvent event) {
        switch (event.getType()) {
            case 257:
                // The end listener is told first. cleanup then clears it and every other listener,
                // unsubscribes from the bus and removes the cache entry, so no later event reaches
                // this session.
                if (endListener != null) {
                    endListener.onAction(null);
                }
                cleanup();
                break;
            case 264:
                // Each of the four reconnect event types maps to one ReconnectState.
                if (reconnectListener != null) {
                    reconnectListener.onAction(CallParticipants.ReconnectState.RECONNECTED);
                }
                break;
            case 266:
                if (reconnectListener != null) {
                    reconnectListener.onAction(CallParticipants.ReconnectState.RECONNECT_TIMEOUT);
                }
                break;
            case 263:
                if (reconnectListener != null) {
                    reconnectListener.onAction(CallParticipants.ReconnectState.RECONNECT_FAILED);
                }
                break;
            case 265:
                if (reconnectListener != null) {
                    reconnectListener.onAction(CallParticipants.ReconnectState.RECONNECTING);
                }
                break;
        }
    }

    @Override
    public void cleanup() {
        setEndListener(null);
        setCountListener(null);
        setUserStateListener(null);
        setReconnectListener(null);
        setMeetIdListener(null);
        setShareListener(null);
        setVideoListener(null);
        setVoipListener(null);
        setParticipantsListener(null);

        setParticipantUpdatedListener(null);
        setParticipantJoinedListener(null);
        setParticipantLeftListener(null);
        MeetEventBus.unregister(this);
        KeyValueCache.getInstance().remove(info.getSessionKey(), "MeetSession");
        ended = true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The cast holds because the constructor always builds a MeetSessionInfo. Only the ID and
        // then the object ID are written, in the order CREATOR reads them.
        dest.writeString(((MeetSessionInfo) info).getMeet().getId());
        dest.writeString(((MeetSessionInfo) info).getMeet().getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a bare UserBinder with just the ID and object ID, then resolves it through
     * getOrCreate, which gives the cached live session when the key matches and a new registered
     * session otherwise.
     */
    public static final Parcelable.Creator<CallParticipants> CREATOR = new Parcelable.Creator<CallParticipants>() {
        @Override
        public CallParticipants createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(objectId);
            return MeetSession.getOrCreate(binder);
        }

        @Override
        public CallParticipants[] newArray(int size) {
            return new CallParticipants[size];
        }
    };

    public ContextAction<Integer> getCountListener() {
        return countListener;
    }

    public ContextAction<SyncState> getUserStateListener() {
        return userStateListener;
    }

    public ContextAction<List<CallObject>> getParticipantsListener() {
        return participantsListener;
    }

    public void setEndListener(ContextAction<Void> endListener) {
        this.endListener = endListener;
    }

    public void setVideoListener(ContextAction<CallParticipants.VideoState> videoListener) {
        this.videoListener = videoListener;
    }

    public void setVoipListener(ContextAction<CallParticipants.VoipState> voipListener) {
        this.voipListener = voipListener;
    }

    public void setCountListener(ContextAction<Integer> countListener) {
        this.countListener = countListener;
    }

    public void setUserStateListener(ContextAction<SyncState> userStateListener) {
        this.userStateListener = userStateListener;
    }

    public void setParticipantsListener(ContextAction<List<CallObject>> participantsListener) {
        this.participantsListener = participantsListener;
    }

    public void setParticipantJoinedListener(ContextAction<CallParticipant> participantJoinedListener) {
        this.participantJoinedListener = participantJoinedListener;
    }

    public void setParticipantLeftListener(ContextAction<CallParticipant> participantLeftListener) {
        this.participantLeftListener = participantLeftListener;
    }

    @Override
    public List<CallParticipant> getParticipants() {
        return toParticipants(MeetManager.getInstance().getRosters());
    }

    public void setParticipantUpdatedListener(ContextAction<CallParticipant> participantUpdatedListener) {
        this.participantUpdatedListener = participantUpdatedListener;
    }

    public void setReconnectListener(ContextAction<CallParticipants.ReconnectState> reconnectListener) {
        this.reconnectListener = reconnectListener;
    }

    public void setMeetIdListener(ContextAction<String> meetIdListener) {
        this.meetIdListener = meetIdListener;
    }

    public void setShareListener(ContextAction<CallParticipants.ShareState> shareListener) {
        this.shareListener = shareListener;
    }

    @Override
    public CallInfo getInfo() {
        return info;
    }

}
