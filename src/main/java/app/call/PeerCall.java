/*
 * Runs a one-to-one call on top of a meeting session. It picks the remote peer, follows
 * membership, presence and invite-response changes, and moves a CallState value through
 * connecting, connected, declined, canceled, no-answer and ended, reporting each change to the
 * inherited listener. The constructor registers on the meet event bus and wires a
 * BinderActionsFactory client; its listener callbacks and the bus subscriptions feed
 * checkPeerJoined, checkRsvpStatus and handleUserDeclined. When the host leaves an unscheduled
 * call, sendBinderInvitation and then sendMeetInvitation invite the peer onward. When a third
 * participant appears, switchToMeet saves a flag and the client is released. callState and
 * meetClient are shared across all callbacks, and endSession clears both and unregisters from the
 * bus.
 */
package app.call;

import android.os.Handler;
import android.text.TextUtils;

import app.core.UserItem;
import app.meet.config.MeetFeatureConfig;
import app.meet.impl.MeetSessionInfo;
import app.meet.impl.MeetUser;
import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.ui.listener.ResultCallback;
import app.util4.TextValidator;

import callinfo.CallState;

import call.AbstractCallSession;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.util.Log;

import app.meetings.model.StickyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.GroupMembership;
import app.model.SessionRoster;
import app.model.UserBinder;
import app.model.UserProfile;

import app.user.CallObject;

import call.CallInfo;
import meeting.CallParticipant;
import app.call.info.CallParticipants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * listener and meetSession, used throughout, are not declared here and come from
 * AbstractCallSession.
 */
public class PeerCall extends AbstractCallSession {
    private static final String TAG4 = "a";

    /**
     * Stays null for the host until an event sets it, and starts as CONNECTING for a non-host.
     * endSession resets it to null, and onMeetJoined treats null like an active call.
     */
    private CallState callState;
    /**
     * May be replaced after an invitation by the first non-host entry of the recent RSVP list.
     */
    private CallObject peer;
    private final UserBinder binder;
    private final CallInfo session;
    /**
     * Set to null by releaseMeetClient; switchToMeet and releaseMeetClient check for that before
     * using it.
     */
    private ApiClient meetClient;
    /**
     * Guards endSession so the bus is unregistered at most once.
     */
    private boolean registered;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object; onTimeout
     * posts its work here.
     */
    private Handler handler = new Handler();

    /**
     * session must be a MeetSessionInfo, otherwise the cast below throws ClassCastException.
     */
    public PeerCall(CallObject peer, CallInfo session, CallParticipants meetSession) {
        super(meetSession);

        this.session = session;
        MeetEventBus.register(this);
        registered = true;
        this.binder = ((MeetSessionInfo)session).getMeet();

        // With no peer given, the first non-host board member becomes the peer; if every member is
        // a host or the list is null, peer stays null.
        if (peer == null) {
            List<GroupMembership> members = binder.getBoard().getMembers();
            if (members != null) {
                for (GroupMembership member : members) {
                    if (member.isHost()) continue;
                    peer = new UserItem(member);
                    break;
                }
            }
        }
        this.peer = peer;

        // The listener is attached before fetchProfile is called below.
        meetClient = new BinderActionsFactory();
        meetClient.addListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onItemsRemoved(List<GroupMembership> items) {
                // For the host, a member removal while fewer than two have joined and the call is
                // still live is treated as a decline.
                if (MeetManager.getInstance().isHost() && getJoinedCount() < 2 && isInCall()) {
                    handleUserDeclined();
                }
            }

            @Override
            public void onItemsLoaded(List<GroupMembership> members) {
                if (!MeetManager.getInstance().isHost()) {
                    return;
                }
                // Once two have joined, or the call is no longer live, invite state is ignored.
                if (getJoinedCount() >= 2 || !isInCall()) {
                    return;
                }

                // Only the first non-host member is examined, because of the break after it. For
                // members [host, A with state 20, B], A triggers the decline and B is never
                // checked.
                for (GroupMembership member : members) {
                    if (member.isHost()) continue;

                    // 20 = declined
                    if (member.getAosm() == 20) {
                        Log.d(TAG4, "Peer AOSM updated to DECLINED");
                        handleUserDeclined();
                    }
                    break;
                }
            }

            @Override
            public void onDisconnected() {
                // Re-checks presence and always asks for the list again. onOnlineChanged below
                // only asks when back online.
                checkPeerJoined();

                meetClient.listFavorites(null);
            }

            @Override
            public void onOnlineChanged(boolean isOnline) {
                checkPeerJoined();

                if (isOnline) {
                    meetClient.listFavorites(null);
                }
            }

            @Override
            public void onSyncStarted() {
                // Only the host queries, and only for the peer's user id; the peer must be a
                // UserItem for this cast to work.
                if (MeetManager.getInstance().isHost() && PeerCall.this.peer != null) {
                    String userId = ((UserItem) PeerCall.this.peer).getUser().getUserId();
                    Log.d(TAG4, "onBinderRSVPUpdated: userId={}", userId);
                    List<String> userIds = Arrays.asList(userId);
                    meetClient.listByFilter(binder, userIds, false, new ResultListener<Map<String, Integer>>() {
                        @Override
                        public void onSuccess(Map<String, Integer> inviteStates) {
                            Log.d(TAG4, "retrieveMembersRSVPStatus: {}", inviteStates);
                            // The result map is keyed by user id; a missing entry leads to no
                            // action.
                            Integer status = inviteStates.get(userId);
                            if (status != null) {
                                checkRsvpStatus(status);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG4, "retrieveMembersRSVPStatus: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }
            }


        }, null);
        meetClient.fetchProfile(binder, null);

        // The host relies on the session timer. A non-host starts in CONNECTING so that a roster
        // update (case 1026) can promote it to CONNECTED.
        if (MeetManager.getInstance().isHost()) {
            startSessionTimer();
        } else {
            callState = CallState.CONNECTING;
        }
    }

    /**
     * Looks only at the first non-null, non-host roster and returns after it, whether or not that
     * user has joined. The state can move to CONNECTED here but is never moved back.
     */
    private void checkPeerJoined() {
        CallParticipants meetSession = this.meetSession;
        if (meetSession == null) {
            Log.w(TAG4, "checkPeerJoined: no meet session");
            return;
        }

        List<CallParticipant> users = meetSession.getParticipants();
        if (users == null) {
            return;
        }

        for (CallParticipant item : users) {
            // Each participant must be a MeetUser for this cast.
            SessionRoster roster = ((MeetUser)item).getParticipant();
            if ((roster == null) || roster.isHost()) continue;

            boolean isVoipJoined = roster.isInVoipChannel();
            boolean isTelJoined = roster.isInTelephonySession();
            Log.i(TAG4, "checkPeerJoined: isVoipJoined={}, isTelJoined={}", isVoipJoined, isTelJoined);

            if (isVoipJoined || isTelJoined) {
                callState = CallState.CONNECTED;
                if (listener != null) {
                    listener.onStatusChanged(callState);
                }
            }
            return;
        }
    }

    private void checkRsvpStatus(int rsvpStatus) {
        Log.d(TAG4, "checkRSVPStatus: rsvpStatus={}", rsvpStatus);
        // 20 = declined
        if (rsvpStatus == 20) {
            handleUserDeclined();
        }
    }

    /**
     * Reports DECLINED before ending. For a host with files to save and the override enabled, it
     * posts a sticky event instead of hanging up. super.hangup2 is called directly because this
     * class's hangup2 would overwrite DECLINED with CANCELED when fewer than two have joined.
     */
    private void handleUserDeclined() {
        Log.d(TAG4, "handleUserDeclined: ");
        callState = CallState.DECLINED;
        if (listener != null) {
            listener.onStatusChanged(callState);
        }
        Log.i(TAG4, "onBinderMembersDeleted: declined by peer");
        if (MeetManager.getInstance().isHost() && MeetManager.getInstance().hasFilesToSave()
                && MeetFeatureConfig.isOverrideEnabled()) {
            StickyEvent event = StickyEvent.withCode(5001);
            EventBus.getDefault().post(event);
        } else {
            super.hangup2(null);
        }
    }

    /**
     * Identifies the peer by user id first, then email, then unique id. With no id and no email, a
     * peer in the caller's own org goes into myUniqueIds. Otherwise one map {org_id,
     * unique_ids:[uniqueId]} is added to orgMembers. A null peer fails the callback with code 2.
     */
    private void sendBinderInvitation(CallObject peer, final ResultCallback<Void> callback) {
        Log.d(TAG4, "sendBinderInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG4, "sendBinderInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }
        UserProfile user = ((UserItem) peer).getUser();
        List<Map<String, Object>> orgMembers = new ArrayList<>();
        List<String> myUniqueIds = new ArrayList<>();
        final List<String> users;
        final List<String> emails;
        if (!TextUtils.isEmpty(user.getUserId())) {
            users = new ArrayList<>();
            users.add(user.getUserId());
            emails = null;
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
            users = null;
        } else {
            users = emails = null;
            if (TextValidator.equalsNullSafe(MyProfileInteractorImpl.getInstance().getConfig().getOrgId(), peer.getOrgId())) {
                myUniqueIds.add(peer.getUniqueId());
            } else {
                Map<String, Object> members = new HashMap<>();
                members.put("org_id", peer.getOrgId());
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                members.put("unique_ids", uniqueIds);
                orgMembers.add(members);
            }
        }
        // Both success and error go on to sendMeetInvitation, so the meet invite is tried even
        // when this request fails, and only that step completes the callback.
        meetClient.createItem(emails, users, myUniqueIds, null, orgMembers, 200,
                null, true, false, true, new ResultListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Log.d(TAG4, "sendBinderInvitation: onCompleted");
                        // Runs alongside sendMeetInvitation, which still uses the method's peer
                        // argument rather than any peer replaced here.
                        meetClient.listRecent(new ResultListener<List<GroupMembership>>() {
                            @Override
                            public void onSuccess(List<GroupMembership> rsvps) {
                                // Reads the current peer when the response arrives. If it has a
                                // user id, nothing changes; otherwise the first non-host RSVP
                                // becomes the peer and the listener is told via onDetached.
                                UserProfile user = ((UserItem) PeerCall.this.peer).getUser();
                                if (rsvps == null || !TextUtils.isEmpty(user.getUserId())) {
                                    return;
                                }
                                for (GroupMembership rsvp : rsvps) {
                                    if (rsvp.isHost()) continue;
                                    PeerCall.this.peer = new UserItem(rsvp);
                                    if (listener != null) {
                                        listener.onDetached();
                                    }
                                    break;
                                }
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                            }
                        });
                        sendMeetInvitation(peer, callback);
                    }

                    @Override
                    public void onError2(int i, String s) {
                        Log.e(TAG4, "sendBinderInvitation: errorCode={}, message={}", i, s);
                        sendMeetInvitation(peer, callback);
                    }
                });
    }

    /**
     * Uses the same priority as sendBinderInvitation, but orgMembers here maps org id to a list of
     * unique ids instead of holding a list of maps.
     */
    private void sendMeetInvitation(CallObject peer, final ResultCallback<Void> callback) {
        Log.d(TAG4, "sendMeetInvitation: peer={}", peer);
        if (peer == null) {
            Log.w(TAG4, "sendMeetInvitation: no peer info");
            if (callback != null) {
                callback.onError(2, "invalid peer");
            }
            return;
        }
        UserProfile user = ((UserItem) peer).getUser();
        Map<String, List<String>> orgMembers = new HashMap<>();
        List<String> myUniqueIds = new ArrayList<>();
        final List<String> users;
        final List<String> emails;
        if (!TextUtils.isEmpty(user.getUserId())) {
            users = new ArrayList<>();
            users.add(user.getUserId());
            emails = null;
        } else if (!TextUtils.isEmpty(user.getEmail())) {
            emails = new ArrayList<>();
            emails.add(user.getEmail());
            users = null;
        } else {
            users = emails = null;
            if (TextValidator.equalsNullSafe(MyProfileInteractorImpl.getInstance().getConfig().getOrgId(), peer.getOrgId())) {
                myUniqueIds.add(peer.getUniqueId());
            } else {
                List<String> uniqueIds = new ArrayList<>();
                uniqueIds.add(peer.getUniqueId());
                orgMembers.put(peer.getOrgId(), uniqueIds);
            }
        }
        // Failures reach the callback as the list item's index and label; success completes it
        // with null.
        MeetManager.getInstance().inviteToMeet2(null, emails, users, myUniqueIds, null,
                orgMembers, null, new Callback<Void>() {
                    @Override
                    public void onError(ListItem listItem) {
                        Log.e(TAG4, "sendMeetInvitation: error={}", listItem);
                        if (callback != null) {
                            callback.onError(listItem.getIndex(), listItem.getLabel());
                        }
                    }

                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG4, "sendMeetInvitation: completed");
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                });
    }

    /**
     * The client is released only after the flag is saved; on error it stays connected.
     */
    private void switchToMeet() {
        if (meetClient != null) {
            Map<String, String> kvs = new HashMap<>();
            kvs.put("API_MXCallFlag", Boolean.FALSE.toString());
            meetClient.saveMap(kvs, new ResultListener<Void>() {
                @Override
                public void onSuccess(Void unused) {
                    Log.i(TAG4, "switchToMeet: completed");
                    releaseMeetClient();
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG4, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Safe to call repeatedly, because after the first call meetClient is null.
     */
    private void releaseMeetClient() {
        if (meetClient != null) {
            meetClient.disconnect();
            meetClient = null;
        }
    }

    @Override
    public void leave(final ResultCallback<Void> callback) {
        if (!MeetManager.getInstance().isHost()) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        if (binder == null || binder.getScheduledStartTime() != 0) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        sendBinderInvitation(peer, callback);
    }

    @Override
    public void hangup2(ResultCallback<String> callback) {
        // A host hanging up before a second person joined reports CANCELED, and the base hangup
        // then runs.
        if (MeetManager.getInstance().isHost() && getJoinedCount() < 2) {
            callState = CallState.CANCELED;
            if (listener != null) {
                listener.onStatusChanged(callState);
            }
        }

        super.hangup2(callback);
    }

    @Override
    public CallObject getActiveParticipant() {
        // Falls back to the stored peer when the base class has no active participant.
        CallObject participant = super.getActiveParticipant();
        if (participant == null) {
            participant = peer;
        }
        return participant;
    }

    @Override
    public void markLeaving() {
        // After the base bookkeeping, the call flag is saved as false.
        super.markLeaving();

        switchToMeet();
    }

    @Override
    protected void endSession() {
        // Base cleanup runs first; then state and the client are dropped and the bus is
        // unregistered.
        super.endSession();

        callState = null;
        releaseMeetClient();
        if (registered) {
            MeetEventBus.unregister(this);
            registered = false;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantEvent event) {
        switch (event.getType()) {
            // user roster enter
            case 1025: {
                // CONNECTING is reported only when a non-host other than the current user enters
                // with a JOINED response and exactly two have joined.
                int joinedUserCount = getJoinedCount();
                Log.d(TAG4, "Callback_onUserRosterEnter: joinedUserCount={}, roster={}", joinedUserCount, event.roster);
                if (listener != null) {
                    if (!event.roster.isHost() && (event.roster.getInviteResponse() == SessionRoster.InviteResponse.JOINED)
                            && joinedUserCount == 2
                            && !TextUtils.equals(event.roster.getUserId(), MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                        callState = CallState.CONNECTING;
                        listener.onStatusChanged(callState);
                    }
                }
                boolean hasWaitingUser =
                        !event.roster.isHost() && (event.roster.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE);
                // The call switches when more than two have joined, or when a non-host is waiting
                // and there are more than two participants. With joined 2, a waiting user and 3
                // participants it switches; with 2 participants it stops here.
                if (!((joinedUserCount > 2) || (hasWaitingUser && (getParticipantCount() > 2)))) {
                    break;
                }
                // 3=2+1, need switch to Meet
                switchToMeet();
                // The override of notifyMeetStarted below also releases the client.
                notifyMeetStarted();
                break;
            }
            case 1027: {
                checkAutoHangup();
                break;
            }
            // user roster updated
            case 1026: {
                // Only promotes CONNECTING to CONNECTED, and only for a non-host other than the
                // current user who is in VoIP or telephony; any other state is left alone.
                SessionRoster roster = event.roster;
                boolean isVoipJoined = roster.isInVoipChannel();
                boolean isTelJoined = roster.isInTelephonySession();
                if (listener != null && !roster.isHost()) {
                    if (callState == CallState.CONNECTING) {
                        if ((isVoipJoined || isTelJoined) && !TextUtils.equals(roster.getUserId(), MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                            Log.d(TAG4, "Callback_onUserRosterUpdated: isVoipJoined={}, isTelJoined={}, mCallState={}, roster={}",
                                    isVoipJoined, isTelJoined, callState, roster);
                            callState = CallState.CONNECTED;
                            listener.onStatusChanged(callState);
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void notifyMeetStarted() {
        // The base notification runs first, and then the client is disconnected.
        super.notifyMeetStarted();

        releaseMeetClient();
    }

    @Override
    public void onReconnectState(CallParticipants.ReconnectState state) {
        // After a reconnect, presence is checked again, since join events may have been missed
        // while disconnected.
        super.onReconnectState(state);

        if (state == CallParticipants.ReconnectState.RECONNECTED) {
            checkPeerJoined();
        }
    }

    @Override
    public void onMeetJoined() {
        // null, CONNECTED and CONNECTING become ENDED, while DECLINED, CANCELED and NO_ANSWER are
        // kept. NO_ANSWER is not reported again because onTimeout already reported it. endSession
        // then clears callState.
        Log.i(TAG4, "onSessionEnded: mCallState={}", this.callState);
        if (this.callState == null || this.callState == CallState.CONNECTED || this.callState == CallState.CONNECTING) {
            this.callState = CallState.ENDED;
        }

        if (listener != null) {
            if (callState != CallState.NO_ANSWER) {
                listener.onStatusChanged(callState);
            }
            listener.onStarted(this);
        }
        endSession();
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.LifecycleEvent event) {
        // Lifecycle events are passed on to the base class handler unchanged.
        onMeetEvent(event);
    }

    @Override
    public void sendDtmf(char dtmf) {
        // DTMF is not supported, and every call throws.
        throw new UnsupportedOperationException("Not support for Acme Audio");
    }

    @Override
    public CallState getChatSession() {
        // May return null before the first state change or after endSession.
        return callState;
    }

    @Override
    public CallInfo getMeetInfo() {
        return session;
    }

    @Override
    protected void onTimeout() {
        // The checks run later on the handler's thread and are evaluated then, not when the
        // timeout fired. PeerCall.super.hangup2 skips this class's override so NO_ANSWER is not
        // replaced with CANCELED.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getJoinedCount() < 2 && isInCall()) {
                    Log.i(TAG4, "onTimeOut: no answer");
                    callState = CallState.NO_ANSWER;
                    if (listener != null) {
                        listener.onStatusChanged(callState);
                    }
                    if (MeetManager.getInstance().isHost() && MeetManager.getInstance().hasFilesToSave()
                            && MeetFeatureConfig.isOverrideEnabled()) {
                        StickyEvent event = StickyEvent.withCode(5001);
                        EventBus.getDefault().post(event);
                    } else {
                        PeerCall.super.hangup2(null);
                    }
                }
            }
        });
    }
}
