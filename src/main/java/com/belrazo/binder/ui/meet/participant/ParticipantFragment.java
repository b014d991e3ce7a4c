/*
 * Shows the current meeting's participant list and turns the user's taps into roster actions. Rows
 * come from two sources that both feed one ParticipantListAdapter. The first is the
 * MeetingWaitingRoomViewModel LiveData streams subscribed in onViewCreated. The second is the
 * presenter, which calls back through the MeetParticipantView methods such as onParticipantAdded,
 * onParticipantUpdated and setListItems. A long press on a row opens a context menu:
 * addParticipantMenuItems picks its items from the local user's host or presenter role and the
 * row's audio state, and onContextItemSelected routes the chosen id to a presenter call or an
 * event bus post. The presenter exists from onCreate until onDestroy, so most handlers check it
 * for null.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.meet.MeetingWaitingRoomViewModel;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.meetsdk.AudioSession.ParticipantQuality;
import com.belrazo.meetsdk.ParticipantState;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.base.BaseViewFragment;

import app.util4.AppViewModelFactory;
import app.util4.ImageRecycler;
import app.util4.UserCapUtil;

import app.model.GroupMembership;
import app.model.SessionRoster;

import app.res.FeatureFlags;
import com.talmelor.pestdaily.R;

import app.meet3.ResultListener;

import app.sync.SessionManager;
import app.meet.config.MeetConfig;
import app.meet.config.MeetFeatureConfig;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.core.KeyValueCache;
import app.meet.impl.MeetUiCallbacks;
import app.resource.LoadResult;
import app.util5.MeetUtil;
import feature.FeatureToggles;
import org.parceler.Parcels;
import theme.ThemeUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import call.CallInfo;
import session.RosterStatus;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Implements MeetParticipantView so the presenter can push list changes here, and SectionListener
 * so long presses on adapter rows reach the context menu.
 */
public class ParticipantFragment extends BaseViewFragment implements MeetParticipantView, SectionedAdapter.SectionListener {
    private static final String TAG = ParticipantFragment.class.getSimpleName();

    // Context menu group and item ids
    private static final int MENU_GROUP_USER = 13;
    /**
     * These item ids only need to be unique inside MENU_GROUP_USER, because onContextItemSelected
     * hands items of any other group straight to the superclass before looking at the id.
     */
    private static final int MENU_ID_MUTE_PARTICIPANT = 0;
    private static final int MENU_ID_MAKE_PRESENTER = 1;
    private static final int MENU_ID_MUTE_ALL = 2;
    private static final int MENU_ID_LEAVE_VOIP = 3;
    private static final int MENU_ID_UNMUTE_PARTICIPANT = 5;
    private static final int MENU_ID_INVITE_AGAIN = 6;
    private static final int MENU_ID_MAKE_HOST = 7;
    private static final int MENU_ID_REMOVE_PARTICIPANT = 8;
    private static final int MENU_ID_CALL_USING_VOIP = 9;
    private static final int MENU_ID_DIAL_IN = 10;

    /**
     * Created in onCreate and set to null in onDestroy; presenter callbacks that arrive outside
     * that window find null, which is why most handlers check it first.
     */
    private ParticipantPresenter presenter;
    private RecyclerView recyclerView;
    private ParticipantListAdapter adapter;
    /**
     * Obtained through ViewModelProvider scoped to this fragment with the app's default factory,
     * so the same instance is returned for the fragment's lifetime.
     */
    private MeetingWaitingRoomViewModel viewModel;
    /**
     * Kept from onCreateOptionsMenu so that onRecordingStateChanged only invalidates the options
     * menu once it has been built.
     */
    private MenuItem inviteMenuItem;

    @Override
    public void setRsvpStatus(int val) {
        // val is a string resource id; Toast.makeText(Context, int, int) resolves it to text, so
        // passing a plain number that is not a resource would fail.
        Toast.makeText(getContext(), val, Toast.LENGTH_SHORT).show();
    }


    private void onInviteAgain(ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo) {
        MeetManager.logSessionEvent("User Action", "onInviteAgain of ParticipantFragment");
        // menuInfo.position is the adapter position captured when the context menu was opened, so
        // the row is looked up again here rather than passed along.
        SessionRoster userRoster = adapter.getParticipantAt(menuInfo.position);
        // With no external meet listener the presenter reinvites directly; with one, the request
        // is handed to that listener as a bundle carrying the row's group id and unique id, and
        // this fragment sends nothing itself.
        if (MeetConfig.getMeetListener() == null) {
            if (presenter != null) {
                presenter.reinviteParticipant(userRoster);
            }
        } else {
            String meetId = MeetManager.getInstance().getMeetUrl();
            String meetUrl = MeetManager.getInstance().getSessionKey();
            String orgId = userRoster.getUserGroupId();
            String uniqueId = userRoster.getUniqueId2();
            // The listener reads the two keys below, so renaming them changes what any registered
            // listener receives.
            Bundle data = new Bundle();
            data.putString("KEY_ORG_ID", orgId);
            data.putString("KEY_UNIQUE_ID", uniqueId);
            MeetConfig.getMeetListener().onBundle(meetUrl, meetId, data);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", meetUrl, meetId, orgId, uniqueId);
        }
    }

    private void onLeaveVoip() {
        MeetManager.logSessionEvent("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    private void onMakeHost(ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo) {
        MeetManager.logSessionEvent("User Action", "onMakeHost of ParticipantFragment");
        SessionRoster userRoster = adapter.getParticipantAt(menuInfo.position);
        // A position that no longer maps to a participant yields null, and the action then ends
        // without reaching the presenter.
        if (userRoster != null) {
            presenter.makeHost(userRoster);
        }
    }

    private void onMakePresenter(ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo) {
        MeetManager.logSessionEvent("User Action", "onMakePresenter of ParticipantFragment");
        SessionRoster userRoster = adapter.getParticipantAt(menuInfo.position);
        if (presenter != null) {
            presenter.makePresenter(userRoster);
        }
    }

    /**
     * When the selected row is the local user, MENU_ID_MUTE_PARTICIPANT calls
     * presenter.unmuteSelf(), which despite its name mutes the local user.
     */
    private void onMuteParticipant(ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo) {
        MeetManager.logSessionEvent("User Action", "onMute of ParticipantFragment");
        SessionRoster userRoster = adapter.getParticipantAt(menuInfo.position);
        if (presenter != null) {
            // A host row takes the self path through the presenter; any other row is muted
            // individually through muteParticipant.
            if (userRoster.isHost()) {
                presenter.unmuteSelf();
            } else {
                presenter.muteParticipant(userRoster);
            }
        }
    }

    private void onMuteAll() {
        MeetManager.logSessionEvent("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    private void onRemoveParticipant(ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo) {
        SessionRoster userRoster = adapter.getParticipantAt(menuInfo.position);
        if (presenter != null) {
            presenter.removeParticipant(userRoster);
        }
    }

    private void onUnmuteParticipant(ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo) {
        MeetManager.logSessionEvent("User Action", "onUnmute of ParticipantFragment");
        SessionRoster selectedRoster = adapter.getParticipantAt(menuInfo.position);
        // The local roster is only dereferenced when the selected row is not the host, so a null
        // result matters only on that branch.
        SessionRoster myRoster = MeetManager.getInstance().getMyRoster();
        if (presenter != null) {
            // A host row uses the menu variant of self-unmute. Any other row is unmuted only when
            // the local user is host with polls disabled, or presenter with Q&A disabled. That is
            // the same test addParticipantMenuItems uses to add the Unmute item; if it fails, the
            // click does nothing.
            if (selectedRoster.isHost()) {
                presenter.unmuteSelfFromMenu();
            } else if ((myRoster.isHost() && MeetFeatureConfig.isPollDisabled()) || (myRoster.isPresenter() && MeetFeatureConfig.isQnaDisabled())) {
                presenter.unmuteParticipant(selectedRoster);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter's model type is Void, so bindModel is given null.
        presenter = new MeetParticipantPresenter();
        presenter.bindModel(null);
        // Float mode stays enabled for as long as this fragment exists; onDestroy switches it off
        // again.
        MeetManager.getInstance().setFloatEnabled(true);
        viewModel = new ViewModelProvider(this, AppViewModelFactory.getDefault()).get(MeetingWaitingRoomViewModel.class);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        ContextMenuRecyclerView.RecyclerItemMenuInfo rvMenuInfo = (ContextMenuRecyclerView.RecyclerItemMenuInfo) menuInfo;
        int pos = rvMenuInfo.position;
        SessionRoster roster = adapter.getParticipantAt(pos);
        // The placeholder row is matched by identity, not by equals, and gets no menu, just like a
        // position with no participant.
        if (roster == null || roster == MeetParticipantAdapter.placeholderItem) {
            return;
        }
        // Rows whose waiting status is pending get no context menu at all.
        if (roster.getWaitingUserStatus() == RosterStatus.pending) {
            return;
        }
        // Items are added under MENU_GROUP_USER so that onContextItemSelected can tell them apart
        // from other fragments' menu items.
        addParticipantMenuItems(menu, roster, MENU_GROUP_USER);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.meet_participant_menu, menu);
        inviteMenuItem = menu.findItem(R.id.action_invite);
        // A MenuButton is set as the action view so the item shows as a text button; its click
        // opens the same invite flow as onOptionsItemSelected.
        MenuButton menuButton = new MenuButton(getContext());
        menuButton.setText(getString(R.string.Invite));
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteDialog();
            }
        });
        inviteMenuItem.setActionView(menuButton);
        boolean isAttendee = MeetManager.getInstance().isAttendee();
        // Invite is hidden when participant invites are turned off, when the current user has
        // invites disabled, or when the user is an attendee and attendee invites are off.
        boolean shouldHideInvite = !MeetFeatureConfig.isMeetParticipantAllowed() || SessionManager.getInstance().getMessageCache().getCurrentUser().isInviteDisabled()
                || (!MeetFeatureConfig.isMeetInviteAttendeeAllowed() && isAttendee);
        // A presenter that reports itself active also hides invite; onRecordingStateChanged
        // invalidates the menu so this check runs again.
        shouldHideInvite = shouldHideInvite || (presenter != null && presenter.isActive());

        // Under the "Belrazo SDK" app name, invite also needs an audio callback holder, because
        // showInviteDialog routes through it.
        boolean isSdk = "Belrazo SDK".equals(ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getKey());
        // This block only ever hides the item. Whenever the item is left alone, its visibility is
        // whatever the menu resource sets; for example, the SDK key with a null audio holder hides
        // it even when every other check passes.
        if (shouldHideInvite || (isSdk && MeetManager.getAudioCallbackHolder() == null)) {
            inviteMenuItem.setVisible(false);
        }
    }

    @Override
    public void onDestroy() {
        // Images held by the adapter's views are recycled before the reference is dropped; with
        // adapter null, later presenter callbacks become no-ops.
        ImageRecycler.recycleViews(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
        // Undoes the setFloatEnabled(true) made in onCreate.
        MeetManager.getInstance().setFloatEnabled(false);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Invite button
            case R.id.action_invite: {
                showInviteDialog();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            // The layout must contain a toolbar with this id. Its back arrow finishes the whole
            // activity rather than popping this fragment.
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            compatActivity.setSupportActionBar(toolbar);
            ActionBar ab = compatActivity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                // The options menu is only requested once the action bar exists. Without one,
                // onCreateOptionsMenu never runs and the invite button never appears.
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiUtils.finishActivity(getActivity());
                }
            });
        }

        // contentView was assigned in onCreateView, which runs before this method.
        recyclerView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // Any exception thrown while laying out children is logged and swallowed, so that
                // layout pass ends early but the screen does not crash.
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });


        adapter = new ParticipantListAdapter(getActivity());
        adapter.setListener(new ParticipantListAdapter.ParticipantActionListener() {
            @Override
            public void onParticipantAction(SessionRoster participant) {
                // requireContext throws if the fragment is detached when the row action fires.
                showRemoveDialog(requireContext(),participant);
            }

            @Override
            public void onParticipantsAction(List<SessionRoster> participants) {
                // Approves every participant the adapter passes in with one view model call.
                viewModel.approveRosters(participants);
            }
        });
        adapter.setSectionListener(this);
        recyclerView.setAdapter(adapter);
        // Needed so that showContextMenuForChild in onChildLongClick leads to onCreateContextMenu
        // in this fragment.
        registerForContextMenu(recyclerView);
        if (presenter != null) {
            // Attached only after the adapter exists, so the presenter's first callbacks find a
            // list to update.
            presenter.attachView(this);
        }

        // Observers are registered first. The fragment then joins the binder of the current meet
        // and subscribes to roster changes, which feed those LiveData streams.
        observeViewModel();
        viewModel.joinMeetingBinder(MeetManager.getInstance().getBinderObject().getObjectId());
        viewModel.subscribeRosters();
    }

    private void showRemoveDialog(Context context, SessionRoster participant) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // The participant's display name is formatted into the warning text; the Remove button is
        // tinted with the theme's colorWarning attribute, with 0 as the fallback.
        builder.setMessage(context.getString(R.string.Permanently_remove_participant_alert, participant.getDisplayName()))
                .setTitle(R.string.Remove_Participant)
                .setPositiveButton(AndroidUtils.colorText(getString(R.string.Remove), ThemeUtils.resolveColor(context, R.attr.colorWarning, 0)),
                        (di, i) -> onRemoveConfirmed(participant, di, i))
                .setNegativeButton(R.string.Cancel, null);
        builder.show();
    }

    private void onRemoveConfirmed(SessionRoster participant, DialogInterface di, int i) {
        // A confirmed removal blocks the roster through the view model; the outcome arrives on
        // getBlockResultLiveData, which drives the progress indicator.
        viewModel.blockRoster(participant);
    }

    private void observeViewModel() {
        // Bound to the view lifecycle, so the observers detach when the view is destroyed and a
        // recreated view registers a fresh set without duplicates.
        viewModel.getRosterListLiveData().observe(getViewLifecycleOwner(), this::onParticipantListChanged);
        viewModel.getRosterCreatedEvent().observe(getViewLifecycleOwner(), this::onPresenterListChanged);
        viewModel.getRosterUpdatedLiveData().observe(getViewLifecycleOwner(), this::onRefreshRequested);
        viewModel.getRosterDeletedLiveData().observe(getViewLifecycleOwner(), this::onFilteredListChanged);
        viewModel.getApproveResultLiveData().observe(getViewLifecycleOwner(), this::onFirstRequestStateChanged);
        viewModel.getBlockResultLiveData().observe(getViewLifecycleOwner(), this::onSecondRequestStateChanged);
    }

    private void onParticipantListChanged(List<SessionRoster> participants) {
        // Each emission replaces the adapter's whole participant list.
        adapter.setParticipants(participants);
    }

    private void onPresenterListChanged(List<SessionRoster> presenters) {
        // Roster-created events also replace the whole list rather than adding a single row.
        adapter.setParticipants(presenters);
    }


    private void onRefreshRequested(List<SessionRoster> participants) {
        // The emitted list is ignored; the adapter refreshes from the data it already holds.
        adapter.refresh();
    }

    private void onFilteredListChanged(List<SessionRoster> participants) {
        // Deleted rosters are passed to updateSelection, the same adapter call onAudioUsersChanged
        // uses.
        adapter.updateSelection(participants);
    }

    private void onFirstRequestStateChanged(LoadResult result) {
        // REQUESTING shows progress, while COMPLETED and FAILED both hide it; a failed approval
        // shows no message here, and any other state changes nothing.
        LoadResult.LoadState loadState = result.getState();
        if (loadState == LoadResult.LoadState.REQUESTING) {
            showProgress();
        } else if (loadState == LoadResult.LoadState.COMPLETED) {
            hideProgress();
        } else if (loadState == LoadResult.LoadState.FAILED) {
            hideProgress();
        }
    }

    private void onSecondRequestStateChanged(LoadResult result) {
        // Same mapping as for approvals, applied to block results from the remove dialog.
        LoadResult.LoadState loadState = result.getState();
        if (loadState == LoadResult.LoadState.REQUESTING) {
            showProgress();
        } else if (loadState == LoadResult.LoadState.COMPLETED) {
            hideProgress();
        } else if (loadState == LoadResult.LoadState.FAILED) {
            hideProgress();
        }
    }

    @Override
    public void onAudioStateChanged(List<ParticipantQuality> stats) {

    }

    @Override
    public void onParticipantRemoved(SessionRoster participant) {
        // A null participant is ignored, and so is the call after onDestroy, when adapter is null.
        if (participant == null) {
          return;
        }
        if (adapter != null) {
            adapter.removeParticipant(participant);
        }
    }

    @Override
    public void onAudioUsersChanged(List<ParticipantState> selectedUsers) {
        List<SessionRoster> rosters = new ArrayList<>();
        for (ParticipantState user : selectedUsers) {
            // Every entry must actually be a SessionRoster; any other ParticipantState throws
            // ClassCastException here.
            rosters.add((SessionRoster) user);
        }
        if (adapter != null) {
            adapter.updateSelection(rosters);
        }
    }

    @Override
    public void showInviteSuccess() {
        // Confirms that the invite went out; all text comes from the string resource.
        UiUtils.showShortToastRes(getContext(), R.string.All_participants_notified_about_the_meeting);
    }

    @Override
    public void refreshList() {
        if (adapter != null) {
            // Rebinds every visible row with no diffing.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showErrorToast(int resId) {
        // Shown as an alert dialog rather than a toast; resId must be a string resource.
        MXAlertDialog.showMessage(getContext(), getString(resId), null);
    }

    @Override
    public void onParticipantAdded(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }
        if (presenter != null) {
            // The row is added whether the invite succeeds or fails; only the presenter's own
            // handling differs. The adapter is checked again inside the callback because it may
            // arrive after onDestroy.
            presenter.inviteMembers(Arrays.asList(new ParticipantState[]{roster}), new ResultListener<List<ParticipantState>>() {
                @Override
                public void onSuccess(List<ParticipantState> userRosters) {
                    if (adapter != null) {
                        adapter.addParticipant(roster);
                    }
                }

                @Override
                public void onError(int errCode, String err) {
                    if (adapter != null) {
                        adapter.addParticipant(roster);
                    }
                }
            });
        }
    }

    @Override
    public void onParticipantUpdated(SessionRoster roster) {
        if (roster == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (adapter != null) {
            // Rows are matched by SSRC: an unknown SSRC adds the roster, while a known one
            // triggers a full refresh instead of replacing that row.
            if (adapter.findParticipantById(roster.getSsrc()) == null) {
                adapter.addParticipant(roster);
            } else {
                adapter.refresh();
            }
        }
    }

    @Override
    public void onChildLongClick(SectionedAdapter section, SectionedAdapter.ViewHolder child, int position, int sectionPosition, View childView) {
        if (recyclerView == null) {
            return;
        }
        // Opens the context menu registered in onViewCreated for this child, which leads to
        // onCreateContextMenu with that row's position.
        recyclerView.showContextMenuForChild(childView);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from any other group belong to other menus and go to the superclass.
        if (item.getGroupId() != MENU_GROUP_USER) {
            return super.onContextItemSelected(item);
        }
        ContextMenuRecyclerView.RecyclerItemMenuInfo menuInfo = (ContextMenuRecyclerView.RecyclerItemMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case MENU_ID_INVITE_AGAIN: {
                onInviteAgain(menuInfo);
                return true;
            }
            case MENU_ID_UNMUTE_PARTICIPANT: {
                onUnmuteParticipant(menuInfo);
                return true;
            }
            case MENU_ID_MUTE_PARTICIPANT: {
                onMuteParticipant(menuInfo);
                return true;
            }
            case MENU_ID_LEAVE_VOIP: {
                onLeaveVoip();
                return true;
            }
            case MENU_ID_MAKE_PRESENTER: {
                onMakePresenter(menuInfo);
                return true;
            }
            case MENU_ID_MAKE_HOST: {
                onMakeHost(menuInfo);
                return true;
            }
            case MENU_ID_MUTE_ALL: {
                onMuteAll();
                return true;
            }
            case MENU_ID_REMOVE_PARTICIPANT: {
                onRemoveParticipant(menuInfo);
                return true;
            }
            case MENU_ID_CALL_USING_VOIP: {
                MeetManager.logSessionEvent("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                // Call and dial-in are not handled here; each posts an EmptyEvent with its own
                // code on MeetEventBus for whatever listens there.
                MeetEventBus.post(new MeetEventBus.EmptyEvent(4097));
                return true;
            }
            case MENU_ID_DIAL_IN: {
                MeetManager.logSessionEvent("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                MeetEventBus.post(new MeetEventBus.EmptyEvent(4098));
                return true;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onRecordingStateChanged(boolean recording) {
        // Invite visibility is recomputed by onCreateOptionsMenu when the recording state changes.
        if (inviteMenuItem != null && getActivity() != null) {
            // Rebuilds the options menu so onCreateOptionsMenu recomputes invite visibility
            // against the new state.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void setListItems(List<ParticipantState> participants) {
        List<SessionRoster> rosters = new ArrayList<>();
        for (ParticipantState user : participants) {
            rosters.add((SessionRoster) user);
        }
        if (adapter != null) {
            // Sections are rebuilt from the new rosters, then the first getSectionCount positions
            // are marked changed.
            adapter.rebuildSections(rosters);
            adapter.notifyItemRangeChanged(0, adapter.getSectionCount());
        }
    }

    protected void addParticipantMenuItems(ContextMenu menu, SessionRoster roster, int groupId) {
        // ParticipantListFragment.canShowMenuFor decides first whether this row may have a menu at
        // all.
        if (roster == null || !ParticipantListFragment.canShowMenuFor(roster)) {
            return;
        }
        SessionRoster.InviteResponse response = roster.getInviteResponse();
        // Reinvite is offered for a row that has not joined, whose invite response is no response,
        // left or waiting, and whose role is not 20.
        if (!roster.isJoined() && (response == SessionRoster.InviteResponse.NO_RESPONSE || response == SessionRoster.InviteResponse.LEFT
                || response == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE) && roster.getRole() != 20) {
            menu.add(groupId, MENU_ID_INVITE_AGAIN, 0, R.string.meet_reinvite_to_meeting);
        }

        boolean me_isHost = MeetManager.getInstance().isHost();
        boolean me_isPresenter = MeetManager.getInstance().isPresenter();
        // Plain attendees get items only on the host's row. For example, an attendee who
        // long-presses a host who is in VoIP and unmuted sees Mute and Leave VoIP; if the host is
        // muted, Unmute appears instead, but only when VoIP is allowed.
        if (!me_isHost && !me_isPresenter) {
            if (roster.isHost()) {
                if (roster.isInVoip()) {
                    if (roster.isAudioMuted()) {
                        if (MeetFeatureConfig.isVoipAllowed()) {
                            menu.add(groupId, MENU_ID_UNMUTE_PARTICIPANT, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, MENU_ID_MUTE_PARTICIPANT, 0, R.string.Mute);
                    }
                    menu.add(groupId, MENU_ID_LEAVE_VOIP, 0, R.string.meet_leave_voip);
                } else if (roster.isInTelephonySession()) {
                    if (roster.isTelephoneMuted()) {
                        if (MeetFeatureConfig.isVoipAllowed()) {
                            menu.add(groupId, MENU_ID_UNMUTE_PARTICIPANT, 0, R.string.Unmute);
                        }
                    } else {
                        menu.add(groupId, MENU_ID_MUTE_PARTICIPANT, 0, R.string.Mute);
                    }
                } else {
                    // A host with no audio connection gets call options, each behind its own
                    // feature check; ring-to-number also needs telephony on this device's meet.
                    if (MeetFeatureConfig.isTelephonyAllowed()) {
                        menu.add(groupId, MENU_ID_CALL_USING_VOIP, 0, R.string.meet_call_using_voip);
                    }
                    if (MeetFeatureConfig.isMeetRingCallAllowed() && MeetManager.getInstance().hasTelephony()) {
                        menu.add(groupId, MENU_ID_DIAL_IN, 0, R.string.meet_ring_to_my_number);
                    }
                }
            }
        } else {
            // Host and presenter branch: only joined rows get items here, so an unjoined row can
            // offer nothing beyond reinvite.
            if (roster.isJoined()) {
                if (me_isHost) {
                    // Make Host is offered only by a host, for a non-host, non-guest row, while
                    // the MAKE_HOST feature toggle is on.
                    if (!roster.isHost() && FeatureToggles.getInstance().isEnabled(FeatureFlags.MAKE_HOST) && !roster.isGuest()) {
                        menu.add(groupId, MENU_ID_MAKE_HOST, 0, R.string.BUTTON_MAKE_HOST);
                    }
                }

                // Both hosts and presenters can promote any joined non-guest row that is not
                // already a presenter.
                if (!roster.isPresenter() && !roster.isGuest()) {
                    menu.add(groupId, MENU_ID_MAKE_PRESENTER, 0, R.string.meet_make_presenter);
                }


                if (me_isHost) {
                    // Remove needs the local user to be host, the meet binder to be invitable, and
                    // the row not to be a host.
                    if (MeetManager.getInstance().getBinderObject().isInvitable() && !roster.isHost()) {
                        menu.add(groupId, MENU_ID_REMOVE_PARTICIPANT, 0, R.string.Remove);
                    }
                }

                SessionRoster my_roster = MeetManager.getInstance().getMyRoster();
                // True when the local user's own audio is connected through VoIP or telephony;
                // mute-related items below depend on it.
                boolean my_isAudioupdated = (my_roster != null && (my_roster.isInVoip() || my_roster.isInTelephonySession()));
                if (my_roster != null && my_isAudioupdated) {
                    // Mute All is attached to whichever joined row was long-pressed, not to the
                    // row itself.
                    menu.add(groupId, MENU_ID_MUTE_ALL, 0, R.string.meet_mute_all);
                }
                // Mute is offered for an unmuted row in whichever audio channel it is using, VoIP
                // first and then telephony.
                if (my_isAudioupdated && roster.isInVoip() && !roster.isAudioMuted()) {
                    menu.add(groupId, MENU_ID_MUTE_PARTICIPANT, 0, R.string.Mute);
                } else if (my_isAudioupdated && roster.isInTelephonySession() && !roster.isTelephoneMuted()) {
                    menu.add(groupId, MENU_ID_MUTE_PARTICIPANT, 0, R.string.Mute);
                }
                // A host row gets the same audio items as in the attendee branch, except that
                // Unmute here is not gated on isVoipAllowed.
                if (roster.isHost()) {
                    if (roster.isInVoip()) {
                        if (roster.isAudioMuted()) {
                            menu.add(groupId, MENU_ID_UNMUTE_PARTICIPANT, 0, R.string.Unmute);
                        }
                        menu.add(groupId, MENU_ID_LEAVE_VOIP, 0, R.string.meet_leave_voip);
                    } else if (roster.isInTelephonySession()) {
                        if (roster.isTelephoneMuted()) {
                            menu.add(groupId, MENU_ID_UNMUTE_PARTICIPANT, 0, R.string.Unmute);
                        }
                    } else {
                        if (MeetFeatureConfig.isTelephonyAllowed()) {
                            menu.add(groupId, MENU_ID_CALL_USING_VOIP, 0, R.string.meet_call_using_voip);
                        }
                        if (MeetFeatureConfig.isMeetRingCallAllowed() && MeetManager.getInstance().hasTelephony()) {
                            menu.add(groupId, MENU_ID_DIAL_IN, 0, R.string.meet_ring_to_my_number);
                        }
                    }


                } else if (me_isHost && MeetFeatureConfig.isPollDisabled() || (me_isPresenter && MeetFeatureConfig.isQnaDisabled())) {
                    // Reached for non-host rows when the local user is host with polls disabled or
                    // presenter with Q&A disabled; && binds tighter than ||, so the first pair is
                    // tested as a unit.
                    if (my_isAudioupdated && roster.isInVoip() && roster.isAudioMuted()) {
                        menu.add(groupId, MENU_ID_UNMUTE_PARTICIPANT, 0, R.string.Unmute);
                    } else if (my_isAudioupdated && roster.isInTelephonySession() && roster.isTelephoneMuted()) {
                        menu.add(groupId, MENU_ID_UNMUTE_PARTICIPANT, 0, R.string.Unmute);
                    }
                }
            }
        }
    }

    protected void showInviteDialog() {
        // Check if the invite limit reach.
        if (UserCapUtil.checkSessionUsersReached(true, MeetManager.getInstance().getBinderObject().getMembers(true).size() - 1)) {
            // The cap check is given the binder's member count minus one, so 10 members pass 9;
            // when it reports the limit reached, nothing is sent.
            return;
        }
        final String meetId = MeetManager.getInstance().getSessionKey();
        // Session callbacks are looked up in KeyValueCache by the session key under a fixed name,
        // and the stored value is cast to MeetUiCallbacks.
        MeetUiCallbacks callbacks = (MeetUiCallbacks) KeyValueCache.getInstance().get(meetId, "MeetSessionController");
        if (callbacks != null && callbacks.getOnMuteAction() != null) {
            // First path: a registered mute action handler takes over with null arguments, and
            // nothing else runs.
            callbacks.getOnMuteAction().onEvent(null, null);
        } else if (MeetManager.getAudioCallbackHolder() != null) {
            Log.i(TAG, "click invite: notify callback");
            // Second path: the current call is fetched and handed to the audio holder's onInvite;
            // on error the holder is still called, with a null call.
            MeetManager.getInstance().getMeetObject(new ResultListener<CallInfo>() {
                @Override
                public void onSuccess(CallInfo currentCall) {
                    MeetManager.getAudioCallbackHolder().onInvite(null, currentCall);
                }

                @Override
                public void onError(int errCode, String err) {
                    MeetManager.getAudioCallbackHolder().onInvite(null, null);
                }
            });
        } else {
            // Third path: the invite screen is asked for through a local broadcast carrying the
            // current members.
            List<GroupMembership> binderMembers = MeetManager.getInstance().getBinderObject().getMembers(true);
            List<GroupMembership> invitedMembers = new ArrayList<>();
            if (presenter != null) {
                invitedMembers = presenter.getInvitedMembers();
            }

            Bundle args = new Bundle();

            boolean isPrivate = MeetUtil.isMeetLocked(MeetManager.getInstance().getBinderObject());
            List<ParticipantState> rosterList = MeetManager.getInstance().getRosters();
            List<Parcelable> initialMembers = new ArrayList<>();
            // The already-invited list is built only when rosters exist. Guests are skipped, and
            // the presenter's invited members are appended after the joined rosters.
            if (rosterList != null && !rosterList.isEmpty()) {
                List<EntityVO> invitedList = new ArrayList<>();

                for (ParticipantState roster : rosterList) {
                    if (roster instanceof SessionRoster) {
                        SessionRoster sessionRoster = (SessionRoster) roster;
                        if (sessionRoster.isGuest())
                            continue;
                        UserObjectVO member = new UserObjectVO();
                        member.setItemId(sessionRoster.getId());
                        member.setObjectId(sessionRoster.getObjectId());
                        invitedList.add(member);
                    }
                }

                for (GroupMembership invitedMember : invitedMembers) {
                    UserObjectVO invited = new UserObjectVO();
                    invited.setItemId(invitedMember.getId());
                    invited.setObjectId(invitedMember.getObjectId());
                    invitedList.add(invited);
                }

                args.putParcelable("extra_invited_members", Parcels.wrap(invitedList));
            }

            // Initial members list every binder member as a BinderMemberVO first, then each
            // presenter-invited member as a UserTeamVO built from its tally.
            for (GroupMembership member : binderMembers) {
                BinderMemberVO memberVO = BinderMemberVO.from(member);
                Parcelable parcelWrapper = Parcels.wrap(memberVO);
                initialMembers.add(parcelWrapper);
            }

            for (GroupMembership invitedMember : invitedMembers) {
                UserTeamVO userTeamVO = UserTeamVO.from(invitedMember.getTally());
                Parcelable parcelWrapper = Parcels.wrap(userTeamVO);
                initialMembers.add(parcelWrapper);
            }

            args.putBoolean("invite_support_email", true);
            args.putBoolean("invite_enable_private_meeting", isPrivate);
            args.putParcelableArrayList("initial_members", new ArrayList<>(initialMembers));
            Intent i = new Intent(IntentActions.ACTION_INVITE_PEOPLE);
            i.putExtra("invite_type", 5);
            // The extras built above are added after invite_type, so both travel in the same
            // intent.
            i.putExtras(args);

            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is a field of the base fragment, and onViewCreated reads the list from it.
        contentView = inflater.inflate(R.layout.fragment_meet_participant_list, container, false);
        return contentView;
    }
}
