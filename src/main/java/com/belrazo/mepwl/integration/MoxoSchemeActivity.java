/*
 * Acts as a short-lived entry point that takes share intents and VIEW intents, sends each to the
 * right flow, and then finishes. handleIntent runs once on a message posted from onCreate and
 * again from onNewIntent. It finishes at once unless a branch hands off to asynchronous work,
 * which must then finish the activity itself. For https links, parseLink maps the URL path to a
 * GroupLinkRequest paired with an inner callback class; processLink validates the link and domain,
 * and handleLink starts the request once the session is connected. Shares go through a storage
 * permission request and handleSendAction, and the chosen chat comes back in onActivityResult. The
 * static navigate and open helpers start screens from the top activity in ActivityStack and do
 * nothing when there is none.
 */
package com.belrazo.mepwl.integration;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.talmelor.central.auth.AuthResult;
import com.talmelor.central.auth.OAuthEvent;
import com.talmelor.central.auth.OAuthViewModel;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.login.AutomaticLoginFragment;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import account.SupportFragment;
import api.json.JsonData;
import api.json.JsonResponse;
import dialog.DialogHelper;
import app.config.DomainConfig;
import org.greenrobot.eventbus.EventBus;
import app.kit.ApplicationDelegate;
import app.link.GroupLinkRequest;
import app.link.LinkUtils;
import app.link.PendingTask;
import org.parceler.Parcels;
import app.sync.SessionManager;
import app.ui.listener.ResultCallback;
import app.activity.ActivityStack;
import flow.detail.InvalidLinkFragment;
import app.model.AccountEntity;
import app.model.BizGroupMember;
import app.model.OrgConfig;
import app.model.OrgInfo;
import app.model.Task;
import permission.PermissionRequester;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.meet3.ResultListener;
import share.ShareIntentHandler;
import signup.SignupData;
import app.util4.AppManager;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import app.util5.EarlyRequestSender;
import app.util5.GroupJoinLinkHandler;
import app.util5.LoginNavigator;
import app.util5.SessionDisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class MoxoSchemeActivity extends AppCompatActivity {

    /**
     * Base callback shared by every link handler. Each method first checks isActivityAlive,
     * because a callback can arrive after the activity has finished or been destroyed, and showing
     * a dialog on a dead activity must be avoided. Most paths end the activity, either directly or
     * through a dialog whose dismiss action is finish.
     */
    private class LinkCallback implements GroupLinkRequest.LinkCallback {
        @Override
        public void onStarted() {
            if (isActivityAlive()) {
                finish();
            }
        }

        @Override
        public void onResult(String code, String message) {
            if (isActivityAlive()) {
                // The result code is used as the dialog title and the message as its body.
                showErrorDialog(code, message);
            }
        }

        @Override
        public void onCancelled() {
            if (isActivityAlive()) {
                showRetryDialog();
            }
        }

        @Override
        public void onDismissed() {
            if (isActivityAlive()) {
                // A dismissed handler prompt means work continues, so the progress dialog is shown
                // until onConfirmed removes it.
                ProgressDialogManager.showDefault(MoxoSchemeActivity.this);
            }
        }

        @Override
        public void onConfirmed() {
            if (isActivityAlive()) {
                ProgressDialogManager.dismissDialog();
            }
        }

        @Override
        public void onFailed() {
            if (isActivityAlive()) {
                showInvalidLinkDialog();
            }
        }
    }

    /**
     * Used for /applink/home. Finishes the activity when the handler reports success; all other
     * events use the inherited handling.
     */
    private class HomeLinkCallback extends LinkCallback implements HomeLinkHandler.SuccessListener {
        @Override
        public void onSuccess() {
            Log.d(TAG, "onSuccess: ");
            finish();
        }
    }

    /**
     * Used for both /orgjoin and /applink/binder.
     */
    private class OrgJoinCallback extends LinkCallback implements LinkHandler.LinkCallback {
        @Override
        public void onAccountReady(LoginData loginData) {
            // The login fragment is queued instead of shown here because this activity finishes on
            // the next line. The action uses whatever Activity it is given when it runs, not this
            // one.
            PendingActionQueue.getInstance().enqueue(new PendingAction() {
                @Override
                public void run(Activity activity) {
                    AutomaticLoginFragment.show(activity, loginData, null);
                }
            });
            finish();
        }

        @Override
        public void onBoardReady(Task task) {
            // Unlike onAccountReady, this does not finish the activity.
            Navigator.navigateToTask(MoxoSchemeActivity.this, task, false);
        }
    }

    /**
     * Used for /applink/group. It opens the resolved conversation through MepClient.openChat, with
     * 0L and null as the other arguments, and then closes this activity.
     */
    private final class GroupLinkCallback extends LinkCallback implements SignupConnectHandler.ChatLinkCallback {
        @Override
        public void openChat(String convJid) {
            if (isActivityAlive()) {
                MepClient.openChat(convJid, 0L, null);
                finish();
            }
        }
    }

    private final class GroupJoinCallback extends LinkCallback implements GroupJoinLinkHandler.GroupJoinListener {
        /**
         * Set from GroupJoinLinkHandler.isQrInviteLink in parseLink. It is passed into every
         * business card intent and into the error dialog.
         */
        private final boolean fromInvitation;

        GroupJoinCallback(boolean fromInvitation) {
            this.fromInvitation = fromInvitation;
        }

        @Override
        public void onMemberRequiresInvite(String domain, OrgConfig orgConfig, String accountId) {
            if (!isActivityAlive()) {
                return;
            }
            Intent intent;
            // Freemium orgs get a SignupData filled in with the domain, the account id and the
            // internal-user flag, together with the OrgInfo built from the config. Other orgs use
            // the simpler signup intent with the same domain, account and a true flag.
            if (orgConfig.isFreemium()) {
                SignupData data = new SignupData();
                data.setDomain(domain);
                data.setAccountId(accountId);
                data.setInternalUser(true);
                intent = OnBoardingActivity.createSignupIntentWithData(MoxoSchemeActivity.this,
                        orgConfig.createOrgInfo(), data, /* groupMember */null, null);
                startActivity(intent);
            } else {
                intent = OnBoardingActivity.createSignupIntent(MoxoSchemeActivity.this,
                        domain, accountId, true);
                startActivity(intent);
            }
            finish();
        }

        @Override
        public void onLinkResolved(String domain, String accountId, BizGroupMember groupMember) {
            if (!isActivityAlive()) {
                return;
            }
            Intent intent;
            // Screen choice: when linked, the business card screen. When not linked on a tablet
            // with stored accounts, also the business card screen. Otherwise the onboarding
            // variant. For example, not linked on a tablet with no accounts gives
            // OnBoardingActivity.createBusinessCardIntent.
            if (MepClient.isLinked()) {
                intent = BusinessCardActivity.createIntent(MoxoSchemeActivity.this,
                        domain, accountId, groupMember, fromInvitation);
            } else if (LinkUtils.isTablet()) {
                if (LinkUtils.hasAccounts()) {
                    intent = BusinessCardActivity.createIntent(MoxoSchemeActivity.this,
                            domain, accountId, groupMember, fromInvitation);
                } else {
                    intent = OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this,
                            domain, accountId, groupMember, fromInvitation);
                }
            } else {
                intent = OnBoardingActivity.createBusinessCardIntent(MoxoSchemeActivity.this,
                        domain, accountId, groupMember, fromInvitation);
            }
            startActivity(intent);
            finish();
        }

        @Override
        public void onLinkNotAllowed() {
            // Unlike the other handlers, this does not check isActivityAlive. The dialog gets
            // finish as its completion action.
            GroupJoinLinkHandler.showJoinErrorDialog(MoxoSchemeActivity.this, fromInvitation, MoxoSchemeActivity.this::finish);
        }
    }

    private static final String TAG = "MoxoSchemeActivity";

    /**
     * Request code passed to ShareIntentHandler and matched again in onActivityResult.
     */
    private static final int REQUEST_FOR_SHARING = 9;
    /**
     * Request code for the storage permission request made for shares.
     */
    private static final int REQ_FILE_PERM = 20220;

    /**
     * The helper is created in the constructor, so it already exists when handleIntent first runs
     * and when onRequestPermissionsResult forwards results to it.
     */
    public MoxoSchemeActivity() {
        this.permissionHelper = PermissionRequester.createForAppCompatFinishOnDismiss(this, true);
    }

    private PermissionRequester<AppCompatActivity> permissionHelper;

    /**
     * Maps an https link path to a handler, or returns null. An empty path or an unknown path
     * gives null. A leading "/universal" is removed before an exact, case-sensitive match, so
     * "/universal/meet" and "/meet" both give a SessionJoinHandler, while "/meet/" gives null. For
     * an https link this runs twice: in isSupportedHttpsLink only to test for null, and in
     * processLink to build the request that is used.
     */
    private GroupLinkRequest parseLink(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            return null;
        } else {
            if (path.startsWith("/universal")) {
                path = path.substring("/universal".length());
            }
        }
        if ("/meet".equals(path)) {
            return new SessionJoinHandler(uri, new LinkCallback());
        } else if ("/groupjoin".equals(path)) {
            // A group join link with action=timeline (any case) goes to PlainLinkHandler instead
            // of the group join flow.
            if ("timeline".equalsIgnoreCase(uri.getQueryParameter("action"))) {
                return new PlainLinkHandler(uri, new LinkCallback());
            }
            final boolean fromInvitation = GroupJoinLinkHandler.isQrInviteLink(uri);
            return new GroupJoinLinkHandler(uri, new GroupJoinCallback(fromInvitation));
        } else if ("/orgjoin".equals(path)) {
            return new RegisterLoginLinkHandler(uri, new OrgJoinCallback());
        } else if ("/applink/group".equals(path)) {
            return new SignupConnectHandler(uri, new GroupLinkCallback());
        } else if ("/applink/user".equals(path)) {
            return new EmailTokenLinkHandler(uri, new LinkCallback());
        } else if ("/applink/binder".equals(path)) {
            return new LinkHandler(uri, new OrgJoinCallback());
        } else if ("/applink/home".equals(path)) {
            return new HomeLinkHandler(uri, new HomeLinkCallback());
        } else if ("/ws".equals(path)) {
            return new JoinLinkHandler(uri, new LinkCallback());
        } else {
            return null;
        }
    }

    /**
     * finish starts as true, and only branches that hand work to asynchronous code set it to
     * false. A null intent, an unknown action, a VIEW intent with no data, or an https link that
     * fails isSupportedHttpsLink all close the activity at once with no message.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        boolean finish = true;
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                final ArrayList<Uri> list = new ArrayList<>();
                if (Intent.ACTION_SEND.equals(action)) {
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        list.add(uri);
                    }
                } else {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null && !uris.isEmpty()) {
                        list.addAll(uris);
                    }
                }
                // Permission is requested only when at least one stream URI is present. A
                // text-only share, or a missing helper, goes straight to handleSendAction.
                boolean needRequestStoragePerm = !list.isEmpty();
                Log.i(TAG, "handleIntent: needRequestStoragePerm={}", needRequestStoragePerm);
                if (needRequestStoragePerm && permissionHelper != null) {
                    permissionHelper.requestForCode(this, REQ_FILE_PERM, new StoragePermissionCallback(this, list, intent));
                } else {
                    handleSendAction(intent);
                }
                // Finishing is left to handleSendAction, the permission callbacks or
                // onActivityResult.
                finish = false;
            } else if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    // The scheme is compared without regard to case. handleMoxoScheme returns
                    // false only while it still has asynchronous work that will finish the
                    // activity later.
                    if (MepClientInternal.getAppScheme().equalsIgnoreCase(scheme)) {
                        finish = handleMoxoScheme(uri);
                    } else if ("https".equalsIgnoreCase(scheme) && isSupportedHttpsLink(uri)) {
                        processLink(uri);
                        finish = false;
                    }
                }
            }
        }

        if (finish) {
            finish();
        }
    }

    /**
     * Tablets accept any URI that matches a domain through LinkUtils.matchesDomainUri. Other
     * devices accept only the same domain. In both cases the path must also map to a handler.
     */
    private boolean isSupportedHttpsLink(Uri uri) {
        if (LinkUtils.isTablet()) {
            if (!LinkUtils.matchesDomainUri(this, uri)) {
                return false;
            }
        } else {
            if (!LinkUtils.isSameDomainUri(uri)) {
                return false;
            }
        }
        return parseLink(uri) != null;
    }

    /**
     * Checks run in order: the dialog check, network, parse, availability, then host. Each failure
     * shows a dialog whose dismissal finishes the activity. Only after all checks pass is the org
     * config chosen by domain.
     */
    private void processLink(final Uri uri) {
        // Runs first, so the DialogHelper dialog is shown or dismissed even when the link is
        // rejected later.
        checkPermissions();
        if (!AndroidUtils.isNetworkConnected(this)) {
            Log.d(TAG, "process link failed, network unavailable");
            showNetworkErrorDialog();
            return;
        }
        GroupLinkRequest request = parseLink(uri);
        if (request == null) {
            Log.d(TAG, "process link failed, unsupported link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }
        if (!request.isAvailable()) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }
        final String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            Log.d(TAG, "process link failed, malformed link[{}]!", uri);
            showInvalidLinkDialog();
            return;
        }

        // On a tablet, a same-domain link uses the cached org config. Another matching domain has
        // its config fetched remotely behind a progress dialog. Other devices accept only
        // same-domain links.
        if (LinkUtils.isTablet()) {
            if (LinkUtils.isSameDomainUri(uri)) {
                handleLink(request, SessionManager.getInstance().getMessageCache().getOrgConfig());
            } else {
                if (!LinkUtils.matchesDomainUri(this, uri)) {
                    showPageNotFoundDialog();
                    return;
                }
                ProgressDialogManager.showDefault(this);
                GroupLinkRequest.resolveGroup(uri, new ResultListener<OrgConfig>() {
                    @Override
                    public void onSuccess(OrgConfig config) {
                        // The resolved host is set up as the domain only when no accounts are
                        // stored yet.
                        if (!LinkUtils.hasAccounts()) {
                            MepClient.setupDomain2(host, DomainConfig.getInstance());
                        }
                        ProgressDialogManager.dismissDialog();
                        handleLink(request, config);
                    }

                    @Override
                    public void onError2(int error, String message) {
                        ProgressDialogManager.dismissDialog();
                        showPageNotFoundDialog();
                    }
                });
            }
        } else {
            if (LinkUtils.isSameDomainUri(uri)) {
                handleLink(request, SessionManager.getInstance().getMessageCache().getOrgConfig());
            } else {
                showPageNotFoundDialog();
            }
        }
    }

    /**
     * Starts the request with the org config. When connected, it starts at once, or on a later
     * message if canRetry is true. When disconnected, a progress dialog is shown and
     * EarlyRequestSender calls send once the connection is up, or onTimeout2 finishes the
     * activity.
     */
    private void handleLink(final GroupLinkRequest request, final OrgConfig orgConfig) {
        Log.d(TAG, "handleLink()");
        SessionManager sessionManager = SessionManager.getInstance();
        if (sessionManager.isConnected()) {
            Log.v(TAG, "Network is connected");
            if (request.canRetry()) {
                // new Handler() binds to the calling thread's looper, so this call must be made on
                // a thread that has one. The request then runs after the current message
                // completes.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        request.onGroupResolved(orgConfig);
                    }
                });
            } else {
                request.onGroupResolved(orgConfig);
            }
        } else {
            Log.w(TAG, "Network is disconnected");
            ProgressDialogManager.showDefault(this);
            new EarlyRequestSender() {

                @Override
                public void onTimeout2() {
                    // The superclass timeout logic runs first, then the dialog is removed and the
                    // activity closes without starting the request.
                    super.onTimeout2();
                    ProgressDialogManager.dismissDialog();
                    finish();
                }

                @Override
                protected void send() {
                    ProgressDialogManager.dismissDialog();
                    request.onGroupResolved(orgConfig);
                }

            }.sendWhenConnected();
        }
    }

    /**
     * With newTask set, the activity becomes the root of a fresh task. When the context is the
     * Application, NEW_TASK is always added, because Android requires that flag to start an
     * activity from a non-Activity context.
     */
    public static Intent createIntent(Context context, Uri uri, boolean newTask) {
        Intent intent = new Intent(context, MoxoSchemeActivity.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Activity clear task ensures that the Activity is the first Activity in stack
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(uri);
        return intent;
    }

    /**
     * Handles links using the app's own scheme and returns whether the caller should finish now.
     * Unknown actions and failed calendar checks return true, so the activity simply closes. A
     * login on a phone while linked returns false: MepClient.unlink runs first, and both of its
     * callbacks open onboarding and then finish.
     */
    private boolean handleMoxoScheme(Uri uri) {
        Log.d(TAG, "handleMoxoScheme(), encodedUri={}", uri);
        // The whole string is decoded and parsed again, so that query parameters that arrived
        // percent-encoded can be read. For example, "<scheme>://host%3Faction%3Dlogin" becomes
        // "<scheme>://host?action=login". The login branches pass the original uri to onboarding,
        // while openAccountLink and register get the decoded one.
        Uri newUri = Uri.parse(Uri.decode(uri.toString()));
        final String action = newUri.getQueryParameter("action");
        if ("login".equalsIgnoreCase(action)) {
            if (LinkUtils.isTablet()) {
                if (MepClient.isLinked()) {
                    openAccountLink(newUri);
                    return true;
                } else {
                    // When not linked on a tablet, the flow depends on the screen in front.
                    // AddAccountActivity opens the account link. OnBoardingActivity, whether on
                    // top or anywhere in the stack, reopens onboarding. If none of these applies,
                    // control reaches the final return true and the activity closes without
                    // navigating.
                    Activity activity = AppManager.getInstance().currentActivity();
                    if (activity instanceof AddAccountActivity) {
                        openAccountLink(newUri);
                        return true;
                    } else if (activity instanceof OnBoardingActivity) {
                        openOnBoarding(uri);
                        return true;
                    } else if (AppManager.getInstance().findActivity(OnBoardingActivity.class) != null) {
                        openOnBoarding(uri);
                        return true;
                    }
                }
            } else {
                if (MepClient.isLinked()) {
                    // On a phone, logging in through a link first drops the current link. Success
                    // and error are handled the same way.
                    MepClient.unlink(new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            openOnBoarding(uri);
                            finish();
                        }

                        @Override
                        public void onError(int errCode, String errMsg) {
                            openOnBoarding(uri);
                            finish();
                        }
                    });
                    return false;
                } else {
                    openOnBoarding(uri);
                    return true;
                }
            }
        } else if ("register".equalsIgnoreCase(action)) {
            startActivity(OnBoardingActivity.createDataIntentWithoutTag(this, newUri));
            return true;
        } else if ("google_calendar".equalsIgnoreCase(action)) {
            Log.d(TAG, "handleMoxoScheme: log in with google calendar");
            String success = newUri.getQueryParameter("success");
            // success must equal exactly "true", which is case-sensitive unlike action. The result
            // parameter is parsed as JSON, and its data fields fill an AuthResult with an empty
            // fifth argument. The AuthResult is posted on the default EventBus for whichever
            // subscriber is waiting. Any failed check falls through to return true.
            if ("true".equals(success)) {
                String resultToken = newUri.getQueryParameter("result");
                Log.d(TAG, "handleMoxoScheme: hasResult={}", !TextUtils.isEmpty(resultToken));
                if (!TextUtils.isEmpty(resultToken)) {
                    JsonResponse resp = new JsonResponse(resultToken);
                    if (resp.isSuccess() && resp.getData() != null) {
                        JsonData data = resp.getData();
                        AuthResult authResult = new AuthResult(OAuthViewModel.SERVICE_GOOGLE_CALENDAR,
                                data.getString(OAuthViewModel.AUTH_ID_KEY),
                                data.getString(OAuthViewModel.ACCESS_TOKEN_KEY),
                                data.getString(OAuthViewModel.REFRESH_TOKEN_KEY),
                                "",
                                data.getString(OAuthViewModel.LOGIN_ACCOUNT_KEY));
                        OAuthEvent resultEvent = new OAuthEvent(authResult);
                        EventBus.getDefault().post(resultEvent);
                        return true;
                    }
                }
            }
        } else if ("outlook_calendar".equalsIgnoreCase(action)) {
            Log.d(TAG, "handleMoxoScheme: log in with outlook calendar");
            String success = newUri.getQueryParameter("success");
            if ("true".equals(success)) {
                String resultToken = newUri.getQueryParameter("result");
                Log.d(TAG, "handleMoxoScheme: hasResult={}", !TextUtils.isEmpty(resultToken));
                if (!TextUtils.isEmpty(resultToken)) {
                    JsonResponse resp = new JsonResponse(resultToken);
                    if (resp.isSuccess() && resp.getData() != null) {
                        JsonData data = resp.getData();
                        // Same steps as the other calendar action; only the service constant
                        // differs.
                        AuthResult authResult = new AuthResult(OAuthViewModel.SERVICE_OUTLOOK_CALENDAR,
                                data.getString(OAuthViewModel.AUTH_ID_KEY),
                                data.getString(OAuthViewModel.ACCESS_TOKEN_KEY),
                                data.getString(OAuthViewModel.REFRESH_TOKEN_KEY),
                                "",
                                data.getString(OAuthViewModel.LOGIN_ACCOUNT_KEY));
                        OAuthEvent resultEvent = new OAuthEvent(authResult);
                        EventBus.getDefault().post(resultEvent);
                        return true;
                    }
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * When linked, dismisses the DialogHelper dialog if it is showing. Otherwise shows it when
     * DialogHelper.shouldShow allows.
     */
    private void checkPermissions() {
        if (MepClient.isLinked()) {
            if (DialogHelper.isShowing(this)) {
                DialogHelper.dismiss(this);
            }
        } else {
            if (DialogHelper.shouldShow(this)) {
                DialogHelper.show(this);
            }
        }
    }

    /**
     * Package-private so that StoragePermissionCallback and ShareFilesTask can resume the share
     * after the permission grant or the file copy. When linked, the activity stays open until the
     * share screen returns to onActivityResult. On both unlinked paths, it finishes right after
     * starting a login or session screen.
     */
    final void handleSendAction(final Intent intent) {
        Log.d(TAG, "handleSendAction()");

        // The PendingTask carries the share intent into the login page intent built by
        // showLoginPage.
        final PendingTask pendingTask = new PendingTask(200);
        pendingTask.setIntent(intent);

        if (MepClient.isLinked()) {
            Handler handler = new Handler(Looper.getMainLooper());
            // Posted with a 100 ms delay on the main looper rather than called directly.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ShareIntentHandler.handleIntent(MoxoSchemeActivity.this, REQUEST_FOR_SHARING, intent);
                }
            }, 100);
        } else if (LinkUtils.isTablet()) {
            Log.d(TAG, "handleSendAction: not linked in M0 case");
            // When not linked on a tablet, a timed-out session for the current user id is checked
            // against the stored account for that id. A non-empty user id is put into this
            // activity's intent as "user_id", and the session timeout check is forced. If no
            // account matches, or the session has not timed out, the login page opens instead. If
            // getIntent() returns null, success stays true and null is passed on.
            if (AccountManager.isSessionTimedOut(app.session.SessionManager.getInstance().getUserId())) {
                boolean success = true;
                Intent currentIntent = getIntent();
                if (currentIntent != null) {
                    AccountEntity checkAccount = AccountManager.getInstance().getAccountByDomain(app.session.SessionManager.getInstance().getUserId());
                    if (checkAccount != null && !TextUtils.isEmpty(checkAccount.getUserId())) {
                        Log.d(TAG, "handleSendAction: valid account");
                        success = true;
                        currentIntent.putExtra("user_id", checkAccount.getUserId());
                    } else {
                        success = false;
                    }
                }
                Log.d(TAG, "handleSendAction: success={}", success);
                if (success) {
                    SessionDisplayUtil.forceCheckSessionTimeout(currentIntent);
                } else {
                    showLoginPage(pendingTask);
                }
            } else {
                showLoginPage(pendingTask);
            }
            // Finishes on every outcome of this branch.
            finish();
        } else {
            showLoginPage(pendingTask);
            finish();
        }
    }

    /**
     * This dialog helper and the three after it all pass finish as the dismiss action, so every
     * error path ends the activity.
     */
    private void showErrorDialog(String title, String content) {
        MXAlertDialog.showTitledAlert(this, title, content, R.string.Dismiss, this::finish);
    }

    private void showRetryDialog() {
        AndroidUtils.showOperationFailedAlert(this, this::finish);
    }

    private void showNetworkErrorDialog() {
        AndroidUtils.showDisconnectedAlert(this, this::finish);
    }

    private void showInvalidLinkDialog() {
        MXAlertDialog.showTitledAlert(this, getString(R.string.Invalid_Link),
                getString(R.string.We_could_not_recognize_this_link), R.string.Dismiss, this::finish);
    }

    private void showPageNotFoundDialog() {
        MXAlertDialog.showTitledAlert(this, getString(R.string.This_page_doesnt_exist),
                getString(R.string.Check_that_you_have_the_correct_web_address_and_try_again), R.string.OK, this::finish);
    }

    /**
     * This static helper and the ones after it are called without an activity instance. They
     * launch from ActivityStack's top activity and return silently when there is none.
     */
    static void navigateToOnBoardingWithUri(Uri uri, OrgInfo orgInfo) {
        Activity fragment = ActivityStack.getInstance().getTopActivity();
        if (fragment == null) {
            return;
        }

        // The URI host is used as the domain. The URI travels as a PendingTask in the
        // "pending_task" extra.
        final Intent intent = OnBoardingActivity.createLoginIntentWithDefaults(fragment,
                uri.getHost(), orgInfo, null, null, false);
        PendingTask pendingTask = new PendingTask(100);
        pendingTask.setUri(uri);
        intent.putExtra("pending_task", pendingTask);
        fragment.startActivity(intent);
    }

    public static void navigateToAddAccount(String domain, OrgInfo orgInfo, String accountId, String groupId, boolean indirect, Uri uri) {
        Activity fragment = ActivityStack.getInstance().getTopActivity();
        if (fragment == null) {
            return;
        }

        Log.i(TAG, "navigateToAddAccount: uri={}", uri);
        PendingTask pendingTask = new PendingTask(100);
        pendingTask.setUri(uri);
        // The URI is wrapped in a PendingTask and handed to LoginNavigator along with the account,
        // group and indirect flag.
        LoginNavigator.launchWithAccount(fragment, domain, orgInfo, accountId, groupId, pendingTask, indirect);
    }

    public static void navigateToLoginWithPendingText(String domain, OrgInfo orgInfo, String accountId, String groupId, String pendingText) {
        Activity fragment = ActivityStack.getInstance().getTopActivity();
        if (fragment == null) {
            return;
        }
        final Intent intent = OnBoardingActivity.createLoginIntentWithDefaults(fragment,
                domain, orgInfo, accountId, groupId, false);
        // The pending task extra is added only for non-empty text. Null or "" starts a plain
        // login.
        if (!TextUtils.isEmpty(pendingText)) {
            PendingTask pendingTask = new PendingTask(100);
            pendingTask.setText(pendingText);
            intent.putExtra("pending_task", pendingTask);
        }
        fragment.startActivity(intent);
    }

    public static void navigateToLogin(String domain, OrgInfo orgInfo, final Uri uri, String accountId, String groupId) {
        Activity fragment = ActivityStack.getInstance().getTopActivity();
        if (fragment == null) {
            return;
        }
        Log.i(TAG, "navigateToLogin: uri={}", uri);
        final Intent intent = OnBoardingActivity.createLoginIntentWithDefaults(fragment,
                domain, orgInfo, accountId, groupId, false);
        // The pending task extra is added only when a URI is given.
        if (uri != null) {
            PendingTask pendingTask = new PendingTask(100);
            pendingTask.setUri(uri);
            intent.putExtra("pending_task", pendingTask);
        }
        fragment.startActivity(intent);
    }

    static void navigateToAccountLogin(String domain, OrgInfo orgInfo, Uri uri) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        // A verified org gets a SignupData for an external user, with the URI wrapped in a
        // PendingTask when present. An unverified org passes the URI as an app-link bundle
        // instead. orgInfo must not be null.
        if (orgInfo.isVerified()) {
            SignupData data = new SignupData();
            data.setDomain(domain);
            data.setInternalUser(false);
            Intent intent = OnBoardingActivity.createSignupIntentWithData(activity, orgInfo, data, null,
                    uri != null ? new PendingTask(100, uri) : null);
            activity.startActivity(intent);
        } else {
            Intent intent = OnBoardingActivity.createSignupIntentWithAppLink(activity, domain,
                    uri != null ? LinkUtils.createUriBundle(uri) : null);
            activity.startActivity(intent);
        }
    }

    static void navigateToSetNewPassword(String userId, String token) {
        Activity fragment = ActivityStack.getInstance().getTopActivity();
        if (fragment == null) {
            return;
        }
        SetNewPasswordActivity.start(fragment, userId, token);
    }

    static void navigateToInvitation(String domain, OrgInfo orgInfo, String accountId, BizGroupMember groupMember, String groupId, Uri uri) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        // A verified org gets SignupData with signup type 200, plus the account and group ids and
        // the group member. An unverified org uses the group member signup intent with the URI
        // bundle. orgInfo must not be null.
        if (orgInfo.isVerified()) {
            SignupData data = new SignupData();
            data.setDomain(domain);
            data.setSignupType(200);
            data.setAccountId(accountId);
            data.setGroupId(groupId);
            Intent intent = OnBoardingActivity.createSignupIntentWithData(activity, orgInfo, data, groupMember,
                    uri != null ? new PendingTask(100, uri) : null);
            activity.startActivity(intent);
        } else {
            Intent intent = OnBoardingActivity.createSignupIntentWithGroupMember(activity, domain, accountId, groupMember,
                    groupId, uri != null ? LinkUtils.createUriBundle(uri) : null);
            activity.startActivity(intent);
        }
    }

    static void navigateToTransaction(String binderId, String transactionId) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        Log.i(TAG, "navigateToTransaction: transactionId={}", transactionId);
        Intent intent = TransactionDetailActivity.createIntent(activity, binderId, transactionId);
        activity.startActivity(intent);
    }

    /**
     * Unlike navigateToLoginWithPendingText, this always sets the text, even when it is empty, and
     * launches through LoginNavigator with the indirect flag.
     */
    public static void navigateToJoinWithCode(String domain, OrgInfo orgInfo, String accountId,
                                              String groupId, String pendingText, boolean indirect) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }
        PendingTask pendingTask = new PendingTask(100);
        pendingTask.setText(pendingText);
        LoginNavigator.launchWithAccount(activity, domain, orgInfo, accountId, groupId, pendingTask, indirect);
    }

    static void openLinkPage(Uri uri, OrgInfo orgInfo, boolean indirect) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        PendingTask pendingTask = new PendingTask(100);
        pendingTask.setUri(uri);
        // The link host is used as the domain, with no account or group id.
        LoginNavigator.launchWithAccount(activity, uri.getHost(), orgInfo,
                null, null, pendingTask, indirect);
    }

    static void joinMeet(Uri uri, String extId) {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        // Only the URI is passed on to HandleJoinMeetActivity.
        HandleJoinMeetActivity.start(activity, uri);
    }

    private void openOnBoarding(Uri uri) {
        startActivity(OnBoardingActivity.createDataIntentWithoutTag(this, uri));
    }

    private void showLoginPage(PendingTask pendingTask) {
        Log.d(TAG, "showLoginPage: ");
        Intent intent = OnBoardingActivity.createPendingTaskIntent(this, pendingTask);
        startActivity(intent);
    }

    /**
     * The session is initialised before any intent is handled. handleIntent is posted, so it runs
     * on a later main-thread message after onCreate returns, not inside onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moxo_scheme);

        MepClientInternal.initSession();

        new Handler().post(this::handleIntent);
    }

    public static void showAlreadyLoggedInDialog(String userId, DialogInterface.OnClickListener listener) {
        Activity fragment = ActivityStack.getInstance().getTopActivity();
        if (fragment == null) {
            return;
        }

        String content;
        // Tablets use the plural string with a count of 1 and the user id. Other devices use a
        // generic message. The same listener is attached to both the Log Out and Cancel buttons,
        // so it must check which button was pressed.
        if (LinkUtils.isTablet()) {
            content = ApplicationDelegate.getQuantityString2(R.plurals.You_need_to_log_out_of_X_before_you_can_log_in_with_a_different_account, 1, userId);
        } else {
            content = ApplicationDelegate.getStringResource(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account);
        }
        AndroidUtils.showCustomAlert(fragment, ApplicationDelegate.getStringResource(R.string.You_Are_Already_Logged_In),
                content, ApplicationDelegate.getStringResource(R.string.Log_Out), listener,
                ApplicationDelegate.getStringResource(R.string.Cancel), listener, false);

    }

    static void openContentPage() {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        Navigator.navigateToFragmentFullscreen(activity, SupportFragment.class, null);
    }

    static void openInboxPage() {
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        Navigator.navigateToFragmentFullscreen(activity, InvalidLinkFragment.class, null);
    }

    private void openAccountLink(Uri uri) {
        // Receives the decoded URI from handleMoxoScheme.
        LoginNavigator.launchWithUri(this, uri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the helper can deliver the outcome to StoragePermissionCallback.
        if (permissionHelper != null) {
            permissionHelper.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Sharing activity result
        if (requestCode == REQUEST_FOR_SHARING) {
            // On a cancelled or empty result, no chat opens. The activity finishes for every
            // result with this request code. The text defaults to "" when the extra is missing.
            if (resultCode == RESULT_OK && resultData != null) {
                Bundle bundle = resultData.getExtras();
                // Load the text input by the user.
                String inputText = bundle.getString("extra_open_in_share_text", "");
                UserBinderVO userBinderVO = Parcels.unwrap(resultData.getParcelableExtra("extra_open_in_binder"));
                if (userBinderVO != null) {
                    Intent shareIntent = OpenChat.ChatActivity.getShareIntent(this, userBinderVO, inputText);
                    startActivity(shareIntent);
                }
            }

            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because handleIntent reads getIntent() and would otherwise
        // handle the old intent.
        setIntent(intent);
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any progress dialog tied to this activity, including those left open by pending
        // link or share work.
        ProgressDialogManager.dismissForContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    private boolean isActivityAlive() {
        // False once finish has been called or the activity is destroyed. Link callbacks check it
        // before touching UI.
        return !isDestroyed() && !isFinishing();
    }
}
