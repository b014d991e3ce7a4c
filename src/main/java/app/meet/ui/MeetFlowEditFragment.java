/*
 * Screen for editing a scheduled meet. The presenter delivers the binder through showBinderInfo,
 * which builds a MeetingInfo once and fills the form from it, and showMembers fills the invitee
 * list. Date and time pickers, plus activity-result launchers for repeat, time zone, security and
 * reminder, write back into that MeetingInfo; the picker listeners in this package use the
 * package-level timeZone, durationMillis and meetInfo fields directly. On Done, saveMeetInfo
 * checks the start, copies the form with collectMeetInfo and hands the result, with the added and
 * removed invitees, to the presenter. recurringSaveType chooses the save path and the edit and
 * delete rules.
 */
package app.meet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.calendar.MemberListController;
import com.belrazo.mepsdk.calendar.TimeZoneActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;

import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;
import app.meet3.MyProfileInteractorImpl;
import app.util4.BoardMeetUtil;
import app.util4.TextViewUtil;
import app.util4.UserCapUtil;
import app.util4.AppViewModelFactory;
import app.ui.base.PresenterFragment;
import app.res.ColorRes;
import app.res.ColorResources;
import app.res.DrawableResources;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;
import app.model.Board;
import app.model.BinderEntity;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.UserProfile;
import app.model.docs.OAuthClientTokens;
import app.recurrence.RepeatEndFragment;
import app.recurrence.RepeatSettingsFragment;
import app.sync.SessionManager;
import app.calendar.TimeZoneItem;
import app.util5.MembersCountViewModel;
import app.util5.MeetUtil;
import app.util5.TimeUtils;
import app.util5.TimeZoneUtils;
import theme.ThemeUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class MeetFlowEditFragment extends PresenterFragment<MeetListPresenter> implements MembersView, View.OnClickListener, MemberListController.Listener {
    private static final String TAG = "MeetFlowEditFragment";

    /**
     * Repeat rule being edited. It stays null until showRepeatInfo or a repeat screen result sets
     * it, and collectMeetInfo serializes it into meetInfo.
     */
    protected RepeatEntity repeatEntity = null;
    protected UserBinder binder;
    /**
     * Working copy shown in the form. It is assigned only once, in showBinderInfo while still
     * null, so later binder updates do not overwrite the user's edits.
     */
    protected MeetingInfo meetInfo;
    /**
     * Invitees added here that the presenter has not yet reported as members. showMembers drops an
     * entry once a matching member arrives, and the rest are sent with the save.
     */
    private List<ContactInfo> selectedContacts = new ArrayList<>();
    /**
     * Existing members the user removed. onMemberRemoved adds them, addInvitees takes back any
     * that are picked again, and saves send the list to the presenter.
     */
    private List<GroupMembership> selectedMembers = new ArrayList<>();

    /**
     * Recreated in setBinder with only the board id set. deleteMeet and saveMeetInfo read its
     * original session key, so setBinder must have run first.
     */
    protected Board meetOptions;
    protected MaterialToolbar toolbar;
    protected LinearLayout inviteeContainer;
    private EditText meetNameEdit;
    private EditText agendaEdit;
    private RelativeLayout startDateLayout;
    private TextView startTimeText;
    private RelativeLayout endDateLayout;
    private TextView endTimeText;
    private RelativeLayout repeatLayout;
    private TextView repeatText;
    private RelativeLayout repeatEndLayout;
    private TextView repeatEndText;
    private Button deleteButton;
    private SwitchCompat recordCheck;
    private SwitchCompat autoRecordCheck;
    private SwitchCompat mutedOnEntryCheck;
    private SwitchCompat lockOnStartCheck;
    private SwitchCompat waitingRoomCheck;
    private TextView autoRecordLabel;
    private RelativeLayout timeZoneLayout;
    private TextView timeZoneText;
    protected View remindLayout;
    protected TextView remindText;
    protected View securityLayout;
    protected TextView securityText;
    private MenuItem doneMenuItem;
    protected MemberListController inviteeAdapter;

    private MembersCountViewModel viewModel;

    /**
     * Meet time zone used by the pickers and by every time display. It is null until
     * showBinderInfo sets it, so those paths need that call first.
     */
    TimeZoneItem timeZone = null;
    /**
     * End minus start in milliseconds. TimePickerListener adds it to a new start so the meet keeps
     * its length, and EndTimePickerListener recomputes it when the end is picked.
     */
    long durationMillis = 0;
    /**
     * Set once the waiting-room recommendation is shown, and also taken from the security screen's
     * result. While it is true, repeat changes do not show the tip again.
     */
    private boolean waitingRoomPopped = false;
    /**
     * Save mode from the arguments. The default is 10; the value 30 switches saving, deleting and
     * edit rules to the in-progress checks, and other values save nothing.
     */
    private int recurringSaveType = 10;

    /**
     * Only a successful result that carries data adds contacts. A cancelled invite screen leaves
     * the lists unchanged.
     */
    private ActivityResultLauncher<Intent> inviteContactsLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            List<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            addInvitees(contacts);
        }
    });
    /**
     * The repeat-end screen returns a whole RepeatEntity that replaces the current one. Only the
     * end text is redrawn.
     */
    private ActivityResultLauncher<Intent> repeatEndOptionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity = (RepeatEntity) Parcels.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatEndText();
        }
    });
    private ActivityResultLauncher<Intent> repeatOptionLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            repeatEntity = (RepeatEntity) Parcels.unwrap(result.getData().getExtras().getParcelable("RepeatEntity"));
            updateRepeatText();
            // Recommends a waiting room when the meet has become recurring and has none of waiting
            // room, password or private set. It is shown only if the tip has not been shown
            // before.
            if (!meetInfo.isWaitingRoomEnabled()
                    && !meetInfo.isPasswordProtected()
                    && !meetInfo.isPrivateMeeting()
                    && isRecurringMeet()
                    && !waitingRoomPopped) {
                showWaitingRoomTip(requireContext());
            }
        }
    });
    private ActivityResultLauncher<Intent> timeZoneLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The old zone is kept so the start's formatting in the old and new zones can be
            // compared below.
            TimeZoneItem oldZone = this.timeZone;
            this.timeZone = (TimeZoneItem) result.getData().getExtras().getSerializable("data");
            // The zone id is stored through setTopic. showBinderInfo reads it back with getTopic
            // to rebuild timeZone.
            meetInfo.setTopic(timeZone.getName());
            setTimeZoneText(meetInfo.getDisplayTopic());
            showStartTime(meetInfo.getStartDate().getTime());
            showEndTime(meetInfo.getEndDate().getTime());
            // Repeat days are recomputed only when TimeZoneUtils.isSameFormattedTime reports that
            // the start reads differently in the old and new zones.
            if (!TimeZoneUtils.isSameFormattedTime(getBaseActivity(),
                    meetInfo.getStartDate().getTime(), TimeZone.getDefault(),
                    oldZone.getTimeZone(), timeZone.getTimeZone())) {
                refreshRepeatInfo();
            }
        }
    });
    private ActivityResultLauncher<Intent> securityLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            waitingRoomPopped = result.getData().getExtras().getBoolean("has_popped_up_waiting_room_recommended");
            int type = result.getData().getExtras().getInt("arg_security_type");

            // Security types are exclusive: 2 is waiting room, 3 is password, 4 is private, and
            // any other value is none. Each branch clears the other flags. onClick sends the same
            // numbers, with 1 when no flag is set.
            if (type == 2) {
                meetInfo.setPasswordProtected(false);
                meetInfo.setPrivateMeeting(false);
                meetInfo.setWaitingRoomEnabled(true);
            } else if (type == 3) {
                meetInfo.setPasswordProtected(true);
                meetInfo.setPrivateMeeting(false);
                meetInfo.setWaitingRoomEnabled(false);
            } else if (type == 4) {
                meetInfo.setPrivateMeeting(true);
                meetInfo.setPasswordProtected(false);
                meetInfo.setWaitingRoomEnabled(false);
            } else {
                meetInfo.setPrivateMeeting(false);
                meetInfo.setPasswordProtected(false);
                meetInfo.setWaitingRoomEnabled(false);
            }
            showSecurityText(meetInfo);
        }
    });
    private ActivityResultLauncher<Intent> remindLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), result -> {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The reminder offset is stored through setDuration. showRemindText and the reminder
            // branch of onClick read it back from there.
            long remindMeOffset = result.getData().getExtras().getLong("remind_me_offset");
            meetInfo.setDuration(remindMeOffset);
            showRemindText(meetInfo);
        }
    });

    /**
     * Formats the offset from getDuration with TimeUtils.formatDuration. A null meet leaves the
     * text as it is.
     */
    protected void showRemindText(MeetingInfo current) {
        if (current == null) {
            return;
        }
        long offset = current.getDuration();
        remindText.setText(TimeUtils.formatDuration(getResources(), offset));
    }

    /**
     * Parses the binder's rrule into repeatEntity. Without a server helper, repeatEntity and the
     * repeat text stay unchanged.
     */
    protected void showRepeatInfo(UserBinder binderWrapper) {
        if (binderWrapper == null) {
            return;
        }
        ConverterProvider serverHelper = ApplicationDelegate.getInstance().getServerHelper();
        if (serverHelper != null) {
            repeatEntity = serverHelper.getConverter().deserialize(binderWrapper.getRrule());
            updateRepeatText();
        }
    }

    /**
     * Group-wide state outranks the meet's own flags. A locked session or guest access sets the
     * text before the meet is checked, so a null meet returns early only when neither applies.
     * Among the meet flags, waiting room is checked before password, and password before private.
     */
    protected void showSecurityText(MeetingInfo current) {
        if (SessionManager.getInstance().getMessageCache().getGroup().isSessionLocked()) {
            securityText.setText(getResources().getString(StringRes.dk));
        } else if (SessionManager.getInstance().getMessageCache().getGroup().isGuestAccess()) {
            securityText.setText(getResources().getString(StringRes.cj));
        } else {
            if (current == null) return;
            if (current.isWaitingRoomEnabled()) {
                securityText.setText(StringRes.H8);
            } else if (current.isPasswordProtected()) {
                securityText.setText(getResources().getString(StringRes.cj));
            } else if (current.isPrivateMeeting()) {
                securityText.setText(getResources().getString(StringRes.dk));
            } else {
                securityText.setText(getResources().getString(StringRes.Mn));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, binder stays null and recurringSaveType stays 10, and the null binder
        // is passed to the controller and the presenter below.
        if (getArguments() != null) {
            UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = new UserBinder();
            binder.setItemId(binderVO.getItemId());
            binder.setObjectId(binderVO.getObjectId());
            recurringSaveType = getArguments().getInt("RecurringMeetSaveType", 10);
        }
        // The controller and presenter are created after binder and recurringSaveType are set,
        // because both take these values.
        inviteeAdapter = new MemberListController(getBaseActivity(), binder, 2, this);
        inviteeAdapter.setBinderType(recurringSaveType);
        presenter = new MeetFlowEditPresenter();
        presenter.bindModel(binder);
        presenter.showStatus(recurringSaveType);
        // Scoped to the activity, so the member counts are shared with any other fragment of the
        // same activity that asks for this view model.
        viewModel = new ViewModelProvider(requireActivity(), AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance())).get(MembersCountViewModel.class);
    }

    /**
     * Returns the presenter's repeat-change check. saveMeetInfo closes without saving when this is
     * false and no invitees were added or removed.
     */
    protected boolean shouldSkipSave() {
        return presenter.isRepeatChanged(meetInfo);
    }

    public void setRecordChecked(boolean checked) {
        if (autoRecordCheck != null) {
            autoRecordCheck.setChecked(checked);
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch reads meetInfo, and the repeat branches also read timeZone. Both are set in
        // showBinderInfo, so clicks before then are ignored.
        if (meetInfo == null) {
            Log.e(TAG, "mMeetInfo is null");
            return;
        }
        int id = v.getId();
        if (IdRes.hk == id) {
            showStartDatePicker();
        } else if (IdRes.Ki == id) {
            showEndDatePicker();
        } else if (IdRes.Oj == id) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            bundle.putLong("startTime", meetInfo.getStartDate().getTime());
            // The repeat screens get the meet zone so they can work out repeat days from the start
            // time in that zone.
            bundle.putSerializable("extra_timezone", timeZone.getTimeZone());
            UiUtils.launchStackActivity(getBaseActivity(), repeatOptionLauncher, Navigator.getActivityClass(8), RepeatSettingsFragment.class.getName(), bundle);
        } else if (IdRes.Ji == id) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            bundle.putLong("extra_schedule_meet_start_time", meetInfo.getStartDate().getTime());
            bundle.putSerializable("extra_timezone", timeZone.getTimeZone());
            UiUtils.launchStackActivity(getBaseActivity(), repeatEndOptionLauncher, Navigator.getActivityClass(8), RepeatEndFragment.class.getName(), bundle);
        } else if (IdRes.sA == id) {
            onDeleteButtonClicked();
        } else if (IdRes.ok == id) {
            if (!TextViewUtil.isDuplicateCall()) {
                Intent intent = new Intent(getBaseActivity(), TimeZoneActivity.class);
                intent.putExtra("startTime", meetInfo.getStartDate().getTime());
                timeZoneLauncher.launch(intent);
            }
        } else if (IdRes.Nj == id) {
            Bundle bundle = new Bundle();
            bundle.putLong("remind_me_offset", meetInfo.getDuration());
            UiUtils.launchStackActivity(getBaseActivity(), remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), bundle);
        } else if (IdRes.Xj == id) {
            Bundle bundle = new Bundle();
            // Checks flags in the order private, password, waiting room, and sends the first
            // match. It falls back to 1 when none is set.
            int securityType = 1;
            if (meetInfo.isPrivateMeeting()) {
                securityType = 4;
            } else if (meetInfo.isPasswordProtected()) {
                securityType = 3;
            } else if (meetInfo.isWaitingRoomEnabled()) {
                securityType = 2;
            }
            bundle.putInt("arg_security_type", securityType);
            bundle.putBoolean("has_popped_up_waiting_room_recommended", waitingRoomPopped);
            bundle.putBoolean("is_recurrent_meeting", isRecurringMeet());
            UiUtils.launchStackActivity(getBaseActivity(), securityLauncher, Navigator.getActivityClass(8), SecuritySettingsFragment.class.getName(), bundle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.e2, container, false);
    }

    private void onDeleteButtonClicked() {
        // A meet that has started and not ended cannot be deleted here; the user only sees a
        // toast.
        if (binder.isMeetStarted() && !binder.isMeetEnded()) {
            showUnsupportedDialog();
        } else {
            deleteMeet();
        }
    }

    private void showWaitingRoomTip(Context context) {
        // show waiting room recommendation here
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(StringRes.Vs)
                .setMessage(StringRes.e1)
                .setPositiveButton(StringRes.u6, null);
        builder.show();
        // Set after show so the repeat result handler does not show the tip a second time.
        waitingRoomPopped = true;
    }

    /**
     * Binds views and click targets, then attaches the presenter last. Any callbacks from
     * attachView therefore find every field bound.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (MaterialToolbar) view.findViewById(IdRes.Cx);
        toolbar.setNavigationOnClickListener(this::onNavigateBackClick);
        doneMenuItem = toolbar.getMenu().findItem(IdRes.fm);
        Button doneBtn = doneMenuItem.getActionView().findViewById(IdRes.G3);
        doneBtn.setText(StringRes.em);
        doneBtn.setOnClickListener(this::onDoneClick);
        meetNameEdit = view.findViewById(IdRes.Ga);
        agendaEdit = view.findViewById(IdRes.Ea);
        startDateLayout = view.findViewById(IdRes.hk);
        startDateLayout.setOnClickListener(this);
        startTimeText = view.findViewById(IdRes.jE);
        endDateLayout = view.findViewById(IdRes.Ki);
        endDateLayout.setOnClickListener(this);
        endTimeText = view.findViewById(IdRes.OA);
        repeatLayout = view.findViewById(IdRes.Oj);
        repeatLayout.setOnClickListener(this);
        repeatText = view.findViewById(IdRes.vD);
        repeatEndLayout = view.findViewById(IdRes.Ji);
        repeatEndLayout.setOnClickListener(this);
        repeatEndText = view.findViewById(IdRes.NA);
        deleteButton = view.findViewById(IdRes.sA);
        deleteButton.setOnClickListener(this);
        recordCheck = view.findViewById(IdRes.Jv);
        autoRecordLabel = view.findViewById(IdRes.mz);
        autoRecordCheck = view.findViewById(IdRes.Lv);
        View meetEndedView = view.findViewById(IdRes.Jj);
        // The ended banner is shown only when presenter.isMeetEnded() is true.
        meetEndedView.setVisibility(presenter.isMeetEnded() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "MeetFlowEditFragment isAutoRecordMeetEnable = {}", presenter.canEdit());
        // When presenter.canEdit() is true, the auto-record switch is forced on and locked with
        // its label; otherwise it starts off and editable. updateEditEnabled keeps it locked in
        // the same case.
        if (presenter.canEdit()) {
            autoRecordLabel.setText(getString(StringRes.u2));
            autoRecordLabel.setEnabled(false);
            autoRecordCheck.setEnabled(false);
            autoRecordCheck.setChecked(true);
        } else {
            autoRecordCheck.setChecked(false);
            autoRecordCheck.setEnabled(true);
            autoRecordLabel.setEnabled(true);
            autoRecordLabel.setText(getString(StringRes.zk));
        }
        waitingRoomCheck = view.findViewById(IdRes.Rv);
        mutedOnEntryCheck = view.findViewById(IdRes.Sv);
        View hostVideoView = view.findViewById(IdRes.Vi);
        // Both video rows are shown only when calling is enabled. collectMeetInfo also ignores
        // their switches when calling is off.
        hostVideoView.setVisibility(SessionManager.getInstance().getMessageManager().isCallEnabled() ? View.VISIBLE : View.GONE);
        lockOnStartCheck = view.findViewById(IdRes.Tv);
        View participantVideoView = view.findViewById(IdRes.zj);
        participantVideoView.setVisibility(SessionManager.getInstance().getMessageManager().isCallEnabled() ? View.VISIBLE : View.GONE);
        inviteeContainer = view.findViewById(IdRes.tj);
        inviteeAdapter.setContainer(inviteeContainer);
        // Starts the invitee list empty and editable until showMembers supplies the real members.
        inviteeAdapter.setMembers(null, true);
        timeZoneLayout = view.findViewById(IdRes.ok);
        timeZoneLayout.setOnClickListener(this);
        timeZoneText = view.findViewById(IdRes.NE);
        remindLayout = view.findViewById(IdRes.Nj);
        remindLayout.setOnClickListener(this);
        remindText = view.findViewById(IdRes.tD);
        securityLayout = view.findViewById(IdRes.Xj);
        securityLayout.setOnClickListener(this);
        securityText = view.findViewById(IdRes.OD);

        // The reminder row is hidden when meetings are disabled in the profile config or when
        // MepClientInternal.canInviteUsers() returns true.
        if (MyProfileInteractorImpl.getInstance().getConfig().isMeetingDisabled() || MepClientInternal.canInviteUsers()) {
            if (remindLayout != null) {
                remindLayout.setVisibility(View.GONE);
            }
        }

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Takes the binder from the presenter and ignores null. Every call replaces binder and
     * meetOptions, refreshes the toolbar and redraws the form, but meetInfo is built from the
     * binder only on the first call.
     */
    @Override
    public void showBinderInfo(UserBinder binderWrapper, boolean isSelected) {
        if (binderWrapper == null) {
            return;
        }
        setBinder(binderWrapper);
        updateToolbarState();
        if (meetInfo == null) {
            meetInfo = new MeetingInfo();
            long startDate = BoardMeetUtil.getStartTime(binderWrapper);
            long endDate = BoardMeetUtil.getEndTime(binderWrapper);
            // Starts as the stored length; for example, a 09:00 start and a 10:00 end give
            // 3,600,000 ms.
            durationMillis = endDate - startDate;
            meetInfo.setMeetingName(binderWrapper.getDisplayName());
            meetInfo.setStartDate(new Date(startDate));
            meetInfo.setEndDate(new Date(endDate));
            // The agenda is stored through setJoinUrl and the rrule through setHostId.
            // collectMeetInfo later overwrites both from the form and from repeatEntity.
            meetInfo.setJoinUrl(binderWrapper.getMeetAgenda());
            meetInfo.setHostId(binderWrapper.getRrule());
            if (binderWrapper.getItem().hasTimeZone()) {
                // A stored zone that maps to an empty id falls back to the default zone, as does a
                // binder without a zone.
                String meetTimeZone = TimeZoneUtils.getCompatibleZoneId(binderWrapper.getMeetTimezone());
                if (TextUtils.isEmpty(meetTimeZone)) {
                    meetTimeZone = TimeZoneUtils.getDefaultZoneId();
                }
                meetInfo.setTopic(meetTimeZone);
            } else {
                meetInfo.setTopic(TimeZoneUtils.getDefaultZoneId());
            }
            meetInfo.setDuration(binderWrapper.getMeetReminderInterval());
            meetInfo.setPrivateMeeting(binderWrapper.isPrivate());
            meetInfo.setPasswordProtected(binderWrapper.isPasswordProtected());
            meetInfo.setWaitingRoomEnabled(binderWrapper.isWaitingRoomEnabled());
        }
        // Rebuilt on every call from the zone id kept in meetInfo, so a zone picked by the user
        // survives binder updates.
        timeZone = TimeZoneUtils.createZoneInfo(meetInfo.getTopic());
        showMeetName(meetInfo.getMeetingName());
        showAgenda(meetInfo.getJoinUrl());
        showStartTime(meetInfo.getStartDate().getTime());
        showEndTime(meetInfo.getEndDate().getTime());
        // Repeat info is loaded only when this feature toggle is on. Otherwise repeatEntity keeps
        // its current value.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.W)) {
            showRepeatInfo(binderWrapper);
        }
        setRecordChecked(isSelected);

        showRemindText(meetInfo);
        showSecurityText(meetInfo);
        setTimeZoneText(meetInfo.getDisplayTopic());
        updateEditEnabled(binderWrapper);
    }

    /**
     * Builds the shown list from the presenter's members, minus those the user removed, plus
     * pending contacts. A pending contact is dropped once a member for the same user arrives, so
     * it is not listed twice.
     */
    @Override
    public void showMembers(List<GroupMembership> members) {
        if (inviteeAdapter != null && members != null && binder != null) {
            List<ContactInfo> memberList = new ArrayList<>();
            for (GroupMembership groupMembership : members) {
                if (!selectedMembers.contains(groupMembership)) {
                    memberList.add(new ContactInfo(groupMembership));
                }
                Iterator<ContactInfo> iterator = selectedContacts.iterator();
                while (iterator.hasNext()) {
                    ContactInfo selectedContactInfo = iterator.next();
                    // The && operators bind tighter than ||. For other users, the contact's user
                    // id is compared with the member's user id; for the current user, it is
                    // compared with the member's group id. Only the first match per member is
                    // removed.
                    if (!groupMembership.isSelf() && TextUtils.equals(selectedContactInfo.getUserId2(), groupMembership.getUserId())
                            || groupMembership.isSelf() && TextUtils.equals(selectedContactInfo.getUserId2(), groupMembership.getGroupId())) {
                        iterator.remove();
                        break;
                    }
                }
            }
            if (selectedContacts != null && !selectedContacts.isEmpty()) {
                memberList.addAll(selectedContacts);
            }
            boolean allowed;
            if (presenter != null) {
                allowed = presenter.isLoading();
            } else {
                allowed = true;
            }
            // Editing needs presenter.isLoading() to be true. In mode 30 the meet must also be in
            // progress; any other mode uses BoardMeetUtil.canEditMembers.
            boolean editable = recurringSaveType == 30
                    ? allowed && BoardMeetUtil.isMeetInProgress(binder)
                    : allowed && BoardMeetUtil.canEditMembers(binder);
            if (inviteeContainer != null) {
                // The list is hidden only when there are no members and editing is not allowed. An
                // editable empty list stays visible.
                if (!members.isEmpty() || editable) {
                    inviteeContainer.setVisibility(View.VISIBLE);
                    inviteeAdapter.setMembers(memberList, editable);
                    presenter.showEntries(inviteeAdapter.getMembers());
                } else {
                    inviteeContainer.setVisibility(View.GONE);
                }
            }
            // Member counts are reset from the presenter's list on each update. The invite and
            // save cap checks read these counts.
            viewModel.setInitialMemberList2(presenter.getMeetList(), null);
            viewModel.fetchAllUsers2(null);
        }
    }

    @Override
    public void onNeutralButtonClick(AlertDialogFragment dialogFragment) {
        // The recurring delete dialog offers a neutral button, which goes through the positive
        // path below.
        onPositiveButtonClick(dialogFragment);
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialogFragment) {
        super.onPositiveButtonClick(dialogFragment);
        String dialogId = dialogFragment.getTag();
        // Dialogs are told apart by the tag passed to showDialogFragment.
        if ("delete_confirm_dlg".equals(dialogId)) {
            deleteNormalMeet();
        } else if ("delete_recurring_meet_confirm_dlg".equals(dialogId)) {
            if (presenter != null) {
                presenter.onActionSelected(recurringSaveType);
            }
        }
    }

    protected OAuthClientTokens.Item getClientToken() {
        // Returns null when there are no arguments or no client_token entry.
        if (getArguments() == null) return null;
        return (OAuthClientTokens.Item) getArguments().getParcelable("client_token");
    }

    @Override
    public void onInviteClick(View v) {
        // The cap check gets the total user count minus one; for example, 5 counted users give 4.
        // A full session stops the invite here.
        if (UserCapUtil.checkSessionUsersFull(true, viewModel.getTotalUserCount() - 1)) {
            return;
        }
        List<ContactInfo> selectedMembers = new ArrayList<>();
        selectedMembers.addAll(inviteeAdapter.getMembers());
        // The invite screen gets the current invitees plus entries the presenter builds from
        // removed members.
        selectedMembers.addAll(presenter.buildMeetEntries(this.selectedMembers));
        Intent intent = InviteActivity.buildIntent(getBaseActivity(), selectedMembers, true, presenter.isRepeatable(), 22);
        intent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.buildParcelableList()));
        intent.putExtra("session_users_limitation_enabled", isSessionUsersLimitationEnabled());
        inviteContactsLauncher.launch(intent);
    }

    /**
     * Copies the form into meetInfo just before saving, so unsaved UI changes reach the presenter.
     */
    protected void collectMeetInfo() {
        if (meetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }
        String topic = meetNameEdit.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            // An empty name is replaced by a formatted string built from the org name in the
            // profile config.
            topic = ApplicationDelegate.getFormattedString(StringRes.gv, MyProfileInteractorImpl.getInstance().getConfig().getOrgName());
        }
        meetInfo.setMeetingName(topic);
        meetInfo.setJoinUrl(agendaEdit.getText().toString());
        ConverterProvider serverHelper = ApplicationDelegate.getInstance().getServerHelper();
        if (serverHelper != null) {
            // Without a server helper, the rrule kept in setHostId stays as loaded from the
            // binder.
            meetInfo.setHostId(serverHelper.getConverter().serialize(repeatEntity));
        }
        // recordCheck sets audio and autoRecordCheck sets video. Mute-on-entry and host video
        // count only while calling is enabled.
        meetInfo.setAudioEnabled(recordCheck != null && recordCheck.isChecked());
        meetInfo.setVideoEnabled(autoRecordCheck != null && autoRecordCheck.isChecked());

        meetInfo.setMuteOnEntry(SessionManager.getInstance().getMessageManager().isCallEnabled()
                && mutedOnEntryCheck != null && mutedOnEntryCheck.isChecked());
        meetInfo.setHostVideo(SessionManager.getInstance().getMessageManager().isCallEnabled()
                && lockOnStartCheck != null && lockOnStartCheck.isChecked());
        // waitingRoomCheck sets auto record and is read without a null check, so onViewCreated
        // must have run.
        meetInfo.setAutoRecord(waitingRoomCheck.isChecked());
    }

    @Override
    public void onMemberRemoved(ContactInfo userInfo) {
        if (userInfo == null) {
            return;
        }
        // The count model drops the contact first, whatever kind of value it holds.
        viewModel.removeItem(userInfo);
        viewModel.fetchAllUsers2(null);
        Object object = userInfo.getValue();
        // For a binder member, a pending contact with the same id and name is cancelled; otherwise
        // the member is recorded as removed.
        if (object instanceof BinderEntity) {
            GroupMembership groupMember = new GroupMembership();
            groupMember.setName(((BinderEntity) object).getName());
            groupMember.setId(((BinderEntity) object).getId());
            for (ContactInfo contactInfo : selectedContacts) {
                Object v = contactInfo.getValue();
                if (v instanceof UserProfile &&
                        ((UserProfile) v).getId().equals(groupMember.getId())
                        && ((UserProfile) v).getName().equals(groupMember.getName())) {
                    selectedContacts.remove(contactInfo);
                    // Returning right after the remove stops the for-each loop, so it never
                    // advances over the changed list.
                    return;
                }
            }
            selectedMembers.add(groupMember);
        }
    }

    public void showStartDatePicker() {
        Calendar now = Calendar.getInstance(timeZone.getTimeZone());
        Calendar viewCal = Calendar.getInstance(timeZone.getTimeZone());
        // Opens on the current start rounded up to the next half hour in the meet zone. viewCal
        // becomes the Calendar that DatePickerListener and TimePickerListener fill in.
        viewCal.setTime(TimeUtils.roundToNextHalfHour(meetInfo.getStartDate()));
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new DatePickerListener(this, viewCal), viewCal);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        // Days before today in the meet zone cannot be picked.
        dpd.setMinDate(now);
        dpd.setAccentColor(ThemeUtils.resolveColor(getContext(), ColorRes.m, 0));
        AndroidUtils.showDatePicker(this, dpd, "Datepickerdialog");
    }

    public void showEndDatePicker() {
        Calendar endTime = Calendar.getInstance(timeZone.getTimeZone());
        // Opens on the current end. endTime is shared with EndDatePickerListener in the same way
        // as the start picker's Calendar.
        endTime.setTime(meetInfo.getEndDate());
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(new EndDatePickerListener(this, endTime), endTime);
        Calendar startTime = Calendar.getInstance(timeZone.getTimeZone());
        startTime.setTimeInMillis(meetInfo.getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            dpd.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        // The end date cannot fall on a day before the start.
        dpd.setMinDate(startTime);
        dpd.setAccentColor(ThemeUtils.resolveColor(getContext(), ColorRes.m, 0));
        AndroidUtils.showDatePicker(this, dpd, "Datepickerdialog");
    }

    public void showUnsupportedDialog() {
        UiUtils.showToast(getBaseActivity(), getString(StringRes.df));
    }

    public void addInvitees(List<ContactInfo> contacts) {
        // A null or empty pick changes nothing.
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        List<ContactInfo> addedMembers = new ArrayList<>();
        List<GroupMembership> addedGroupMembers = new ArrayList<>();
        for (ContactInfo contactInfo : contacts) {
            Object object = contactInfo.getValue();
            boolean added = false;
            // reuse an already known group member for the same user
            for (GroupMembership groupMember : selectedMembers) {
                if (object instanceof UserProfile && TextUtils.equals(groupMember.getUserId(), ((UserProfile) object).getUserId())) {
                    // The contact now carries the member, so the controller below shows the
                    // existing member.
                    contactInfo.setValue(groupMember);
                    addedGroupMembers.add(groupMember);
                    added = true;
                    break;
                }
            }
            if (!added) {
                addedMembers.add(contactInfo);
            }
        }
        // Members picked again are no longer removed, while the remaining contacts become pending
        // additions.
        selectedMembers.removeAll(addedGroupMembers);
        selectedContacts.addAll(addedMembers);
        boolean isList = false;
        if (inviteeAdapter != null) {
            // All picked contacts, including reused members, go to the controller. The contacts
            // are passed to presenter.showEntries only when addMembers returns true.
            isList = inviteeAdapter.addMembers(contacts, binder.isOwner());
        }
        if (isList) {
            presenter.showEntries(contacts);
        }
        viewModel.addItems(contacts);
        viewModel.fetchAllUsers2(null);
    }

    public boolean isSessionUsersLimitationEnabled() {
        // Sent to the invite screen as session_users_limitation_enabled.
        return true;
    }

    protected void saveNormalMeetInfo() {
        // One is subtracted from the total, as in onInviteClick, before the cap check; an exceeded
        // cap stops the save.
        int inviteesCount = viewModel.getTotalUserCount() - 1;
        Log.d(TAG, "updateNormalMeetInfo: inviteesCount={}", inviteesCount);
        if (UserCapUtil.checkSessionUsersExceeded(true, inviteesCount)) {
            return;
        }

        if (presenter != null && meetInfo != null && inviteeAdapter != null) {
            // Sends the current invitees together with the pending added and removed lists.
            presenter.onRepeatMeetUpdated(meetInfo, inviteeAdapter.getMembers(), selectedContacts, selectedMembers);
        }
    }

    protected void saveRecurringMeetInfo() {
        // Save path for mode 30. It uses the same cap check, then presenter.onMeetCreated without
        // the controller's member list.
        if (UserCapUtil.checkSessionUsersExceeded(true, viewModel.getTotalUserCount() - 1)) {
            return;
        }
        if (presenter != null && meetInfo != null && inviteeAdapter != null) {
            presenter.onMeetCreated(meetInfo, selectedContacts, selectedMembers);
        }
    }

    private void onNavigateBackClick(View v) {
        if (getBaseActivity() != null) {
            getBaseActivity().onBackPressed();
        }
    }

    @Override
    public void setEditMode(boolean enable) {
        View layout = LayoutInflater.from(getBaseActivity()).inflate(LayoutRes.X3, null);
        TextView view = layout.findViewById(IdRes.jC);
        // The text width is the screen width minus 48 dp. The message depends on enable.
        view.getLayoutParams().width = (int) UiUtils.getScreenSize(getBaseActivity()).first - UiUtils.dpToPx(getBaseActivity(), 48.0f);
        if (enable) {
            view.setText(getString(StringRes.Kf));
        } else {
            view.setText(getString(StringRes.Lf));
        }
        UiUtils.showToastView(getBaseActivity(), layout);
    }

    private void onDoneClick(View v) {
        saveMeetInfo();
    }

    /**
     * The order matters: the keyboard is hidden, presenter state and start time are checked, and
     * only then is the form copied. A failed check therefore writes nothing into meetInfo.
     */
    private void saveMeetInfo() {
        UiUtils.hideKeyboard(getBaseActivity());
        if (presenter != null && meetInfo != null) {
            // When presenter.isLoading() is false, saving is blocked with a message naming the
            // binder id.
            if (!presenter.isLoading()) {
                MXAlertDialog.showMessage(getBaseActivity(), getString(StringRes.mu, presenter.getBinderId()), null);
                return;
            }
            //If meetInfo start date before now, show Alert Dialog
            Date startDate = meetInfo.getStartDate();
            // Now is truncated to the minute in the device zone, so 10:15:40 becomes 10:15:00 and
            // a start at 10:15 is still accepted.
            Calendar instance = Calendar.getInstance();
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            if (startDate.before(instance.getTime())) {
                Log.w(TAG, "Schedule meet start date is before now.");
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getBaseActivity());
                builder.setTitle(StringRes.Ec)
                        .setMessage(StringRes.Jf)
                        .setPositiveButton(StringRes.u6, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setCancelable(false);
                builder.show();
                return;
            }
            collectMeetInfo();
            // With no repeat change and no invitee changes, there is nothing to send, so the
            // screen closes.
            if (!shouldSkipSave() && selectedContacts.isEmpty() && selectedMembers.isEmpty()) {
                close();
                return;
            }
            Log.d(TAG, "save: mSelectSaveType={}", recurringSaveType);
            // In mode 10, a recurring binder goes through presenter.onMeetUpdate; other binders
            // use saveNormalMeetInfo whether or not an original session key exists. Mode 30 uses
            // saveRecurringMeetInfo.
            if (recurringSaveType == 10) {
                if (binder.isRecurringMeet()) {
                    saveMeetInfoWithMembers();
                } else {
                    if (!TextUtils.isEmpty(meetOptions.getOriginalSessionKey())) {
                        saveNormalMeetInfo();
                    } else {
                        saveNormalMeetInfo();
                    }
                }
            } else if (recurringSaveType == 30) {
                saveRecurringMeetInfo();
            }
        } else if (meetInfo == null) {
            Log.w(TAG, "save: invalid meet info");
        }
    }

    public void deleteMeet() {
        // An unfinished recurring meet, or one with an original session key, gets the recurring
        // dialog; any other meet gets the plain confirmation. meetOptions must already be set by
        // setBinder.
        if (binder != null && binder.isRecurringMeet() && !binder.isMeetEnded()) {
            showRecurringDeleteDialog();
        } else if (!TextUtils.isEmpty(meetOptions.getOriginalSessionKey())) {
            showRecurringDeleteDialog();
        } else {
            showDeleteConfirmDialog();
        }
    }

    private void showDeleteConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getBaseActivity());
        builder.setMessage(ApplicationDelegate.getStringResource(StringRes.N1));
        builder.setPositiveButton(StringRes.M5, this, ApplicationDelegate.getColor2(ColorResources.V));
        builder.setNegativeButton(StringRes.B3, this);
        // The confirmation runs deleteNormalMeet through onPositiveButtonClick.
        super.showDialogFragment(builder.build(), "delete_confirm_dlg");
    }

    /**
     * Both buttons lead to onPositiveButtonClick, which passes recurringSaveType to
     * presenter.onActionSelected. The message depends on mode 10 or 30.
     */
    private void showRecurringDeleteDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getBaseActivity());
        builder.setTitle(ApplicationDelegate.getStringResource(StringRes.U5));
        builder.setListener(this);
        if (recurringSaveType == 10) {
            builder.setMessage(StringRes.Fp);
        } else if (recurringSaveType == 30) {
            builder.setMessage(StringRes.K0);
        }
        builder.setNeutralButton(StringRes.B4, this);
        builder.setNegativeButton(StringRes.B3, this);
        builder.setCancelable(true);
        super.showDialogFragment(builder.build(), "delete_recurring_meet_confirm_dlg");
    }

    @Override
    public void close() {
        UiUtils.finishActivity(getBaseActivity());
    }

    private void setBinder(UserBinder binderWrapper) {
        binder = binderWrapper;
        meetOptions = new Board();
        meetOptions.setBoardId(binder.getBoardId());
        // The invitee controller is pointed at the new binder along with the fresh meetOptions.
        inviteeAdapter.setUserBinder(binder);
    }

    protected void deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: ");
        if (presenter != null) {
            presenter.deleteNormalMeet();
        }
    }

    private void showMeetName(String meetName) {
        Log.i(TAG, "setMeetName");

        if (meetNameEdit != null) {
            meetNameEdit.setText(meetName);
        }
    }

    private void showAgenda(String agenda) {
        Log.i(TAG, "setMeetAgenda");

        if (agendaEdit != null) {
            agendaEdit.setText(agenda);
        }
    }

    /**
     * The form is editable only when presenter.isLoading() is true and the meet qualifies: in
     * progress for mode 30, BoardMeetUtil.canRestartMeet otherwise.
     */
    private void updateEditEnabled(UserBinder binder) {
        boolean allowed;
        if (presenter != null) {
            allowed = presenter.isLoading();
        } else {
            allowed = true;
        }
        boolean editable = recurringSaveType == 30
                ? allowed && BoardMeetUtil.isMeetInProgress(binder)
                : allowed && BoardMeetUtil.canRestartMeet(binder);
        if (meetNameEdit != null) {
            meetNameEdit.setEnabled(editable);
        }
        if (agendaEdit != null) {
            agendaEdit.setEnabled(editable);
        }
        if (startDateLayout != null) {
            startDateLayout.setEnabled(editable);
        }
        if (endDateLayout != null) {
            endDateLayout.setEnabled(editable);
        }
        if (repeatLayout != null) {
            repeatLayout.setEnabled(editable);
        }
        if (remindLayout != null) {
            remindLayout.setEnabled(editable);
        }
        if (repeatEndLayout != null) {
            repeatEndLayout.setEnabled(editable);
        }
        if (recordCheck != null) {
            recordCheck.setEnabled(editable);
        }
        if (autoRecordCheck != null) {
            // Auto-record stays locked whenever presenter.canEdit() is true, matching
            // onViewCreated.
            autoRecordCheck.setEnabled(editable && !presenter.canEdit());
        }
        if (mutedOnEntryCheck != null) {
            mutedOnEntryCheck.setEnabled(editable);
        }
        if (lockOnStartCheck != null) {
            lockOnStartCheck.setEnabled(editable);
        }
        if (waitingRoomCheck != null) {
            waitingRoomCheck.setEnabled(editable);
        }
        // The delete button's enabled state follows only the loading state. It is hidden, not
        // disabled, when the meet is not in progress (mode 30) or not active (other modes).
        if (recurringSaveType == 30) {
            if (BoardMeetUtil.isMeetInProgress(binder)) {
                if (deleteButton != null) {
                    deleteButton.setEnabled(allowed);
                }
            } else {
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        } else {
            if (BoardMeetUtil.isActiveMeet(binder)) {
                if (deleteButton != null) {
                    deleteButton.setEnabled(allowed);
                }
            } else {
                if (deleteButton != null) {
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }

        if (timeZoneLayout != null) {
            timeZoneLayout.setEnabled(editable);
        }

        if (securityLayout != null) {
            securityLayout.setEnabled(editable);
        }
    }

    private void updateToolbarState() {
        boolean allowed;
        if (presenter != null) {
            allowed = presenter.isLoading();
        } else {
            allowed = true;
        }
        // Same loading rule as the form. In modes other than 30, the meet must be pending.
        // Editable meets get the first icon and a visible Done item; others get the second icon
        // and no Done.
        if (recurringSaveType == 30
                ? allowed && BoardMeetUtil.isMeetInProgress(binder)
                : allowed && BoardMeetUtil.isMeetPending(binder)) {
            if (toolbar != null) {
                toolbar.setNavigationIcon(DrawableResources.B1);
            }
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(true);
            }
        } else {
            if (toolbar != null) {
                toolbar.setNavigationIcon(DrawableResources.J4);
            }
            if (doneMenuItem != null) {
                doneMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Formats the instant with the device zone and the meet zone, so timeZone must already be set.
     */
    final void showStartTime(long startTime) {
        Log.i(TAG, "setMeetStartTimes");

        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtils.formatAdjustedWithFlags(getBaseActivity(),
                    startTime, TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    final void showEndTime(long endTime) {
        Log.i(TAG, "setMeetEndTimes");

        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtils.formatAdjustedWithFlags(getBaseActivity(),
                    endTime, TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    private void updateRepeatEndText() {
        // End type 4 shows a fixed string. Any other type formats the repeat end date in the meet
        // zone, which then must not be null.
        if (repeatEntity != null && repeatEndText != null) {
            if (repeatEntity.getEndType() == 4) {
                repeatEndText.setText(getString(StringRes.oh));
            } else {
                repeatEndText.setText(TimeZoneUtils.formatAdjustedTime(getBaseActivity(), repeatEntity.getEndDate().getTime(), TimeZone.getDefault(), timeZone.getTimeZone()));
            }
        }
    }

    @Override
    public void showMeetSettings(Board meetSettings) {
        // Switch states come from the board's API flags: mute-on-entry from host video,
        // lock-on-start from participant video, and waiting room from mute upon entry.
        if (meetSettings != null) {
            if (mutedOnEntryCheck != null) {
                mutedOnEntryCheck.setChecked(meetSettings.isApiHostVideoOn());
            }
            if (lockOnStartCheck != null) {
                lockOnStartCheck.setChecked(meetSettings.isApiParticipantVideoOn());
            }
            if (waitingRoomCheck != null) {
                waitingRoomCheck.setChecked(meetSettings.isApiMuteParticipantsUponEntry());
            }
        }
    }

    private void updateRepeatText() {
        if (repeatText == null) {
            return;
        }
        // Mode 10 hides both repeat rows for a binder that is recurring or has an original session
        // key.
        if (recurringSaveType == 10
                && (binder.isRecurringMeet() || !TextUtils.isEmpty(binder.getOriginalSessionKey()))) {
            if (repeatLayout != null) {
                repeatLayout.setVisibility(View.GONE);
            }
            if (repeatEndLayout != null) {
                repeatEndLayout.setVisibility(View.GONE);
            }
            return;
        }
        if (repeatEntity != null) {
            String repeatString = null;
            // Frequency 0 shows a fixed string and hides the end row. Any other frequency shows
            // the formatted rule and the end row. A null repeatEntity leaves the text unchanged.
            if (repeatEntity.getFreqType() == 0) {
                repeatString = getString(StringRes.oh);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                repeatString = BoardMeetUtil.formatRepeatRule(repeatEntity);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }
                updateRepeatEndText();
            }
            repeatText.setText(repeatString);
        }
    }

    private void setTimeZoneText(String timeZone) {
        // A null name leaves the current text.
        if (timeZone != null) {
            timeZoneText.setText(timeZone);
        }
    }

    /**
     * Called after a time-zone change that alters the start's formatting, after the start moves to
     * another day, and when the presenter reports the recurring meet. It does nothing before the
     * views are bound.
     */
    final void refreshRepeatInfo() {
        if (repeatText == null) {
            return;
        }

        if (repeatEntity != null && timeZone != null && meetInfo != null) {
            //when set time zone with start date , need update the repeat info
            MeetUtil.setRepeatSelectDays(timeZone.getTimeZone(), meetInfo.getStartDate().getTime(), repeatEntity);
        }
        updateRepeatText();
    }

    private boolean isRecurringMeet() {
        ConverterProvider serverHelper = ApplicationDelegate.getInstance().getServerHelper();
        String rrule = null;
        if (serverHelper != null) {
            rrule = serverHelper.getConverter().serialize(repeatEntity);
        }
        long startTime = meetInfo.getStartDate().getTime();
        // True only when repeatEntity serializes to a non-empty rule and the start is after the
        // epoch. Without a server helper it is always false.
        return !TextUtils.isEmpty(rrule) && startTime > 0;
    }

    /**
     * Mode-10 path for recurring binders: it applies the cap check, then calls
     * presenter.onMeetUpdate with the mode.
     */
    private void saveMeetInfoWithMembers() {
        if (UserCapUtil.checkSessionUsersExceeded(true, viewModel.getTotalUserCount() - 1)) {
            return;
        }
        if (presenter != null && meetInfo != null && inviteeAdapter != null) {
            presenter.onMeetUpdate(meetInfo, selectedContacts, selectedMembers, recurringSaveType);
        }
    }

    @Override
    public void updatePresence(List<ContactInfo> presenceList) {
        if (inviteeAdapter != null) {
            inviteeAdapter.refresh();
        }
    }

    @Override
    public void onRecurrentMeetFetched() {
        refreshRepeatInfo();
    }

    /**
     * Shows a one-button message dialog rather than reloading data.
     */
    @Override
    public void refresh() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getBaseActivity());
        builder.setMessage(StringRes.En).setPositiveButton(StringRes.u6, null);
        builder.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
