/*
 * Shows the signed-in user's own profile screen: cover, name, job title, organisation, contact
 * rows, presence status, default notification level and links to further settings screens. An
 * InternalProfilePresenter created with the fragment does the data work. onCreate binds its model,
 * and onViewCreated looks up every view and then attaches the fragment as the presenter's
 * ContactView, which calls back into showItem for member details and updateMember for presence.
 * The fragment also listens to the session's OrgConfig and shows or hides the presence section in
 * onGroupUpdated. onDestroyView removes that listener and detaches the view, and onDestroy tears
 * down the presenter.
 */
package com.belrazo.mepsdk.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.fenvaria.FenvaRiaAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.profile.presence.PresenceMessage;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.ui.base.BaseViewFragment;
import app.util5.SessionDisplayUtil;
import app.util5.TimeFormatUtils;
import app.result.contract.ContactPickerContract;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.kit.ApplicationDelegate;
import app.model.Member;
import app.model.OrgConfig;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.ActorNameUtils;
import app.util4.BoardMeetUtil;
import app.util4.PhoneFormatter;
import app.util4.SnackbarUtils;
import app.binder.views.ContactPresenter;
import app.binder.views.ContactView;
import app.binder.views.InvitationMessageFragment;
import app.binder.views.PrivacySettingsFragment;
import app.binder.views.ToggleSettingsFragment;

public class ProfileDetailFragment extends BaseViewFragment implements ContactView, OrgConfig.OrgListener {

    /**
     * Callbacks supplied by the host through setListener3: the toolbar home item calls
     * onUpNavigate and the edit button calls onBackNavigate; both are skipped while no listener is
     * set.
     */
    public interface Listener {
        void onUpNavigate();

        void onBackNavigate();
    }

    /**
     * Created with the fragment, so bindModel in onCreate always runs before attachView in
     * onViewCreated.
     */
    private final ContactPresenter presenter = new InternalProfilePresenter();
    private Listener listener;

    private MXPresenceTextView statusPresenceText;
    private View accountSection;
    private View detailsContainer;
    private TextView timeRangeText;
    private TextView statusText;
    private View presenceSection;
    private View titleSection;

    private View scheduleRow;
    private View presenceRow;
    private View statusRow;
    private RadioButton noneRadio;
    private RadioButton mentionRadio;
    private RadioButton allRadio;
    private RadioGroup notifyGroup;

    private MXCoverView coverView;
    private TextView displayNameText;
    private TextView jobTitleText;
    private TextView departmentText;

    private FloatingActionButton editFab;

    private MXPresenceTextView presenceText;
    private TextView lastActiveText;

    private MXProfileItemView2 nameItem;
    private ImageView nameEditButton;
    private MXProfileItemView2 emailItem;
    private ImageView emailEditButton;
    private MXProfileItemView2 addressItem;

    private View passwordRow;
    private View linkedAccountsRow;
    private View teamRow;
    private View extraRow;

    /**
     * Set from the "from_account" argument in onCreate; when true the account section stays hidden
     * both at creation and in every updateMember.
     */
    private boolean fromAccount = false;

    /**
     * Registered during construction because registerForActivityResult must be called before the
     * fragment is created; editName and editEmail both launch through it.
     */
    private final ActivityResultLauncher<Intent> editLauncher =
            registerForActivityResult(new ContactPickerContract(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Intent data = result.getData();
                            // -1 is Activity.RESULT_OK, and a result without data is ignored. A
                            // missing "arg_edit_type" defaults to 0 and shows the email message;
                            // any other value shows the phone message.
                            if (result.getResultCode() == -1 && data != null) {
                                int type = data.getIntExtra("arg_edit_type", 0);
                                View v = requireActivity().findViewById(android.R.id.content);
                                if (type == 0) {
                                    SnackbarUtils.showStringResAtBottom(v, StringRes.email_updated, 0);
                                } else {
                                    SnackbarUtils.showStringResAtBottom(v, StringRes.phone_updated, 0);
                                }
                            }
                        }
                    });

    /**
     * "from_outside" is written only when true, and isFromOutside defaults a missing key to false.
     * For example, newInstance(false, true) stores only from_account=true.
     */
    public static ProfileDetailFragment newInstance(boolean fromOutside, boolean fromAccount) {
        ProfileDetailFragment f = new ProfileDetailFragment();
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        args.putBoolean("from_account", fromAccount);
        f.setArguments(args);
        return f;
    }

    /**
     * Always passes false for fromAccount, so the account section can still appear.
     */
    public static ProfileDetailFragment newOutsideInstance(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }

    public void setListener3(Listener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment was built without a factory method; fromAccount
        // then keeps its false default.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
        // Binds the store listener before any view exists; the presenter null-checks its view, so
        // early resets are dropped.
        presenter.bindModel(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with bindModel in onCreate, so the presenter lives as long as the fragment, not
        // as long as its view.
        presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the listener added at the end of onViewCreated and detaches the presenter, so
        // later org or presence callbacks no longer reach this view hierarchy.
        SessionManager.getInstance().getMessageCache().getOrgConfig().removeListener(this);
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is always consumed, even when no listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onUpNavigate();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_profile_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes an AppCompatActivity host. The options menu is enabled only when a
        // support action bar exists, which is what lets the home item reach onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(IdRes.cover_view);
        displayNameText = view.findViewById(IdRes.display_name_text);
        jobTitleText = view.findViewById(IdRes.job_title_text);
        departmentText = view.findViewById(IdRes.department_text);
        statusPresenceText = view.findViewById(IdRes.status_presence_text);
        accountSection = view.findViewById(IdRes.account_section);
        boolean userPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
        // Initial state before any presence arrives: visible only when not opened from the account
        // screen and presence is enabled. updateMember later applies the out-of-office-only rule
        // as well.
        accountSection.setVisibility(!fromAccount && userPresenceEnabled ? View.VISIBLE : View.GONE);

        detailsContainer = view.findViewById(IdRes.details_container);
        // Hidden until updateMember decides whether there is a time range or message to show.
        detailsContainer.setVisibility(View.GONE);
        timeRangeText = view.findViewById(IdRes.time_range_text);
        statusText = view.findViewById(IdRes.status_text);
        presenceSection = view.findViewById(IdRes.presence_section);
        titleSection = view.findViewById(IdRes.title_section);

        scheduleRow = view.findViewById(IdRes.schedule_row);
        presenceRow = view.findViewById(IdRes.presence_row);
        statusRow = view.findViewById(IdRes.status_row);
        presenceText = view.findViewById(IdRes.presence_text);
        lastActiveText = view.findViewById(IdRes.last_active_text);

        nameItem = view.findViewById(IdRes.name_item);
        nameEditButton = view.findViewById(IdRes.name_edit_button);
        nameEditButton.setOnClickListener(this::editName);

        emailEditButton = view.findViewById(IdRes.email_edit_button);
        emailEditButton.setOnClickListener(this::editEmail);

        emailItem = view.findViewById(IdRes.email_item);
        addressItem = view.findViewById(IdRes.address_item);
        // The address may wrap without limit, while showItem caps the name and phone items at
        // three lines.
        addressItem.setTitleMaxLines(Integer.MAX_VALUE);

        passwordRow = view.findViewById(IdRes.password_row);
        linkedAccountsRow = view.findViewById(IdRes.linked_accounts_row);
        teamRow = view.findViewById(IdRes.team_row);
        extraRow = view.findViewById(IdRes.extra_row);

        editFab = view.findViewById(IdRes.edit_fab);

        // Shown only when meetings are enabled and the user cannot invite users; for example, meet
        // on and canInviteUsers false gives VISIBLE.
        extraRow.setVisibility(!MepClientInternal.isMeetEnabled() || MepClientInternal.canInviteUsers() ? View.GONE : View.VISIBLE);

        presenceRow.setOnClickListener(this::onPresenceRowClick);
        statusRow.setOnClickListener(this::onStatusRowClick);

        passwordRow.setOnClickListener(this::onPasswordRowClick);
        linkedAccountsRow.setOnClickListener(this::onLinkedAccountsRowClick);
        teamRow.setOnClickListener(this::onTeamRowClick);
        extraRow.setOnClickListener(this::onExtraRowClick);

        int padding = UiUtils.dpToPx(getContext(), 20.0F);
        editFab.setPadding(padding, padding, padding, padding);
        // The edit button does not open an editor; it hands control back to the host through
        // onBackNavigate.
        editFab.setOnClickListener(this::onBackClick);

        // showItem also includes !isFromOutside in its schedule rule, so the row stays hidden for
        // outside launches after each member update.
        if (isFromOutside()) {
            scheduleRow.setVisibility(View.GONE);
        }

        // Shared by all three radio choices and only logs. On failure the radio stays on the new
        // choice even though the stored value did not change.
        ResultListener<Void> updateListener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError2(int errorCode, String reason) {
                Log.e("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, reason);
            }
        };

        noneRadio = view.findViewById(IdRes.none_radio);
        mentionRadio = view.findViewById(IdRes.mention_radio);
        allRadio = view.findViewById(IdRes.all_radio);
        notifyGroup = view.findViewById(IdRes.notify_group);

        // Maps the stored value 0, 10 or 20 to a radio; any other value leaves the group
        // unchecked. This runs before the change listener is attached, so the initial check does
        // not write the value back.
        int unreadCount = MyProfileInteractorImpl.getInstance().getUnreadCount();
        switch (unreadCount) {
            case 0:
                notifyGroup.check(IdRes.none_radio);
                break;
            case 10:
                notifyGroup.check(IdRes.mention_radio);
                break;
            case 20:
                notifyGroup.check(IdRes.all_radio);
                break;
        }

        // isLoaded needs both a connected message manager and the profile-edit toggle to pick the
        // extended mention label.
        if (presenter.isLoaded()) {
            mentionRadio.setText(StringRes.notify_mentions_extended);
        } else {
            mentionRadio.setText(StringRes.notify_mentions);
        }

        notifyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                // When the network check does not pass, the handler returns and passes a lambda
                // that re-runs itself with the same group and id.
                if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> onCheckedChanged(group, checkedId))) {
                    return;
                }
                // Writes back the same 0, 10 and 20 that are read when the view is set up, so the
                // selection survives a rebuild of the view.
                if (checkedId == IdRes.none_radio) {
                    MyProfileInteractorImpl.getInstance().setPageSize(0, updateListener);
                } else if (checkedId == IdRes.mention_radio) {
                    MyProfileInteractorImpl.getInstance().setPageSize(10, updateListener);
                } else if (checkedId == IdRes.all_radio) {
                    MyProfileInteractorImpl.getInstance().setPageSize(20, updateListener);
                }
            }
        });

        View fenvaRiaAvailability = view.findViewById(IdRes.meet_request_availability);
        // The availability row is shown only when the meeting feature is enabled.
        fenvaRiaAvailability.setVisibility(!BoardMeetUtil.isMeetingFeatureEnabled() ? View.GONE : View.VISIBLE);
        fenvaRiaAvailability.setOnClickListener(this::onFenvaRiaAvailabilityClick);

        // attachView can call showItem synchronously, so it must come last, after every view field
        // above has been assigned.
        SessionManager.getInstance().getMessageCache().getOrgConfig().addListener(this);
        presenter.attachView(this);
    }

    /**
     * False both when there are no arguments and when the key was never written.
     */
    private boolean isFromOutside() {
        Bundle bundle = getArguments();
        return bundle != null && bundle.getBoolean("from_outside", false);
    }

    private void editName(View view) {
        // Passes edit type 0 and the name item's current title, which showItem fills from getEmail
        // or getDisplayEmail.
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(), 0, nameItem.getTitle().toString(), null);
        editLauncher.launch(intent);
    }

    private void editEmail(View view) {
        // Passes edit type 1 and the email item's title, which showItem fills with the formatted
        // phone number.
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(), 1, null, emailItem.getTitle().toString());
        editLauncher.launch(intent);
    }

    private void onBackClick(View view) {
        if (listener != null) {
            listener.onBackNavigate();
        }
    }

    @Override
    public void updateMember(PresenceInteractor.PresenceData presenceData, Member member) {
        // A title counts only when the presence is customized. For status 300 with an empty title,
        // presenceText gets the default status title instead; for example, status 300 with title
        // "" shows the default string, and a non-customized status 200 gets null.
        final String title = presenceData.isCustomized ? presenceData.title : null;
        final String nameTitle = (presenceData.status == 300 && TextUtils.isEmpty(presenceData.title)) ? ApplicationDelegate.getStringResource(StringRes.presence_default_status_title) : title;

        boolean userPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean showOooOnly = FeatureConfig.isShowOooOnly();
        // The section needs !fromAccount and presence enabled; with showOooOnly it also needs
        // status 400. For example, enabled, showOooOnly and status 300 give GONE.
        accountSection.setVisibility(
                !fromAccount && (userPresenceEnabled && !showOooOnly || userPresenceEnabled && showOooOnly && presenceData.status == 400) ? View.VISIBLE : View.GONE);

        // A recent access shows the relative access time in place of the custom title.
        if (presenceData.isRecentlyAccessed()) {
            final String time = TimeFormatUtils.formatRelativeTime(presenceData.accessedTime);
            statusPresenceText.applyStatus(presenceData.status, time, presenceData.type);
        } else {
            statusPresenceText.applyStatus(
                    presenceData.status, presenceData.isCustomized ? presenceData.title : null, presenceData.type);
        }

        // For status 400 the range is built from the formatted start. An endTime of 0 gives the
        // "from" string, and a positive endTime whose formatted text differs gives "start - end".
        // When both format the same, only the start is shown.
        if (presenceData.status == 400) {
            detailsContainer.setVisibility(View.VISIBLE);
            String startTime = TimeFormatUtils.formatDateTime(presenceData.startTime);
            final String endTime = TimeFormatUtils.formatDateTime(presenceData.endTime);
            if (presenceData.endTime == 0L) {
                startTime = ApplicationDelegate.getFormattedString(StringRes.presence_from_date, startTime);
            } else if (presenceData.endTime > 0L && !startTime.equals(endTime)) {
                startTime += (" - " + endTime);
            }
            timeRangeText.setVisibility(View.VISIBLE);
            timeRangeText.setText(startTime);
            // A non-negative index picks predefined text, which is hidden when empty; otherwise a
            // non-empty custom message is used, and with neither the status line is hidden.
            final int index = presenceData.index;
            if (index >= 0) {
                final String text = PresenceMessage.getStatusText(index);
                if (TextUtils.isEmpty(text)) {
                    statusText.setVisibility(View.GONE);
                } else {
                    statusText.setText(text);
                    statusText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(presenceData.message)) {
                statusText.setText(presenceData.message);
                statusText.setVisibility(View.VISIBLE);
            } else {
                statusText.setVisibility(View.GONE);
            }
        } else if (presenceData.isCustomized && !TextUtils.isEmpty(presenceData.message)) {
            detailsContainer.setVisibility(View.VISIBLE);
            timeRangeText.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(presenceData.message);
        } else {
            detailsContainer.setVisibility(View.GONE);
        }
        // Uses nameTitle, so the status 300 default applies here but not to the account-section
        // text above.
        presenceText.applyStatus(presenceData.status, nameTitle, presenceData.type);

        // When busy, shows the end time if positive and otherwise the no-end text. When not busy,
        // an out-of-office start at or after the current time shows as scheduled, and an earlier
        // start shows as not scheduled.
        if (presenceData.isBusy()) {
            if (presenceData.endTime > 0L) {
                lastActiveText.setText(getString(StringRes.presence_until_time, TimeFormatUtils.formatDateTime(presenceData.endTime)));
            } else {
                lastActiveText.setText(StringRes.presence_busy_no_end);
            }
        } else {
            long startTime2 = member.getOutOfOfficeStartTime();
            if (startTime2 >= System.currentTimeMillis()) {
                lastActiveText.setText(getString(StringRes.presence_scheduled_start, TimeFormatUtils.formatDateTime(startTime2)));
            } else {
                lastActiveText.setText(StringRes.presence_not_scheduled);
            }
        }
        // Becomes visible whenever presence data arrives; onGroupUpdated can later hide it again
        // according to the presence flag.
        presenceSection.setVisibility(View.VISIBLE);
    }

    @Override
    public void showItem(Member member) {
        MXCoverView coverView = this.coverView;
        // The cover view is drawn from the member with the false flag for every member update.
        CoverImageHelper.setMemberCover(coverView, member, false);

        displayNameText.setText(ActorNameUtils.getFallbackName(member));

        // The job title and organisation lines collapse when their text is empty.
        String association = member.getTitle();
        jobTitleText.setText(association);
        jobTitleText.setVisibility(TextUtils.isEmpty(association) ? View.GONE : View.VISIBLE);

        String dept = member.getBrandedOrgName();
        departmentText.setText(dept);
        departmentText.setVisibility(TextUtils.isEmpty(dept) ? View.GONE : View.VISIBLE);

        if (!SessionDisplayUtil.hasContactInfo(member)) {
            boolean editable = fromAccount;
        }
        // Falls back to the display email when the primary email is empty; the item hides when
        // both are empty.
        String nameStr = member.getEmail();
        if (TextUtils.isEmpty(nameStr)) {
            nameStr = member.getDisplayEmail();
        }
        nameItem.setTitle(nameStr);
        nameItem.setVisibility(TextUtils.isEmpty(nameStr) ? View.GONE : View.VISIBLE);
        nameEditButton.setVisibility(View.GONE);
        nameItem.setTitleMaxLines(3);

        // Falls back to the display phone, then formats it for display; the item hides when the
        // formatted text is empty.
        String phoneStr = member.getPhoneNumber();
        if (TextUtils.isEmpty(phoneStr)) {
            phoneStr = member.getDisplayPhoneNumber();
        }

        String formattedPhone = PhoneFormatter.formatPhoneNumber(phoneStr);
        emailItem.setTitle(formattedPhone);
        emailItem.setVisibility(TextUtils.isEmpty(formattedPhone) ? View.GONE : View.VISIBLE);
        emailEditButton.setVisibility(View.GONE);
        emailItem.setTitleMaxLines(3);

        String addressStr = member.getDisplayId();
        addressItem.setTitle(addressStr);
        addressItem.setVisibility(TextUtils.isEmpty(addressStr) ? View.GONE : View.VISIBLE);

        // Tests the raw phone string rather than the formatted one, so the title section shows
        // when any of email, phone or display id is non-empty.
        boolean contactSetVisible = !TextUtils.isEmpty(nameStr) || !TextUtils.isEmpty(phoneStr) || !TextUtils.isEmpty(addressStr);
        titleSection.setVisibility(contactSetVisible ? View.VISIBLE : View.GONE);

        // The password row is shown only without contact info. Its tag keeps hasPassword for
        // onPasswordRowClick, and the title switches between change and set.
        boolean hasContact = SessionDisplayUtil.hasContactInfo(member);
        passwordRow.setVisibility(!hasContact ? View.VISIBLE : View.GONE);
        passwordRow.setTag(member.hasPassword());
        ((MXProfileItemView2) passwordRow).setTitle(getString(member.hasPassword() ? StringRes.change_password : StringRes.set_password));

        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        // Linked accounts need the welcome message enabled and no invite permission; the team row
        // additionally needs a non-empty email and digest email enabled.
        boolean linkedAccountsVisible = orgConfig.isWelcomeMessageEnabled() && !MepClientInternal.canInviteUsers();
        linkedAccountsRow.setVisibility(linkedAccountsVisible ? View.VISIBLE : View.GONE);
        boolean isSharedEnabled = !TextUtils.isEmpty(nameStr) && orgConfig.isDigestEmailEnabled() && !MepClientInternal.canInviteUsers();
        teamRow.setVisibility(isSharedEnabled ? View.VISIBLE : View.GONE);

        // Shown only for non-outside launches when at least one of the password, linked-accounts
        // or team rows is visible. For example, with contact info, welcome off and digest off it
        // is GONE.
        boolean scheduleVisible = !isFromOutside() && (!hasContact || linkedAccountsVisible || isSharedEnabled);
        scheduleRow.setVisibility(scheduleVisible ? View.VISIBLE : View.GONE);

        // The edit button appears only when the org allows editing internal personal info and the
        // screen was not opened from outside.
        boolean isEditable = orgConfig.isInternalPersonalInfoEditable() && !isFromOutside();
        if (!isEditable) {
            editFab.hide();
        } else {
            editFab.show();
        }
    }

    @Override
    public void onSubscribed() {

    }

    @Override
    public void onError(int errorCode, String reason) {

    }

    /**
     * OrgConfig callback. presenceSection is null until onViewCreated assigns it; the listener is
     * removed in onDestroyView.
     */
    @Override
    public void onGroupUpdated() {
        boolean userPresenceEnabled = FeatureConfig.isUserPresenceEnabled();
        if (presenceSection != null) {
            presenceSection.setVisibility(userPresenceEnabled ? View.VISIBLE : View.GONE);
        }
    }

    private void onFenvaRiaAvailabilityClick(View v) {
        Context context = getContext();
        Intent intent = new Intent(context, FenvaRiaAvailabilityActivity.class);
        startActivity(intent);
    }


    private void onPresenceRowClick(View v) {
        // The presence row and the status row open the same editor, with 0 and 1 respectively.
        EditPresenceActivity.launch(getActivity(), 0);
    }

    private void onStatusRowClick(View v) {
        EditPresenceActivity.launch(getActivity(), 1);
    }

    private void onPasswordRowClick(View v) {
        Context context = getContext();
        // Reads the Boolean tag that showItem sets from hasPassword: true passes 2000 and false
        // passes 1000.
        Intent intent = ChangePasswordActivity.createIntent(context, (Boolean) passwordRow.getTag() ? 2000 : 1000);
        startActivity(intent);
    }

    private void onLinkedAccountsRowClick(View v) {
        // The linked-accounts, team and extra rows each open their own settings fragment full
        // screen with no arguments.
        Navigator.navigateToFragmentFullscreen(getActivity(), InvitationMessageFragment.class, null);
    }

    private void onTeamRowClick(View v) {
        Navigator.navigateToFragmentFullscreen(getActivity(), ToggleSettingsFragment.class, null);
    }

    private void onExtraRowClick(View v) {
        Navigator.navigateToFragmentFullscreen(getActivity(), PrivacySettingsFragment.class, null);
    }
}
