/*
 * Wraps a PBX call in a call session that writes its outcome to a call log and can hand the
 * conversation over to a full meet. The constructor registers with the meet event bus, opens a
 * second meet-level client (meetSession2) and fetches the current meet's details, and the host
 * also starts the session timer. Event-bus handlers watch participants and audio. The move to a
 * meet runs through switchToMeet, invitePeerToMeet and releaseMeetSession, which share
 * meetSession2 and finally null it. Call-state changes in hangup2, checkAutoHangup and onTimeout
 * go to the log through the static updateCallLogStatus, and endSession clears the listener,
 * releases the client and unregisters from the bus.
 */
package app.call;

import app.core.TermsManager;
import app.core.UserItem;
import query.BinderQuery;
import app.meet3.BinderActionsFactory;
import app.meet3.ApiClient;
import app.meet3.BinderInteractorImpl;
import app.meet3.BoardApi;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.model.UserBinder;
import app.model.SessionRoster;
import app.model.UserCallLog;
import app.ui.listener.ResultCallback;

import android.os.Handler;
import android.text.TextUtils;

import telephony.CallLogMapper;
import callinfo.CallState;
import callinfo.PbxCallInfo;

import call.AbstractCallSession;
import call.CallSession;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import call.CallInfo;
import app.call.info.CallParticipants;

import app.user.CallObject;

import org.greenrobot.eventbus.Subscribe;

/**
 * Handles call related operations
 */
public class PbxCall extends AbstractCallSession {
    private static final String TAG = "b";
    /**
     * Created with no argument, so it is bound to the looper of the thread that constructs the
     * call; onTimeout posts its work to it.
     */
    private Handler handler = new Handler();
    /**
     * Receives session callbacks; set by setListener and cleared in endSession, so callbacks after
     * the session ends are dropped.
     */
    private CallSession.CallSessionListener listener2;
    private PbxCallInfo call;
    /**
     * Second meet client used for the hand-over; it becomes null once releaseMeetSession has run,
     * so each user checks for null first.
     */
    private ApiClient meetSession2;
    private final UserCallLog callLog;
    /**
     * Tracks bus registration so that endSession unregisters at most once.
     */
    private boolean registered;
    private boolean hungUp;

    public PbxCall(PbxCallInfo call, CallParticipants mediaSession) {
        super(mediaSession);
        this.call = call;
        this.callLog = CallLogMapper.toUserCallLog(call);

        // Registration must come before any of the @Subscribe handlers can receive events;
        // endSession undoes it.
        MeetEventBus.register(this);
        registered = true;

        meetSession2 = new BinderActionsFactory();
        meetSession2.addListener(null, null);

        String meetId = MeetManager.getInstance().getMeetFolderName();
        meetSession2.fetchDetails(meetId, null);
        // Only the host starts the session timer, whose expiry reaches onTimeout.
        if(MeetManager.getInstance().isHost()) {
            startSessionTimer();
        }
    }

    /**
     * Checks if a private chat with the peer exists, optionally opening one if not
     */
    public static void checkPrivateChatExisting2(final CallObject peer, final boolean allowOpen, final ResultListener<UserBinder> listener) {
        // A null peer is reported to the listener as error 404, and no search is made.
        if(peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if(listener != null) {
                listener.onError2(404, "invalid peer user");
            }
            return;
        }

        final BoardApi boardApi = new BinderInteractorImpl();
        final String currentUserID = MyProfileInteractorImpl.getInstance().getConfig().getUserId();

        final BinderQuery query = new BinderQuery();
        // For a UserItem peer one key is chosen, in this order: user id, then org-scoped unique
        // id, then email. The current user id is placed on the query only in the user-id case, and
        // a peer that is not a UserItem sets no criterion at all.
        List<String> userIDList = new ArrayList<>();
        if(!TextUtils.isEmpty(currentUserID)) {
            userIDList.add(currentUserID);
        }
        if(peer instanceof UserItem) {
            String userID = ((UserItem)peer).getUser().getUserId();
            if(!TextUtils.isEmpty(userID)) {
                userIDList.add(userID);
                query.setUserIds(userIDList);
            } else if(!TextUtils.isEmpty(peer.getUniqueId())) {
                Map<String, List<String>> orgIds = new HashMap<>();
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                // The unique id is keyed by the peer's org id, giving a map such as {orgId:
                // [uniqueId]}.
                orgIds.put(peer.getOrgId(), uniqueIds);
                Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);
                query.setOrgIds(orgIds);
            } else if(!TextUtils.isEmpty(peer.getEmail())) {
                List<String> emailAddresses = new ArrayList<>();
                emailAddresses.add(peer.getEmail());
                query.setEmails(emailAddresses);
            }
        }

        // A hit yields the first binder. No hit either opens a binder (when allowOpen is set) or
        // yields null. A failed search passes its error code and message through.
        boardApi.searchItems(query, new ResultListener<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> items) {
                if (items != null && !items.isEmpty()) {
                    UserBinder b = items.get(0);
                    if (listener != null) {
                        listener.onSuccess(b);
                    }
                } else if (allowOpen) {
                    boardApi.openItem(query, false, new ResultListener<UserBinder>() {
                        @Override
                        public void onSuccess(UserBinder binder) {
                            if (listener != null) {
                                listener.onSuccess(binder);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                            if (listener != null) {
                                // A failed open is logged and reported as a null success rather
                                // than as an error.
                                listener.onSuccess(null);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (listener != null) {
                    listener.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * Invites the peer user of the call to the meet.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if(call == null) {
            return;
        }
        String peerId = call.getPeerUserId();
        Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerId);
        // The invite needs both a peer id and a live meetSession2, so after releaseMeetSession
        // this method does nothing.
        if(!TextUtils.isEmpty(peerId) && meetSession2 != null) {
            meetSession2.createItem(null, Arrays.asList(peerId), null, null, null,
                    200, null, false, false, true, new ResultListener<Void>() {
                        @Override
                        public void onSuccess(Void in_param) {
                            Log.d(TAG, "invitePeerToMeet: onCompleted");
                        }
                        @Override
                        public void onError2(int errorCode, String in_errorMsg) {
                            Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, in_errorMsg);
                        }
                    });
        }
    }

    private void switchToMeet() {
        if(meetSession2 != null) {
            // add/update MXCallFlag
            final Map<String, String> map = new HashMap<>();
            // The flag value is stored as the string form of false.
            map.put("API_MXCallFlag", Boolean.FALSE.toString());

            meetSession2.saveMap(map, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "switchToMeet: completed");
                    // The client is released only after the save succeeds; on error it stays open.
                    releaseMeetSession();
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, errorMsg);
                }
            });
        }
    }

    private void switchCallToMeet() {
        Log.i(TAG, "switchCall: switching");
        // Nothing happens until the meet manager calls back. After that the flag save is issued,
        // the host invites the peer, and the client is released right away. A later success
        // callback from switchToMeet then finds meetSession2 null and does nothing.
        MeetManager.getInstance().setRecordingCallback(new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "switchCallToMeet: completed");
                switchToMeet();
                if(MeetManager.getInstance().isHost()) {
                    invitePeerToMeet();
                }
                releaseMeetSession();
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }
    
    private void releaseMeetSession() {
        if(meetSession2 != null) {
            meetSession2.disconnect();
            meetSession2 = null;
        }
    }

    @Override
    protected void notifyMeetStarted() {
        super.notifyMeetStarted();
        // The invite must come before the release, because invitePeerToMeet does nothing once
        // meetSession2 is null.
        if(MeetManager.getInstance().isHost()) {
            invitePeerToMeet();
        }
        releaseMeetSession();
    }

    /**
     * Hangs up the call
     */
    @Override
    public void hangup2(final ResultCallback<String> listener) {
        Log.i(TAG, "hangup() called with listener = {}", listener);
        // Without call info the method returns early and the listener is never called.
        if(call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }
        hungUp = true;

        CallState oldState = call.getState();
        Log.i(TAG, "hangup: old state={}", oldState);
        // The host updates the call log and then calls super.hangup2, which invokes the listener.
        if(MeetManager.getInstance().isHost()) {
            // A connected call is logged as ENDED and one still being set up as CANCELED. Any
            // other state writes no log entry.
            if(oldState == CallState.CONNECTED) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
            if(oldState == CallState.INITIALIZED || oldState == CallState.RINGING || oldState == CallState.CONNECTING) {
                updateCallLogStatus(call, CallState.CANCELED, null);
            }
            super.hangup2(listener);
        } else {
            // A non-host logs ENDED only when the call is connected and isInCall() is true, and it
            // never logs CANCELED.
            if(oldState == CallState.CONNECTED && isInCall()) {
                updateCallLogStatus(call, CallState.ENDED, null);
            }
            super.hangup2(listener);
        }
    }

    @Override
    public void cancelPending(ResultCallback<Void> listener) {
        // Do nothing
    }

    /**
     * Send the DTMF character
     */
    @Override
    public void sendDtmf(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        MeetManager.getInstance().sendDtmf(code);
    }

    /**
     * Get the call state
     */
    @Override
    public CallState getChatSession() {
        // Returns null when there is no call info.
        if(call != null) {
            return call.getState();
        }
        return null;
    }

    @Override
    public CallObject getActiveParticipant() {
        if(call != null) {
            // A new UserItem is built on each call, from the peer id only.
            return new UserItem(new app.model.UserProfile(call.getPeerUserId(), null));
        }
        return super.getActiveParticipant();
    }

    @Override
    public void setListener(CallSession.CallSessionListener listener) {
        this.listener2 = listener;
    }

    @Override
    public void markLeaving() {
        super.markLeaving();
        // Leaving starts the hand-over to a meet, which waits for the recording callback set in
        // switchCallToMeet.
        switchCallToMeet();
    }

    @Override
    protected void endSession() {
        super.endSession();
        // Clearing the listener stops further reconnect and join callbacks. The registered guard
        // makes a second endSession harmless.
        listener2 = null;
        releaseMeetSession();

        if(registered) {
            MeetEventBus.unregister(this);
            registered = false;
        }
    }

    @Override
    public void onReconnectState(CallParticipants.ReconnectState event) {
        super.onReconnectState(event);
        // Reconnect states reach the listener as follows: RECONNECTING as onEnded, failure or
        // timeout as onAttached, and RECONNECTED as onPaused. Other states are ignored.
        switch (event) {
            case RECONNECTING:
                if (listener2 != null) {
                    listener2.onEnded(this);
                }
                break;

            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT:
                if (listener2 != null) {
                    listener2.onAttached(this);
                }
                break;

            case RECONNECTED:
                if (listener2 != null) {
                    listener2.onPaused(this);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected boolean checkAutoHangup() {
        // The superclass decides whether auto hang-up applies. Only then, and only for a CONNECTED
        // call, ENDED is logged, and the superclass result is returned unchanged.
        boolean doCheck = super.checkAutoHangup();
        if (doCheck) {
            if (call != null) {
                CallState oldState = call.getState();
                Log.i(TAG, "onRosterLeft: old state={}", oldState);
                if(oldState == CallState.CONNECTED) {
                    updateCallLogStatus(call, CallState.ENDED, null);
                }
            }
        }
        return doCheck;
    }

    public PbxCallInfo getCallInfo() {
        return call;
    }

    @Override
    public CallInfo getMeetInfo() {
        if(meetSession != null) {
            return meetSession.getInfo();
        }
        return null;
    }

    @Override
    public void onMeetJoined() {
        Log.i(TAG, "onSessionEnded");
        if (listener2 != null) {
            listener2.onStarted(null);
        }
        // Joining the meet ends this call session right after the listener is told.
        endSession();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        onMeetEvent(event);
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadEvent event) {
        event.getType();
    }

    // scan the participants here for more than one participant arrived
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantEvent event) {
        switch (event.getType()) {
            case 1025:
                int num = getJoinedCount();
                // joinPending holds for a non-host roster entry whose invite still waits for a
                // reply. With 2 joined, the switch then happens only when this entry is pending
                // and getParticipantCount() returns more than 2.
                boolean joinPending = !event.roster.isHost() && event.roster.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
                // if the group is more than two members, switch to group meet
                if(num > 2 || (joinPending && getParticipantCount() > 2)) {
                    switchToMeet();
                    notifyMeetStarted();
                }
                break;

            case 1027:
                // The other handled type runs the auto-hang-up check, which may log ENDED.
                checkAutoHangup();
                break;
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.ValueEvent event) {
        // Two event types set or clear the legacy flag; any other type is ignored.
        switch (event.getType()) {
            case 1794:
                MeetManager.getInstance().setLegacyFlag(true);
                break;

            case 1795:
                MeetManager.getInstance().setLegacyFlag(false);
                break;
        }
    }

    public PbxCallInfo getCall() {
        return call;
    }

    /**
     * Follows the same null rules as updateCallLogStatus, but also passes the detail type and file
     * to the repository.
     */
    public static void updateCallLogWithDetails(PbxCallInfo call, final CallState newStatus, String detailType, String detailFile, ResultListener<Void> listener) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        UserCallLog callLog = null;
        // A new log is mapped from the call on each update. A null call or status is only logged,
        // and then the listener is never called.
        if (call != null) {
            callLog = CallLogMapper.toUserCallLog(call);
        }
        if(callLog == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        } else {
            TermsManager.getInstance().getTermsRepository().updateCallLogInSession(callLog, newStatus.getStatus(), detailType, detailFile, listener);
        }
    }

    public static void updateCallLogStatus(PbxCallInfo call, CallState newStatus, ResultListener<Void> listener) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        UserCallLog callLog = null;
        // A null call or a null status only writes a log line, and the listener is never called in
        // that case.
        if (call != null) {
            callLog = CallLogMapper.toUserCallLog(call);
        }
        if(callLog == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
        } else {
            TermsManager.getInstance().getTermsRepository().updateCallLog(callLog, newStatus.getStatus(), listener);
        }
    }

    @Override
    protected void onTimeout() {
        // Posting moves the check onto the handler's thread. The state is read when the runnable
        // runs, not when the timer fired.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // check if still in the call
                if(meetSession != null && call != null) {
                    Log.w(TAG, "startTimer: timeout, the call will be auto ended");
                    CallState state = call.getState();
                    // RINGING becomes NO_ANSWER and INITIALIZED becomes FAILED. Every other state,
                    // such as CONNECTED, is left as it is.
                    if (state == CallState.RINGING) {
                        updateCallLogStatus(call, CallState.NO_ANSWER, null);
                    } else if (state == CallState.INITIALIZED) {
                        updateCallLogStatus(call, CallState.FAILED, null);
                    } else {
                        Log.w(TAG, "startTimer: {} is ignoring", state);
                    }
                }
            }
        });
    }
}
