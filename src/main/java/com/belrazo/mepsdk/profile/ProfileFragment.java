/*
 * Shows and edits the signed-in user's profile: a cover, name and subtitle, email, phone,
 * location, password, account, settings and delete-account entries, a presence status line and a
 * three-way notification radio group. Arguments from newInstance are read in onCreate so that
 * onViewCreated can bind the views and set their visibility. onViewCreated then attaches the
 * presenter, which pushes data back through showBinder and updateMember. Email and phone edits go
 * through editLauncher and end in a snackbar, while the back and fab actions are handed to the
 * optional ProfileActionListener. The presenter is detached in onDestroyView and destroyed in
 * onDestroy.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.CoverImageHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import app.actions.ActionLink;
import app.ui.base.BaseViewFragment;
import androidx.activity.result.contract.ActivityResultContracts;
import app.util5.GroupJoinLinkHandler;
import app.util5.SessionDisplayUtil;
import app.util5.SsoOptionsUtil;
import app.util5.TimeFormatUtils;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.PresenceInteractor;
import app.meet3.ResultListener;
import app.model.Feed;
import app.model.Member;
import app.model.OrgConfig;
import app.model.UserBinder;
import app.model.UserProfile;
import app.res.DrawableResources;
import app.res.FeatureConfig;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.sync.SessionManager;
import app.util4.ActorNameUtils;
import app.util4.PhoneFormatter;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;
import app.binder.views.ItemListView;
import app.binder.views.ItemPresenter;
import app.binder.views.PrivacySettingsFragment;
import app.binder.views.ToggleSettingsFragment;

public class ProfileFragment extends BaseViewFragment implements ItemListView {
    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Copied from the "from_account" argument in onCreate. When true, it hides the status section
     * and, together with the contact-info check, enables the email and phone edit buttons.
     */
    private boolean fromAccount = false;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView subtitleText;
    private MXPresenceTextView presenceText;
    private View statusSection;
    private ProfileActionListener listener;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private ImageView emailEditButton;
    private ImageView phoneEditButton;
    private MXProfileDetailItemView extraItem;
    private View linkedAccountView;
    private View settingsView;
    private RadioGroup notificationGroup;
    private RadioButton defaultRadio;
    private View passwordView;
    private FloatingActionButton fab;
    /**
     * Shared by launchEmailEdit and launchPhoneEdit. The returned "arg_edit_type" extra picks the
     * snackbar text. Cancelled results and results with no data show nothing.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            Intent data = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                // If the extra is absent, the default of 0 makes the result count as an email
                // change.
                int resultCode = data.getIntExtra("arg_edit_type", 0);
                View rootView = requireActivity().findViewById(android.R.id.content);
                // edit type 0 is the e-mail editor, anything else the phone editor
                if (resultCode == 0) {
                    SnackbarUtils.showStringResAtBottom(rootView, StringRes.email_changed_message, 0);
                } else {
                    SnackbarUtils.showStringResAtBottom(rootView, StringRes.phone_changed_message, 0);
                }
            }
        }
    });
    /**
     * Set by showBinder. Nothing else in this class reads it.
     */
    private UserProfile user = null;
    /**
     * Created with the fragment, so it exists before any view does. Its view is attached at the
     * end of onViewCreated and detached in onDestroyView.
     */
    private ItemPresenter presenter = new MyProfilePresenter();

    /**
     * Returns false when there are no arguments or the key is absent. This matters because
     * newInstance only writes "from_outside" when it is true.
     */
    private boolean isFromOutside() {
        Bundle args = getArguments();
        if (args != null) {
            return args.getBoolean("from_outside", false);
        } else {
            return false;
        }
    }

    /**
     * Edit type 0 is sent with the email currently shown as the starting value. The phone slot is
     * null.
     */
    private void launchEmailEdit(View view) {
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(),
                0, emailItem.getSubtitle().toString(), null);
        editLauncher.launch(intent);
    }

    /**
     * Edit type 1 is sent with the shown, already formatted phone. Any type other than 0 comes
     * back as the phone snackbar.
     */
    private void launchPhoneEdit(View view) {
        Intent intent = EditEmailPhoneActivity.createIntent(requireContext(),
                1, null, phoneItem.getSubtitle().toString());
        editLauncher.launch(intent);
    }

    /**
     * "from_account" is always written, but "from_outside" is written only when true. Both flags
     * are read back later, with false as their default.
     */
    public static ProfileFragment newInstance(boolean outside, boolean fromAccount) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        if (outside)
            args.putBoolean("from_outside", true);
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Equivalent to newInstance(outside, false), so the edit buttons and the account-only hiding
     * are never enabled this way.
     */
    public static ProfileFragment newInstanceFromOutside(boolean outside) {
        return newInstance(outside, false);
    }

    /**
     * Optional. Both onOptionsItemSelected and the fab check it for null before using it.
     */
    public void setListener2(ProfileActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAvatar(Bitmap avatar, boolean isContact) {
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {
    }

    @Override
    public void showCount(int count) {
    }

    @Override
    public void showTotal(int total) {
    }

    @Override
    public void showMembers(Collection<UserBinder> members) {
    }

    /**
     * Fills the header and contact rows from a member. It relies on onViewCreated having bound
     * every view field first.
     */
    @Override
    public void showBinder(Member user) {
        this.user = user;
        CoverImageHelper.setMemberCover(coverView, user, false);
        String designation = user.getDesignation();
        String location = user.getLocation();
        boolean isPresent = user.isPresent();

        String fallbackName = ActorNameUtils.getFallbackName(user);
        nameText.setText(fallbackName);

        // The designation is shown only when the member is not present and the designation is
        // non-empty. For example, isPresent=false with "Engineer" shows the subtitle, and
        // isPresent=true hides it whatever the designation is.
        if (isPresent || TextUtils.isEmpty(designation)) {
            subtitleText.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(designation)) {
            subtitleText.setText(designation);
            subtitleText.setVisibility(View.VISIBLE);
        }

        boolean hasContactInfo = SessionDisplayUtil.hasContactInfo(user);
        // Editing is allowed only when the member has no contact info, the fragment came from the
        // account screen, and the org has not disabled client name editing.
        boolean canEdit = !hasContactInfo && fromAccount;
        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (orgConfig.isClientNameEditingDisabled()) {
            canEdit = false;
        }

        String email = user.getEmail();
        boolean hasEmail = true;
        // A fallback email is still displayed, but hasEmail=false keeps the edit button hidden.
        // For example, an empty email with a non-empty fallback makes the row visible and the
        // button gone.
        if (TextUtils.isEmpty(email)) {
            email = user.getFallbackEmail();
            hasEmail = false;
        }
        emailItem.setSubtitle(email);
        // The row disappears only when both the primary and the fallback email are empty.
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailEditButton.setVisibility(hasEmail && canEdit ? View.VISIBLE : View.GONE);

        String phone = user.getPhoneNumber();
        boolean hasPhone = true;
        if (TextUtils.isEmpty(phone)) {
            phone = user.getFallbackPhoneNumber();
            hasPhone = false;
        }
        // Formatting happens after the fallback is chosen, so both sources are shown in the same
        // format.
        phone = PhoneFormatter.formatPhoneNumber(phone);

        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        phoneEditButton.setVisibility(hasPhone && canEdit ? View.VISIBLE : View.GONE);

        // The location row is shown only for host users who have a non-empty location.
        if (SessionDisplayUtil.isHostUser() && !TextUtils.isEmpty(location)) {
            extraItem.setSubtitle(location);
            extraItem.setVisibility(View.VISIBLE);
        } else {
            extraItem.setVisibility(View.GONE);
        }
        // The tag records whether a password exists. The password click listener reads it to
        // choose the mode, so it is only meaningful once showBinder has run.
        passwordView.setTag(Boolean.valueOf(user.hasPassword()));
        ((MXProfileItemView2)passwordView).setTitle(getString(user.hasPassword() ?
                StringRes.change_password : StringRes.set_password));
    }

    @Override
    public void showBinders(List<ActionLink> binders) {
    }

    @Override
    public void showUsers(List<ActionLink> binders) {
    }

    @Override
    public void showContacts(List<ActionLink> binders) {
    }

    @Override
    public void showRequests(List<Feed> participants) {
    }

    /**
     * Writes false under the "tag_sso_login" preference key whenever the presenter reports an
     * empty state.
     */
    @Override
    public void showEmptyState() {
        SharedPrefsUtil.putValue(getContext(),
                "tag_sso_login",
                Boolean.FALSE);
    }

    @Override
    public void hideLoading() {
        MepClientInternal.showMepDefault(getActivity());
    }

    /**
     * Handles results sent to the legacy request-code path. A non-OK result is only logged and
     * returns early, without calling super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        // A detached fragment cannot route links, so with no activity the result goes to super
        // instead.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        switch (requestCode) {
            // QR code scanner result
            case 1001:
                String url = intent.getStringExtra("result");
                Log.d(TAG, "scan result: {}", url);
                // The "result" extra is parsed as a URI and passed to the group join-link router.
                GroupJoinLinkHandler.routeLink(activity, Uri.parse(url));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before onViewCreated, so fromAccount is already set when the status section
        // visibility is computed.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_profile, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroyed only here, after onDestroyView has already detached the view.
        presenter.destroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed even when no listener is set, so super never sees it.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onBackClicked();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            final Toolbar toolbar = view.findViewById(IdRes.toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity is looked up again at click time because the fragment may have
                    // been detached after the listener was installed.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        this.coverView = view.findViewById(IdRes.cover_view);
        this.nameText = (TextView) view.findViewById(IdRes.name_text);
        this.subtitleText = (TextView) view.findViewById(IdRes.subtitle_text);
        this.presenceText = view.findViewById(IdRes.presence_text);
        this.statusSection = view.findViewById(IdRes.status_section);
        // Shown when not opened from the account screen and presence is enabled. updateMember
        // later recomputes this with the out-of-office rule.
        this.statusSection.setVisibility((!fromAccount) &&
                FeatureConfig.isUserPresenceEnabled() ? View.VISIBLE : View.GONE);

        emailItem = view.findViewById(IdRes.email_item);
        phoneItem = view.findViewById(IdRes.phone_item);
        phoneItem.setIcon(DrawableResources.ic_phone);
        emailEditButton = view.findViewById(IdRes.email_edit_button);
        emailEditButton.setOnClickListener(this::launchEmailEdit);
        phoneEditButton = view.findViewById(IdRes.phone_edit_button);
        phoneEditButton.setOnClickListener(this::launchPhoneEdit);
        extraItem = view.findViewById(IdRes.extra_item);
        View accountItemView = view.findViewById(IdRes.account_item);
        accountItemView.setOnClickListener(v -> AccountActivity.start(getContext()));

        passwordView = view.findViewById(IdRes.password_item);
        // The account and password rows are hidden when the profile config already has contact
        // info.
        boolean hasContactInfo = SessionDisplayUtil.hasContactInfo(MyProfileInteractorImpl
                .getInstance().getConfig());
        accountItemView.setVisibility(hasContactInfo ? View.GONE : View.VISIBLE);
        passwordView.setVisibility(hasContactInfo ? View.GONE : View.VISIBLE);

        passwordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag that showBinder set. Mode 2000 means change an existing password
                // and 1000 means set a new one.
                final boolean hasPassword = (boolean) passwordView.getTag();
                Intent intent = ChangePasswordActivity.createIntent(getContext(),
                        hasPassword ? 2000 : 1000);
                startActivity(intent);
            }
        });

        OrgConfig orgConfig = SessionManager.getInstance().getMessageCache().getOrgConfig();

        fab = view.findViewById(IdRes.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFabClicked();
                }
            }
        });

        linkedAccountView = view.findViewById(IdRes.linked_account_item);
        // The linked-account row needs digest email enabled, a non-empty profile email, and the
        // user unable to invite others.
        boolean visible = SessionManager.getInstance().getMessageCache().getOrgConfig().isDigestEmailEnabled();
        visible = visible && !TextUtils.isEmpty(MyProfileInteractorImpl
                .getInstance().getConfig().getEmail());
        visible = visible && !MepClientInternal.canInviteUsers();
        linkedAccountView.setVisibility(visible ? View.VISIBLE : View.GONE);
        linkedAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.navigateToFragmentFullscreen(getActivity(), ToggleSettingsFragment.class, null);
            }
        });

        settingsView = view.findViewById(IdRes.settings_item);
        // The settings row needs meet enabled and the user unable to invite others.
        visible = MepClientInternal.isMeetEnabled();
        visible = visible && !MepClientInternal.canInviteUsers();
        settingsView.setVisibility(visible ? View.VISIBLE : View.GONE);
        settingsView.setOnClickListener(this::launchAccountSettings);

        View deleteAccountView = view.findViewById(IdRes.delete_account_item);
        // Delete account is offered only when the org enables it and there are no local SSO
        // options.
        visible = orgConfig.isClientDeleteAccountEnabled();
        visible = visible && !SsoOptionsUtil.hasLocalSsoOptions();
        deleteAccountView.setVisibility(visible ? View.VISIBLE : View.GONE);
        deleteAccountView.setOnClickListener(this::launchDeleteAccount);

        // This runs after the visibility checks above, so it overrides them. The settings and
        // delete-account rows are not affected.
        if (isFromOutside()) {
            accountItemView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
            linkedAccountView.setVisibility(View.GONE);
            fab.hide();
        }

        // Shared by all three radio choices. It only logs, so a failed update leaves the radio on
        // the user's choice.
        final ResultListener<Void> notificationCallback = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError2(int errorCode, String errorMessage) {
                Log.e(TAG, "updateDefaultNotificationSettings: errorCode={}, message={}",
                        errorCode, errorMessage);
            }
        };

        defaultRadio = view.findViewById(IdRes.notification_level_10_radio);
        notificationGroup = view.findViewById(IdRes.notification_group);
        // The three values 0, 10 and 20 map to the three radios. Any other value leaves the group
        // with nothing checked.
        int pageSize = MyProfileInteractorImpl.getInstance().getUnreadCount();

        // The initial check is made before the change listener is installed, so restoring the
        // saved value does not call setPageSize.
        switch (pageSize) {
            case 0:
                notificationGroup.check(IdRes.notification_level_0_radio);
                break;
            case 10:
                notificationGroup.check(IdRes.notification_level_10_radio);
                break;
            case 20:
                notificationGroup.check(IdRes.notification_level_20_radio);
                break;
        }

        // Only the text of the 10-level radio depends on whether the presenter is active.
        if (presenter.isActive()) {
            defaultRadio.setText(StringRes.notification_default_active);
        } else {
            defaultRadio.setText(StringRes.notification_default_inactive);
        }

        notificationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When there is no network, the handler stops here. The retry callback replays the
                // same group and checkedId through onCheckedChanged, which checks the network
                // again.
                if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> {
                    retryCheckedChange(group, checkedId);
                })) {
                    return;
                }

                // Each radio id maps to the matching value 0, 10 or 20. Unknown ids send nothing.
                if (checkedId == IdRes.notification_level_0_radio) {
                    MyProfileInteractorImpl.getInstance().setPageSize(0, notificationCallback);
                } else if (checkedId == IdRes.notification_level_10_radio) {
                    MyProfileInteractorImpl.getInstance().setPageSize(10, notificationCallback);
                } else if (checkedId == IdRes.notification_level_20_radio) {
                    MyProfileInteractorImpl.getInstance().setPageSize(20, notificationCallback);
                }
            }

            private void retryCheckedChange(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }
        });

        // Attached last, so any view callback the presenter makes finds every field and listener
        // already bound.
        presenter.attachView(this);
    }

    @Override
    public void updateMember(PresenceInteractor.PresenceData presenceData, Member member) {
        boolean presenceEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean oooStatusEnabled = FeatureConfig.isShowOooOnly();

        // Visible when not fromAccount, presence is enabled, and either out-of-office-only mode is
        // off or the status equals 400. For example, with presence on and out-of-office-only on,
        // status 400 shows the section and any other status hides it.
        statusSection.setVisibility((!fromAccount) &&
                (presenceEnabled && !oooStatusEnabled ||
                        (presenceEnabled && oooStatusEnabled &&
                                presenceData.status == 400)) ?
                View.VISIBLE : View.GONE);

        // An end time takes priority and is shown as relative time. Otherwise the message is shown
        // only if it was customized, and null is passed in its place.
        if (presenceData.hasEndTime()) {
            presenceText.applyStatus(presenceData.status, TimeFormatUtils.formatRelativeTime(presenceData.endTime),
                presenceData.type);
        } else {
            presenceText.applyStatus(presenceData.status, presenceData.isCustomized ? presenceData.message : null,
                    presenceData.type);
        }
    }

    /**
     * Opens privacy settings fullscreen without arguments. It is the click handler for the
     * settings row.
     */
    private void launchAccountSettings(View view) {
        Navigator.navigateToFragmentFullscreen(getActivity(), PrivacySettingsFragment.class, null);
    }

    /**
     * Started with a plain intent and no result is expected, unlike the email and phone editors.
     */
    private void launchDeleteAccount(View view) {
        Intent intent = new Intent(getContext(), DeleteAccountActivity.class);
        startActivity(intent);
    }

    /**
     * Implemented by the host. The home menu item maps to onBackClicked and the fab to
     * onFabClicked.
     */
    public interface ProfileActionListener {
        void onBackClicked();
        void onFabClicked();
    }
}
