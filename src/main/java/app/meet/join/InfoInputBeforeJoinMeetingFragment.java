/*
 * Collects a guest's name, optional email and meeting password, then routes the join through
 * password checks, waiting-room roster lookups or an SSO/onboarding login. The fragment is given
 * either a meeting object under the "meet" argument or a deep-link URI under "arg_uri", and
 * onViewCreated unwraps these before any click can use them. The Join button either calls
 * joinMeeting with the known meeting or, for a deep link, loads the meeting through the presenter
 * (password mode) or creates a waiting-room user first. Results come back through the JoinView
 * callbacks and the waiting-user LiveData, and both can lead back into joinMeeting. The Login
 * button fetches the domain's SSO option and opens either an SSO login page or the onboarding
 * flow, with a pending task that carries the deep link.
 */
package app.meet.join;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import app.resource.LoadResult;

import app.meeting.MeetingLinkUtils;

import java.util.List;

import app.util4.AppManager;
import app.util4.AppViewModelFactory;
import app.util4.BinderOpener;
import app.util4.BoardMeetUtil;
import app.util4.SharedPrefsUtil;
import app.util4.TextValidator;

import app.config.DomainConfig;

import app.model.OrgInfo;
import app.model.SessionRoster;
import app.model.SsoOption;
import app.model.UserBinder;

import app.link.LinkUtils;
import app.link.PendingTask;

import app.res.MepClient;
import app.res.MepClientInternal;

import app.meet3.ResultListener;

import sso.SsoUtils;

import feature.FeatureToggles;

import app.util5.AvatarHelper;
import app.util5.LoginNavigator;
import app.util5.MeetUtil;
import app.util5.SsoViewModel;

import app.meeting.join.JoinMeetingData;
import app.meeting.join.JoinMeetingViewModel;

import app.sync.SessionManager;

import app.kit.ApplicationDelegate;

import app.ui.base.BaseViewFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import org.parceler.Parcels;

import session.RosterStatus;

/**
 * Implements JoinView so the presenter can report results, and handles the Join and Login button
 * clicks itself.
 */
public class InfoInputBeforeJoinMeetingFragment extends BaseViewFragment implements JoinView, View.OnClickListener {
    private static final String TAG = "InfoInputBeforeJoinMeetingFragment";

    /**
     * Captured in onViewCreated; getDomain falls back to its "domain" entry when there is no deep
     * link.
     */
    private Bundle arguments;

    private EditText passwordEdit;
    private TextInputLayout passwordLayout;

    private EditText nameEdit;
    private TextInputLayout nameLayout;

    private EditText emailEdit;
    private TextInputLayout emailLayout;

    /**
     * Set from the "meet" argument. When it is non-null, Join uses it directly and onMeetingLoaded
     * only refreshes it.
     */
    private UserBinder meeting;
    /**
     * Supplies the "sessioncode" query parameter and the host domain when no meeting object was
     * passed.
     */
    private Uri deepLinkUri;

    /**
     * Both flags are read from the arguments in onCreate. They decide which fields are shown and
     * which deep-link branch the Join button takes.
     */
    private boolean isMeetingPasswordEnabled = false;
    private boolean isWaitingRoomEnabled = false;

    private JoinPresenter presenter;

    /**
     * Fetches the SSO option and org data for the Login button.
     */
    private SsoViewModel viewModel;
    /**
     * Looks up and creates waiting-room users; its create-user status is observed in
     * observeWaitingState.
     */
    private JoinMeetingViewModel waitingRoomViewModel;

    /**
     * Validates the input and picks how to join. Invited and password meetings go straight to
     * doJoinMeeting2, restricted ones get an unable-to-join dialog, waiting-room meetings check
     * the roster first, and any other meeting joins directly. Order matters here: a meeting that
     * is both invited and restricted is joined, not refused.
     */
    private void joinMeeting(UserBinder meeting) {
        String sessionCode;
        // A deep link's session code takes precedence over the meeting's own session key.
        if (deepLinkUri != null) {
            sessionCode = deepLinkUri.getQueryParameter("sessioncode");
        } else {
            sessionCode = meeting.getMeetSessionKey();
        }
        String userName = getName();
        String emailAddress = getEmail();
        String password = getPassword();
        String partnerDomain = getDomain();

        // The name is checked here only when a meeting object was passed. On the deep-link path,
        // loadMeetingBinder2 or createWaitingUser2 validates it before the meeting is loaded.
        if (this.meeting != null) {
            if (!MepClient.isLinked() && TextUtils.isEmpty(userName)) {
                nameLayout.setErrorEnabled(true);
                nameLayout.setError(getResources().getString(R.string.Required_field));
            }

            // An error left on the name field from an earlier attempt also blocks the join until
            // typing clears it through the text watcher.
            if (nameLayout.isErrorEnabled()) {
                return;
            }
        }

        // Unlinked tablet clients point the SDK at the link's domain before joining.
        if (!MepClient.isLinked() && LinkUtils.isTablet() && !TextUtils.isEmpty(partnerDomain)) {
            MepClient.setupDomain2(partnerDomain, DomainConfig.getInstance());
        }

        boolean isInvited = MeetUtil.isMeetRepeatingInWindow(meeting);
        boolean isPrivateMeeting = MeetUtil.isMeetRestrictedForEvent(meeting);
        boolean isPasswordMeeting = MeetUtil.canEditMeetDetails(meeting);
        boolean isWaitingRoomEnabled = meeting.isWaitingRoomEnabled();

        Log.d(TAG, "joinMeet, domain={}, sessionCode={}, email={}, isInvited={}, isPrivateMeeting={}, isPasswordMeeting={}, " +
                        "isWaitingRoomEnabled={}", partnerDomain, sessionCode, emailAddress,
                isInvited, isPrivateMeeting, isPasswordMeeting, isWaitingRoomEnabled);

        // Linked users in a password meeting must type a password equal to the meeting's password.
        // When the meeting has none, the current user's password is used instead. An empty entry
        // always fails.
        if (MepClient.isLinked() && isPasswordMeeting) {
            String inputPassword = getPassword();
            String adminPassword = meeting.getPassword();
            if (TextUtils.isEmpty(adminPassword)) {
                adminPassword = SessionManager.getInstance().getMessageCache().getCurrentUser().getPassword();
            }
            if (TextUtils.isEmpty(inputPassword) || !TextUtils.equals(inputPassword, adminPassword)) {
                Log.w(TAG, "Admin user password is not correct.");
                showPasswordError();
                return;
            }
        }

        if (isInvited) {
            doJoinMeeting2(partnerDomain, meeting, sessionCode, userName, emailAddress, password);
        } else if (isPrivateMeeting) {
            MeetingLinkUtils.showUnableToJoinDialog(getContext());
        } else if (isPasswordMeeting) {
            doJoinMeeting2(partnerDomain, meeting, sessionCode, userName, emailAddress, password);
        } else if (isWaitingRoomEnabled) {
            // check if there is any active roster exist
            waitingRoomViewModel.fetchWaitingRoomUsers(meeting.getBoard().getId(), new ResultListener<List<SessionRoster>>() {

                // Finishes the host activity once the blocked-user dialog is dismissed.
                private void onDismiss(DialogInterface dialog, int which) {
                    if (getHostActivity() != null) {
                        getHostActivity().finish();
                    }
                }

                @Override
                public void onSuccess(List<SessionRoster> data) {
                    // Finds this user's roster entry. No entry creates a new waiting user, pending
                    // enters the waiting room, approved joins, and blocked shows an error and then
                    // closes the screen.
                    SessionRoster myRoster = MeetUtil.findPrimaryItem(data);

                    Log.d(TAG, "myRoster = {}, waitingStatus={}", myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);

                    if (myRoster == null) {
                        // The outcome arrives through the create-user LiveData, and
                        // onLoginStateChanged then reloads the meeting through the presenter.
                        waitingRoomViewModel.createWaitingRoomUser(meeting.getBoardId(), userName, emailAddress);
                    } else if (myRoster.getWaitingUserStatus() == RosterStatus.pending) {
                        hideProgress();

                        enterWaitingRoom(meeting, sessionCode);
                    } else if (myRoster.getWaitingUserStatus() == RosterStatus.approved) {
                        doJoinMeeting2(partnerDomain, meeting, sessionCode, userName, emailAddress, password);
                    } else if (myRoster.getWaitingUserStatus() == RosterStatus.blocked) {
                        hideProgress();

                        MeetUtil.showErrorDialog(getContext(), (dialog, which) -> onDismiss(dialog, which));
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    // A failed roster lookup ends in the same join-error dialog, which closes the
                    // screen on OK.
                    hideProgress();
                    showJoinError(errorCode, errorMessage);
                }
            });
        } else {
            doJoinMeeting2(partnerDomain, meeting, sessionCode, userName, emailAddress, password);
        }
    }

    /**
     * Reacts to the waiting-user creation status. On completion it reloads the meeting using the
     * deep link's session code, so onMeetingLoaded can continue the join; on failure it reports
     * the link as invalid. It expects deepLinkUri to be set when creation completes.
     */
    private void onLoginStateChanged(LoadResult result) {
        LoadResult.LoadState state = result.getState();

        if (state == LoadResult.LoadState.REQUESTING) {
            showProgress();
        } else if (state == LoadResult.LoadState.COMPLETED) {
            hideProgress();

            String sessionCode = deepLinkUri.getQueryParameter("sessioncode");
            presenter.loadMeeting(sessionCode, null);
        } else if (state == LoadResult.LoadState.FAILED) {
            hideProgress();

            showInvalidLinkDialog();
        } else {
            hideProgress();
        }
    }

    /**
     * Positive-button callback for the invalid-link dialog; closes the host activity if one is
     * attached.
     */
    private void finishOnDismiss(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Deep-link password path. It flags empty required fields and, only when neither field shows
     * an error, asks the presenter to load the meeting with the typed password. The result comes
     * back through onMeetingLoaded or onPasswordRejected.
     */
    private void loadMeetingBinder2() {
        Log.d(TAG, "loadMeetingBinder()");
        String sessionCode = deepLinkUri.getQueryParameter("sessioncode");
        String userName = getName();
        String password = getPassword();

        if (isMeetingPasswordEnabled && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.Required_field));
        }

        if (!MepClient.isLinked() && TextUtils.isEmpty(userName)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.Required_field));
        }

        // Checking the error state rather than the text also blocks on an incorrect-password error
        // left from a previous attempt.
        if (!passwordLayout.isErrorEnabled() && !nameLayout.isErrorEnabled()) {
            presenter.loadMeeting(sessionCode, password);
        }
    }

    /**
     * Linked tablet clients go through LoginNavigator's SSO launch; all other clients get a fresh
     * onboarding activity.
     */
    private void launchOnboarding(Context context, String domain, OrgInfo value, PendingTask pendingTask, SsoOption option) {
        if (LinkUtils.isTablet() && MepClient.isLinked()) {
            LoginNavigator.launchWithSso(context, domain, value, pendingTask, option);
        } else {
            startOnBoardingActivity(context, domain, value, pendingTask, option);
        }
    }

    private void startOnBoardingActivity(Context context, String domain, OrgInfo orgConfig, PendingTask pendingTask, SsoOption option) {
        // Finishes any open onboarding activities before a new one is started.
        AppManager.getInstance().finishActivitiesOfClass(OnBoardingActivity.class);
        Intent intent = OnBoardingActivity.createLoginIntent(context, domain, orgConfig, null, null, false, true, option, false);
        // The pending task carries the deep link, the domain and, if known, the meeting into the
        // onboarding intent.
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask);
        }
        context.startActivity(intent);
    }

    /**
     * Hands the session code and the entered details to the waiting-room activity. It then
     * finishes this screen, so back navigation does not return to the form.
     */
    private void enterWaitingRoom(UserBinder binder, String sessionCode) {
        String userName = getName();
        String emailAddress = getEmail();

        JoinMeetingData data = new JoinMeetingData(sessionCode);
        data.setPassword(userName);
        data.setDisplayName(emailAddress);

        WaitingRoomActivity.start(requireContext(), data, binder);

        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Stores the SSO URL under "key_sso_login_url" before opening it. The URL opens in the
     * embedded SSO web activity when the feature flag is on, otherwise through the system URI
     * handler. A null URI, which buildSsoLoginUri returns for an empty domain, is ignored.
     */
    private void openSsoLogin(Context context, Uri uri) {
        if (uri == null) {
            return;
        }
        SharedPrefsUtil.putValue(context, "key_sso_login_url", uri.toString());
        if (FeatureToggles.getInstance().isEnabled(R.bool.sso_using_embed)) {
            SSOWebActivity.start(context, uri);
        } else {
            UiUtils.openUri(context, uri);
        }
    }

    private void showInvalidLinkDialog() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setMessage(R.string.This_meeting_link_is_invalid).setCancelable(false).setPositiveButton(R.string.Dismiss, this::finishOnDismiss);
        builder.show();
    }

    private Uri buildSsoLoginUri(String domain, String orgId, String idpId, Uri meetingLink) {
        Log.d(TAG, "buildSSOLoginUri() meetingLink={}", meetingLink);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String url = domain.startsWith("http://") ? domain : "https://" + domain;
        StringBuilder target = new StringBuilder(MepClientInternal.getUrlScheme());
        target.append(domain);
        target.append("?action=login");
        if (meetingLink != null) {
            target.append("&url=");
            // The meeting link is encoded here so that its own query string stays inside the url
            // parameter of the target.
            target.append(Uri.encode(meetingLink.toString()));
        }
        Uri.Builder ub = Uri.parse(url).buildUpon()
                .appendPath("sp").appendPath("startSSO").appendQueryParameter("type", "android")
                .appendQueryParameter("target", target.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return ub.build();
    }

    /**
     * Deep-link waiting-room path. It requires a name when the client is unlinked, then creates a
     * waiting user from the link's session code. The result is delivered to onLoginStateChanged.
     */
    private void createWaitingUser2() {
        Log.d(TAG, "createWaitingUser()");
        String sessionCode = deepLinkUri.getQueryParameter("sessioncode");
        String userName = getName();
        String emailAddress = getEmail();

        if (!MepClient.isLinked() && TextUtils.isEmpty(userName)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.Required_field));
        }

        if (nameLayout.isErrorEnabled()) {
            return;
        }

        waitingRoomViewModel.createWaitingRoomUserWithSessionCode(sessionCode, userName, emailAddress, null);
    }

    /**
     * Joins now if the meeting's timing allows; otherwise it shows the meeting info screen and
     * closes this one. When joining, BinderOpener is tried first, and the presenter's
     * joinMeetingSession is the fallback when that call returns false.
     */
    private void doJoinMeeting2(String domain, UserBinder meeting, String sessionCode, String name, String email, String password) {
        boolean canJoinMeeting = BoardMeetUtil.canJoinMeetNow(meeting, BoardMeetUtil.hasNoEndTime(meeting), true);
        Log.d(TAG, "doJoinMeeting(), canJoinMeeting={}", canJoinMeeting);
        if (canJoinMeeting) {
            boolean ok = BinderOpener.openBinderWithArgs(meeting, getContext(), email, name, password, sessionCode);
            if (!ok) {
                presenter.joinMeetingSession(email, name, password, sessionCode);
            }
        } else {
            // The entered details travel to the info screen inside JoinMeetingData together with
            // the session code.
            JoinMeetingData data = new JoinMeetingData(sessionCode);
            data.setToken(password);
            data.setPassword(name);
            data.setDisplayName(email);
            MeetInfoActivity.start(getHostActivity(), meeting, data, domain);

            if (getHostActivity() != null) {
                getHostActivity().finish();
            }
        }
    }

    /**
     * The deep link's host wins; without a deep link, the "domain" argument captured in
     * onViewCreated is used.
     */
    private String getDomain() {
        return deepLinkUri != null ? deepLinkUri.getHost() : arguments.getString("domain");
    }

    /**
     * pwMode is not used; every rejection shows the same incorrect-password error.
     */
    @Override
    public void onPasswordRejected(int pwMode) {
        hideProgress();
        showPasswordError();
    }

    /**
     * When a meeting was passed in, a load (such as the one from onStart) only refreshes the
     * stored copy. On the deep-link path, the loaded meeting is joined straight away.
     */
    @Override
    public void onMeetingLoaded(UserBinder binder) {
        hideProgress();
        if (meeting != null) {
            meeting = binder;
        } else if (deepLinkUri != null) {
            joinMeeting(binder);
        }
    }

    /**
     * The error stays enabled, so loadMeetingBinder2 refuses to load until the password text
     * watcher clears it.
     */
    @Override
    public void showPasswordError() {
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.Incorrect_meeting_password));
    }

    /**
     * The message depends on the code alone, and msg is never shown. Pressing OK closes the host
     * activity.
     */
    @Override
    public void showJoinError(int code, String msg) {
        String errorMessage;
        // 106: the meet has already ended
        if (code == 106) {
            errorMessage = ApplicationDelegate.getStringResource(R.string.Meet_ended);
        } else {
            errorMessage = ApplicationDelegate.getStringResource(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setMessage(errorMessage).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (getHostActivity() != null) {
                    getHostActivity().finish();
                }
            }
        });
        builder.show();
    }

    @Override
    public void finishView() {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * With a known meeting, Join validates and joins directly. With only a deep link, password
     * mode loads the meeting first and waiting-room mode creates a waiting user; a link with
     * neither flag set does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_join) {
            if (meeting != null) {
                joinMeeting(meeting);
            } else if (deepLinkUri != null) {
                if (isMeetingPasswordEnabled) {
                    loadMeetingBinder2();
                } else if (isWaitingRoomEnabled) {
                    createWaitingUser2();
                }
            }
        } else if (v.getId() == R.id.btn_login) {
            // Fetch SSO option first
            String domain = getDomain();
            showProgress();
            viewModel.fetchSsoOption2(domain, new ResultListener<SsoOption>() {
                @Override
                public void onSuccess(SsoOption result) {
                    // When getSsoType returns 3, an SSO URL with the meeting link as its return
                    // target is opened. Any other type goes through onboarding with a pending task
                    // that carries the deep link.
                    if (SsoUtils.getSsoType(result) == 3) {
                        Uri meetingLink = MeetingLinkUtils.getMeetUri(arguments);
                        Uri ssoUri = buildSsoLoginUri(domain, viewModel.getOrgId(), result.idpId, meetingLink);
                        openSsoLogin(getContext(), ssoUri);
                    } else {
                        PendingTask task = new PendingTask(200, deepLinkUri);
                        task.setDomain(domain);
                        if (meeting != null) {
                            task.setBinder(meeting);
                        }
                        launchOnboarding(getContext(), domain, viewModel.getGroupObject().createOrgInfo(), task, result);
                    }
                    hideProgress();
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                    // If the SSO option cannot be fetched, onboarding is still launched, just
                    // without org info or an SSO option.
                    PendingTask task = new PendingTask(200, deepLinkUri);
                    task.setDomain(domain);
                    if (meeting != null) {
                        task.setBinder(meeting);
                    }
                    launchOnboarding(getContext(), domain, null, task, null);
                    hideProgress();
                }
            });
        }
    }

    /**
     * The presenter and view models are created here so they exist before onViewCreated attaches
     * the view and observes the LiveData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new JoinMeetingPresenter();

        viewModel = new ViewModelProvider(this).get(SsoViewModel.class);
        // The waiting-room view model is built with the app's default factory, unlike the SSO one.
        waitingRoomViewModel = new ViewModelProvider(this, AppViewModelFactory.getDefault()).get(JoinMeetingViewModel.class);

        if (getArguments() != null) {
            isMeetingPasswordEnabled = getArguments().getBoolean("is_meeting_password_enabled", false);
            isWaitingRoomEnabled = getArguments().getBoolean("is_waiting_room_enabled", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_input_before_join_meeting, container, false);
    }

    /**
     * Destroys the presenter and detaches this view from it when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        presenter.destroy();
        presenter.detachView();
    }

    /**
     * Each start re-fetches a passed-in meeting by its session key, and onMeetingLoaded then
     * replaces the stored copy.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (meeting != null) {
            String sessionKey = meeting.getMeetSessionKey();
            presenter.loadMeeting(sessionKey, null);
        }
    }

    /**
     * Binds the form and reads the meeting or deep link from the arguments. It sets field
     * visibility and hints from the linked state and the two flags, then starts observing the
     * waiting-user status.
     */
    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        presenter.attachView(this);
        // Only unlinked clients trigger a user load here.
        if (!MepClient.isLinked()) {
            SessionManager.getInstance().getMessageManager().loadUser();
        }

        arguments = getArguments();

        Toolbar toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        passwordEdit = v.findViewById(R.id.edit_password);
        passwordLayout = v.findViewById(R.id.input_layout_password);

        nameEdit = v.findViewById(R.id.edit_name);
        nameLayout = v.findViewById(R.id.input_layout_name);

        emailEdit = v.findViewById(R.id.edit_email);
        emailLayout = v.findViewById(R.id.input_layout_email);

        Button okBtn = v.findViewById(R.id.btn_join);
        okBtn.setOnClickListener(this);

        Button loginBtn = v.findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(this);

        Group groupLogin = v.findViewById(R.id.group_login);

        TextView titleText = v.findViewById(R.id.tv_title);

        // powered-by logo
        ImageView poweredByLogo = v.findViewById(R.id.iv_powered_by_belrazo);
        poweredByLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AvatarHelper.openBrowser(getHostActivity(), false);
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears a validation error, so the next Join is not blocked by the
                // isErrorEnabled checks.
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears the password error on typing so loadMeetingBinder2 and the admin password
                // check can run again.
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // On Android 10 and up, dark mode swaps in the white logo.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (AndroidUtils.isDarkMode(getContext())) {
                poweredByLogo.setImageResource(R.drawable.powered_by_belrazo_white);
            }
        }

        if (arguments != null) {
            if (arguments.containsKey("meet")) {
                // The meeting arrives parcelled as a UserBinderVO and is converted back to a
                // UserBinder.
                meeting = ((UserBinderVO) Parcels.unwrap(arguments.getParcelable("meet"))).toUserBinder();
            }
            if (arguments.containsKey("arg_uri")) {
                deepLinkUri = arguments.getParcelable("arg_uri");
            }
        }

        if (meeting != null) {
            String displayName = meeting.getDisplayName();
            if (!TextUtils.isEmpty(displayName)) {
                titleText.setText(displayName);
            }
        } else if (deepLinkUri != null) {
            titleText.setVisibility(View.GONE);
        }

        // This visibility is applied after the meeting/deep-link branch above: the title is hidden
        // whenever either flag is set.
        titleText.setVisibility(isMeetingPasswordEnabled || isWaitingRoomEnabled ? View.GONE : View.VISIBLE);
        passwordLayout.setVisibility(isMeetingPasswordEnabled ? View.VISIBLE : View.GONE);

        // Linked users see only the password field, and its hint then marks it as required. The
        // name, email and login controls are hidden.
        if (MepClient.isLinked()) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            groupLogin.setVisibility(View.GONE);
            passwordLayout.setHint(getResources().getString(R.string.Meeting_Password_Required));
        } else {
            passwordLayout.setHint(getResources().getString(R.string.Meeting_Password));
        }

        // The hints change which field reads as required. With the password field shown, the name
        // hint is plain and email is optional; otherwise the name hint says it is required.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.Full_name));
            emailLayout.setHint(getResources().getString(R.string.Email_Address_Optional));
        } else {
            nameLayout.setHint(getResources().getString(R.string.Full_Name_Required));
            emailLayout.setHint(getResources().getString(R.string.Email_Address));
        }

        if (presenter != null) {
            presenter.bindModel(null);
            presenter.attachView(this);
        }

        observeWaitingState();
    }

    @Override
    public void showMaxParticipantsError() {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        builder.setMessage(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo)
                .setPositiveButton(R.string.OK, null);
        builder.show();
    }

    /**
     * Sets no arguments; callers must supply "meet" or "arg_uri" and the flags themselves.
     */
    public static InfoInputBeforeJoinMeetingFragment newInstance() {
        return new InfoInputBeforeJoinMeetingFragment();
    }

    /**
     * Trimmed, so a password of only spaces counts as empty.
     */
    private String getPassword() {
        return passwordEdit.getText().toString().trim();
    }

    private String getName() {
        return nameEdit.getText().toString().trim();
    }

    /**
     * Bound to the view lifecycle owner, so updates stop when the view is destroyed.
     */
    private void observeWaitingState() {
        waitingRoomViewModel.getCreateUserStatusLiveData().observe(getViewLifecycleOwner(), this::onLoginStateChanged);
    }

    /**
     * Returns the trimmed email only when TextValidator accepts it, else null, so an invalid email
     * is dropped rather than reported.
     */
    private String getEmail() {
        boolean isEmail = TextValidator.isEmail(emailEdit.getText().toString().trim());
        String inputEmail = isEmail ? emailEdit.getText().toString().trim() : null;
        return inputEmail;
    }
}
