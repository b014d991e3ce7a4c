/*
 * Shows one meet with its header, participants, recordings and feed, and routes the user's start,
 * join, edit, delete, reminder and copy actions. Most actions go through a dialog shown with one
 * of the tag constants. onCreateCustomView adds an option list to the recurring dialogs, and
 * onPositiveButtonClick dispatches on the same tag. That handler reads the chosen option through
 * getRecurringScope and calls the BinderMeetPresenter. Starting or joining either runs on this
 * screen, when "arg_handler" was true, or returns a RESULT_OK intent to the host activity and
 * finishes. JoinMeetingViewModel results arrive through the two LiveData observers set up in
 * onViewCreated.
 */
package app.meet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.boardlist.SelectBinderFragment;
import call.CallInfo;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.util.Log;

import app.chat.live.MepClientDelegate;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import meet.ui.FloatingMeetManager;
import app.actionobject.AbsFlowDetailsFragment;
import app.meeting.join.JoinMeetingData;
import app.meeting.join.JoinMeetingViewModel;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.ui.listener.Callback;
import app.resource.LoadResult;
import app.meet.impl.MeetSessionInfo;
import meet.join2.MeetJoiner;
import meet.join2.ScheduledMeetStarter;
import app.util5.MeetUtil;

import app.model.BinderEntity;
import app.model.Board;
import app.model.GroupMembership;
import app.model.KeyValuePair;
import app.model.Resource;
import app.model.UserBinder;
import app.model.UserProfile;

import org.parceler.Parcels;
import app.meet3.MyProfileInteractorImpl;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClient;
import app.res.MepError;
import app.res.StringRes;

import share.TextShareHelper;
import app.sync.SessionManager;

import app.util4.AppViewModelFactory;
import app.util4.BinderOpener;
import app.util4.BoardMeetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the presenter's BinderMeetView and as the header's MeetDetailListener. binderItem,
 * binder, binderFlow, presenter, feedAdapter, inputBar and actionLayout come from
 * AbsFlowDetailsFragment and may each be null, which is why most methods check them first.
 */
public class MeetDetailsFragment extends AbsFlowDetailsFragment<BinderMeetPresenter, UserBinder, MeetDetailViewHolder> implements BinderMeetView, MeetDetailViewHolder.MeetDetailListener {

    /**
     * Each dialog is shown under one of these tags, and the dialog callbacks branch on the tag
     * string. TAG_START_TEMP_MEET has no branch in onPositiveButtonClick because that dialog only
     * has a negative OK button.
     */
    private static final String TAG_START_TEMP_MEET = "start_temp_meet_confirm_dlg";
    private static final String TAG_UPDATE_RECURRING = "update_recurring_meet_confirm_dlg";
    private static final String TAG_DELETE_CONFIRM = "delete_confirm_dlg";
    private static final String TAG_EDIT_EXTERNAL = "edit_external_meet_confirm_dlg";
    private static final String TAG_DELETE_RECURRING = "delete_recurring_meet_confirm_dlg";
    private static final String TAG_DELETE_EXPIRED_RECURRING = "delete_expired_recurring_confirm_dlg";
    private static final String TAG_DELETE_EXTERNAL = "delete_external_meet_confirm_dlg";
    private static final String TAG_EDIT_RECURRING = "edit_recurring_meet_confirm_dlg";

    /**
     * One-shot flag. onRecordMenuClick arms it and buildContextMenu clears it, so the Copy To item
     * appears only on the menu that follows a click on a recording's menu.
     */
    private boolean showContextMenu = false;
    private MeetDetailViewHolder adapter;
    /**
     * Rebuilt each time a recurring dialog's custom view is inflated. It keeps its last selection
     * after the dialog closes, and getRecurringScope reads that selection.
     */
    private OptionAdapter choiceAdapter;
    /**
     * Id of the recording whose menu was opened last; the context-menu actions act on it.
     */
    private String recordId = null;
    /**
     * Set in onCreate when there is no binderFlow; onViewCreated then binds binderItem through
     * setMeet, because no flow will fill the header.
     */
    private boolean needsRefresh = false;
    /**
     * Read from "arg_handler". When true, start and join run from this fragment
     * (ScheduledMeetStarter, MeetJoiner, the view model). When false, the request is handed back
     * to the caller as a result intent.
     */
    private boolean needHandlerJoin = false;
    private JoinMeetingViewModel viewModel;
    private JoinMeetingData joinMeetingData;
    /**
     * onEditClick sets this to true and onDeleteClick sets it to false. It decides which presenter
     * call the update-recurring dialog's confirm makes.
     */
    private boolean updateThisEvent = true;
    /**
     * Starts from the "start_meet_is_restart_flag" argument and is later overwritten by
     * updateJoinable. It feeds the header's early-join state and the MembersFragment arguments.
     */
    private boolean startMeetIsRestart = false;

    // Maps the option picked in the recurring dialog to a scope value (10, 20 or 30)
    private int getRecurringScope() {
        // 10 is kept when no dialog has built an adapter, when "This Event" is picked, or when the
        // text matches no label. Matching is by the shown string, so the labels here must come
        // from the same string resources as the option lists. Example: in the two-option delete
        // dialog, picking All of Events gives 30.
        int scope = 10;
        if (choiceAdapter != null) {
            String text = choiceAdapter.getSelectedOption();
            if (!TextUtils.equals(text, getString(StringRes.This_Event))) {
                if (TextUtils.equals(text, getString(StringRes.Today))) {
                    scope = 20;
                } else if (TextUtils.equals(text, getString(StringRes.All_of_Events))) {
                    scope = 30;
                }
            }
        }
        return scope;
    }

    /**
     * Stores the meet, then pushes it to the header view holder and the presenter. Without a
     * header, only the field and the presenter are updated.
     */
    public void setMeet(UserBinder meet) {
        this.binderItem = meet;

        if (adapter != null) {
            adapter.setItem(meet);
        }
        if (presenter != null) {
            presenter.setBinderMeet(meet);
        }
        if (feedAdapter != null) {
            // Setting null items and notifying drops any feed rows that belong to the previously
            // shown meet.
            feedAdapter.setItems(null);
            feedAdapter.notifyDataSetChanged();
        }
        if (adapter != null) {
            List<UserProfile> memberList = new ArrayList<>();
            // Assumes the meet has a board. Each GroupMembership is added to a List<UserProfile>,
            // so memberships bind as participant profiles.
            List<GroupMembership> membershipList = binderItem.getBoard().getMembers();
            for (GroupMembership membership : membershipList) {
                memberList.add(membership);
            }
            adapter.bindParticipantList(memberList);
        }
    }


    @Override
    protected void buildContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        // Cleared before adding, so a later long press that did not come from a recording's menu
        // gets no Copy To item.
        if (showContextMenu) {
            showContextMenu = false;
            // Group 11, item 2 matches the copy branch in onContextItemSelected.
            menu.add(11, 2, 0, StringRes.Copy_To);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 11 is handled here. Every item, handled or not, still goes to super, whose
        // result is returned.
        if (item.getGroupId() == 11) {
            switch (item.getItemId()) {
                // Removes the participant keyed by recordId through the presenter.
                case 1:
                    if (presenter != null) {
                        presenter.kickParticipant(recordId);
                    }
                    break;
                case 2:
                    // Opens SelectBinderFragment in a stacked activity so the user can pick a
                    // folder in another binder as the copy target for recording recordId. The
                    // UserBinderVO argument is forwarded unchanged.
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_id", 107);
                    bundle.putBoolean("only_show_folders", true);
                    bundle.putBoolean("show_current_binder", false);
                    bundle.putString("action_type", "action_copy");
                    bundle.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
                    bundle.putString("record_id", recordId);
                    UiUtils.startStackActivityWithName(getHostActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public View onCreateCustomView(final AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // For the update-recurring dialog, "Today" is offered only when
        // MeetUtil.hasOccurrenceToday returns false. The list therefore has three options or two,
        // and index 0 ("This Event", scope 10) is preselected.
        if (TAG_UPDATE_RECURRING.equals(tag)) {
            LayoutInflater inflater = getHostActivity().getLayoutInflater();
            View dialogView = inflater.inflate(LayoutRes.scroll_select_row_layout, null);
            List<String> options = new ArrayList<>();
            options.add(getString(StringRes.This_Event));
            if (!MeetUtil.hasOccurrenceToday(binderItem)) {
                options.add(getString(StringRes.Today));
            }
            options.add(getString(StringRes.All_of_Events));

            RecyclerView choices = dialogView.findViewById(IdRes.options);
            choices.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            choiceAdapter = new OptionAdapter();
            choiceAdapter.setOptions(options);
            choiceAdapter.setSelectedIndex(0);
            // Tapping an option fires the neutral button and dismisses the dialog. The pick
            // therefore takes effect at once through onNeutralButtonClick, without a separate Done
            // tap.
            choiceAdapter.setOnOptionSelectedListener(new OptionAdapter.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected() {
                    dialog.onClick(null, DialogInterface.BUTTON_NEUTRAL);
                    dialog.dismiss();
                }
            });
            choices.setAdapter(choiceAdapter);

            return dialogView;
        } else if (TAG_DELETE_RECURRING.equals(tag) || TAG_EDIT_RECURRING.equals(tag)) {
            LayoutInflater inflater = getHostActivity().getLayoutInflater();
            View dialogView = inflater.inflate(LayoutRes.scroll_select_row_layout, null);
            List<String> options = new ArrayList<>();
            options.add(getString(StringRes.This_Event));
            options.add(getString(StringRes.All_of_Events));

            RecyclerView choices = dialogView.findViewById(IdRes.options);
            choices.setLayoutManager(new LinearLayoutManager(getHostActivity()));
            choiceAdapter = new OptionAdapter();
            choiceAdapter.setOptions(options);
            choiceAdapter.setSelectedIndex(0);
            choiceAdapter.setOnOptionSelectedListener(new OptionAdapter.OnOptionSelectedListener() {
                @Override
                public void onOptionSelected() {
                    dialog.onClick(null, DialogInterface.BUTTON_NEUTRAL);
                    dialog.dismiss();
                }
            });
            choices.setAdapter(choiceAdapter);

            return dialogView;
        }
        // Dialogs with any other tag get no custom view.
        return null;
    }

    @Override
    public void onNeutralButtonClick(AlertDialogFragment dialog) {
        // The recurring dialogs and the external-meet dialog confirm with a neutral button, so
        // neutral is handled exactly like positive.
        onPositiveButtonClick(dialog);
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if (TAG_DELETE_CONFIRM.equals(tag)) {
            if (presenter != null) {
                presenter.deleteNormalMeet();
            }
        } else if (TAG_DELETE_RECURRING.equals(tag)) {
            if (presenter != null) {
                presenter.onActionSelected(getRecurringScope());
            }
        } else if (TAG_DELETE_EXPIRED_RECURRING.equals(tag)) {
            if (presenter != null) {
                presenter.updateMeetByType();
            }
        } else if (TAG_UPDATE_RECURRING.equals(tag)) {
            // Whether the dialog was opened from edit or from delete selects the presenter call;
            // both receive the scope picked in the list.
            if (updateThisEvent) {
                if (presenter != null) {
                    presenter.deleteMeetByType(binderItem, getRecurringScope());
                }
            } else {
                if (presenter != null) {
                    presenter.deleteMeetByScope(binderItem, getRecurringScope());
                }
            }
        } else if (TAG_EDIT_EXTERNAL.equals(tag)) {
            // After the external-meet notice, OK goes on to the normal edit path, or for the
            // delete tag to the delete confirmation.
            editMeet();
        } else if (TAG_DELETE_EXTERNAL.equals(tag)) {
            confirmDelete();
        } else if (TAG_EDIT_RECURRING.equals(tag)) {
            performEdit(getRecurringScope());
        }
        // Called after every tag branch, including tags that match none of them.
        super.onPositiveButtonClick(dialog);
    }

    @Override
    public void showParticipants(List<Resource> resourceList, boolean isRecording) {
        if (adapter != null) {
            adapter.bindRecords(resourceList, isRecording);
        }
    }

    @Override
    public void showMeetList(List<UserProfile> binderMembers) {
        if (adapter != null) {
            adapter.bindParticipantList(binderMembers);
        }
    }

    @Override
    public void setOwner(GroupMembership meetOwner) {
        if (adapter != null) {
            adapter.bindCreator(meetOwner);
        }
    }

    @Override
    public void finishView() {
        // Only shows a toast with the application context; the screen is not closed here.
        UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.the_meeting_is_deleted);
    }

    @Override
    public void showHistory(List<KeyValuePair> dialInCountry) {
        // Text is built only for a meet; otherwise nothing is copied.
        if (binderItem == null || !binderItem.isMeet()) {
            return;
        }
        // The settings flag is passed to LinkUtils.buildMeetUrl and changes the join URL it
        // returns.
        boolean boost = SessionManager.getInstance().getMessageCache().getSettings().isEnabled();
        String joinUrl = LinkUtils.buildMeetUrl(binderItem.getMeetSessionKey(), boost);
        KeyValuePair selectedCountry = null;
        if (dialInCountry != null) {
            // Picks the first enabled dial-in entry. Example: for [disabled A, enabled B, enabled
            // C], B is used and C is ignored.
            for (KeyValuePair country : dialInCountry) {
                if (country.isEnabled()) {
                    selectedCountry = country;
                    break;
                }
            }
        }
        boolean canEditMeets = binderItem != null && MeetUtil.canEditMeetDetails(binderItem) && !TextUtils.isEmpty(binderItem.getName());

        // Four cases. Dial-in plus editable details gives the full template with the topic.
        // Editable details alone give the name and URL. Dial-in alone gives the template without
        // the topic. Neither leaves the bare join URL.
        if (selectedCountry != null && canEditMeets) {
            String meetTopic = binderItem.getName();
            String portText = ApplicationDelegate.getStringResource(StringRes.meet_dial_in_info);
            String meetNumber = binderItem.getMeetSessionKey();
            String dialInText = selectedCountry.getKey() + " " + selectedCountry.getValue();
            String wikiText = SessionManager.getInstance().getMessageCache().getOrgConfig().getDialInInfoUrl();
            // The arguments must follow the placeholder order of meet_dial_in_info: URL, topic,
            // meet number, dial-in text, info URL.
            joinUrl = String.format(portText, joinUrl, meetTopic, meetNumber, dialInText, wikiText);
        } else if (selectedCountry == null && canEditMeets) {
            joinUrl = String.format(ApplicationDelegate.getStringResource(StringRes.Join_online_conference), binderItem.getName(), joinUrl);
        } else if (selectedCountry != null && !canEditMeets) {
            String portText = ApplicationDelegate.getStringResource(StringRes.meet_dial_in_info_no_agenda);
            String meetNumber = binderItem.getMeetSessionKey();
            String dialInText = selectedCountry.getKey() + " " + selectedCountry.getValue();
            String wikiText = SessionManager.getInstance().getMessageCache().getOrgConfig().getDialInInfoUrl();
            // Same as the full template but without the topic, matching
            // meet_dial_in_info_no_agenda.
            joinUrl = String.format(portText, joinUrl, meetNumber, dialInText, wikiText);
        }
        copyToClipboard(joinUrl);
    }

    @Override
    public void showRemoveError() {
        ProgressDialogManager.dismissDialog();
        UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.failed_to_remove_participant);
    }

    @Override
    public void showMemberRemoved(String participantKey) {
        // Dismisses the progress dialog, then hands participantKey to UiUtils.shareText as the
        // text to share.
        ProgressDialogManager.dismissDialog();
        UiUtils.shareText(ApplicationDelegate.getContext(), null, participantKey);
    }

    @Override
    public void updateJoinable(boolean updateRestart) {
        Log.d("MeetDetails", "updateRestart = {}", updateRestart);
        startMeetIsRestart = updateRestart;
        // Neither adapter nor feedAdapter is null-checked, so this must only be called once the
        // header and the feed exist. Position 0 of the feed is refreshed to redraw the new state.
        adapter.setEarlyJoinEnabled(startMeetIsRestart);
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void clearMeetList() {
        feedAdapter.notifyItemChanged(0);
    }

    @Override
    public void showError(int errorType, String errorText) {
        // Error type 110 gets the connect-failure message; every other type gets the generic
        // load-failure message.
        if (errorType == 110) {
            UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.meet_failed_to_connect);
        } else {
            UiUtils.showLongToastRes(ApplicationDelegate.getContext(), StringRes.failed_to_load_meetings);
        }
    }

    @Override
    public void showLoading() {
        // Skipped once the fragment is detached, since the progress dialog is shown on the host
        // activity.
        if (!isDetached()) {
            ProgressDialogManager.showMessage(getHostActivity(),
                    ApplicationDelegate.getStringResource(StringRes.Loading));
        }
    }

    @Override
    protected boolean canPostMessages() {
        // newInstance always puts this key, so fragments created through it can always post
        // messages.
        if (getArguments().containsKey("arg_meet_from_calendar")) {
            return true;
        }
        return super.canPostMessages();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MeetDetails", "onActivityResult: requestCode={}, resultCode={}, data={}", requestCode, resultCode, data);
        // Only RESULT_OK results are handled. 1003 is the request code onCoverClick uses for
        // RemindMeFragment, and data is read without a null check.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // remind option picked in RemindMeFragment
                case 1003: {
                    long remind = data.getExtras().getLong("remind_me_offset");
                    Log.i("MeetDetails", "onActivityResult: REQUEST_CODE_REMIND_OPTION, remind={}", remind);
                    if (presenter != null) {
                        // The picked offset goes straight to the presenter to update the meet's
                        // reminder.
                        presenter.updateMeetTime(remind);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onLinkIconClick(View view) {
        // The icon's tag holds the link text. A non-empty tag is shared as is; otherwise the
        // presenter loads the participant list for this meet's session key.
        if (!TextUtils.isEmpty((String) view.getTag())) {
            copyToClipboard((String) view.getTag());
        } else {
            if (presenter != null) {
                presenter.loadParticipantList(binderItem.getMeetSessionKey());
            }
        }
    }

    @Override
    public void onCoverClick() {
        // Only when MepClient is linked. The user qualifies by being a member of the meet's board
        // or of the binder, whichever loop finds the current user id first.
        boolean privilege = false;
        if (MepClient.isLinked() && binderItem != null) {
            for (GroupMembership member : binderItem.getBoard().getMembers()) {
                if (member.getUserId().equals(MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                    privilege = true;
                    break;
                }
            }
        }
        if (MepClient.isLinked() && binder != null) {
            for (GroupMembership member : binder.getMembers()) {
                if (member.getUserId().equals(MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                    privilege = true;
                    break;
                }
            }
        }
        if (privilege) {
            Bundle args = new Bundle();
            // Opens RemindMeFragment with the current reminder interval; the chosen offset comes
            // back in onActivityResult under request code 1003.
            args.putLong("remind_me_offset", binderItem.getReminderInterval());
            UiUtils.startStackActivityForResultFromFragmentSimple(getHostActivity(), this,
                    1003, Navigator.getActivityClass(8),
                    RemindMeFragment.class.getName(), args);
        }
    }

    @Override
    public void onRecordToggle(boolean isRestart) {
        if (binderItem != null) {
            // A Board carrying only the meet's board id is enough to call isTemp. A temp board
            // stops the start with an informational dialog.
            Board board = new Board();
            board.setBoardId(binderItem.getBoardId());
            if (board.isTemp()) {
                showStartTempMeetDialog();
                return;
            }
        }
        // The checks run in a fixed order. A registered join listener takes over the whole start,
        // then a meet already in progress only shows a toast, then the early-start check runs.
        Callback<CallInfo> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
        if (listener != null) {
            Log.i("MeetDetails", "Click start button: notify callback");
            listener.onEvent(null, new MeetSessionInfo(binderItem));
            return;
        }
        if (MeetManager.isMeetInProgress()) {
            startTempMeet(false);
            return;
        }
        // A restart skips confirmEarlyStart because of short-circuiting. Otherwise a false result
        // starts at once, and a true result leaves the start to onStartConfirmed when the dialog
        // is answered.
        if (isRestart || !MeetUtil.confirmEarlyStart(binderItem, getContext(),
                (dialog, which) -> onStartConfirmed(isRestart, dialog, which))) {
            handleStartMeet(isRestart);
        }
    }

    @Override
    public void onMeetDeleted() {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View viewGroup = inflater.inflate(LayoutRes.view_toast_top, null);
        TextView textView = viewGroup.findViewById(IdRes.tvContent);
        // 设置toast的宽度 父类容器的宽度-边距
        textView.getLayoutParams().width = (int) UiUtils.getScreenSize(getHostActivity()).first - UiUtils.dpToPx(getHostActivity(), 48f);
        textView.setText(getString(StringRes.this_meeting_is_deleted));
        UiUtils.showToastView(getHostActivity(), viewGroup);
    }

    @Override
    public void onParticipantsClick() {
        // Same membership check as onCoverClick, using the current user id against the meet's
        // board and the binder.
        boolean privilege = false;
        if (MepClient.isLinked() && binderItem != null) {
            for (GroupMembership member : binderItem.getBoard().getMembers()) {
                if (member.getUserId().equals(MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                    privilege = true;
                    break;
                }
            }
        }
        if (MepClient.isLinked() && binder != null) {
            for (GroupMembership member : binder.getMembers()) {
                if (member.getUserId().equals(MyProfileInteractorImpl.getInstance().getConfig().getUserId())) {
                    privilege = true;
                    break;
                }
            }
        }
        if (privilege) {
            // MembersFragment receives the meet as a wrapped UserBinderVO and the current restart
            // flag, so its start action matches this screen.
            Bundle args = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binderItem);
            args.putParcelable("UserBinderVO", Parcels.wrap(vo));
            args.putBoolean("start_meet_is_restart_flag", startMeetIsRestart);
            UiUtils.showFragmentOfClass(getHostActivity(), MembersFragment.class, args, true, MembersFragment.TAG);
        }
    }

    @Override
    public void onDeleteClick() {
        // Marks the flow as a delete before any recurring dialog opens, so the dialog's confirm
        // takes the deleteMeetByScope branch.
        updateThisEvent = false;
        if (binderItem != null) {
            if (binderItem.isRecurringMeet()) {
                // A recurring meet whose RSVP status is 0 goes straight to scope 30 with no
                // dialog; any other status asks for the scope first.
                if (binderItem.getRsvpStatus() == 0) {
                    if (presenter != null) {
                        presenter.deleteMeetByScope(binderItem, 30);
                    }
                } else {
                    showUpdateRecurringDialog();
                }
            } else {
                if (presenter != null) {
                    presenter.deleteMeetAll(binderItem);
                }
            }
        }
    }

    @Override
    public void onJoinClick() {
        // A registered join listener replaces all built-in join handling.
        Callback<CallInfo> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getJoinMeetListener();
        if (listener != null) {
            Log.i("MeetDetails", "Click join button: notify callback");
            listener.onEvent(null, new MeetSessionInfo(binderItem));
            return;
        }
        // Joining a meet different from the one in progress only shows a status toast. The same
        // meet goes on to joinMoxoMeet, which brings the running meet back to full screen.
        if (MeetManager.isMeetInProgress() && !MeetManager.isCurrentMeet(binderItem.getMeetSessionKey())) {
            startTempMeet(true);
            return;
        }
        // vendor service type 1 is Zoom
        if (binderItem.getVendorServiceType() == 1) {
            Log.d("MeetDetails", "joinMeet: join zoom meeting");
            // The final flag is true here and false when starting in handleStartMeet.
            UiUtils.launchZoomUrl(requireContext(), binderItem.getVendorJoinMeetUrl(), true);
            return;
        }
        joinMoxoMeet();
    }

    @Override
    public void onRecordItemClick(View view, Resource item) {
        playRecording(item);
    }

    @Override
    public void onRecordMenuClick(View view, String recordId) {
        // Only arms the flag and stores the id; the menu itself is built later in
        // buildContextMenu.
        showContextMenu = true;
        this.recordId = recordId;

    }

    /** An item of the meet's binder opens in its page viewer. */
    @Override
    public void onOpenItem(BinderEntity item) {
        if (binder != null) {
            Navigator.navigateToPageViewDefault(getContext(), binder, item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No flow at creation means the header has to be bound from binderItem in onViewCreated.
        if (binderFlow == null) {
            needsRefresh = true;
        }
        if (getArguments().containsKey("arg_meet_from_calendar")) {
            // The wrapped UserBinderVO replaces binderItem, so the meet shown is always the one
            // passed in the arguments.
            UserBinderVO vo = Parcels.unwrap(getArguments().getParcelable("arg_meet_from_calendar"));
            binderItem = vo.toUserBinder();
        }
        if (getArguments().containsKey("arg_handler")) {
            needHandlerJoin = getArguments().getBoolean("arg_handler");
        }
        // start meet is restart flag
        if (getArguments().containsKey("start_meet_is_restart_flag")) {
            startMeetIsRestart = getArguments().getBoolean("start_meet_is_restart_flag");
        }
        if (getArguments().containsKey("join_meeting_data")) {
            joinMeetingData = getArguments().getParcelable("join_meeting_data");
        }
        // The view model is scoped to this fragment and survives configuration changes.
        viewModel = new ViewModelProvider(this, AppViewModelFactory.getDefault()).get(JoinMeetingViewModel.class);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(StringRes.title_meeting);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation on the toolbar is delegated to the host activity's back
                // handling.
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        if (null != inputBar) {
            inputBar.setShowKeyboard(false);
        }
        if (needsRefresh) {
            if (binderItem != null) {
                setMeet(binderItem);
            }
        }
        // The observers use the view's lifecycle owner, so they must be registered here, after the
        // view exists, and they stop with the view.
        observeViewModel();
    }

    @Override
    protected void updateInputLayout() {
        // With meet comments turned off, the whole action layout is hidden instead of building the
        // input bar.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.MEET_COMMENTS)) {
            super.updateInputLayout();
        } else {
            if (actionLayout != null) {
                actionLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected MeetDetailViewHolder createDetailsView() {
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View view = inflater.inflate(LayoutRes.view_meet_details_header, null, false);
        adapter = new MeetDetailViewHolder(getContext(), view, this, this);
        // The meet name is clickable only when the fragment was opened with the calendar argument.
        adapter.setNameClickable(getArguments().containsKey("arg_meet_from_calendar"));
        adapter.setEarlyJoinEnabled(startMeetIsRestart);
        if (binderFlow != null) {
            adapter.showPrimaryView();
        }
        return adapter;
    }

    private void handleStartMeet(boolean isRestart) {
        // vendor service type 1 is Zoom
        if (binderItem.getVendorServiceType() == 1) {
            Log.d("MeetDetails", "handleStartMeet: start zoom meeting");
            // Send the invitation to workspace
            MeetUtil.sendZoomInvitationToWorkspace(requireContext(), binderItem.getMeetOriginalBoardId(),
                    binderItem.getVendorJoinMeetUrl(), null);
            UiUtils.launchZoomUrl(requireContext(), binderItem.getVendorStartMeetUrl(), false);
        } else {
            // Any other vendor type starts through startMoxoMeet, which either starts here or
            // returns a result to the caller.
            startMoxoMeet(isRestart);
        }
    }

    private void playRecording(Resource recording) {
        // A missing recording or URL is only logged; nothing is shown to the user.
        if (recording != null) {
            String url = recording.getUrl();
            if (url != null) {
                UiUtils.openUrlCheckingMov(getHostActivity(), url);
            } else {
                Log.e("MeetDetails", "PLAY_MEET_RECORDING, uri is null");
            }
        } else {
            Log.e("MeetDetails", "PLAY_MEET_RECORDING, recording is null");
        }
    }

    private void copyToClipboard(String text) {
        // Null or empty text is ignored; other text goes to TextShareHelper.shareText.
        if (!TextUtils.isEmpty(text)) {
            TextShareHelper.shareText(text);
        }
    }

    public void confirmDelete() {
        // Only a recurring meet that has not ended gets the recurring dialogs, split by whether
        // BoardMeetUtil reports it expired. Every other meet gets the plain confirm.
        if (binderItem != null && binderItem.isRecurringMeet() && !binderItem.isMeetEnded()) {
            if (BoardMeetUtil.isExpired(binderItem)) {
                showDeleteExpiredRecurringDialog();
            } else {
                showDeleteRecurringDialog();
            }
        } else {
            showDeleteConfirmDialog();
        }
    }

    /**
     * The confirm calls presenter.updateMeetByType through TAG_DELETE_EXPIRED_RECURRING.
     */
    private void showDeleteExpiredRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getStringResource(StringRes.recurring_meet_delete_confirm_msg1));
        builder.setPositiveButton(StringRes.delete_current_meet_only, this, ApplicationDelegate.getColor(ColorRes.destructive));
        builder.setNegativeButton(StringRes.CANCEL, this);
        super.showDialogFragment(builder.build(), TAG_DELETE_EXPIRED_RECURRING);
    }

    /**
     * Same layout as the expired dialog, but its tag makes the confirm call deleteNormalMeet.
     */
    private void showDeleteConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getStringResource(StringRes.recurring_meet_delete_confirm_msg1));
        builder.setPositiveButton(StringRes.delete_current_meet_only, this, ApplicationDelegate.getColor(ColorRes.destructive));
        builder.setNegativeButton(StringRes.CANCEL, this);
        super.showDialogFragment(builder.build(), TAG_DELETE_CONFIRM);
    }

    public void showCannotDeleteToast() {
        UiUtils.showToast(getHostActivity(), getString(StringRes.cannot_delete_started_meet));
    }

    /**
     * Has no message. setListener(this) lets onCreateCustomView supply the option list, and Done
     * is the neutral button.
     */
    private void showDeleteRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.delete_recurring_meet_title));
        builder.setListener(this);
        builder.setNeutralButton(StringRes.DONE, this);
        builder.setNegativeButton(StringRes.CANCEL, this);
        super.showDialogFragment(builder.build(), TAG_DELETE_RECURRING);
    }

    private void showEditRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.edit_recurring_meet_title));
        builder.setListener(this);
        builder.setNeutralButton(ApplicationDelegate.getStringResource(StringRes.DONE), this);
        builder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.CANCEL), this);
        super.showDialogFragment(builder.build(), TAG_EDIT_RECURRING);
    }

    /**
     * The caller's tag decides whether OK leads to editMeet or to confirmDelete.
     */
    private void showExternalMeetDialog(String tag) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.cannot_edit_this_meeting));
        builder.setMessage(ApplicationDelegate.getStringResource(StringRes.messgae_dialog_start_on_desktop));
        builder.setListener(this);
        builder.setNeutralButton(ApplicationDelegate.getStringResource(StringRes.ok), this);
        builder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.CANCEL), this);
        super.showDialogFragment(builder.build(), tag);
    }

    private void showErrorDialog(Context context, int errorCode) {
        String message;
        // The incorrect-password code and the codes 4 and 106 get their own messages; every other
        // code gets the general join error.
        if (errorCode == MepError.MEPIncorrectMeetPasswordError.getCode()) {
            message = getString(StringRes.meet_failed_to_join_the_meeting_password_error_msg);
        } else if (errorCode == 4) {
            message = getString(StringRes.start_meet_failed);
        } else if (errorCode == 106) {
            message = getString(StringRes.joining_exceeds_host_sidecars_limitation);
        } else {
            message = getString(StringRes.meet_failed_to_join_the_meeting_general_error_msg);
        }

        MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(context);
        // The dialog cannot be cancelled and OK finishes the host activity, so dismissing it
        // always leaves this screen.
        dialogBuilder.setMessage(message)
                .setPositiveButton(StringRes.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getHostActivity() != null) {
                            getHostActivity().finish();
                        }
                    }
                })
                .setCancelable(false);
        dialogBuilder.show();
    }

    private void editMeet() {
        // Scope 10 is the same value getRecurringScope returns for "This Event".
        performEdit(10);
    }

    private void performEdit(final int scope) {
        // A registered edit listener receives the meet instead of the built-in editor, and the
        // scope is then not used.
        Callback<CallInfo> listener = ((MepClientDelegate) MepClient.getClientDelegate()).getEditMeetListener();
        if (listener != null) {
            Log.i("MeetDetails", "Click edit button: notify callback");
            listener.onEvent(null, new MeetSessionInfo(binderItem));
        } else {
            openMeetAction(scope);
        }
    }

    @Override
    public void onEditClick() {
        // Marks the flow as an edit, so the update-recurring dialog's confirm takes the
        // deleteMeetByType branch.
        updateThisEvent = true;
        if (binderItem != null) {
            if (binderItem.isRecurringMeet()) {
                // RSVP status 0 skips the dialog and uses scope 30, mirroring onDeleteClick.
                if (binderItem.getRsvpStatus() == 0) {
                    if (presenter != null) {
                        presenter.deleteMeetByType(binderItem, 30);
                    }
                } else {
                    showUpdateRecurringDialog();
                }
            } else {
                if (presenter != null) {
                    presenter.deleteAllMeets(binderItem);
                }
            }
        }
    }

    @Override
    public void onPrimaryActionLong() {
        // External meets only get the notice dialog. A recurring meet, or one with a non-empty
        // original session key, must pick a scope; anything else edits with scope 10.
        if (binderItem.isExternalMeet()) {
            showExternalMeetDialog(TAG_EDIT_EXTERNAL);
        } else if (binderItem.isRecurringMeet() || !TextUtils.isEmpty(binderItem.getOriginalSessionKey())) {
            showEditRecurringDialog();
        } else {
            editMeet();
        }
    }

    @Override
    public void onSecondaryClick() {
        // A meet that has started and not ended cannot be deleted; only a toast is shown.
        if (binderItem.isMeetStarted() && !binderItem.isMeetEnded()) {
            showCannotDeleteToast();
            return;
        }
        // External meets show the notice first, and its OK leads to confirmDelete.
        if (binderItem.isExternalMeet()) {
            showExternalMeetDialog(TAG_DELETE_EXTERNAL);
        } else {
            confirmDelete();
        }
    }

    private void onStartConfirmed(final boolean isRestart, DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; only the restart flag is passed on.
        handleStartMeet(isRestart);
    }

    @Override
    protected BinderMeetPresenter createBinderPresenter() {
        return new BinderMeetPresenter();
    }

    @Override
    protected String getBinderId() {
        // The flow's board id wins over the meet's; with neither, an empty id is returned.
        if (binderFlow != null) {
            return binderFlow.getBoardId();
        }
        if (binderItem != null) {
            return binderItem.getBoardId();
        }
        return "";
    }

    private void showStartTempMeetDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setMessage(ApplicationDelegate.getStringResource(StringRes.can_not_create_conversation_now));
        builder.setListener(this);
        // Only a negative OK button is set, so the dialog just informs and triggers no action.
        builder.setNegativeButton(StringRes.OK, this);
        super.showDialogFragment(builder.build(), TAG_START_TEMP_MEET);
    }

    private void showUpdateRecurringDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHostActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.updated_recurring_meet_title));
        builder.setListener(this);
        builder.setNeutralButton(ApplicationDelegate.getStringResource(StringRes.DONE), this);
        builder.setNegativeButton(ApplicationDelegate.getStringResource(StringRes.CANCEL), this);
        // The literal is the value of TAG_UPDATE_RECURRING, so onCreateCustomView and
        // onPositiveButtonClick match it.
        super.showDialogFragment(builder.build(), "update_recurring_meet_confirm_dlg");
    }

    private void startTempMeet(boolean isJoin) {
        // Only shows a status toast; isJoin selects the join or start wording.
        MeetUtil.showMeetStatusToast(isJoin);
    }

    private void openMeetAction(final int scope) {
        Navigator.navigateToMeetEdit(getHostActivity(), binderItem, scope);
    }

    /**
     * With needHandlerJoin, ScheduledMeetStarter starts the meet from here. Otherwise the meet,
     * "join_meer_flag" false and the restart flag go back to the caller as RESULT_OK, and the
     * presenter is destroyed before the activity finishes.
     */
    private void startMoxoMeet(boolean isRestart) {
        Log.d("MeetDetails", "startMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        if (needHandlerJoin) {
            new ScheduledMeetStarter(getHostActivity(), binderItem, isRestart).start();
        } else {
            Intent intent = new Intent();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binderItem);
            Bundle bundl = new Bundle();
            bundl.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
            intent.putExtra("join_meer_flag", false);
            intent.putExtra("start_meet_is_restart_flag", isRestart);
            intent.putExtras(bundl);
            if (presenter != null) {
                presenter.destroy();
            }
            getHostActivity().setResult(Activity.RESULT_OK, intent);
            getHostActivity().finish();
        }
    }

    private void joinMoxoMeet() {
        Log.d("MeetDetails", "joinMoxoMeet: mNeedHandlerJoin={}", needHandlerJoin);
        if (needHandlerJoin) {
            // With join data, the four values read from it go to BinderOpener in the order shown.
            // When that returns false, the view model joins instead, and handleMeetActionState
            // reports the outcome.
            if (joinMeetingData != null) {
                String meetId = joinMeetingData.getSessionCode();
                String token = joinMeetingData.getToken();
                String userName = joinMeetingData.getPassword();
                String email = joinMeetingData.getDisplayName();
                if (MepClient.isLinked()) {
                    // A linked client is shown the binder picker before the opener runs.
                    MeetUtil.showBinderPicker(binderItem);
                }
                if (!BinderOpener.openBinderWithArgs(binderItem, requireContext(), email, userName, token, meetId)) {
                    viewModel.joinMeeting2(meetId, email, userName, token);
                }
            } else {
                // Without join data, MeetJoiner handles the join.
                new MeetJoiner(getHostActivity(), binderItem).join();
            }
        } else {
            // If this meet is already running, its floating window returns to full screen and the
            // details screen closes.
            if (MeetManager.isMeetInProgress() && MeetManager.isCurrentMeet(binderItem.getMeetSessionKey())) {
                FloatingMeetManager.getInstance().switchToFullScreen();

                if (presenter != null) {
                    presenter.destroy();
                }
                getHostActivity().finish();
            } else {
                // Otherwise the caller receives the meet with "join_meer_flag" true and does the
                // join itself.
                Intent intent = new Intent();
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(binderItem);
                Bundle bundl = new Bundle();
                bundl.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
                intent.putExtra("join_meer_flag", true);
                intent.putExtras(bundl);
                if (presenter != null) {
                    presenter.destroy();
                }
                getHostActivity().setResult(Activity.RESULT_OK, intent);
                getHostActivity().finish();
            }
        }
    }

    private void openWaitingRoom() {
        // Fills a JoinMeetingData for this meet's session key from the current profile's full name
        // and email, then opens the waiting room with it.
        String guestName = MyProfileInteractorImpl.getInstance().getConfig().getFullName();
        String guestEmail = MyProfileInteractorImpl.getInstance().getConfig().getEmail();
        JoinMeetingData joinMeetingRequest = new JoinMeetingData(binderItem.getMeetSessionKey());
        joinMeetingRequest.setPassword(guestName);
        joinMeetingRequest.setDisplayName(guestEmail);
        WaitingRoomActivity.start(requireContext(), joinMeetingRequest, binderItem);
    }

    private void observeViewModel() {
        viewModel.getCreateUserStatusLiveData().observe(getViewLifecycleOwner(), taskResult -> handleWaitingRoomState(taskResult));
        viewModel.getJoinMeetingStatusLiveData().observe(getViewLifecycleOwner(), taskResult -> handleMeetActionState(taskResult));
    }

    /**
     * REQUESTING shows progress. COMPLETED hides it and opens the waiting room. Any other state
     * only hides it.
     */
    private void handleWaitingRoomState(LoadResult taskResult) {
        LoadResult.LoadState state = taskResult.getState();
        if (LoadResult.LoadState.REQUESTING == state) {
            showProgress();
        } else if (LoadResult.LoadState.COMPLETED == state) {
            hideProgress();
            openWaitingRoom();
        } else {
            hideProgress();
        }
    }

    /**
     * COMPLETED closes the screen, and FAILED shows the error dialog for the result's error code,
     * which also closes the screen on OK.
     */
    private void handleMeetActionState(LoadResult taskResult) {
        LoadResult.LoadState state = taskResult.getState();
        if (LoadResult.LoadState.REQUESTING == state) {
            showProgress();
        } else if (LoadResult.LoadState.COMPLETED == state) {
            hideProgress();
            if (getHostActivity() != null) {
                getHostActivity().finish();
            }
        } else if (LoadResult.LoadState.FAILED == state) {
            hideProgress();
            showErrorDialog(getContext(), taskResult.getErrorCode());
        } else {
            hideProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Always puts "arg_meet_from_calendar", so onCreate rebuilds binderItem from it and
     * canPostMessages returns true. "join_meeting_data" is added only when given, and without it
     * joinMoxoMeet falls back to MeetJoiner.
     */
    public static Fragment newInstance(UserBinder meet, JoinMeetingData joinMeetingData, boolean needHandler) {
        Fragment meetDetailsFragment = new MeetDetailsFragment();
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(meet);
        args.putBoolean("arg_handler", needHandler);
        args.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
        if (joinMeetingData != null) {
            args.putParcelable("join_meeting_data", joinMeetingData);
        }
        meetDetailsFragment.setArguments(args);
        return meetDetailsFragment;
    }

}
