/*
 * Shows the meeting's participants in a grid and offers a context menu of role actions for each
 * participant. onCreate builds the presenter and looks up the session controller in KeyValueCache.
 * onViewCreated binds the subclass's adapter to the list and attaches the presenter, which then
 * pushes roster changes through the MeetParticipantView callbacks. A tap on a row opens its
 * context menu: populateContextMenu adds entries under group 13 with numeric ids, and
 * onContextItemSelected sends each id back to the presenter or to MeetEventBus. On teardown,
 * onDestroyView detaches the presenter and onDestroy releases the adapter and the presenter.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.common.ProgressDialogManager;
import androidx.fragment.app.DialogFragment;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.ui.base.BaseViewFragment;
import app.core.KeyValueCache;
import call.CallInfo;
import app.meet3.ResultListener;
import app.meet.config.MeetConfig;
import app.meet.config.MeetFeatureConfig;
import feature.FeatureToggles;
import app.util4.ImageRecycler;
import app.util4.UserCapUtil;
import app.kit.IntentActions;
import app.model.GroupMembership;
import app.model.SessionRoster;
import app.model.SessionRoster.InviteResponse;
import org.parceler.Parcels;
import app.res.FeatureFlags;
import app.res.StringRes;
import app.meet.impl.MeetUiCallbacks;
import app.meet.state.MeetSessionState;
import app.util5.MeetUtil;

public abstract class ParticipantListFragment extends BaseViewFragment implements MeetParticipantView,
        OnItemClickListener {
    private static final String TAG = ParticipantListFragment.class.getSimpleName();

    private List<SessionRoster> rosters = new ArrayList<>();
    /**
     * Found by android.R.id.list in onViewCreated, so it is null until the view exists.
     */
    protected AbsListView listView;

    private ParticipantAdapter adapter;

    private boolean loaded;

    private ParticipantPresenter presenter;
    protected MeetUiCallbacks meetSession;
    protected MeetSessionState meetSettings;
    /**
     * Dismissed when the view is torn down and, behind a feature flag, when a participant loses
     * the isHost2 role.
     */
    private DialogFragment dialogFragment;

    /**
     * True when at least one adapter row has joined and is in VoIP or telephony. It gates the
     * mute-all entry, and it is false when there is no adapter or no rows.
     */
    private boolean hasJoinedCallUser() {
        boolean ret = false;
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                SessionRoster roster = adapter.getItem(i);
                if (roster.getInviteResponse() == SessionRoster.InviteResponse.JOINED
                        && (roster.isInTelephonySession() || roster.isInVoipChannel())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Exceptions from dismiss are swallowed so that onDestroyView can go on. The field is cleared
     * only after a dismiss that succeeds.
     */
    private void dismissDialog() {
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
                dialogFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether any entry could apply to the target row, using both the local user's roster
     * and the target's. populateContextMenu shows nothing when this is false. It needs a
     * MeetManager instance, and it returns false when either roster is null. For example, a local
     * presenter in VoIP who looks at an online non-host row that is not a presenter gets
     * makePresenter true, so the result is true. A plain attendee who is in no audio and looks at
     * a non-host row gets every flag false.
     */
    public static boolean canShowMenuFor(SessionRoster roster) {
        boolean show = false;
        boolean mute = false;
        boolean makeHost = false;
        boolean muteAll = false;
        boolean unmute = false;
        boolean makePresenter = false;
        boolean reinvite = false;
        boolean dialIn = false;
        boolean leaveVoip = false;

        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
        if (roster == null || myRoster == null) {
            return false;
        }

        boolean isHost = myRoster.isHost2();
        boolean isPresenter = myRoster.isPresenter();
        boolean rosterIsHost = roster.isHost();
        boolean myVoipOrPstn = myRoster.isInVoipChannel() || myRoster.isInTelephonySession();

        // This holds for any local role: the row must have isHost set and the local user must be
        // in VoIP or telephony.
        leaveVoip = myVoipOrPstn && rosterIsHost;

        if (isHost || isPresenter) {
            makeHost = isHost && !roster.isHost2();
            makePresenter = !roster.isPresenter();
            muteAll = myRoster.isInVoipChannel() || myRoster.isInTelephonySession();
            // A row with isHost set is never offered a per-row mute here, and mute needs the local
            // user to be in audio.
            if (!rosterIsHost && muteAll) {
                if (roster.isInVoipChannel()) {
                    mute = !roster.isAudioMuted();
                } else if (roster.isInTelephonySession()) {
                    mute = !roster.isTelephoneMuted();
                }
            }
        }

        // Unmute and dial-in depend on the row's isHost flag and the local audio state, not on the
        // local role.
        unmute = rosterIsHost && myRoster.isInVoipChannel();
        dialIn = rosterIsHost && !myVoipOrPstn;

        if (roster.isOnlineStatus()) {
            show = makeHost || makePresenter
                    || mute
                    || leaveVoip // my VOIP user must be in call
                    || muteAll || unmute || dialIn;
        } else {
            // an offline roster can only be reinvited, apart from leaving VoIP
            reinvite = roster.getInviteResponse() == SessionRoster.InviteResponse.NO_RESPONSE
                    || roster.getInviteResponse() == SessionRoster.InviteResponse.LEFT
                    || roster.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
            show = leaveVoip || reinvite;
        }

        return show;
    }

    /**
     * When an external meet listener is configured, it receives the session key, the URL and a
     * Bundle with the roster's group id and unique id, and the presenter is not used. Only without
     * such a listener does the presenter reinvite.
     */
    private void inviteAgain(AdapterContextMenuInfo info) {
        MeetManager.logSessionEvent("User Action", "onInviteAgain of ParticipantFragment");
        SessionRoster roster = (SessionRoster) listView.getItemAtPosition(info.position);
        if (MeetConfig.getMeetListener() != null) {
            String meetId = MeetManager.getInstance().getSessionKey();
            String meetUrl = MeetManager.getInstance().getMeetUrl();
            String orgId = roster.getUserGroupId();
            String uniqueId = roster.getUniqueId2();
            Bundle inviteConfig = new Bundle();
            inviteConfig.putString("KEY_ORG_ID", orgId);
            inviteConfig.putString("KEY_UNIQUE_ID", uniqueId);
            MeetConfig.getMeetListener().onBundle(meetId, meetUrl, inviteConfig);
            Log.i(TAG,
                    "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}",
                    meetId, meetUrl, orgId, uniqueId);
            return;
        }
        if (presenter != null) {
            presenter.reinviteParticipant(roster);
        }
    }

    private void leaveVoip() {
        MeetManager.logSessionEvent("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    private void makeHost(AdapterContextMenuInfo info) {
        MeetManager.logSessionEvent("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster roster = (SessionRoster) listView.getItemAtPosition(info.position);
        if (roster != null) {
            presenter.makeHost(roster);
        }
    }

    private void makePresenter(AdapterContextMenuInfo info) {
        MeetManager.logSessionEvent("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster roster = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.makePresenter(roster);
        }
    }

    /**
     * A row without isHost is muted through the presenter.
     */
    private void muteParticipant(AdapterContextMenuInfo info) {
        MeetManager.logSessionEvent("User Action", "onMute of ParticipantFragment");
        SessionRoster roster = (SessionRoster) listView.getItemAtPosition(info.position);
        if (null != presenter) {
            // The host row's mute entry calls unmuteSelf, which despite its name mutes the local
            // user.
            if (roster.isHost()) {
                presenter.unmuteSelf();
            } else {
                presenter.muteParticipant(roster);
            }
        }
    }

    private void muteAll() {
        MeetManager.logSessionEvent("User Action",
                "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void removeParticipant(AdapterContextMenuInfo info) {
        SessionRoster roster = (SessionRoster) listView.getItemAtPosition(info.position);
        if (presenter != null) {
            presenter.removeParticipant(roster);
        }
    }

    /**
     * A row with isHost uses unmuteSelfFromMenu. Any other row is unmuted only when the local user
     * is isHost2 with host unmute enabled, or presenter with presenter unmute enabled; otherwise
     * the selection does nothing. For example, a presenter with presenter unmute disabled cannot
     * unmute another participant.
     */
    private void unmuteParticipant(AdapterContextMenuInfo info) {
        MeetManager.logSessionEvent("User Action", "onUnmute of ParticipantFragment");
        SessionRoster roster = (SessionRoster) listView.getItemAtPosition(info.position);
        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
        if (null != presenter) {
            if (roster.isHost()) {
                presenter.unmuteSelfFromMenu();
            } else if ((myRoster.isHost2() && MeetFeatureConfig.isHostUnmuteEnabled())
                    || (myRoster.isPresenter() && MeetFeatureConfig.isPresenterUnmuteEnabled())) {
                presenter.unmuteParticipant(roster);
            }
        }
    }

    @Override
    public void onAudioStateChanged(List<AudioSession.ParticipantQuality> qualities) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantRemoved(SessionRoster roster) {
        if (adapter != null) {
            adapter.remove(roster);
        }
    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            // Notification is switched off while sorting, so the list redraws once at the end.
            adapter.setNotifyOnChange(false);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A null roster is logged and ignored. The roster is added without checking for an existing
     * entry with the same ssrc, unlike onParticipantUpdated.
     */
    @Override
    public void onParticipantAdded(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }
        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            adapter.add2(roster);
            adapter.sort();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Item ids must match the switch in onContextItemSelected: 0 mute, 1 make presenter, 2 mute
     * all, 3 leave VoIP, 5 unmute, 6 reinvite, 7 make host, 8 remove, 9 call using VoIP, 10 call
     * using phone. The local role here comes from MeetManager.isHost and isPresenter, while
     * canShowMenuFor uses the roster's isHost2, so the two checks can disagree.
     */
    protected void populateContextMenu(ContextMenu menu, SessionRoster roster, int groupId) {
        if (null != roster && canShowMenuFor(roster)) {
            boolean isHost = false;
            boolean isPresenter = false;

            InviteResponse response = roster.getInviteResponse();
            // Reinvite needs an offline row whose invite state is no response, left or waiting,
            // invites that are enabled (or no session settings at all), and a roster index other
            // than 20.
            if (!roster.isOnlineStatus()
                    && (response == InviteResponse.NO_RESPONSE
                    || response == InviteResponse.LEFT
                    || response == InviteResponse.WAIT_FOR_RESPONSE)
                    && (meetSettings == null || meetSettings.isInviteEnabled())
                    && roster.getIndex() != 20) {
                menu.add(groupId, 6, 0, StringRes.reinvite);

            }

            isHost = MeetManager.getInstance().isHost();
            isPresenter = MeetManager.getInstance().isPresenter();
            if (isHost || isPresenter) {
                boolean has = hasJoinedCallUser();
                // An offline row gets at most the reinvite entry for a host or presenter.
                if (!roster.isOnlineStatus()) {
                    return;
                }
                if (isHost && !roster.isHost2() && FeatureToggles.getInstance().isEnabled(FeatureFlags.enableMakeHost)
                        && !roster.isPureTelephonyRoster()) {
                    menu.add(groupId, 7, 0, StringRes.makeHost);
                }
                // Pure telephony rows cannot be made host or presenter.
                if (!roster.isPresenter() && !roster.isPureTelephonyRoster()) {
                    menu.add(groupId, 1, 0, StringRes.makePresenter);
                }
                if (isHost && MeetManager.getInstance().getBinderObject().canRemoveMember()) {
                    menu.add(groupId, 8, 0, StringRes.removeParticipant);
                }

                boolean myVoipOrPstn = false;
                SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
                if (myRoster != null) {
                    myVoipOrPstn = myRoster.isInVoipChannel() || myRoster.isInTelephonySession();
                }

                // Mute is offered only when the local user is in audio and the row's own channel
                // is not muted. VoIP is checked before telephony, so only one mute entry is added.
                if (myVoipOrPstn && roster.isInVoipChannel() && !roster.isAudioMuted()) {
                    menu.add(groupId, 0, 0, StringRes.mute);
                } else if (myVoipOrPstn && roster.isInTelephonySession() && !roster.isTelephoneMuted()) {
                    menu.add(groupId, 0, 0, StringRes.mute);
                }

                // Mute all also needs someone who has joined the call audio.
                if (myVoipOrPstn && has) {
                    menu.add(groupId, 2, 0, StringRes.muteAll);
                }
                // For a row with isHost, its audio state decides the entries: in VoIP it gets
                // unmute if muted plus leave VoIP, in telephony it gets unmute if muted, and
                // otherwise it gets options to join.
                if (roster.isHost()) {
                    if (roster.isInVoipChannel()) {
                        if (roster.isAudioMuted()) {
                            menu.add(groupId, 5, 0, StringRes.unmute);
                        }
                        menu.add(groupId, 3, 0, StringRes.leaveVoip);
                    } else if (roster.isInTelephonySession()) {
                        if (roster.isTelephoneMuted()) {
                            menu.add(groupId, 5, 0, StringRes.unmute);
                        }
                    } else {
                        // Joining by phone needs telephony allowed in the config and also
                        // MeetManager.hasTelephony.
                        if (MeetFeatureConfig.isVoipAllowed()) {
                            menu.add(groupId, 9, 0, StringRes.callUsingVoip);
                        }
                        if (MeetFeatureConfig.isTelephonyAllowed()) {
                            if (MeetManager.getInstance().hasTelephony()) {
                                menu.add(groupId, 10, 0, StringRes.callUsingPhone);
                            }
                        }
                    }
                } else {
                    // For other rows, unmute needs the matching role's unmute feature and the
                    // local user in audio.
                    if ((isHost && MeetFeatureConfig.isHostUnmuteEnabled())
                            || (isPresenter && MeetFeatureConfig.isPresenterUnmuteEnabled())) {
                        if (myVoipOrPstn && roster.isInVoipChannel() && roster.isAudioMuted()) {
                            menu.add(groupId, 5, 0, StringRes.unmute);
                        } else if (myVoipOrPstn && roster.isInTelephonySession() && roster.isTelephoneMuted()) {
                            menu.add(groupId, 5, 0, StringRes.unmute);
                        }
                    }
                }
            } else {
                // A user who is neither host nor presenter sees entries only on rows with isHost.
                // For example, such a row in VoIP and unmuted gets mute (0) and leave VoIP (3),
                // while a muted one gets unmute only when ring calls are allowed.
                if (roster.isHost()) {
                    if (roster.isInVoipChannel()) {
                        if (roster.isAudioMuted()) {
                            if (MeetFeatureConfig.isMeetRingCallAllowed()) {
                                menu.add(groupId, 5, 0, StringRes.unmute);
                            }
                        } else {
                            menu.add(groupId, 0, 0, StringRes.mute);
                        }
                        menu.add(groupId, 3, 0, StringRes.leaveVoip);
                    } else if (roster.isInTelephonySession()) {
                        if (roster.isTelephoneMuted()) {
                            if (MeetFeatureConfig.isMeetRingCallAllowed()) {
                                menu.add(groupId, 5, 0, StringRes.unmute);
                            }
                        } else {
                            menu.add(groupId, 0, 0, StringRes.mute);
                        }
                    } else {
                        if (MeetFeatureConfig.isVoipAllowed()) {
                            menu.add(groupId, 9, 0, StringRes.callUsingVoip);
                        }
                        if (MeetFeatureConfig.isTelephonyAllowed()) {
                            if (MeetManager.getInstance().hasTelephony()) {
                                menu.add(groupId, 10, 0, StringRes.callUsingPhone);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * A null roster is logged and ignored. When the roster's ssrc is already in the adapter, the
     * incoming object does not replace the stored one and only a redraw happens. An unknown ssrc
     * is added and the list is re-sorted.
     */
    @Override
    public void onParticipantUpdated(final SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.dismissDialogOnHostRevoked)) {
            // Behind the feature flag, a roster that has isHost set but not isHost2 closes any
            // visible dialog.
            if (roster.isHost() && !roster.isHost2()) {
                if (dialogFragment != null && dialogFragment.isVisible()) {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }
            }
        }

        if (adapter != null) {
            adapter.setNotifyOnChange(false);
            SessionRoster oldRoster = adapter.findItemById(roster.getSsrc());
            if (oldRoster == null) {
                adapter.add2(roster);
                adapter.sort();
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Tries each route in order and stops at the first that applies. It returns early when the
     * member cap is reached, counting the binder's members minus one. Next it uses the session
     * controller's invite callback, then the global invite callback, and otherwise it broadcasts
     * an invite-people request.
     */
    protected void inviteMembers() {
        if (UserCapUtil.isMemberLimitReached(true,
                MeetManager.getInstance().getBinderObject().getMembers(true).size() - 1)) {
            return;
        }
        MeetManager.logSessionEvent("User Action", "Invite button clicked");
        String sessionKey = MeetManager.getInstance().getSessionKey();
        MeetUiCallbacks session = (MeetUiCallbacks) KeyValueCache.getInstance().get(sessionKey, "MeetSessionController");
        if (session != null && session.getInviteCallback() != null) {
            session.getInviteCallback().onInvite(null, null);
            return;
        }
        if (MeetManager.getInviteCallback() != null) {
            Log.i(TAG, "click invite: notify callback");
            // Asynchronous: the callback gets the call info on success or null on error, so it is
            // invoked in both cases.
            MeetManager.getInstance().requestCallInfo(new ResultListener<CallInfo>() {
                @Override
                public void onCompleted(CallInfo callInfo) {
                    MeetManager.getInviteCallback().onInvite(null, callInfo);
                }

                @Override
                public void onError(int errorCode, String message) {
                    MeetManager.getInviteCallback().onInvite(null, null);
                }
            });
            return;
        }
        List<GroupMembership> members = MeetManager.getInstance().getBinderObject().getMembers(true);
        List<GroupMembership> invitedTeams = new ArrayList<>();
        if (presenter != null) {
            invitedTeams = presenter.getInvitedMembers();
        }
        Bundle bundle = new Bundle();
        boolean privateMeetingEnabled = MeetUtil.isPrivateMeetingEnabled(MeetManager.getInstance().getBinderObject());
        List<ParticipantState> participants = MeetManager.getInstance().getParticipants();
        List<Parcelable> initialMembers = new ArrayList<>();
        // extra_invited_members is written only when there are participants. It lists every
        // participant that is not pure telephony, followed by the invited teams.
        if (participants != null && !participants.isEmpty()) {
            List<EntityVO> invitedMembers = new ArrayList<>();
            for (ParticipantState participant : participants) {
                if (participant instanceof SessionRoster) {
                    SessionRoster roster = (SessionRoster) participant;
                    if (!roster.isPureTelephonyRoster()) {
                        EntityVO vo = new UserObjectVO();
                        vo.setItemId(roster.getId());
                        vo.setObjectId(roster.getObjectId());
                        invitedMembers.add(vo);
                    }
                }
            }
            Iterator<GroupMembership> iterator = invitedTeams.iterator();
            while (iterator.hasNext()) {
                GroupMembership team = iterator.next();
                EntityVO vo = new UserObjectVO();
                vo.setItemId(team.getId());
                vo.setObjectId(team.getObjectId());
                invitedMembers.add(vo);
            }
            bundle.putParcelable("extra_invited_members", Parcels.wrap(invitedMembers));
        }
        // initial_members holds all binder members first and then the invited teams.
        for (GroupMembership member : members) {
            initialMembers.add(Parcels.wrap(BinderMemberVO.from(member)));
        }
        for (GroupMembership team : invitedTeams) {
            initialMembers.add(Parcels.wrap(UserTeamVO.from(team.getTally())));
        }
        bundle.putBoolean("invite_support_email", true);
        bundle.putBoolean("invite_enable_private_meeting", privateMeetingEnabled);
        bundle.putParcelableArrayList("initial_members", new ArrayList<>(initialMembers));
        Intent intent = new Intent(IntentActions.ACTION_INVITE_PEOPLE);
        intent.putExtra("invite_type", 5);
        intent.putExtras(bundle);
        // Sent through LocalBroadcastManager, so only receivers registered inside this app get the
        // intent.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 13 entries, the ones added by onCreateContextMenu, are handled here; others
        // and unknown ids go to the superclass.
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        }
        AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                makePresenter(menuInfo);
                return true;

            case 2:
                muteAll();
                return true;

            case 3:
                leaveVoip();
                return true;

            case 0:
                muteParticipant(menuInfo);
                return true;

            case 8:
                removeParticipant(menuInfo);
                return true;

            case 5:
                unmuteParticipant(menuInfo);
                return true;

            case 6:
                inviteAgain(menuInfo);
                return true;

            case 7:
                makeHost(menuInfo);
                return true;

            case 9:
                MeetManager.logSessionInfo("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                // Joining is not done here; an empty event with the given code is posted on
                // MeetEventBus.
                MeetEventBus.post(new MeetEventBus.EmptyEvent(4097));
                return true;

            case 10:
                MeetManager.logSessionInfo("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                MeetEventBus.post(new MeetEventBus.EmptyEvent(4098));
                return true;

            default:
                break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is built before the view exists, so onViewCreated can attach to it.
        presenter = new MeetParticipantPresenter();
        presenter.bindModel(null);
        meetSession = (MeetUiCallbacks) KeyValueCache.getInstance().get(
                MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        if (meetSession != null) {
            // When no controller is cached, meetSettings stays null, and populateContextMenu then
            // treats invites as enabled.
            meetSettings = meetSession.getDialog();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The cast holds because the menu comes from an AbsListView, which supplies
        // AdapterContextMenuInfo.
        AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
        SessionRoster item = (SessionRoster) listView.getItemAtPosition(info.position);
        populateContextMenu(menu, item, 13);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The roster is a grid of square tiles: three a row on a tablet, two on a phone.
        GridView grid = new GridView(getContext());
        // onViewCreated looks the list up by this id; a different id would leave listView null.
        grid.setId(android.R.id.list);
        grid.setNumColumns(AndroidUtils.isTabletLayout(getContext()) ? 3 : 2);
        return grid;
    }

    @Override
    public void onDestroy() {
        // The adapter and presenter are released here. After that, isHostOrPresenter returns false
        // and the adapter-guarded callbacks do nothing.
        ImageRecycler.recycleViews(adapter);
        adapter = null;
        loaded = false;
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // The view is detached from the presenter before it goes away, and any open dialog is
            // closed.
            presenter.detachView();
        }
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is made for each view. It is set on the list before the presenter
        // attaches, so callbacks that follow find it.
        adapter = createAdapter();
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void setListItems(List<ParticipantState> items) {
        // A null or empty list is ignored and the current rows stay. Otherwise the contents are
        // replaced and sorted with notification off, then notification is switched on and one
        // refresh is sent.
        if (items != null && !items.isEmpty()) {
            adapter.setEnabled(isHostOrPresenter());
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (ParticipantState item : items) {
                adapter.add2((SessionRoster) item);
            }
            adapter.sort();
            adapter.setNotifyOnChange(true);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRecordingStateChanged(boolean isRecording) {
        if (adapter != null) {
            // The enabled flag is computed again from the presenter's isActive.
            adapter.setEnabled(isHostOrPresenter());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showInviteSuccess() {
        UiUtils.showShortToastRes(getContext(), StringRes.inviteSuccess);
    }

    @Override
    public void showErrorToast(int messageResId) {
        MXAlertDialog.showMessage(getContext(), getString(messageResId), null);
    }

    @Override
    public void showProgress() {
        ProgressDialogManager.showCancelable(getActivity(), false);
    }

    protected abstract ParticipantAdapter createAdapter();

    public boolean isHostOrPresenter() {
        // False when the presenter has been destroyed.
        return presenter != null ? presenter.isActive() : false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap opens the same context menu as a long press.
        parent.showContextMenuForChild(view);
    }

    @Override
    public void setRsvpStatus(int status) {
        // status is passed to the resource-id overload of makeText, so it must be a string
        // resource id.
        Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
    }
}
