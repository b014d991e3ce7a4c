/*
 * Runs a meeting-scheduling form whose state lives mostly in mMeetInfo, repeatEntity and timeZone.
 * onCreate reads the arguments, builds the presenter and MemberListController, restores mMeetInfo
 * and fills the shared MembersCountViewModel. onViewCreated binds the views and attaches the
 * presenter, whose showScheduleData call runs initMeetInfo to fill in defaults and the views. The
 * repeat, repeat-end, time-zone, reminder, security and invite rows open other screens through
 * ActivityResultLaunchers, whose callbacks write results back and redraw. The date pickers change
 * start and end through protected and package-private fields, and the save button runs
 * checkConditions before the presenter schedules.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.BizGroupMemberVO;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserContactVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.meet.ui.RemindMeFragment;
import app.meet.ui.SecuritySettingsFragment;

import app.ui.base.BaseViewFragment;

import app.chat.item.ContactInfo;
import app.chat.item.MeetingInfo;

import app.calendar.ScheduleView;
import app.calendar.SchedulePresenter;
import app.calendar.SchedulePresenterImpl;
import app.calendar.TimeZoneItem;

import app.kit.ApplicationDelegate;
import app.kit.ConverterProvider;

import app.model.BinderEntity;
import app.model.BizGroupMember;
import app.model.Group;
import app.model.GenericObject;
import app.model.GroupMembership;
import app.model.UserBinder;
import app.model.docs.OAuthClientTokens;

import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;

import app.recurrence.RepeatEndFragment;
import app.recurrence.RepeatSettingsFragment;

import app.res.ColorRes;
import app.res.FeatureFlags;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;

import app.sync.SessionManager;

import app.util4.AppViewModelFactory;
import app.util4.BoardMeetUtil;
import app.util4.TextViewUtil;
import app.util4.UserCapUtil;

import app.util5.MembersCountViewModel;
import app.util5.MeetUtil;
import app.util5.TimeUtils;
import app.util5.TimeZoneUtils;

import theme.ThemeUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import feature.FeatureToggles;
import org.parceler.Parcels;
import icepick.Icepick;

import app.result.contract.ContactPickerContract;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbsSchedulerFragment extends BaseViewFragment implements View.OnClickListener,
        ScheduleView, MemberListController.Listener {
    private static final String TAG = "AbsSchedulerFragment";

    /**
     * Argument key for a caller-supplied meeting name; getMeetName prefers it over any default
     * name.
     */
    private static final String ARG_TOPIC = "input_topic";
    protected MaterialToolbar toolbar;
    /**
     * The meeting being edited, kept across recreation by the Icepick save and restore. Several
     * fields carry form values: topic holds the time zone id or name, joinUrl holds the agenda,
     * hostId holds the serialized repeat rule and duration holds the reminder offset. Being
     * protected, it is reachable from the picker callbacks in this package, which write its start
     * and end dates.
     */
    protected MeetingInfo mMeetInfo;
    /**
     * Created in onCreate and set to null in onDestroy; the calls made on it without a null check
     * expect the fragment to be between those two points.
     */
    protected SchedulePresenter scheduler;
    /**
     * Built in onCreate, with mode 1 for scheduleType 0 and mode 3 otherwise; onViewCreated gives
     * it the invitees container.
     */
    protected MemberListController memberSelector;

    private TextView memberLimitText;
    protected LinearLayout inviteesLayout;
    private TextView autoRecordText;
    private EditText meetNameInput;
    private EditText agendaInput;
    private RelativeLayout startDateLayout;
    private TextView startTimeText;
    private RelativeLayout endDateLayout;
    private TextView endTimeText;
    private RelativeLayout repeatLayout;
    // Optional field
    private RelativeLayout repeatEndLayout;
    private TextView timeZoneText;
    private TextView repeatText;
    // Optional field
    private TextView repeatEndText;
    private SwitchCompat autoRecordSwitch;
    private SwitchCompat firstOptionSwitch;
    private SwitchCompat secondOptionSwitch;
    protected TextView remindText;
    protected TextView securityText;
    protected View remindLayout;
    protected View securityLayout;
    private SwitchCompat thirdOptionSwitch;
    /**
     * Read from "schedule_type". A value of 0 uses the plain member list and parses no invitees, 1
     * names and schedules the meeting against the user binder from the arguments, and any other
     * non-zero value parses invitees but passes no binder.
     */
    protected int scheduleType = 0;
    /**
     * onCreate sets it to RepeatEntity(0, 4) before saved state is restored; loadRepeatRule and
     * the repeat screens replace it later. It is not saved itself; after recreation it is read
     * back from mMeetInfo's hostId when recurrence is enabled.
     */
    protected RepeatEntity repeatEntity = null;
    /**
     * Invitees built from the arguments in onCreate; refreshInvitees hands them to memberSelector,
     * which holds the live list from then on.
     */
    protected List<ContactInfo> meetMembers = new ArrayList<>();
    /**
     * Internal binder members left out of the invitee list when hasInternalFlag is set; they still
     * go to the invite screen alongside the listed members.
     */
    List<ContactInfo> extraMembers = new ArrayList<>();
    /**
     * Binder memberships passed to the presenter only when scheduleType is 1.
     */
    protected List<GroupMembership> selectedMembers = new ArrayList<>();
    /**
     * Topic from showScheduleData; collectMeetInfo builds a fallback name from it when the name
     * field is empty.
     */
    protected String defaultName = "";
    /**
     * Package-private because both date picker callbacks read its zone. It is null until
     * initMeetInfo runs, and onTimeZoneResult replaces it.
     */
    TimeZoneItem timeZone = null;
    /**
     * Entities handed to the count model in onCreate, with the current user's config appended
     * last.
     */
    private final List<BinderEntity> invitedUsers = new ArrayList<>();
    /**
     * Read from the profile config in onCreate; when true, internal binder members go to
     * extraMembers instead of the invitee list.
     */
    private boolean hasInternalFlag = false;
    /**
     * Stops the waiting-room recommendation from repeating. showRecommendDialog sets it, the
     * security screen receives it and returns its own value, and onRepeatResult checks it. It is
     * not saved across recreation.
     */
    private boolean hasPoppedUpWaitingRoom = false;
    /**
     * Obtained from the host activity's ViewModelProvider, so it is scoped to that activity rather
     * than to this fragment; it counts invitees for the user cap.
     */
    protected MembersCountViewModel viewModel;

    /**
     * Every launcher is a field initializer, so it is registered while the fragment is being
     * constructed, before it is created, which the Activity Result API requires. Each result goes
     * to the matching on...Result method below.
     */
    private ActivityResultLauncher<Intent> inviteContactsLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    result -> onInviteContactsResult(result));

    private ActivityResultLauncher<Intent> repeatEndLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    result -> onRepeatEndResult(result));

    private ActivityResultLauncher<Intent> repeatLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    result -> onRepeatResult(result));

    private ActivityResultLauncher<Intent> timeZoneLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    result -> onTimeZoneResult(result));

    private ActivityResultLauncher<Intent> securityLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    result -> onSecurityResult(result));

    private ActivityResultLauncher<Intent> remindLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    result -> onRemindResult(result));

    /**
     * Uses the same serialization that collectMeetInfo stores in hostId. When no server helper
     * exists, the rule stays null and the meeting counts as non-recurring whatever repeatEntity
     * holds.
     */
    private boolean isRecurring() {
        String recurrenceRule = null;
        ConverterProvider provider = ApplicationDelegate.getInstance().getServerHelper();
        if (provider != null) {
            recurrenceRule = provider.getConverter().serialize(repeatEntity);
        }
        long startDateMills = mMeetInfo.getStartDate().getTime();
        // Recurring only if a recurrence rule exists and the start date is set.
        return !TextUtils.isEmpty(recurrenceRule) && startDateMills > 0;
    }

    /**
     * Only an OK result carrying data is handled. Picked contacts are added to the list
     * controller, their presence is queried and the count model updated. The member count is
     * refreshed even when the contacts extra is missing.
     */
    private void onInviteContactsResult(ActivityResult result) {
        Log.d(TAG, "mInviteContactsLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            List<ContactInfo> contacts = result.getData().getParcelableArrayListExtra("contacts");
            if (contacts != null) {
                memberSelector.addContacts(contacts);
                scheduler.queryPresence(contacts);
                viewModel.addItems(contacts);
            }
            refreshMemberCount();
        }
    }

    /**
     * Replaces the whole repeatEntity with the Parceler-wrapped one returned under "RepeatEntity",
     * and redraws only the end row.
     */
    private void onRepeatEndResult(ActivityResult result) {
        Log.d(TAG, "mRepeatEndOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle bundle = result.getData().getExtras();
            Parcelable parcelable = bundle.getParcelable("RepeatEntity");
            repeatEntity = (RepeatEntity) Parcels.unwrap(parcelable);
            updateRepeatEndText();
        }
    }

    /**
     * Once a new rule arrives, the waiting-room recommendation shows when the meeting has no
     * waiting room, password or private mode, the rule makes it recurring, and the dialog has not
     * already been shown.
     */
    private void onRepeatResult(ActivityResult result) {
        Log.d(TAG, "mRepeatOptionLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle bundle = result.getData().getExtras();
            Parcelable parcelable = bundle.getParcelable("RepeatEntity");
            repeatEntity = (RepeatEntity) Parcels.unwrap(parcelable);
            refreshRepeatText();
            if (!mMeetInfo.isWaitingRoomEnabled() && !mMeetInfo.isPasswordProtected() && !mMeetInfo.isPrivateMeeting() &&
                    isRecurring() && !hasPoppedUpWaitingRoom) {
                showRecommendDialog(requireContext());
            }
        }
    }

    /**
     * Stores the chosen zone's name in mMeetInfo's topic, which initMeetInfo later reads back as a
     * zone id, and redraws start and end in the new zone. originalTZone is captured before
     * timeZone is overwritten because the comparison below needs both zones.
     */
    private void onTimeZoneResult(ActivityResult result) {
        Log.d(TAG, "mTimeZoneLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            TimeZoneItem originalTZone = timeZone;
            Bundle bundle = result.getData().getExtras();
            timeZone = (TimeZoneItem) bundle.getSerializable("data");
            mMeetInfo.setTopic(timeZone.getName());
            updateTimeZoneText();
            setMeetStartTime(mMeetInfo.getStartDate().getTime());
            setMeetEndTime(mMeetInfo.getEndDate().getTime());
            // Time zone is changed
            if (!TimeZoneUtils.isSameFormattedTime(getHostActivity(),
                    mMeetInfo.getStartDate().getTime(),
                    TimeZone.getDefault(),
                    originalTZone.getTimeZone(),
                    timeZone.getTimeZone())) {
                // Recreate the repeat rule only when the formatted start time differs.
                refreshRepeatRule();
            }
        }
    }

    /**
     * Turns the security screen's integer back into the three meeting flags, decoding what onClick
     * encodes: 2 is waiting room, 3 password, 4 private, and any other value clears all three.
     * Each branch sets all three flags, so at most one is on. Example: 3 gives passwordProtected
     * true and the other two false.
     */
    private void onSecurityResult(ActivityResult result) {
        Log.d(TAG, "mSecurityLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Bundle bundle = result.getData().getExtras();
            hasPoppedUpWaitingRoom =
                    bundle.getBoolean("has_popped_up_waiting_room_recommended");
            int securityTypeInt = bundle.getInt("arg_security_type");
            if (securityTypeInt == 2) {
                mMeetInfo.setPrivateMeeting(false);
                mMeetInfo.setPasswordProtected(false);
                mMeetInfo.setWaitingRoomEnabled(true);
            } else if (securityTypeInt == 3) {
                mMeetInfo.setPasswordProtected(true);
                mMeetInfo.setPrivateMeeting(false);
                mMeetInfo.setWaitingRoomEnabled(false);
            } else if (securityTypeInt == 4) {
                mMeetInfo.setPrivateMeeting(true);
                mMeetInfo.setPasswordProtected(false);
                mMeetInfo.setWaitingRoomEnabled(false);
            } else {
                mMeetInfo.setPrivateMeeting(false);
                mMeetInfo.setPasswordProtected(false);
                mMeetInfo.setWaitingRoomEnabled(false);
            }
            updateSecurityText(mMeetInfo);
        }
    }

    /**
     * The chosen reminder offset is kept in mMeetInfo's duration field, which updateRemindText
     * shows and the remind screen receives back on the next visit.
     */
    private void onRemindResult(ActivityResult result) {
        Log.d(TAG, "mRemindLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            long offset = result.getData().getExtras().getLong("remind_me_offset");
            mMeetInfo.setDuration(offset);
            updateRemindText(mMeetInfo);
        }
    }

    /**
     * 初始化 Meet 相关数据
     */
    private void initMeetInfo(MeetingInfo meetInfoFromLastMeet, String topic) {
        // Loads meetMembers into the controller first. When mMeetInfo is already set from saved
        // state, the defaults are skipped and the user's edits are kept. The default security
        // picks one mode: private when the private-meet setting is on, else password when the
        // password setting is on, else waiting room. Example: with neither setting on, only the
        // waiting room is enabled.
        refreshInvitees();
        if (mMeetInfo == null) {
            mMeetInfo = new MeetingInfo();
            mMeetInfo.setMeetingName(getMeetName(topic));
            mMeetInfo.setStartDate(meetInfoFromLastMeet.getStartDate());
            mMeetInfo.setEndDate(meetInfoFromLastMeet.getEndDate());
            mMeetInfo.setAudioEnabled(true);
            mMeetInfo.setTopic(TimeZoneUtils.getDefaultZoneId());
            mMeetInfo.setDuration(0);
            if (SessionManager.getInstance()
                    .getMessageCache()
                    .getSettings()
                    .isPrivateMeetEnabled()) {
                mMeetInfo.setPrivateMeeting(true);
            } else {
                if (SessionManager.getInstance()
                        .getMessageCache()
                        .getSettings()
                        .isMeetPasswordEnabled()) {
                    mMeetInfo.setPasswordProtected(true);
                } else {
                    mMeetInfo.setWaitingRoomEnabled(true);
                }
            }
        }
        // This will be used in time zone setting.
        timeZone = TimeZoneUtils.createZoneInfo(
                TextUtils.isEmpty(mMeetInfo.getTopic())
                        ? TimeZoneUtils.getDefaultZoneId() : mMeetInfo.getTopic());
        // Initialize the views
        setMeetName(mMeetInfo.getMeetingName());
        // The agenda lives in joinUrl, the same field collectMeetInfo writes it to.
        setMeetAgenda(mMeetInfo.getJoinUrl());
        setMeetStartTime(mMeetInfo.getStartDate().getTime());
        setMeetEndTime(mMeetInfo.getEndDate().getTime());
        // Without the recurrence toggle, repeatEntity keeps its onCreate value and hostId is not
        // read.
        if (FeatureToggles.getInstance().isEnabled(FeatureFlags.RECURRENCE)) {
            loadRepeatRule(mMeetInfo);
        }
        // The reminder text comes from mMeetInfo, so a restored reminder offset is shown.
        updateRemindText(mMeetInfo);
        updateSecurityText(mMeetInfo);
        // Kept for collectMeetInfo, which builds a fallback name from it when the name field is
        // left empty.
        defaultName = topic;
        updateTimeZoneText();
    }

    /**
     * The flag is set after the dialog shows, so onRepeatResult skips it next time unless the
     * security screen returns false.
     */
    private void showRecommendDialog(Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(StringRes.waiting_room_recommended_title)
                .setMessage(StringRes.waiting_room_recommended_message)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
        hasPoppedUpWaitingRoom = true;
    }

    /**
     * Both calendars use the meeting's zone, so timeZone must already be set by initMeetInfo.
     * minDate is now, which disables earlier days. calendar starts at the current start and is
     * handed to DatePickerCallback, which changes it as the day and time are picked.
     */
    private void showStartDatePicker() {
        Calendar minDate = Calendar.getInstance(timeZone.getTimeZone());
        final Calendar calendar = Calendar.getInstance(timeZone.getTimeZone());
        calendar.setTime(mMeetInfo.getStartDate());

        DatePickerDialog datePicker =
                DatePickerDialog.newInstance(
                        new DatePickerCallback(this, calendar),
                        calendar);
        // The picker follows the system dark theme only from API 29, where that system setting
        // exists.
        if (Build.VERSION.SDK_INT >= 29) {
            datePicker.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        datePicker.setMinDate(minDate);
        datePicker.setAccentColor(ThemeUtils.getThemeColor(getContext(), ColorRes.accent, 0));
        AndroidUtils.showDatePicker(AbsSchedulerFragment.this, datePicker, "Datepickerdialog");
    }

    /**
     * End type 4 shows "never"; any other end type shows the end date, formatted from the device
     * zone adjusted to the meeting zone. Returns quietly when there is no rule or the optional
     * view is absent.
     */
    private void updateRepeatEndText() {
        if (repeatEntity == null || repeatEndText == null) {
            return;
        }

        if (repeatEntity.getEndType() == 4) {
            repeatEndText.setText(getString(StringRes.never));
        } else {
            repeatEndText.setText(TimeZoneUtils.formatAdjustedTime(getHostActivity(),
                    repeatEntity.getEndDate().getTime(),
                    TimeZone.getDefault(),
                    timeZone.getTimeZone()));
        }
    }

    /**
     * Frequency type 0 means no repetition: the row shows "never" and the end row is hidden. Any
     * other frequency shows the formatted rule and the end row with its text. With a null rule the
     * row text is left unchanged.
     */
    private void refreshRepeatText() {
        if (repeatText == null) {
            return;
        }
        if (repeatEntity != null) {
            String text = "";
            if (repeatEntity.getFreqType() == 0) {
                text = getString(StringRes.never);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.GONE);
                }
            } else {
                text = BoardMeetUtil.formatRepeatRule(repeatEntity);
                if (repeatEndLayout != null) {
                    repeatEndLayout.setVisibility(View.VISIBLE);
                }

                updateRepeatEndText();
            }
            repeatText.setText(text);
        }
    }

    /**
     * Called from TimePickerCallback when the start moves to another day and from onTimeZoneResult
     * when the formatted start differs. MeetUtil.setRepeatSelectDays updates the rule from the
     * start time in the meeting zone before the row is redrawn; if the rule, zone or meeting is
     * missing, it only redraws.
     */
    final void refreshRepeatRule() {
        if (repeatText == null) {
            return;
        }

        if (repeatEntity == null || timeZone == null || mMeetInfo == null) {
            refreshRepeatText();
            return;
        }
        MeetUtil.setRepeatSelectDays(timeZone.getTimeZone(),
                mMeetInfo.getStartDate().getTime(), repeatEntity);
        refreshRepeatText();
    }

    /**
     * Skips when initMeetInfo has not set the zone yet or the view is not bound.
     */
    private void updateTimeZoneText() {
        if (timeZone != null && timeZoneText != null) {
            timeZoneText.setText(timeZone.getReadableName());
        }
    }

    /**
     * Runs at the start of initMeetInfo: pushes meetMembers into the controller, asks the
     * presenter for their presence, and recounts members.
     */
    private void refreshInvitees() {
        memberSelector.setMembers(meetMembers, true);
        scheduler.queryPresence(memberSelector.getMembers());
        refreshMemberCount();
    }

    /**
     * The earliest selectable day is the meeting's start day, so the end cannot fall on an earlier
     * day; EndDatePickerCallback also limits the time when that same day is picked. minDate is
     * built after the dialog but applied before it is shown.
     */
    private void showEndDatePicker() {
        Calendar minDate = null;
        Calendar calendar = Calendar.getInstance(timeZone.getTimeZone());
        calendar.setTime(mMeetInfo.getEndDate());

        DatePickerDialog datePicker =
                DatePickerDialog.newInstance(
                        new EndDatePickerCallback(this, calendar),
                        calendar);

        minDate = Calendar.getInstance(timeZone.getTimeZone());
        minDate.setTimeInMillis(mMeetInfo.getStartDate().getTime());
        if (Build.VERSION.SDK_INT >= 29) {
            datePicker.setThemeDark(AndroidUtils.isDarkMode(getContext()));
        }
        datePicker.setMinDate(minDate);
        datePicker.setAccentColor(ThemeUtils.getThemeColor(getContext(), ColorRes.accent, 0));
        AndroidUtils.showDatePicker(AbsSchedulerFragment.this, datePicker, "Datepickerdialog");
    }

    /**
     * Example: scheduleType 1 with a binder in the arguments gives the binder's display name.
     * scheduleType 0, or 1 with no arguments, gives the meet_name_format string filled with topic.
     */
    private String getDefaultMeetName(String topic) {
        // Priority: user binder > topic
        if (scheduleType == 1) {
            // Schedule for user binder
            UserBinder binder = getUserBinder();
            if (binder != null) {
                // User binder name
                return BoardMeetUtil.buildMeetDisplayName(binder);
            }
            // Fall back to topic
        }
        return ApplicationDelegate.getFormattedString(StringRes.meet_name_format, topic);
    }

    /**
     * Example: a missing or zero "schedule_time" argument, or one already in the past, gives the
     * current time; a future value is kept as it is.
     */
    private long getScheduleTime() {
        long scheduleTime = 0;
        if (getArguments() != null && getArguments().containsKey("schedule_time")) {
            scheduleTime = getArguments().getLong("schedule_time");
        }
        long currentTime = System.currentTimeMillis();
        if (scheduleTime == 0 || scheduleTime < currentTime) {
            scheduleTime = currentTime;
        }
        return scheduleTime;
    }

    /**
     * Null when there are no arguments or no ARG_TOPIC value.
     */
    private String getInputTopic() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString(ARG_TOPIC, null);
    }

    /**
     * A non-empty ARG_TOPIC argument wins, even when collectMeetInfo calls this with the saved
     * topic.
     */
    protected String getMeetName(String topic) {
        // Priority: user input > default meet name
        String inputTopic = getInputTopic();
        if (!TextUtils.isEmpty(inputTopic)) {
            return inputTopic;
        }

        String meetName = getDefaultMeetName(topic);

        return meetName;
    }

    /**
     * Runs when the save button is pressed. Nothing is sent when a check fails; the user-cap and
     * start-time checks explain the failure in a dialog.
     */
    protected void performSchedule() {
        Log.d(TAG, "performSchedule: ");
        if (!checkConditions()) {
            Log.w(TAG, "performSchedule: conditions not satisfied!");
            return;
        }
        scheduleMeet();
    }

    /**
     * Stops at the user cap, checked against one less than the model's total; that total includes
     * the current user's config, which onCreate adds. The invite screen gets the listed members
     * plus extraMembers, and the model's parcelable list under "initial_members". Its result comes
     * back through onInviteContactsResult.
     */
    @Override
    public void onInviteClick(View v) {
        if (UserCapUtil.checkSessionUsersFull(true, viewModel.getTotalUserCount() - 1)) {
            return;
        }

        List<ContactInfo> members = new ArrayList<>();
        members.addAll(memberSelector.getMembers());
        members.addAll(extraMembers);
        Intent intent = InviteActivity.buildIntent(
                getHostActivity(),
                members,
                true,
                scheduler.isSyncEnabled(),
                7);
        intent.putParcelableArrayListExtra("initial_members",
                new ArrayList<>(viewModel.buildParcelableList()));
        intent.putExtra("session_users_limitation_enabled", isSessionLimitEnabled());
        inviteContactsLauncher.launch(intent);
    }

    /**
     * The user binder and selectedMembers are sent only for scheduleType 1; other types schedule
     * with the list members alone. Does nothing once onDestroy has cleared the presenter.
     */
    protected void scheduleMeet() {
        Log.d(TAG, "scheduleMeet: ");
        if (scheduler != null) {
            List<ContactInfo> members = null;
            if (memberSelector != null) {
                members = memberSelector.getMembers();
            }
            if (scheduleType == 1) {
                scheduler.scheduleMeeting(mMeetInfo, members, getUserBinder(),
                        selectedMembers);
            } else {
                scheduler.scheduleMeeting(mMeetInfo, members, null, null);
            }
        }
    }

    /**
     * The null check lets this run before onViewCreated has bound the field.
     */
    protected void setMeetAgenda(final String agenda) {
        Log.i(TAG, "setMeetAgenda");
        if (agendaInput != null) {
            agendaInput.setText(agenda);
        }
    }

    /**
     * The value is epoch milliseconds, shown as wall time in the meeting zone after conversion
     * from the device default zone. timeZone must be set whenever the view is bound.
     */
    protected void setMeetEndTime(final long dateString) {
        Log.i(TAG, "setMeetEndTimes");
        if (endTimeText != null) {
            endTimeText.setText(TimeZoneUtils.formatAdjustedWithFlags(getHostActivity(),
                    dateString,
                    TimeZone.getDefault(),
                    timeZone.getTimeZone()));
        }
    }

    @Override
    public void onScheduleCompleted() {
        UiUtils.showToast(ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringResource(StringRes.meet_scheduled));
    }

    /**
     * Copies the form into mMeetInfo just before scheduling; checkConditions calls it after the
     * cap check passes. An empty name falls back to getMeetName(defaultName), which still prefers
     * the ARG_TOPIC argument.
     */
    protected void collectMeetInfo() {
        if (mMeetInfo == null) {
            Log.w(TAG, "doneButtonPressed(), <mMeetInfo> cannot be null!");
            return;
        }

        String meetTopic = meetNameInput.getText().toString();
        // If user not input it, using default meetTopic.
        if (TextUtils.isEmpty(meetTopic)) {
            meetTopic = getMeetName(defaultName);
        }
        mMeetInfo.setMeetingName(meetTopic);

        // Set agenda into meet info.
        mMeetInfo.setJoinUrl(agendaInput.getText().toString());

        // The repeat rule is serialized into hostId, where checkConditions and loadRepeatRule read
        // it back; without a server helper hostId keeps its previous value.
        ConverterProvider provider = ApplicationDelegate.getInstance().getServerHelper();
        if (provider != null) {
            mMeetInfo.setHostId(provider.getConverter().serialize(repeatEntity));
        }

        // Video needs canJoinMeet, and mute-on-entry and host video need attendee chat. These are
        // the same conditions under which onViewCreated shows those rows; otherwise false is
        // stored whatever the switch says.
        mMeetInfo.setVideoEnabled(scheduler.canJoinMeet() ? autoRecordSwitch.isChecked() : false);
        mMeetInfo.setMuteOnEntry(SessionManager.getInstance().getMessageManager().isAttendeeChatEnabled() ?
                firstOptionSwitch.isChecked() : false);
        mMeetInfo.setHostVideo(SessionManager.getInstance().getMessageManager().isAttendeeChatEnabled() ?
                secondOptionSwitch.isChecked() : false);
        mMeetInfo.setAutoRecord(thirdOptionSwitch.isChecked());
    }

    /**
     * The null check lets this run before the name field is bound.
     */
    protected void setMeetName(final String title) {
        Log.i(TAG, "setMeetName");
        if (meetNameInput != null) {
            meetNameInput.setText(title);
        }
    }

    /**
     * Same conversion as setMeetEndTime: epoch milliseconds shown as wall time in the meeting
     * zone.
     */
    protected void setMeetStartTime(final long dateString) {
        Log.i(TAG, "setMeetStartTimes");
        if (startTimeText != null) {
            startTimeText.setText(TimeZoneUtils.formatAdjustedWithFlags(getHostActivity(), dateString, TimeZone.getDefault(), timeZone.getTimeZone()));
        }
    }

    /**
     * Reads the reminder offset from duration; remindText must already be bound.
     */
    protected void updateRemindText(MeetingInfo info) {
        if (info == null) {
            return;
        }

        long duration = info.getDuration();
        remindText.setText(TimeUtils.formatDuration(getResources(), duration));
    }

    /**
     * The rule comes from mMeetInfo's hostId, where collectMeetInfo stores it; info is only
     * checked for null. Without a server helper, repeatEntity keeps its current value.
     */
    protected void loadRepeatRule(MeetingInfo info) {
        if (info == null) {
            return;
        }
        ConverterProvider provider = ApplicationDelegate.getInstance().getServerHelper();
        if (provider != null) {
            repeatEntity = provider.getConverter().deserialize(mMeetInfo.getHostId());
        }
        refreshRepeatText();
    }

    /**
     * Org settings win over the meeting's own flags: the private-meet setting shows private, then
     * the password setting shows password. Otherwise the flags are checked in the order waiting
     * room, password, private, with none meaning no restriction. A null info leaves the text
     * unchanged, but only on that last path.
     */
    protected void updateSecurityText(MeetingInfo info) {
        if (SessionManager.getInstance().getMessageCache().getSettings().isPrivateMeetEnabled()) {
            securityText.setText(getResources().getString(StringRes.private_meeting));
        } else {
            if (SessionManager.getInstance().getMessageCache().getSettings().isMeetPasswordEnabled()) {
                securityText.setText(getResources().getString(StringRes.password_protected));
            } else {
                if (info == null) {
                    return;
                }
                if (info.isWaitingRoomEnabled()) {
                    securityText.setText(StringRes.waiting_room);
                } else if (info.isPasswordProtected()) {
                    securityText.setText(getResources().getString(StringRes.password_protected));
                } else if (info.isPrivateMeeting()) {
                    securityText.setText(getResources().getString(StringRes.private_meeting));
                } else {
                    securityText.setText(getResources().getString(StringRes.no_restriction));
                }
            }
        }
    }

    /**
     * Presenter callback; hides the keyboard and finishes the host activity, which closes the
     * whole scheduling screen.
     */
    @Override
    public void dismissProgress() {
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), meetNameInput);
        getHostActivity().finish();
    }

    /**
     * The members argument is not read; the controller redraws from its own list.
     */
    @Override
    public void refreshPresence(List<ContactInfo> members) {
        if (memberSelector != null) {
            memberSelector.refresh();
        }
    }

    /**
     * 413 shows the request-too-large dialog, 130 and 120 show the user-limit dialog, and any
     * other code shows the error text in a toast.
     */
    @Override
    public void showError(int code, String error) {
        if (code == 413) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
            builder.setMessage(StringRes.request_too_large_message)
                    .setPositiveButton(StringRes.ok, null);
            builder.show();
        } else if (code == 130 ||
                code == 120) {
            UserCapUtil.showLimitDialog(getContext());
        } else {
            UiUtils.showToast(ApplicationDelegate.getContext(), error);
        }
    }

    /**
     * Handles clicks from the rows registered in onViewCreated; each settings screen gets the
     * current value and replies through its launcher.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (IdRes.start_date_layout == id) {
            showStartDatePicker();
        } else if (IdRes.end_date_layout == id) {
            showEndDatePicker();
        } else if (IdRes.repeat_layout == id) {
            // Repeat
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("startTime", mMeetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZone.getTimeZone());

            UiUtils.launchStackActivity(getHostActivity(),
                    repeatLauncher, Navigator.getActivityClass(8), RepeatSettingsFragment.class.getName(), args);
        } else if (IdRes.repeat_end_layout == id) {
            // Repeat End
            Bundle args = new Bundle();
            args.putParcelable("RepeatEntity", Parcels.wrap(repeatEntity));
            args.putLong("extra_schedule_meet_start_time", mMeetInfo.getStartDate().getTime());
            args.putSerializable("extra_timezone", timeZone.getTimeZone());
            UiUtils.launchStackActivity(getHostActivity(),
                    repeatEndLauncher, Navigator.getActivityClass(8), RepeatEndFragment.class.getName(), args);
        } else if (IdRes.time_zone_layout == id) {
            // Drops a repeated tap so the zone screen is not launched twice.
            if (TextViewUtil.isDuplicateCall()) {
                return;
            }

            Intent zoneIntent = new Intent(getHostActivity(), TimeZoneActivity.class);
            zoneIntent.putExtra("startTime", mMeetInfo.getStartDate().getTime());
            timeZoneLauncher.launch(zoneIntent);
        } else if (IdRes.remind_layout == id) {
            // Handle remind me
            Bundle args = new Bundle();
            args.putLong("remind_me_offset", mMeetInfo.getDuration());

            UiUtils.launchStackActivity(getHostActivity(),
                    remindLauncher, Navigator.getActivityClass(8), RemindMeFragment.class.getName(), args);
        } else if (IdRes.security_layout == id) {
            // Handle security
            Bundle args = new Bundle();
            // Encodes the flags for the security screen with precedence private 4, password 3,
            // waiting room 2, none 1; onSecurityResult decodes the same numbers.
            int securityTypeInt = 1;
            if (mMeetInfo.isPrivateMeeting()) {
                securityTypeInt = 4;
            } else if (mMeetInfo.isPasswordProtected()) {
                securityTypeInt = 3;
            } else if (mMeetInfo.isWaitingRoomEnabled()) {
                securityTypeInt = 2;
            }
            args.putInt("arg_security_type", securityTypeInt);
            args.putBoolean("has_popped_up_waiting_room_recommended",
                    hasPoppedUpWaitingRoom);
            // Tells the screen whether the meeting currently recurs, alongside whether the
            // recommendation was already shown.
            args.putBoolean("is_recurrent_meeting", isRecurring());
            UiUtils.launchStackActivity(getHostActivity(),
                    securityLauncher, Navigator.getActivityClass(8), SecuritySettingsFragment.class.getName(), args);
        }
    }

    /**
     * The presenter is built and bound to the schedule time before Icepick restores mMeetInfo. The
     * invitee lists are filled before the count model receives invitedUsers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        hasInternalFlag = MyProfileInteractorImpl.getInstance().getConfig().hasInternalFlag();
        repeatEntity = new RepeatEntity(0, 4);
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            scheduleType = getArguments().getInt("schedule_type");
        }
        long scheduleTime = getScheduleTime();
        scheduler = new SchedulePresenterImpl();
        scheduler.bindModel(scheduleTime);
        // When saved state exists, this fills mMeetInfo with the saved copy, so initMeetInfo keeps
        // it instead of building defaults.
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (scheduleType == 0) {
            memberSelector =
                    new MemberListController(getHostActivity(),
                            1, false, this);
        } else {
            memberSelector =
                    new MemberListController(getHostActivity(), 3, false, this);

            // For non-zero schedule types, getArguments() is used here without a null check, so
            // the arguments must be present. Each known invitee type becomes its matching entity
            // with only the object and item ids copied; other types are ignored.
            ArrayList<Object> invitees = (ArrayList<Object>) Parcels.unwrap(getArguments().getParcelable("invitees"));
            if (invitees != null) {
                for (Object invitee : invitees) {
                    if (invitee instanceof UserContactVO) {
                        BinderEntity member = new GenericObject();
                        UserContactVO contact = (UserContactVO) invitee;
                        member.setObjectId(contact.getObjectId());
                        member.setItemId(contact.getItemId());

                        invitedUsers.add(member);
                        meetMembers.add(new ContactInfo(member));
                        // add user from binder
                    } else if (invitee instanceof BinderMemberVO) {
                        GroupMembership member = new GroupMembership();
                        BinderMemberVO user = (BinderMemberVO) invitee;
                        member.setObjectId(user.getObjectId());
                        member.setItemId(user.getItemId());

                        // Binder members are dropped when pending and not joined, or deleted from
                        // the board. Internal ones go to extraMembers when hasInternalFlag is set
                        // and never reach invitedUsers or selectedMembers.
                        if ((!member.isJoined() && member.isPending()) || member.isBoardUserDeleted()) {
                            continue;
                        }

                        if (hasInternalFlag && member.isInternal()) {
                            extraMembers.add(ContactInfo.ofUser(member));
                            continue;
                        }

                        invitedUsers.add(member);
                        selectedMembers.add(member);

                        meetMembers.add(new ContactInfo(member));
                        // add team
                    } else if (invitee instanceof UserTeamVO) {
                        BinderEntity entity = new Group();
                        UserTeamVO teamVO = (UserTeamVO) invitee;
                        entity.setObjectId(teamVO.getObjectId());
                        entity.setItemId(teamVO.getItemId());

                        invitedUsers.add(entity);
                        meetMembers.add(new ContactInfo(entity));

                    } else if (invitee instanceof BizGroupMemberVO) {
                        BinderEntity entity = new BizGroupMember();
                        BizGroupMemberVO bizMember = (BizGroupMemberVO) invitee;
                        entity.setObjectId(bizMember.getObjectId());
                        entity.setItemId(bizMember.getItemId());

                        invitedUsers.add(entity);
                        meetMembers.add(new ContactInfo(entity));
                    }
                }
            }
        }
        memberSelector.setCheckable(false);

        // Scoped to the host activity, so the model instance is the one other fragments of that
        // activity get.
        ViewModelProvider viewModelProvider = new ViewModelProvider(getHostActivity(),
                AppViewModelFactory.obtainInstance(ApplicationDelegate.getInstance().getApplicationInstance()));
        viewModel = viewModelProvider.get(MembersCountViewModel.class);
        // The current user's config goes in last, so totals from the model include the current
        // user.
        invitedUsers.add(MyProfileInteractorImpl.getInstance().getConfig());
        viewModel.setInitialMemberList2(invitedUsers, null);
    }

    /**
     * The presenter is destroyed and cleared only here; onDestroyView just detaches it, because a
     * recreated view is attached again in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (scheduler != null) {
            scheduler.destroy();
            scheduler = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (scheduler != null) {
            scheduler.detachView();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only mMeetInfo goes into the bundle.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        // The save button is the action view of the toolbar's save menu item.
        Button button = (Button) toolbar.getMenu().findItem(IdRes.menu_item_save).getActionView().findViewById(IdRes.btn_send);
        button.setText(StringRes.save);
        button.setOnClickListener(this::onDoneClicked);

        // Populate views
        memberLimitText = view.findViewById(IdRes.member_limit_text);
        meetNameInput = view.findViewById(IdRes.meet_name_input);
        agendaInput = view.findViewById(IdRes.agenda_input);
        agendaInput.setHint(getString(StringRes.agenda_hint));
        startDateLayout = view.findViewById(IdRes.start_date_layout);
        startDateLayout.setOnClickListener(this);
        startTimeText = view.findViewById(IdRes.start_time_text);
        endDateLayout = view.findViewById(IdRes.end_date_layout);
        endDateLayout.setOnClickListener(this);
        endTimeText = view.findViewById(IdRes.end_time_text);
        repeatLayout = view.findViewById(IdRes.repeat_layout);
        repeatLayout.setOnClickListener(this);
        repeatText = view.findViewById(IdRes.repeat_text);
        repeatEndLayout = view.findViewById(IdRes.repeat_end_layout);
        repeatEndLayout.setOnClickListener(this);
        repeatEndText = view.findViewById(IdRes.repeat_end_text);
        inviteesLayout =
                view.findViewById(IdRes.invitees_layout);
        memberSelector.setContainer(inviteesLayout);

        autoRecordText = view.findViewById(IdRes.auto_record_text);
        autoRecordSwitch = view.findViewById(IdRes.auto_record_switch);
        View autoRecordLayout = view.findViewById(IdRes.auto_record_layout);
        // canJoinMeet decides whether the auto-record row shows at all, and canSchedule whether
        // recording is forced on and locked.
        autoRecordLayout.setVisibility(scheduler.canJoinMeet() ? View.VISIBLE : View.GONE);
        Log.d(TAG, "ScheduleMeetFragment isAutoRecordMeetEnable = {}", scheduler.canSchedule());
        if (scheduler.canSchedule()) {
            autoRecordText.setText(getString(StringRes.auto_record_enforced));
            autoRecordText.setEnabled(false);
            autoRecordSwitch.setEnabled(false);
            autoRecordSwitch.setChecked(true);
        } else {
            autoRecordSwitch.setChecked(false);
            autoRecordSwitch.setEnabled(true);
            autoRecordText.setEnabled(true);
            autoRecordText.setText(getString(StringRes.auto_record));
        }

        firstOptionSwitch = view.findViewById(IdRes.first_option_switch);
        View chatOptionsLayout = view.findViewById(IdRes.first_option_layout);
        chatOptionsLayout.setVisibility(SessionManager.getInstance().getMessageManager().isAttendeeChatEnabled() ?
                View.VISIBLE : View.GONE);
        secondOptionSwitch = view.findViewById(IdRes.second_option_switch);
        View wbBgLayout = view.findViewById(IdRes.second_option_layout);
        wbBgLayout.setVisibility(SessionManager.getInstance().getMessageManager().isAttendeeChatEnabled() ?
                View.VISIBLE : View.GONE);

        View zoneLayout = view.findViewById(IdRes.time_zone_layout);
        zoneLayout.setOnClickListener(this);
        timeZoneText = view.findViewById(IdRes.time_zone_text);

        thirdOptionSwitch = view.findViewById(IdRes.third_option_switch);

        remindLayout = view.findViewById(IdRes.remind_layout);
        remindLayout.setOnClickListener(this);
        remindText = view.findViewById(IdRes.remind_text);

        securityLayout = view.findViewById(IdRes.security_layout);
        securityLayout.setOnClickListener(this);
        securityText = view.findViewById(IdRes.security_text);

        // The reminder row is hidden when the profile config hides it or canInviteUsers returns
        // true.
        if (MyProfileInteractorImpl.getInstance().getConfig()
                .isRemindHidden() || MepClientInternal.canInviteUsers()) {
            if (remindLayout != null) {
                remindLayout.setVisibility(View.GONE);
            }
        }
        // Attaching last means presenter callbacks into this view find every field already bound.
        if (scheduler != null) {
            scheduler.attachView(this);
        }
    }

    /**
     * The cap check runs before collectMeetInfo, so an attempt rejected by the cap leaves
     * mMeetInfo untouched. The start is then compared with now, with seconds and milliseconds
     * cleared. Example: at 10:15:42 a start of 10:15:00 passes, and 10:14:00 shows the
     * invalid-start dialog. An end before the start fails with no message.
     */
    protected boolean checkConditions() {
        Log.d(TAG, "checkConditions: ");
        if (UserCapUtil.checkSessionUsersExceeded(false, viewModel.getTotalUserCount() - 1)) {
            long sessionUserLimit = UserCapUtil.getSessionUsersMax();
            long sessionUserNumber = viewModel.getTotalUserCount();
            String content = String.format(Locale.getDefault(), "%s (%d/%d)",
                    ApplicationDelegate.getStringResource(StringRes.session_users_limit_message), sessionUserNumber,
                    sessionUserLimit);

            MXAlertDialog.showTitledAlert(ApplicationDelegate.getContext(),
                    ApplicationDelegate.getStringResource(StringRes.session_users_limit_title),
                    content,
                    StringRes.ok,
                    null);

            return false;
        }

        // Should close soft keyboard
        UiUtils.hideKeyboard(getHostActivity());
        collectMeetInfo();

        Date startDate = mMeetInfo.getStartDate();
        Date endDate = mMeetInfo.getEndDate();

        // Prompts if start date earlier than current
        final Calendar zero = Calendar.getInstance();
        zero.set(Calendar.SECOND, 0);
        zero.set(Calendar.MILLISECOND, 0);
        if (startDate.before(zero.getTime())) {
            Log.w(TAG, "Schedule meet start date is before now.");
            DialogInterface.OnClickListener listener = (dialog, which) -> dismissDialog(dialog, which);
            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(getHostActivity());
            alert.setTitle(StringRes.invalid_start_time_title)
                    .setMessage(StringRes.invalid_start_time_message)
                    .setPositiveButton(StringRes.ok, listener)
                    .setCancelable(false);
            alert.show();

            return false;
        }
        if (endDate.before(startDate)) {
            Log.w(TAG, "Schedule meet end date is before start date.");
            return false;
        }

        // Runs on the rule collectMeetInfo just serialized into hostId.
        MeetUtil.clearExpiredRepeatEnd(mMeetInfo.getHostId(), mMeetInfo);

        return true;
    }

    @Override
    public void onMemberRemoved(ContactInfo contact) {
        // Keeps the count model in step with the controller when an invitee is removed.
        viewModel.removeItem(contact);
        refreshMemberCount();
    }

    protected OAuthClientTokens.Item getClientToken() {
        // Returns null when there are no arguments.
        if (getArguments() == null) {
            return null;
        }
        return (OAuthClientTokens.Item) getArguments().getParcelable("client_token");
    }

    /**
     * Unwraps a Parceler-wrapped UserBinderVO from the arguments; returns null when there are no
     * arguments.
     */
    protected UserBinder getUserBinder() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        return vo.toUserBinder();
    }

    @Override
    public void updateContacts(List<ContactInfo> contacts) {
    }

    /**
     * The presenter's route into initMeetInfo: meetingInfo supplies the start and end for a new
     * meeting, and topic becomes defaultName.
     */
    @Override
    public void showScheduleData(MeetingInfo meetingInfo, String topic) {
        initMeetInfo(meetingInfo, topic);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView is the base fragment's field for the inflated layout.
        contentView = inflater.inflate(LayoutRes.fragment_scheduler, container, false);
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void onNavigateBack(View view) {
        requireActivity().onBackPressed();
    }

    private void onDoneClicked(View view) {
        performSchedule();
    }

    /**
     * Asynchronous: the model reports all users as a map, and the warning shows only when the cap
     * is positive and the map is larger. Example: a cap of 100 with 105 users shows "(105/100)"; a
     * cap of 0 hides it. Errors leave the warning as it was.
     */
    private void refreshMemberCount() {
        viewModel.fetchAllUsers2(new ResultListener<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> map) {
                long sessionUserLimit = UserCapUtil.getSessionUsersMax();
                if (sessionUserLimit > 0 && map.size() > sessionUserLimit) {
                    memberLimitText.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                            getString(StringRes.session_users_over_limit), map.size(), sessionUserLimit));
                    memberLimitText.setVisibility(View.VISIBLE);
                } else {
                    memberLimitText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }

    /**
     * Public and overridable; its value goes to the invite screen as
     * "session_users_limitation_enabled".
     */
    public boolean isSessionLimitEnabled() {
        return true;
    }

}
