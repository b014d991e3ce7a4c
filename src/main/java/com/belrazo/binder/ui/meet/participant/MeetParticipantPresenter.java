/*
 * Shows the roster of a running meeting on a MeetParticipantView and turns the view's actions into
 * MeetManager calls. bindModel must run before attachView, because attachView uses the
 * teamRepository that bindModel creates. attachView then installs the repository listener, fetches
 * binder details and loads the roster, and inviteMembers adds RSVP states before the list reaches
 * the view. Mute, unmute, invite, remove and role changes go to MeetManager or its audio provider,
 * with progress shown and hidden around most calls. Event-bus subscribers forward meeting, audio
 * and recording events to the view, and batch callbacks maintain the teams list returned by
 * getInvitedMembers.
 */
package com.belrazo.binder.ui.meet.participant;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

import app.model.BinderEntity;
import app.model.Board;
import app.model.Group;
import app.model.GroupMembership;
import app.model.SessionRoster;

import app.res.StringRes;

import app.meet3.ApiClient;
import app.meet3.BinderActionsFactory;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import session.BinderDetails;

import util.StringUtils;

public class MeetParticipantPresenter implements ParticipantPresenter, ApiClient.BatchObserver {
    private static final String TAG = "u";
    /**
     * Null until attachView and again after detachView; every use below checks it, so results that
     * arrive while no view is attached are dropped.
     */
    private MeetParticipantView view;
    /**
     * Holds the roster whose isHost() is true, as found by refreshParticipants; unmuteSelf and
     * unmuteSelfFromMenu send it as the only entry of their request list, so it stays null until a
     * refresh has run.
     */
    private SessionRoster myParticipant = null;
    private SessionRoster hostParticipant = null;
    /**
     * Created in bindModel and disconnected and set to null in destroy; inviteMembers does nothing
     * while it is null.
     */
    private ApiClient teamRepository;
    /**
     * Replaced by subscribeTeams, grown by onBatchStart, shrunk by onBatchFailed, and handed out
     * as is by getInvitedMembers.
     */
    private List<GroupMembership> teams = new ArrayList<>();
    /**
     * Read once in bindModel; it decides both whether teams are re-subscribed on online changes
     * and whether this presenter observes batches, so when false teams stays empty.
     */
    private boolean subscribeTeamsEnabled = false;

    /**
     * Scans the current rosters, and a later match overwrites an earlier one for each field. The
     * list then passes through inviteMembers, which writes RSVP states into the same roster
     * objects, before the view gets it. If teamRepository is null, inviteMembers never calls back
     * and the view is not updated.
     */
    private void refreshParticipants() {
        List<ParticipantState> participants = MeetManager.getInstance().getRosters();
        for (ParticipantState participant : participants) {
            if (((SessionRoster) participant).isHost2()) {
                hostParticipant = (SessionRoster) participant;
            }
            if (participant.isHost()) {
                myParticipant = (SessionRoster) participant;
            }
        }
        // onError2 stays empty because inviteMembers only ever calls onSuccess, even when the
        // status lookup fails.
        inviteMembers(participants, new ResultListener<List<ParticipantState>>() {
            @Override
            public void onSuccess(List<ParticipantState> data) {
                if (view != null) {
                    view.setListItems(participants);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
            }
        });
    }

    /**
     * Teams is emptied at once and replaced by the repository's list only when the reply comes, so
     * getInvitedMembers returns an empty list in between, and it stays empty if the request fails.
     */
    private void subscribeTeams() {
        teams.clear();
        teamRepository.listDrafts(new ResultListener<List<GroupMembership>>() {
            @Override
            public void onSuccess(List<GroupMembership> list) {
                Log.d(TAG, "subscribeTeams teams = {}", list);
                teams = list;
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {

            }
        });
    }

    /**
     * With an audio provider this disconnects it with no callback and no progress indicator;
     * otherwise it sends a mute request for myParticipant through mutePeers2 and keeps progress
     * visible until the reply.
     */
    @Override
    public void unmuteSelf() {
        if (MeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "muteMyself: send mute request to mms.");
            MeetManager.getInstance().getAudioProvider().disconnect(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<ParticipantState> muteRoster = new ArrayList<>();
            muteRoster.add(myParticipant);
            MeetManager.getInstance().mutePeers2(muteRoster, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(ListItem listItem) {
                    if (view != null) {
                        view.hideProgress();
                        view.showErrorToast(StringRes.audio_request_failed);
                    }
                }
            });
        }
    }

    /**
     * Progress is shown before the branch, so both paths hide it on success and failure; only the
     * unmutePeers2 path also shows the failure toast.
     */
    @Override
    public void unmuteSelfFromMenu() {
        if (view != null) {
            view.showProgress();
        }
        if (MeetManager.getInstance().getAudioProvider() != null) {
            Log.i(TAG, "unmuteMyself: send unmute request to mms.");
            MeetManager.getInstance().getAudioProvider().connect(new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(ListItem listItem) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }
            List<ParticipantState> unmuteRoster = new ArrayList<>();
            unmuteRoster.add(myParticipant);
            MeetManager.getInstance().unmutePeers2(unmuteRoster, new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(ListItem listItem) {
                    if (view != null) {
                        view.hideProgress();
                        view.showErrorToast(StringRes.audio_request_failed);
                    }
                }
            });
        }
    }

    /**
     * Sends one invite built from a single identifier. A person is chosen by the first non-empty
     * field in the order email, phone, uid, display name, and a team by its group id. For example,
     * empty email and phone "555" put one entry in phones and leave the other four lists empty. A
     * failure is only logged.
     */
    @Override
    public void reinviteParticipant(SessionRoster participant) {
        if (participant == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }
        String email = participant.getEmail();
        String displayName = participant.getDisplayName();
        String uid = participant.getUniqueId2();
        String phone = participant.getPhoneNumber();
        List<String> members = new ArrayList<String>();
        List<String> displayNames = new ArrayList<String>();
        List<String> groupIds = new ArrayList<String>();
        List<String> uids = new ArrayList<String>();
        List<String> phones = new ArrayList<String>();
        if (!participant.isTeam()) {
            if (!StringUtils.isEmpty(email)) {
                members.add(email);
            } else if (!StringUtils.isEmpty(phone)) {
                phones.add(phone);
            } else if (!StringUtils.isEmpty(uid)) {
                uids.add(uid);
            } else if (!StringUtils.isEmpty(displayName)) {
                displayNames.add(displayName);
            }
        } else {
            Group team = participant.getTeam();
            if (team != null && !StringUtils.isEmpty(team.getGroupId())) {
                groupIds.add(team.getGroupId());
            }
        }
        // Each branch above adds at most one entry, so at most one list is non-empty here; when
        // all are empty no request is made.
        if (members.size() > 0 || groupIds.size() > 0 || displayNames.size() > 0 || uids.size() > 0 || phones.size() > 0) {
            // The argument order is phones, members, displayNames, uids, groupIds, which differs
            // from the order the lists were declared in.
            MeetManager.getInstance().inviteToMeet2(phones, members, displayNames, uids, groupIds, null, null, new Callback<Void>() {
                @Override
                public void onSuccess(Void ret) {
                    if (view != null) {
                        view.showInviteSuccess();
                    }
                }

                @Override
                public void onError(ListItem error) {
                    Log.e(TAG, "invite(), errorCode={}, message={}", error.getIndex(), error.getLabel());
                }
            });
        } else {
            Log.w(TAG, "reInvite(), invalid parameters!");
        }
    }


    @Override
    public void bindModel(Void savedInstanceState) {
        MeetEventBus.register(this);
        subscribeTeamsEnabled = MyProfileInteractorImpl.getInstance().getConfig().getUnreadCount();
        teamRepository = new BinderActionsFactory();
    }

    @Override
    public void attachView(MeetParticipantView view) {
        this.view = view;
        // An online change re-subscribes teams when enabled, and a sync start reloads the roster;
        // the other callbacks are left empty.
        teamRepository.setEventListener(new ApiClient.FullListenerAdapter() {
            @Override
            public void onOnlineChanged(boolean success) {
                if (subscribeTeamsEnabled) {
                    subscribeTeams();
                }
            }

            @Override
            public void onSyncStarted() {
                Log.d(TAG, "onBinderRSVPUpdated");
                refreshParticipants();
            }

            @Override
            public void onItemsLoaded(List<GroupMembership> list) {
            }

            @Override
            public void onItemsUpdated(List<GroupMembership> list) {
            }

            @Override
            public void onItemsRemoved(List<GroupMembership> list) {
            }

            @Override
            public void onReset() {
            }
        });
        if (subscribeTeamsEnabled) {
            teamRepository.setBatchObserver(this);
        }
        BinderEntity binderEntity = MeetManager.getInstance().getBinderObject();
        if (binderEntity != null) {
            // Both outcomes of the details fetch are ignored here; a missing binder is only
            // logged.
            teamRepository.fetchDetails(binderEntity.getId(), new ResultListener<BinderDetails>() {
                @Override
                public void onSuccess(BinderDetails response) {

                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
        // Runs after the listener is set, so the first load and any later sync-driven reloads use
        // the same path.
        refreshParticipants();
    }

    /**
     * The participant must not be null, since isHost() is called on it. A roster with isHost()
     * true is muted by disconnecting the audio provider when one exists, and the method returns
     * early. Every other case goes to mutePeers2, and only that path shows the failure toast.
     */
    @Override
    public void muteParticipant(SessionRoster participant) {
        if (view != null) {
            view.showProgress();
        }
        if (participant.isHost()) {
            if (MeetManager.getInstance().getAudioProvider() != null) {
                Log.i(TAG, "mute: sent mute request to mms.");
                MeetManager.getInstance().getAudioProvider().disconnect(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(ListItem listItem) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
                return;
            }
        }
        Log.i(TAG, "mute: sent mute request to biz.");
        List<ParticipantState> muteRoster = new ArrayList<>();
        muteRoster.add(participant);
        MeetManager.getInstance().mutePeers2(muteRoster, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(ListItem error) {
                if (view != null) {
                    view.hideProgress();
                    view.showErrorToast(StringRes.audio_request_failed);
                }
            }
        });
    }

    /**
     * Does nothing without an own roster or when mute-all is not allowed; unlike the single mutes
     * it shows no progress, and reports success as a status text and failure as a toast.
     */
    @Override
    public void muteAll() {
        if (MeetManager.getInstance().getMyRoster() == null) {
            return;
        }
        if (MeetManager.getInstance().isMuteAllAllowed()) {
            MeetManager.getInstance().muteAll2(new Callback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    if (view != null) {
                        view.setRsvpStatus(StringRes.all_muted);
                    }
                }

                @Override
                public void onError(ListItem listItem) {
                    if (view != null) {
                        view.showErrorToast(StringRes.mute_all_failed);
                    }
                }
            });
        }
    }

    /**
     * Looks up an RSVP status map keyed by user id and writes each found value into that roster's
     * index. A status of 0 becomes 10 when the binder's user list has the same user with status 0.
     * Example: map {"u1":0} with u1 at status 0 in the binder gives index 10, {"u2":3} gives 3,
     * and an id missing from the map leaves the index unchanged. Every list entry must be a
     * SessionRoster.
     */
    @Override
    public void inviteMembers(final List<ParticipantState> list, final ResultListener<List<ParticipantState>> resultListener) {
        List<String> userIds = new ArrayList<String>();
        for (ParticipantState participantState : list) {
            String userId = ((SessionRoster) participantState).getUserId();
            userIds.add(userId);
        }
        if (teamRepository != null) {
            Board binder = MeetManager.getInstance().getBinderObject();
            // Without a binder the list is returned unchanged at once, with no status lookup.
            if (binder == null) {
                if (resultListener != null) {
                    resultListener.onSuccess(list);
                }
                return;
            }
            final List<GroupMembership> users = binder.getUsers(true);
            teamRepository.listByFilter(binder.getUserBoard(), userIds, false, new ResultListener<Map<String, Integer>>() {
                @Override
                public void onSuccess(Map<String, Integer> map) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", map);
                    for (ParticipantState participantState : list) {
                        SessionRoster session = (SessionRoster) participantState;
                        String userId = session.getUserId();
                        Integer rsvpStatus = map.get(userId);
                        if (rsvpStatus != null) {
                            session.setIndex(rsvpStatus);
                            if (rsvpStatus == 0) {
                                if (users != null) {
                                    for (GroupMembership membership : users) {
                                        // TextUtils.equals treats two nulls as equal, so a roster
                                        // and a membership both lacking a user id also match.
                                        if (TextUtils.equals(membership.getUserId(), userId) && membership.getStatus() == 0) {
                                            Log.d(TAG, "retrieveMembersRSVPStatus: {} RSVP_ACCEPTED", session.getEmail());
                                            session.setIndex(10);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Success hands back the same list instance that was passed in, now carrying
                    // the updated indexes.
                    if (resultListener != null) {
                        resultListener.onSuccess(list);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, errorMsg);
                    // On failure the caller still receives the list, with no statuses changed, so
                    // the view is filled either way.
                    if (resultListener != null) {
                        resultListener.onSuccess(list);
                    }
                }
            });
        }
    }

    /**
     * Event types other than the two cases are ignored; the payload is cast without a check, so
     * each type must carry the list type its case expects.
     */
    @Subscribe
    public void onAudioEvent(MeetEventBus.ValueEvent event) {
        switch (event.getType()) {
            case 1797:
                if (view != null) {
                    view.onAudioStateChanged((List<AudioSession.ParticipantQuality>) event.value);
                }
                break;
            case 1802:
                List<ParticipantState> users = (List<ParticipantState>) event.value;
                if (view != null) {
                    view.onAudioUsersChanged(users);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantEvent event) {
        switch (event.getType()) {
            case 1025:
                if (view != null) {
                    view.onParticipantAdded(event.roster);
                }
                break;
            case 1026:
                if (view != null) {
                    view.onParticipantUpdated(event.roster);
                }
                break;
            case 1027:
                if (view != null) {
                    view.onParticipantRemoved(event.roster);
                }
                break;
            // These two event types both cause a full list refresh instead of a per-roster change.
            case 1028:
            case 1034:
                if (view != null) {
                    view.refreshList();
                }
                break;
        }
    }

    /**
     * Unlike muteParticipant there is no audio-provider branch, and a failure only hides progress
     * without a toast.
     */
    @Override
    public void unmuteParticipant(SessionRoster participant) {
        List<ParticipantState> unmuteRoster = new ArrayList<>();
        unmuteRoster.add(participant);

        if (view != null) {
            view.showProgress();
        }
        MeetManager.getInstance().unmutePeers2(unmuteRoster, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(ListItem listItem) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Clearing teamRepository makes any later inviteMembers call do nothing; detachView alone
     * leaves both the bus registration and the repository in place.
     */
    @Override
    public void destroy() {
        MeetEventBus.unregister(this);
        if (teamRepository != null) {
            teamRepository.disconnect();
            teamRepository = null;
        }
    }

    @Override
    public void leaveVoip() {
        if (view != null) {
            view.showProgress();
        }
        MeetManager.getInstance().leaveAudio(new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(ListItem listItem) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * The Boolean payload is unboxed into the view's boolean parameter, so a null value would
     * throw a NullPointerException.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualEvent event) {
        switch (event.getType()) {
            case 267:
                if (view != null) {
                    view.onRecordingStateChanged((Boolean) event.data);
                }
                break;
        }
    }

    @Override
    public void removeParticipant(SessionRoster participant) {
        // The result is only logged; the roster's row goes when the meeting reports it left.
        MeetManager.getInstance().removeRoster(participant, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Reports MeetManager's meeting state, not whether a view is attached.
     */
    @Override
    public boolean isActive() {
        return MeetManager.getInstance().isMeetInProgress();
    }

    /**
     * Forwarded with no callback, so the view gets no progress indicator or error for this change;
     * makePresenter works the same way.
     */
    @Override
    public void makeHost(SessionRoster participant) {
        MeetManager.getInstance().setHostTo2(participant);
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * addAll can add entries that are already present, while onBatchFailed's removeAll removes
     * every entry equal to one in the failed batch.
     */
    @Override
    public void onBatchStart(List<GroupMembership> list) {
        teams.addAll(list);
    }

    @Override
    public void onBatchFailed(List<GroupMembership> list) {
        teams.removeAll(list);
    }

    @Override
    public void onBatchWarning(List<GroupMembership> list) {

    }

    @Override
    public void makePresenter(SessionRoster participant) {
        MeetManager.getInstance().setPresenterTo2(participant);
    }

    /**
     * Returns the live list, so callers see later batch changes, but a reference taken before
     * subscribeTeams replaces the list stays on the old one.
     */
    @Override
    public List<GroupMembership> getInvitedMembers() {
        return teams;
    }
}
