/*
 * Application base class that turns expired sessions and logged-out accounts into dialogs, account
 * switches or a return to onboarding. onCreate sets up local broadcast receivers, a main-thread
 * Handler whose check repeats every 30 seconds, activity lifecycle callbacks and a foreground
 * listener, but skips all of this in isolated, crash-report or remote processes. When site name is
 * enabled, the M0 methods record timed-out accounts by domain in sessionTimedOutAccounts and
 * unlink the earliest one per pass; otherwise the M1 methods unlink the single session. Work that
 * needs a visible screen goes on PendingActionQueue and runs from onActivityResumed, which also
 * raises billing and session dialogs. The shared flags sessionExpired, localUnlinked and
 * becomeForeground connect these callbacks and decide which branch onUserLoggedOut takes.
 */
package whitelabel;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.talmelor.central.auth.OAuthViewModel;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.account.PreLoginInterimFragment;
import base.BaseApplication;
import biometric.BiometricPromptHelper;
import app.call2.CallScreenActivity;
import app.config.DomainConfig;
import app.crash.CrashReporter;
import app.home.BillingExpiredDialog;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.link.PendingTask;
import app.ui.listener.ContextAction;
import app.ui.listener.ResultCallback;
import app.chat.live.MepClientDelegate;
import loglevel.LogLevel;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.ResultListener;
import app.meet.config.MeetFeatureConfig;
import app.meeting.JoinMeetAction;
import app.util5.MeetLinkHandler;
import app.model.AccountEntity;
import app.model.OrgConfig;
import app.modules.FeatureModuleManager;
import res.ClientDelegate;
import app.res.FeatureConfig;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.sync.SessionManager;
import feature.FeatureToggles;
import analytics.EventTrackManager;
import app.ui.base.BaseFragmentHostActivity;
import app.util4.AppManager;
import app.util5.LoginNavigator;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import app.util4.PostActivityUtil;
import app.util4.SharedPrefsUtil;

/**
 * Abstract, and registered on itself in onCreate as the client's ready, session and error-code
 * listener, the module resume and request listener, and the activity lifecycle callback.
 * Subclasses can override shouldSkipInit, shouldInstallModule and onModuleInstallSkipped.
 */
public abstract class WLApplication extends BaseApplication implements ClientDelegate.ReadyListener,
        Application.ActivityLifecycleCallbacks, MepClientInternal.SessionListener,
        MepClientInternal.ErrorCodeListener, FeatureModuleManager.ResumeListener, FeatureModuleManager.ModuleRequestListener {
    /**
     * Dialog built by the client for a session-expired notification. It is package-visible so the
     * nested callbacks can set it. Its owner activity is the screen passed to handleTimeoutAction,
     * and onActivityDestroyed dismisses it when that owner goes away.
     */
    AlertDialog ringerDialog;
    /**
     * The one app-built expiry dialog tracked here. The M0 and M1 notification paths replace it,
     * new per-account dialogs wait while it shows, and it is dismissed by the hide broadcast, by
     * its owner's destruction or by showLoginPage.
     */
    private AlertDialog sessionTimeoutDialog;
    /**
     * Set when this class unlinked the session itself: for the current user in localUnlinkForM0,
     * and always in localUnlinkForM1. onUserLoggedOut reads it to decide whether to reset the
     * server-URL preference and clear stale ids, and every one of its branches sets it back to
     * false.
     */
    boolean localUnlinked = false;
    /**
     * Last code passed to setErrorCode. Only 80000 and 80010 are acted on, on an onboarding
     * resume, and the field is reset to 0 only when that billing dialog is actually shown.
     */
    private int billingCode;
    /**
     * Set to true by the foreground listener and cleared by the next onActivityResumed, so
     * foreground-only work runs once each time the app comes back to the front.
     */
    private boolean becomeForeground = false;
    /**
     * True while the current session counts as expired. It is set for the current user by
     * localUnlinkForM0 and by localUnlinkForM1. Dismissing an expiry dialog clears it, and so do a
     * successful switch and checkNextTimeout.
     */
    private boolean sessionExpired;
    /**
     * Maps a domain to its last-active timestamp for accounts found expired, with one entry per
     * domain because a repeat put overwrites. An entry is removed when its dialog is shown or when
     * its account is switched away or logged out.
     */
    Map<String, Long> sessionTimedOutAccounts = new HashMap<>(5);

    /**
     * Registered with LocalBroadcastManager in onCreate, so it only sees broadcasts sent inside
     * this process. The force-check action is forwarded to timeoutHandler, so the check runs on
     * the main thread. The hide action dismisses the app-built dialog.
     */
    private BroadcastReceiver sessionTimeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT".equals(action)) {
                Log.i("WLApp", "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
                Message m = Message.obtain();
                m.what = 100;
                // The extra may be null. A null obj makes the check scan all accounts (M0) or test
                // the single session (M1) instead of showing a notification dialog.
                m.obj = intent.getParcelableExtra("next_task_intent");
                // Handling this message also schedules another 100 message 30 seconds later, just
                // as the one sent from onCreate does.
                timeoutHandler.sendMessage(m);
            } else if ("com.belrazo.action.HIDE_SESSION_TIMEOUT".equals(action)) {
                if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                    sessionTimeoutDialog.dismiss();
                    sessionTimeoutDialog = null;
                }
            }
        }
    };

    /**
     * Shows a toast at the top confirming the message was sent when the call-leave-message local
     * broadcast arrives.
     */
    private BroadcastReceiver leaveMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.action.call_leave_message".equals(intent.getAction())) {
                Log.i("WLApp", "onReceive: ACTION_CALL_LEAVE_MESSAGE");
                UiUtils.showToastOnTop(getString(R.string.Message_Sent));
            }
        }
    };

    /**
     * Session dialogs are only attached to regular app activities and onboarding. The call screen
     * is excluded even if it is a BaseFragmentHostActivity, so the ringer UI is never covered.
     */
    private boolean isDialogOwner(Activity activity) {
        if (activity instanceof CallScreenActivity) {
            return false;
        }
        return activity instanceof BaseFragmentHostActivity || activity instanceof OnBoardingActivity;
    }

    /**
     * Bound to the main looper, so the dialogs opened by the checks are created on the UI thread.
     * Message 100 runs the M0 check when site name is enabled and the M1 check otherwise, then
     * posts itself again after 30000 ms, so one started chain keeps repeating.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                if (AndroidUtils.isSiteNameEnabled(WLApplication.this)) {
                    checkM0SessionTimeout((Intent) msg.obj);
                } else {
                    checkM1SessionTimeout((Intent) msg.obj);
                }
                sendEmptyMessageDelayed(100, 30000L);
            }
        }
    };


    /**
     * Given a next-task intent, replaces any app-built timeout dialog with the client's
     * session-expired dialog. That dialog's positive button opens onboarding and carries the
     * intent as a pending task. With no intent, it unlinks only when the client reports the
     * session timed out, so a periodic tick with no timeout does nothing.
     */
    private void checkM1SessionTimeout(final Intent nextIntent) {
        if (nextIntent != null) {
            Log.d("WLApp", "checkM1SessionTimeout: notificationIntent={}", nextIntent);
            if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                Log.d("WLApp", "checkM1SessionTimeout: dismiss old session timeout dialog");
                sessionTimeoutDialog.dismiss();
                sessionTimeoutDialog = null;
            }

            // Stored in ringerDialog so onActivityDestroyed can dismiss it together with its
            // owner; the dismiss handler passed here has no body.
            ringerDialog = MepClientInternal.showSessionExpiredDialog(
                    AppManager.getInstance().currentActivity(),
                    nextIntent,
                    (dialog, which) -> onOnboardingDialogClick(nextIntent, dialog, which),
                    dialog -> onRingerDialogDismissed(dialog));
        } else if (MepClientInternal.isSessionTimedOut()) {
            Log.i("WLApp", "checkM1SessionTimeout: Session expired");
            localUnlinkForM1();
        }
    }

    /**
     * Given a notification intent, resolves the account it names and shows a ringer dialog after
     * reading that account's org; an intent that names no account is dropped. With no intent, it
     * records every expired account with its last-active time, saves the timeout for each domain,
     * then unlinks only the earliest one. Remaining accounts wait for a later tick or for
     * checkNextTimeout.
     */
    private void checkM0SessionTimeout(final Intent notificationIntent) {
        if (notificationIntent != null) {
            Log.d("WLApp", "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
            if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                Log.d("WLApp", "checkM0SessionTimeout: dismiss old session timeout dialog");
                sessionTimeoutDialog.dismiss();
                sessionTimeoutDialog = null;
            }

            final AccountEntity accountFromNotificationIntent = MepClientInternal.getAccountFromIntent(notificationIntent);
            Log.d("WLApp", "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}", accountFromNotificationIntent, MepClientInternal.isSessionIntent(notificationIntent));
            if (accountFromNotificationIntent != null) {
                // The pending task wraps the original intent so the interrupted action can be
                // resumed after re-login.
                final PendingTask pendingTask = new PendingTask(notificationIntent);
                // Fallback that shows the dialog without org info; it runs when either the org
                // read or the org config fetch fails.
                Runnable showDialog = () -> showRingerDialog(accountFromNotificationIntent, pendingTask);
                // Two-step chain: AccountCheckCallback reads the org, then ExpiredDialogCallback
                // fetches the org config and builds the dialog with org info. A failure at either
                // step runs showDialog instead.
                accountFromNotificationIntent.readOrgByAccount(new AccountCheckCallback(this, accountFromNotificationIntent, pendingTask, showDialog));
            }
        } else {
            for (AccountEntity account : AccountManager.getInstance().getAccountList()) {
                if (AccountManager.isSessionExpired(account)) {
                    String domain = account.getDomain();
                    Log.d("WLApp", "checkM0SessionTimeout: session expired in {}", domain);
                    // A domain already in the map gets its timestamp replaced, so repeated ticks
                    // never add duplicates.
                    sessionTimedOutAccounts.put(domain, AccountManager.getLastActiveTimestamp(account));
                    AccountManager.saveSessionTimeout(domain);
                }
            }
            Log.d("WLApp", "checkM0SessionTimeout: mSessionTimedOutList={}", sessionTimedOutAccounts);

            // Example: with entries a=500 and b=200, b is returned and passed to localUnlinkForM0,
            // while a stays in the map until its own dialog or switch removes it.
            AccountEntity a = getEarliestTimedOutAccount();
            if (a != null) {
                Log.d("WLApp", "checkM0SessionTimeout: a={}", a);
                localUnlinkForM0(AppManager.getInstance().currentActivity(), a);
            }
        }
    }

    /**
     * Clears the expired flag and rescans all accounts with no intent. The rescan unlinks the
     * earliest remaining timed-out account. handleTimeoutAction calls this after a dismissed
     * dialog when others are still recorded.
     */
    private void checkNextTimeout() {
        Log.d("WLApp", "checkNextTimeout: ");
        setSessionExpired(false);
        checkM0SessionTimeout(null);
    }


    /**
     * Creates a default-importance channel under channelId and a high-importance one under
     * channelId with "(HIGH)" appended. The high channel has vibration, lights and the
     * incoming-call sound. It runs on every start that is not skipped; the platform accepts
     * re-creating an existing channel and keeps the user's settings for it.
     */
    private void createNotificationChannels(String channelId) {
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannels class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            String description = null;
            channel.setDescription(description);
            // Register the NotificationChannel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);

            name = getString(R.string.app_name) + " High Priority";
            // Example: an id "calls" gives "calls(HIGH)", and a notification only gets the sound
            // and vibration below when it is posted to that suffixed id.
            channelId = channelId + "(HIGH)";
            NotificationChannel channel2 = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            description = null;
            channel2.setDescription(description);
            channel2.enableVibration(true);
            // Thirty-two values of 1000 ms. The first is the wait before vibrating, and the rest
            // alternate on and off, giving 16 one-second buzzes separated by one-second pauses.
            channel2.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                    1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
            channel2.enableLights(true);

            // An android.resource URI built from the package name and the raw resource id, the
            // form a channel needs to play a sound bundled in the app.
            Uri notificationSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.meet_incoming_call);

            channel2.setSound(notificationSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .build());
            notificationManager.createNotificationChannel(channel2);
        }
    }

    /**
     * Returns the account with the smallest recorded timestamp, looked up by its domain. Returns
     * null when the map is empty or the domain no longer resolves to an account. Nothing is
     * removed from the map here; removal happens when the dialog is shown or the account is
     * switched.
     */
    @Nullable
    private AccountEntity getEarliestTimedOutAccount() {
        if (sessionTimedOutAccounts != null && !sessionTimedOutAccounts.isEmpty()) {
            // Collections.min throws on an empty collection, which the isEmpty check above rules
            // out.
            Long min = Collections.min(sessionTimedOutAccounts.values());
            Log.d("WLApp", "getEarliestTimedOutAccount: min={}", min);
            String earliestDomain = null;

            // identity check against the exact instance returned by Collections.min
            for (Map.Entry<String, Long> entry : sessionTimedOutAccounts.entrySet()) {
                if (entry.getValue() == min) {
                    earliestDomain = entry.getKey();
                    break;
                }
            }
            Log.d("WLApp", "getEarliestTimedOutAccount: earliestDomain={}", earliestDomain);

            // If no entry matched, earliestDomain stays null and the method falls through to
            // return null.
            if (!TextUtils.isEmpty(earliestDomain)) {
                return AccountManager.getInstance().getAccountByDomain(earliestDomain);
            }
        }
        return null;
    }

    /**
     * Runs only on tablets (LinkUtils.isTabletFor) and only while no session expiry is pending; it
     * asks AccountManager to report each account's state. For a switched-away account or the last
     * logged-out one, the logged-out dialog is queued for a later resumed activity. For a deleted
     * account, the dialog is shown at once on the top activity. Errors are ignored.
     */
    private void handleAllAccountState(final Activity activity) {
        Log.d("WLApp", "handleAllAccountState(), isSessionExpired={}", sessionExpired);

        if (LinkUtils.isTabletFor(this) && !sessionExpired) {
            AccountManager.AccountStateListener listener = new AccountManager.AccountStateListener() {

                @Override
                public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount, List<AccountEntity> accountEntityList) {
                    Log.d("WLApp", "handleAllAccountState() onSwitched");
                    // showMepDefault runs first and the dialog is queued afterwards, so the dialog
                    // appears on the activity that resumes next rather than on the one being left.
                    MepClientInternal.showMepDefault(activity);
                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showAccountLoggedOutDialog(activity, oldAccount,
                                    (dialog, which) -> relogin(oldAccount, activity, dialog, which),
                                    (dialog, which) -> removeAndLaunchLogin(oldAccount, activity, dialog, which),
                                    (dialog, which) -> removeAndSwitch(oldAccount, activity, accountEntityList, dialog, which),
                                    null);
                        }
                    });
                }

                @Override
                public void onNoAccountLeft(AccountEntity loggedOutAccount, List<AccountEntity> accountEntityList) {
                    Log.d("WLApp", "handleAllAccountState() onLoggedOut");
                    // Opens onboarding as after a logout, then queues the dialog for the activity
                    // that resumes next.
                    showLoginPage(true);
                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showAccountLoggedOutDialog(activity, loggedOutAccount,
                                    (dialog, which) -> relogin(loggedOutAccount, activity, dialog, which),
                                    (dialog, which) -> removeAndLaunchLogin(loggedOutAccount, activity, dialog, which),
                                    (dialog, which) -> onDialogButton3Click(loggedOutAccount, activity, dialog, which),
                                    null);
                        }
                    });
                }

                @Override
                public void onAccountDeleted(AccountEntity toDeleteAccount, List<AccountEntity> accountEntityList) {
                    Log.d("WLApp", "handleAllAccountState() onDeleted");
                    // Not queued: the dialog goes straight onto the current top activity, and its
                    // single-argument callback deletes the account.
                    Activity topActivity = AppManager.getInstance().currentActivity();
                    AccountManager.getInstance().showAccountLoggedOutDialog(topActivity, toDeleteAccount,
                            (dialog, which) -> startPreLogin(topActivity, toDeleteAccount, dialog, which),
                            (dialog, which) -> launchLogin(toDeleteAccount, topActivity, dialog, which),
                            (dialog, which) -> showNextAccount(topActivity, toDeleteAccount, accountEntityList, dialog, which),
                            dialog -> remove(toDeleteAccount, dialog)
                    );
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            };
            // The account list is null here; showNextAccount and removeAndSwitch instead pass a
            // list with a null listener, so their re-check reports nothing back to this class.
            AccountManager.getInstance().handleAllAccountState(listener, null);
        }
    }

    /**
     * Deletes the account with no completion listener; the dialog argument is not used.
     */
    private static void remove(AccountEntity toDeleteAccount, DialogInterface dialogInterface) {
        AccountManager.getInstance().deleteAccount(toDeleteAccount, null);
    }

    /**
     * Shows the snackbar for the deleted account and re-runs the state check over the remaining
     * list without keeping the account from being kept; the account itself is not deleted here.
     */
    private static void showNextAccount(Activity topActivity, AccountEntity toDeleteAccount, List<AccountEntity> accountEntityList, DialogInterface d, int w) {
        AccountManager.getInstance().showAccountSnackbar(topActivity, toDeleteAccount);
        AccountManager.getInstance().handleAllAccountState(null, accountEntityList);
    }

    /**
     * Opens login for the account's domain and keeps the account, unlike removeAndLaunchLogin.
     */
    private static void launchLogin(AccountEntity account, Activity activity, DialogInterface d, int w) {
        LoginNavigator.launchWithTask(activity, account.getDomain(), null, null, false);
    }

    /**
     * Opens pre-login filled with the account's domain and email and keeps the account, unlike
     * relogin.
     */
    private static void startPreLogin(Activity activity, AccountEntity account, DialogInterface d, int w) {
        PreLoginInterimFragment.show(activity, account.getDomain(), account.getEmail(), null, null, null, false, true);
    }

    /**
     * Deletes the old account, shows its snackbar, then re-checks the remaining accounts in the
     * given list.
     */
    private static void removeAndSwitch(AccountEntity oldAccount, Activity activity, List<AccountEntity> accountEntityList, DialogInterface d, int w) {
        AccountManager.getInstance().deleteAccount(oldAccount, null);
        AccountManager.getInstance().showAccountSnackbar(activity, oldAccount);
        AccountManager.getInstance().handleAllAccountState(null, accountEntityList);
    }

    private static void removeAndLaunchLogin(AccountEntity loggedOutAccount, Activity activity, DialogInterface d1, int w1) {
        AccountManager.getInstance().deleteAccount(loggedOutAccount, null);
        LoginNavigator.launchWithTask(activity, loggedOutAccount.getDomain(), null, null, false);
    }

    /**
     * Deletes the account first, then opens pre-login with its domain and email, so login starts
     * fresh for that domain.
     */
    private static void relogin(AccountEntity loggedOutAccount, Activity activity, DialogInterface d, int w) {
        AccountManager.getInstance().deleteAccount(loggedOutAccount, null);
        PreLoginInterimFragment.show(activity, loggedOutAccount.getDomain(), loggedOutAccount.getEmail(), null, null, null, false, true);
    }

    /**
     * Reached from the timeout dialogs' buttons. When relogin is true, it opens pre-login and
     * passes the pending task so the interrupted action can continue after login. Otherwise it
     * moves on to the next timed-out account only if the map still holds one, and the pending task
     * is not used.
     */
    final void handleTimeoutAction(Activity dialogActivity, AccountEntity a, boolean relogin, PendingTask pendingTask) {
        Log.d("WLApp", "handleTimeoutAction: a={}, showAddAcctPage={}", a, relogin);
        if (relogin) {
            PreLoginInterimFragment.show(dialogActivity, a.getDomain(), a.getEmail(), null, pendingTask, null, false, true);
        } else if (hasSessionTimedOutAccount()) {
            checkNextTimeout();
        }
    }

    private boolean hasSessionTimedOutAccount() {
        Log.d("WLApp", "hasSessionTimedOutAccount: mSessionTimedOutList={}", sessionTimedOutAccounts);
        return !sessionTimedOutAccounts.isEmpty();
    }


    /**
     * Deletes the account and shows its snackbar without re-checking other accounts; the
     * logged-out-dialog paths pass it as the third choice when no account is left.
     */
    private static void onDialogButton3Click(AccountEntity loggedOutAccount, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount(loggedOutAccount, null);
        AccountManager.getInstance().showAccountSnackbar(activity, loggedOutAccount);
    }

    /**
     * Hook called by onRequest when shouldInstallModule declines a module. The default does
     * nothing, and the request callback is never told about a skipped module.
     */
    protected void onModuleInstallSkipped(@NonNull String name) {

    }

    /**
     * The default accepts every module; a subclass can refuse a module by name.
     */
    protected boolean shouldInstallModule(@NonNull String name) {
        return true;
    }

    /**
     * Loads the requested module through the client and reports INSTALLED or FAILED to the
     * callback from the returned flag. A null callback simply drops the result.
     */
    @Override
    public void onRequest(@NonNull String name, final FeatureModuleManager.Callback callback) {
        if (shouldInstallModule(name)) {
            boolean result = MepClientInternal.loadModule(name);
            Log.i("WLApp", "requestModuleInstall: result={}", result);
            if (callback != null) {
                callback.onStateChanged(result ? FeatureModuleManager.State.INSTALLED : FeatureModuleManager.State.FAILED);
            }
        } else {
            onModuleInstallSkipped(name);
        }
    }

    /**
     * True in isolated, crash-reporting or remote processes. onCreate then only sets the log level
     * and authorize URL and calls super, so those processes get no receivers, handler, channels or
     * lifecycle callbacks.
     */
    protected boolean shouldSkipInit() {
        return AndroidUtils.isIsolatedProcess() || AndroidUtils.isAcraProcess(this) || AndroidUtils.isRemoteProcess(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("WLApp", "onActivityStarted(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), becomeForeground);
    }

    /**
     * Runs on each resume, in this order: queued pending actions, then billing dialogs (the method
     * ends if one is shown), then session-expiry dialogs for activities that own dialogs. Last
     * comes the foreground-only work, the meet-link callback and the account state check, which
     * runs once per return to the front.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // The flag is read and cleared at once, so only the first resume after coming to the front
        // sees true.
        boolean foreground = becomeForeground;
        becomeForeground = false; // reset to false after each foreground
        Log.d("WLApp", "onActivityResumed(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), foreground);
        // Queued actions run on this activity before any dialog below is considered.
        runPendingActions(activity);

        if (activity instanceof OnBoardingActivity) {
            // billingCode 80000 shows variant 1 and 80010 shows variant 2. The code is cleared
            // only when the dialog really shows, so it is tried again on the next onboarding
            // resume.
            if (billingCode == 80000) {
                if (showBillingExpired(activity, 1)) {
                    billingCode = 0;
                    return;
                }
            } else if (billingCode == 80010) {
                if (showBillingExpired(activity, 2)) {
                    billingCode = 0;
                    return;
                }
            }
        }
        // Any host activity gets variant 3 whenever the subscription status calls for it, whatever
        // billingCode is. Returning here skips the session dialogs and foreground work for this
        // resume.
        if (activity instanceof BaseFragmentHostActivity && showBillingExpired(activity, 3)) {
            return;
        }

        boolean isDialogOwner = isDialogOwner(activity);
        Log.d("WLApp", "onActivityResumed: dialog owner={}, mIsSessionExpired={}", isDialogOwner, sessionExpired);
        if (isDialogOwner) {
            // In site-name mode, the per-account dialog is shown for the earliest timed-out
            // account. Otherwise only the single-session dialog is shown, and only while
            // sessionExpired is set.
            if (AndroidUtils.isSiteNameEnabled(this)) {
                AccountEntity a = getEarliestTimedOutAccount();
                if (a != null) {
                    showExpiredAccountDialogIfNeeded(activity, a);
                }
            } else if (sessionExpired) {
                showSessionExpiredDialog(activity);
            }
        }

        // The meet-link callback is skipped for the splash screen and while a meet link is already
        // being processed.
        if (foreground && !(activity instanceof SplashActivity) && !MeetLinkHandler.getInstance().isProcessing()) {
            notifyForegroundCallback(activity);
        }

        if (foreground) {
            // Splash, scheme and notification screens are passed through on the way in, so the
            // account check is deferred to the first resumed activity that is none of these and
            // not an alert-dialog activity.
            if (activity instanceof SplashActivity || activity instanceof MoxoSchemeActivity || activity instanceof MEPNotificationActivity) {
                PendingActionQueue.getInstance().enqueue(new PendingAction() {

                    @Override
                    public boolean shouldRun(Activity activity) {
                        return !(activity instanceof MXAlertDialog)
                                && !(activity instanceof SplashActivity)
                                && !(activity instanceof MoxoSchemeActivity)
                                && !(activity instanceof MEPNotificationActivity);
                    }

                    @Override
                    public void run(Activity activity) {
                        handleAllAccountState(activity);
                    }
                });
            } else {
                handleAllAccountState(activity);
            }
        }

    }

    /** The work queued for a screen (PendingActionQueue) runs on the first resumed activity that it takes. */
    private static void runPendingActions(Activity activity) {
        // Each action is removed through the iterator before it runs, so it runs at most once, and
        // actions this activity declines stay queued in order for later activities.
        for (java.util.Iterator<PendingAction> it = PendingActionQueue.getInstance().getQueue().iterator(); it.hasNext(); ) {
            PendingAction action = it.next();
            if (action.shouldRun(activity)) {
                it.remove();
                action.run(activity);
            }
        }
    }

    /**
     * Returns true when a billing dialog was shown, which makes callers stop further resume work;
     * the int selects the dialog variant (1, 2 or 3).
     */
    private boolean showBillingExpired(Activity activity, int i) {
        // Statuses 200 and 300 block the app only when site name is enabled. The cast below
        // assumes any non-onboarding activity is a BaseFragmentHostActivity.
        int status = SessionManager.getInstance().getMessageCache().getOrgConfig().getSubscriptionStatus();
        Log.d("WLApp", "showBillingExpired: groupSubscriptionStatus={}", status);
        if (AndroidUtils.isSiteNameEnabled(this) && (status == 200 || status == 300)) {
            if (activity instanceof OnBoardingActivity) {
                BillingExpiredDialog.newInstance(i).show(((OnBoardingActivity) activity).getSupportFragmentManager());
            } else {
                BillingExpiredDialog.newInstance(i).show(((BaseFragmentHostActivity) activity).getSupportFragmentManager());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Any pending meet-link check is cancelled whenever an activity pauses, so it cannot fire
        // against a screen that is leaving.
        MeetLinkHandler.getInstance().cancelPendingCheck();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Dismisses each dialog only when the destroyed activity is its owner, so no dialog window is
     * left attached to a destroyed activity; dialogs owned by other activities stay up.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {
        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing() && sessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d("WLApp", "onActivityDestroyed: dismissing session timeout dialog...");
            sessionTimeoutDialog.dismiss();
            sessionTimeoutDialog = null;
        }
        if (ringerDialog != null && ringerDialog.isShowing() && ringerDialog.getOwnerActivity() == activity) {
            Log.d("WLApp", "onActivityDestroyed: dismissing current session timeout dialog...");
            ringerDialog.dismiss();
            ringerDialog = null;
        }
    }

    /**
     * Returns early while the add-account page asks to stay, unless a session has expired.
     * Otherwise it dismisses the app-built timeout dialog and prefers a saved referrer register
     * URI, which is removed so it is used once and opened in the scheme activity. Without such a
     * URI it opens onboarding, unless onboarding is already on top.
     */
    final void showLoginPage(boolean isFromLogout) {
        Log.d("WLApp", "showLoginPage: isFromLogout={}, mIsSessionExpired={}", isFromLogout, sessionExpired);
        if (AddAccountActivity.isStayOnAddAccountPage() && !sessionExpired) {
            Log.w("WLApp", "showLoginPage: stay on adding account page!");
            return;
        }
        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
            Log.d("WLApp", "showLoginPage: dismiss session timeout dialog");
            sessionTimeoutDialog.dismiss();
        }
        Activity topActivity = AppManager.getInstance().currentActivity();
        Log.d("WLApp", "showLoginPage: topActivity={}", topActivity);

        String referrerRegisterUri = (String) SharedPrefsUtil.getValue(this, "referrer_register_uri", "");
        if (!TextUtils.isEmpty(referrerRegisterUri)) {
            SharedPrefsUtil.removeValue(this, "referrer_register_uri");
            startActivity(MoxoSchemeActivity.createIntent(this, Uri.parse(referrerRegisterUri), true).setAction(Intent.ACTION_VIEW));
        } else if (!(topActivity instanceof OnBoardingActivity)) {
            startActivity(OnBoardingActivity.createLogoutIntent(this, isFromLogout));
        }
    }

    /**
     * Runs r only when the activity is alive and the app is in the foreground. In the background
     * with clearTask true, a live activity's whole task affinity is finished instead. A dead
     * activity drops r and finishes nothing.
     */
    final void runAfterSessionTimedOut(Activity activity, Runnable r, boolean clearTask) {
        Log.d("WLApp", "runAfterSessionTimedOut: finishAllActivities={}", clearTask);
        if (AndroidUtils.isActivityDead(activity) || !Foreground.getInstance().isForegroundState()) {
            if (!AndroidUtils.isActivityDead(activity) && clearTask) {
                Log.d("WLApp", "runAfterSessionTimedOut: app in background, finishing all activities...");
                androidx.core.app.ActivityCompat.finishAffinity(activity);
            }
        } else {
            Log.d("WLApp", "runAfterSessionTimedOut: run block");
            if (r != null) {
                r.run();
            }
        }
    }

    final void setSessionExpired(boolean expired) {
        Log.d("WLApp", "setSessionExpired: expired={}", expired);
        sessionExpired = expired;
    }

    /**
     * Error-code listener hook; the code is kept until an onboarding resume handles it.
     */
    @Override
    public void setErrorCode(int errorCode) {
        billingCode = errorCode;
    }

    @Override
    public void onErrorDialog(Context context) {

    }

    /**
     * Generic expiry dialog for the single-session path, shown only while the client is not
     * linked. ctx becomes the dialog's owner, so it has to be an Activity. setCancelable(false)
     * blocks back and outside taps, and any dismissal clears sessionExpired.
     */
    final void showSessionExpiredDialog(Context ctx) {
        if (ctx == null) {
            Log.w("WLApp", "showSessionExpiredDialog: invalid context!");
            return;
        }
        if (!MepClient.isLinked()) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx);
            builder.setTitle(R.string.session_expired)
                    .setMessage(R.string.To_continue_please_log_in_again)
                    .setPositiveButton(R.string.Log_In, (dialog, which) -> onSessionExpiredLogin(dialog, which))
                    .setNegativeButton(R.string.Dismiss, (dialog, which) -> onSessionExpiredDismiss(dialog, which))
                    .setCancelable(false);
            // builder.show() both creates and displays the dialog. The dismiss listener and owner
            // are attached afterwards so onActivityDestroyed can match the dialog to its activity.
            sessionTimeoutDialog = builder.show();
            sessionTimeoutDialog.setOnDismissListener(dialog -> onSessionExpiredDismissed(dialog));
            sessionTimeoutDialog.setOwnerActivity((Activity) ctx);
        }
    }

    /**
     * Both buttons dismiss the dialog, so the flag is cleared either way and the dialog is not
     * raised again on the next resume.
     */
    private void onSessionExpiredDismissed(DialogInterface dialog) {
        Log.d("WLApp", "showSessionExpiredDialog: dismissed");
        setSessionExpired(false);
    }

    private static void onSessionExpiredDismiss(DialogInterface dialog, int which) {
        Log.d("WLApp", "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
    }

    /**
     * Opens onboarding through its logout intent, with isFromLogout false.
     */
    private void onSessionExpiredLogin(DialogInterface dialog, int which) {
        Log.d("WLApp", "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        startActivity(OnBoardingActivity.createLogoutIntent(this, false));
    }


    /**
     * Does nothing when ctx is not an Activity, when a timeout dialog is already showing, or when
     * the account is null. Otherwise it reads the account's org before showing the dialog, whose
     * title uses the account's org name. The dialog is shown whether the read succeeds or fails.
     */
    final void showExpiredAccountDialogIfNeeded(final Context ctx, final AccountEntity a) {
        if (!(ctx instanceof Activity)) {
            Log.w("WLApp", "showSessionExpiredDialog: invalid context!");
            return;
        }

        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
            Log.d("WLApp", "showSessionExpiredDialog: waiting for old dialog dismiss...");
            return;
        }

        final Activity activity = (Activity) ctx;
        if (a != null) {
            Runnable showDialog = () -> showExpiredAccountDialog(activity, a, ctx);
            a.readOrgByAccount(new ResultListener<Void>() {
                @Override
                public void onSuccess(Void v) {
                    showDialog.run();
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e("WLApp", "readGroupObject: errorCode={}, message={}", errorCode, errorMsg);
                    showDialog.run();
                }
            });
        } else {
            Log.w("WLApp", "showSessionExpiredDialog: invalid account!");
        }
    }

    /**
     * If the requesting activity is finishing, the current top activity hosts the dialog instead.
     * If there is no top activity, nothing is shown and the account stays in the map. Once the
     * dialog shows, the account's domain is removed from sessionTimedOutAccounts, so it is not
     * offered again.
     */
    private void showExpiredAccountDialog(Activity activity, AccountEntity a, Context ctx) {
        boolean isFinishing = AndroidUtils.isActivityDead(activity);
        Log.d("WLApp", "showSessionExpiredDialog: isFinishing={}", isFinishing);
        Activity dialogActivity;
        if (isFinishing) {
            // Use the top activity instead.
            dialogActivity = AppManager.getInstance().currentActivity();
        } else {
            dialogActivity = activity;
        }

        if (dialogActivity == null) {
            Log.e("WLApp", "showSessionExpiredDialog ctx is null");
            return;
        }
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(dialogActivity);
        builder.setTitle(ApplicationDelegate.getFormattedString(R.string.Brand_name_Session_expired, a.getOrgName()))
                .setMessage(R.string.To_continue_please_log_in_again)
                .setPositiveButton(R.string.Log_In, (dialog, which) -> onExpiredAccountConfirm(activity, a, dialog, which))
                .setNegativeButton(R.string.Dismiss, (dialog, which) -> onExpiredAccountCancel(ctx, a, activity, dialog, which))
                .setCancelable(false);
        sessionTimeoutDialog = builder.show();
        sessionTimeoutDialog.setOnDismissListener(this::onExpiredAccountDismissed);
        sessionTimeoutDialog.setOwnerActivity(activity);

        sessionTimedOutAccounts.remove(a.getDomain());

        Log.d("WLApp", "showSessionExpiredDialog: expired for {}...", a.getDomain());
    }

    private void onExpiredAccountDismissed(DialogInterface dialog) {
        Log.d("WLApp", "showSessionExpiredDialog: dismissed");
        setSessionExpired(false);
    }

    /**
     * The negative button dismisses the dialog, shows the account snackbar on ctx, then moves on
     * to the next timed-out account if any remain.
     */
    private void onExpiredAccountCancel(Context ctx, AccountEntity a, Activity activity, DialogInterface dialog, int which) {
        Log.d("WLApp", "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
        AccountManager.getInstance().showAccountSnackbar((Activity) ctx, a);
        handleTimeoutAction(activity, a, false, null);
    }

    /**
     * The positive button opens pre-login for this account, with no pending task.
     */
    private void onExpiredAccountConfirm(Activity activity, AccountEntity a, DialogInterface dialog, int which) {
        Log.d("WLApp", "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        handleTimeoutAction(activity, a, true, null);
    }

    /**
     * Skips null or already logged-out accounts. It logs the expiry and sets the account's
     * last-active timestamp to 0. For the current user it sets sessionExpired and localUnlinked
     * before logging out, so onUserLoggedOut takes its timeout branch. For any other account, a
     * successful logout shows the per-account dialog, but only if the context is an activity that
     * is alive while the app is in the foreground.
     */
    private void localUnlinkForM0(Context context, final AccountEntity a) {
        Log.d("WLApp", "localUnlinkForM0: context={}, a={}", context, a);
        if (a == null || a.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT) {
            Log.w("WLApp", "localUnlinkForM0: invalid account or already logged out!");
            return;
        }

        PostActivityUtil.logSessionExpiredFor(a.getUserId());
        AccountManager.setLastActiveTimestamp(a.getDomain(), 0L);

        boolean isMyself = a.isCurrentUser();
        Log.d("WLApp", "localUnlinkForM0: isMyself={}", isMyself);
        if (isMyself) {
            setSessionExpired(true);
            localUnlinked = true;
        }

        // On success nothing is done for the current user; failures are only logged.
        AccountManager.getInstance().logoutAccountWithNotification(a, new ResultListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                if (!isMyself) {
                    if (context instanceof Activity) {
                        runAfterSessionTimedOut((Activity) context, () -> showExpiredDialog(context, a), false);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e("WLApp", "localUnlinkForM0: errorCode={}, message={}", errorCode, errorMsg);
            }

            private void showExpiredDialog(Context context, AccountEntity a) {
                showExpiredAccountDialogIfNeeded(context, a);
            }
        });
    }

    /**
     * Saves the timeout under the current user id and sets both flags before unlinking. When
     * onUserLoggedOut runs, it then treats the logout as a timeout started here and takes the
     * single-session timeout branch.
     */
    private void localUnlinkForM1() {
        Log.d("WLApp", "localUnlinkForM1: ");
        PostActivityUtil.logSessionExpired();
        AccountManager.saveSessionTimeout(app.session.SessionManager.getInstance().getUserId());

        sessionExpired = true;
        localUnlinked = true;

        MepClient.localUnlink(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("WLApp", "localUnlinkForM1: success");
            }

            @Override
            public void onError(int errorCode, String msg) {
                Log.e("WLApp", "localUnlinkForM1 onError: errorCode={}, msg={}", errorCode, msg);
            }
        });
    }

    /**
     * Runs the meet-link listener set in onCreate (a JoinMeetAction) with the given context, and
     * does nothing when that listener is null.
     */
    private void notifyForegroundCallback(Context context) {
        ContextAction<Context> foregroundAction = ((MepClientDelegate) MepClient.getClientDelegate()).getMeetLinkDetectedListener();
        if (foregroundAction != null) {
            foregroundAction.onAction(context);
        }
    }

    /**
     * Parses the session_expired_interval string resource. An empty or non-numeric value falls
     * back to 3000000000. onCreate uses the result as the per-account default expiry in site-name
     * mode and as the single-session timeout otherwise.
     */
    private long getSessionExpiredInterval() {
        String str = getResources().getString(R.string.session_expired_interval);
        if (!TextUtils.isEmpty(str)) {
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 3000000000L;
            }
        }
        return 3000000000L;
    }

    /**
     * The log level and the OAuth authorize URL are set in every process. Everything else runs
     * only when the process is not skipped, and it runs before super.onCreate.
     */
    @Override
    public void onCreate() {
        MepClient.setLogLevel(LogLevel.INFO);
        OAuthViewModel.AUTHORIZE_URL = "https://auth.acme.example/oauth2/authorize";
        if (!shouldSkipInit()) {
            IntentFilter filter = new IntentFilter("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
            filter.addAction("com.belrazo.action.HIDE_SESSION_TIMEOUT");
            // Local broadcasts only, so these receivers see intents sent within this process
            // through LocalBroadcastManager.
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(sessionTimeoutReceiver, filter);
            IntentFilter filter1 = new IntentFilter("com.belrazo.action.call_leave_message");
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(leaveMessageReceiver, filter1);

            FeatureModuleManager.setResumeListener(this);
            FeatureModuleManager.setRequestListener(this);
            MepClientInternal.setDeepLinkListener(uri -> openMoxoScheme(uri));
            AccountManager.getInstance().setDomainListener(domain -> clearNotifications(domain));
            FeatureConfig.setSaveMeetFilesEnabled(true);
            MepClientInternal.setChatActionListener(new QuickLinkClickHandler(this));
            MepClientInternal.setSessionListener(this);

            // The remote-settings supplier reports whether the current user's session has timed
            // out.
            ApplicationDelegate.getInstance().setRemoteSettings(() -> isSessionTimedOut());
            ApplicationDelegate.getInstance().setDialInNumber("Acme Android");

            CrashReporter.getInstance().init(this);
            MyProfileInteractorImpl.init(this);

            // The client is initialized before its domain is set up and before the ready listener
            // is attached to its delegate.
            MepClient.initialize(this);
            // A base domain saved in preferences takes precedence over the one from resources.
            String domain = (String) SharedPrefsUtil.getValue(this, "key_pref_app_base_domain", getString(R.string.moxo_base_domain));
            MepClient.setupDomain2(domain, DomainConfig.getInstance());
            MepClient.getClientDelegate().setReadyListener(this);
            MepClientInternal.setErrorListener(this);

            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            createNotificationChannels(getString(R.string.notification_channel_id));
            // Starts the periodic check right away with no intent, so the first pass scans
            // accounts or tests the session.
            timeoutHandler.sendEmptyMessage(100);

            registerActivityLifecycleCallbacks(this);
            // This listener sets becomeForeground, which onActivityResumed reads and resets;
            // leaving the app resets it as well.
            Foreground.getInstance().addListener(new Foreground.ForegroundListener() {
                @Override
                public void onBecameForeground2() {
                    becomeForeground = true;
                }

                @Override
                public void onBecameBackground2() {
                    becomeForeground = false;
                }
            });
            ((MepClientDelegate) MepClient.getClientDelegate()).setMeetLinkDetectedListener(new JoinMeetAction());
            MeetLinkHandler.sEnabled = FeatureToggles.getInstance().isEnabled(R.bool.enable_site_name);
            MeetFeatureConfig.getStateHolder().setEnableComment(FeatureToggles.getInstance().isEnabled(R.bool.enable_add_web_file));

            // Site-name mode also registers the multi-meet ring and add-account screens under ids
            // 22 and 23; ids 24 and 26 are registered in both modes.
            if (AndroidUtils.isSiteNameEnabled(this)) {
                AccountManager.defaultSessionExpiry = getSessionExpiredInterval();
                Navigator.registerActivity(22, MultiMeetRingActivity.class);
                Navigator.registerActivity(23, AddAccountActivity.class);
            } else {
                MepClientInternal.localSessionTimeout = getSessionExpiredInterval();
            }
            Navigator.registerActivity(26, OnBoardingActivity.class);
            Navigator.registerActivity(24, MEPNotificationActivity.class);

            EventTrackManager.getInstance().start();
        }

        super.onCreate();
    }

    /**
     * Clears stale biometric user ids for the domain. The single-session path calls it with null,
     * and the account manager's domain listener calls it with a domain.
     */
    private void clearNotifications(String domain) {
        BiometricPromptHelper.clearStaleUserIds(getApplicationContext(), domain);
    }

    /**
     * Fallback ringer dialog without org info, used when the org read or the config fetch fails.
     * Dismissing it finishes the call screen if that screen owns it.
     */
    private void showRingerDialog(final AccountEntity a, final PendingTask pendingTask) {
        ringerDialog = MepClientInternal.createSessionExpiredDialog(AppManager.getInstance().currentActivity(), a, null,
                pendingTask,
                (dialog, which) -> onTimeoutDialogButton(a, pendingTask, dialog, which),
                dialog -> finishRingerScreen(dialog));
    }

    /**
     * Finishes the owner only when it is the call screen, so a dialog raised over an incoming call
     * closes that screen too.
     */
    private void finishRingerScreen(DialogInterface dialog) {
        if (ringerDialog != null && ringerDialog.getOwnerActivity() instanceof CallScreenActivity) {
            Log.d("WLApp", "checkM0SessionTimeout: finish ringer screen");
            ringerDialog.getOwnerActivity().finish();
        }
    }

    /**
     * Only the negative button acts: it moves on to the next timed-out account, using
     * ringerDialog's owner as the screen, and does nothing once ringerDialog is cleared.
     */
    private void onTimeoutDialogButton(AccountEntity a, PendingTask pendingTask, DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                if (ringerDialog != null) {
                    handleTimeoutAction(ringerDialog.getOwnerActivity(), a, false, pendingTask);
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                break;
        }
    }

    private static void onRingerDialogDismissed(DialogInterface dialog) {

    }

    /**
     * The positive button opens onboarding with the original notification intent wrapped as
     * pending_task, so the action can continue after login.
     */
    private void onOnboardingDialogClick(Intent notificationIntent, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = OnBoardingActivity.createLogoutIntent(this, false);
            intent.putExtra("pending_task", new PendingTask(notificationIntent));
            startActivity(intent);
        }
    }

    /**
     * Deep links from the client are opened in the scheme activity as a view intent with no
     * transition animation.
     */
    private void openMoxoScheme(Uri uri) {
        Intent intent = MoxoSchemeActivity.createIntent(this, uri, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * Looks up timeout state by the session manager's user id, which onUserLoggedOut also uses as
     * a domain key.
     */
    private static boolean isSessionTimedOut() {
        return AccountManager.isSessionTimedOut(app.session.SessionManager.getInstance().getUserId());
    }

    /**
     * Session listener hook that shows billing variant 3 on the current activity when it is a host
     * activity and the subscription status calls for it.
     */
    @Override
    public void onSessionExpiredIssued() {
        if (ApplicationDelegate.getCurrentActivityStatic() instanceof BaseFragmentHostActivity) {
            showBillingExpired(ApplicationDelegate.getCurrentActivityStatic(), 3);
        }
    }

    /**
     * Queued after the last account logs out. The next resumed activity that accepts it shows the
     * per-account expiry dialog for the account being switched from.
     */
    static class ShowLoginPageTask extends PendingAction {
        SwitchAccountListener owner;
        AccountEntity account;

        ShowLoginPageTask(SwitchAccountListener owner, AccountEntity account) {
            this.owner = owner;
            this.account = account;
        }

        @Override
        public void run(Activity activity) {
            owner.app.showExpiredAccountDialogIfNeeded(activity, account);
        }
    }

    /**
     * Does the same work as ShowLoginPageTask, but is queued after a successful switch, so the
     * expiry dialog appears over the default window.
     */
    static class ShowMepWindowTask extends PendingAction {
        SwitchAccountListener owner;
        AccountEntity account;

        ShowMepWindowTask(SwitchAccountListener owner, AccountEntity account) {
            this.owner = owner;
            this.account = account;
        }

        @Override
        public void run(Activity activity) {
            owner.app.showExpiredAccountDialogIfNeeded(activity, account);
        }
    }

    /**
     * Receives the result of switching away from a timed-out current account. Each reported
     * outcome first dismisses the snackbar held in reference, if one was made; reference holds
     * null when the activity was already dead.
     */
    static class SwitchAccountListener implements AccountManager.AccountOperationListener {
        WLApplication app;
        /**
         * Raw AtomicReference holding a Snackbar or null; every use casts it.
         */
        AtomicReference reference;
        Activity activity;
        AccountEntity account;

        SwitchAccountListener(WLApplication app, AtomicReference reference, Activity activity, AccountEntity toSwitch) {
            this.app = app;
            this.reference = reference;
            this.activity = activity;
            this.account = toSwitch;
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (reference.get() != null) {
                if (((Snackbar) reference.get()).isShown()) {
                    ((Snackbar) reference.get()).dismiss();
                }
            }
        }

        @Override
        public void onNoAccountLeft(AccountEntity loggedOutAccount) {
            Log.d("WLApp", "onLoggedOut: ");
            if (reference.get() != null) {
                if (((Snackbar) reference.get()).isShown()) {
                    ((Snackbar) reference.get()).dismiss();
                }
            }

            // clearTask is true, so with the app in the background the whole task is finished
            // instead of showing login.
            app.runAfterSessionTimedOut(activity, () -> onLoggedOutShowLogin(loggedOutAccount, account), true);
        }

        /**
         * Drops the account from the timed-out map and queues the expiry dialog for the next
         * screen, then opens onboarding. isFromLogout is the negation of localUnlinked as it
         * stands when this runs.
         */
        private void onLoggedOutShowLogin(AccountEntity loggedOutAccount, AccountEntity toSwitch) {
            Log.d("WLApp", "onLoggedOut: show login page");
            app.sessionTimedOutAccounts.remove(loggedOutAccount.getDomain());

            PendingActionQueue.getInstance().enqueue(new ShowLoginPageTask(this, toSwitch));
            app.showLoginPage(!app.localUnlinked);
        }

        @Override
        public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
            Log.d("WLApp", "onSwitched: ");
            if (reference.get() != null) {
                if (((Snackbar) reference.get()).isShown()) {
                    ((Snackbar) reference.get()).dismiss();
                }
            }

            app.runAfterSessionTimedOut(activity, () -> onSwitchedShowMep(oldAccount, account, activity), true);
        }

        /**
         * Removes the old account from the map and clears the expired flag, then queues the dialog
         * and shows the default window, which lets the dialog appear when that window resumes.
         */
        private void onSwitchedShowMep(AccountEntity oldAccount, AccountEntity toSwitch, Activity dialogActivity) {
            Log.d("WLApp", "switchFromCurrentTimeoutAccount: show MEP window");
            app.sessionTimedOutAccounts.remove(oldAccount.getDomain());
            app.setSessionExpired(false);

            PendingActionQueue.getInstance().enqueue(new ShowMepWindowTask(this, toSwitch));
            MepClientInternal.showMepDefault(dialogActivity);
        }

        @Override
        public void onAccountDeleted(AccountEntity accountEntity) {

        }
    }

    /**
     * Makes a snackbar on a live activity, asks AccountManager to switch to the next account, then
     * shows the snackbar. The listener dismisses the snackbar on any switch result; a null account
     * only logs and returns.
     */
    private void switchFromCurrentTimeoutAccount(Activity activity, AccountEntity toSwitch) {
        Log.d("WLApp", "switchFromCurrentTimeoutAccount: a={}, activity={}", toSwitch, activity);
        if (toSwitch == null) {
            Log.w("WLApp", "switchFromCurrentTimeoutAccount: invalid account!");
            return;
        }

        // The AtomicReference is shared with the listener, which sees either the snackbar set here
        // or null.
        AtomicReference reference = new AtomicReference(null);
        if (!AndroidUtils.isActivityDead(activity)) {
            reference.set(MepClientInternal.makeSnackbar(activity));
        }
        Log.d("WLApp", "switchFromCurrentTimeoutAccount: switching to the next account...");
        AccountManager.getInstance().switchToNextAccount(toSwitch, new SwitchAccountListener(this, reference, activity, toSwitch));
        if (reference.get() != null) {
            ((Snackbar) reference.get()).show();
        }
    }

    /**
     * Handles any logout. It leaves a running meet, posts a UI event, then branches on tablet
     * mode, sessionExpired and foreground state, and every branch ends with localUnlinked set to
     * false. In most branches, a false localUnlinked means the server-URL preference is set to
     * false and stale ids are cleared, while a local unlink leaves them alone.
     */
    @Override
    public void onUserLoggedOut() {
        Activity topActivity = AppManager.getInstance().currentActivity();
        Log.i("WLApp", "onUserLoggedOut: top activity={}", topActivity);
        Log.d("WLApp", "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}", sessionExpired, localUnlinked);
        if (MeetManager.isMeetInProgress()) {
            MeetManager.getInstance().leaveMeetSafely(null);
        }
        UiUtils.postEvent();

        AccountManager manager = AccountManager.getInstance();
        AccountEntity lastAccount = manager.getLastAccount();
        // A true LinkUtils.isTablet() takes the account-switching path below; false takes the
        // single-session path at the end.
        if (LinkUtils.isTablet()) {
            if (sessionExpired) {
                if (!localUnlinked) {
                    SharedPrefsUtil.putValue(getApplicationContext(),
                            ApplicationDelegate.getInstance().getServerUrl(), false);
                }

                Log.i("WLApp", "onUserLoggedOut: session timeout for m0");
                AccountEntity toSwitch;
                // The session manager's user id serves as the domain key for finding the current
                // account; a null result makes switchFromCurrentTimeoutAccount log and return.
                String domain = app.session.SessionManager.getInstance().getUserId();
                toSwitch = AccountManager.getInstance().getAccountByDomain(domain);
                switchFromCurrentTimeoutAccount(topActivity, toSwitch);
                localUnlinked = false;
            } else if (Foreground.getInstance().isForegroundState()) {
                // isLoggingOut, or a missing last account, leads to a query for a remaining
                // logged-in account instead of a switch.
                boolean isUnsolicitedLoggedOut = manager.isLoggingOut();
                Log.i("WLApp", "onUserLoggedOut(), isUnsolicitedLoggedOut={}, lastAccount={}", isUnsolicitedLoggedOut, lastAccount);
                if (!localUnlinked && lastAccount != null) {
                    clearNotifications(lastAccount.getDomain());
                }
                if (isUnsolicitedLoggedOut || lastAccount == null) {
                    if (!localUnlinked) {
                        SharedPrefsUtil.putValue(getApplicationContext(),
                                ApplicationDelegate.getInstance().getServerUrl(), false);
                    }
                    // Onboarding opens only when the query finds no logged-in account, and query
                    // errors are ignored. The logging-out flag is reset just after the query is
                    // started.
                    manager.queryLoggedInAccount(new ResultListener<AccountEntity>() {
                        @Override
                        public void onSuccess(AccountEntity a) {
                            if (a == null) {
                                showLoginPage(!localUnlinked);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {

                        }
                    }, true);
                    AccountManager.getInstance().setLoggingOut(false);
                } else {
                    // Captured in a final local for the switch listener, because the field itself
                    // is reset at the end of this branch.
                    final boolean loginPageAfterLogout = !localUnlinked;
                    if (loginPageAfterLogout) {
                        SharedPrefsUtil.putValue(getApplicationContext(),
                                ApplicationDelegate.getInstance().getServerUrl(), false);
                    }
                    AccountManager.getInstance().switchToNextAccount(lastAccount, new AccountManager.AccountOperationListener() {
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }

                        @Override
                        public void onNoAccountLeft(AccountEntity loggedOutAccount) {
                            showLoginPage(loginPageAfterLogout);
                            PendingActionQueue.getInstance().enqueue(new PendingAction() {
                                @Override
                                public void run(Activity activity) {
                                    // While the manager is still loading, a relogin dialog
                                    // replaces the three-choice dialog; the loading flag is
                                    // cleared after either one.
                                    if (manager.isLoading()) {
                                        manager.showReloginDialog(activity, loggedOutAccount);
                                    } else {
                                        manager.showAccountLoggedOutDialog(activity,
                                                loggedOutAccount,
                                                (dialog, which) -> showReloginDialog(loggedOutAccount, activity, dialog, which),
                                                (dialog, which) -> removeAndLaunchLogin(loggedOutAccount, activity, dialog, which),
                                                (dialog, which) -> onDialogButton3Click(loggedOutAccount, activity, dialog, which),
                                                null);
                                    }
                                    manager.setLoading(false);
                                }
                            });
                        }

                        // Deletes the account and opens pre-login with its domain and email,
                        // matching the static relogin.
                        private void showReloginDialog(AccountEntity loggedOutAccount, Activity activity, DialogInterface d, int w) {
                            AccountManager.getInstance().deleteAccount(loggedOutAccount, null);
                            PreLoginInterimFragment.show(activity, loggedOutAccount.getDomain(), loggedOutAccount.getEmail(), null, null, null, false, true);
                        }

                        @Override
                        public void onAccountSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
                            // Shows the default window on the activity that was on top at logout,
                            // then queues the dialog for the next resume.
                            MepClientInternal.showMepDefault(topActivity);
                            PendingActionQueue.getInstance().enqueue(new PendingAction() {
                                @Override
                                public void run(Activity activity) {
                                    if (manager.isLoading()) {
                                        manager.showReloginDialog(activity, oldAccount);
                                    } else {
                                        manager.showAccountLoggedOutDialog(activity, oldAccount,
                                                (dialog, which) -> showReloginDialog(oldAccount, activity, dialog, which),
                                                (dialog, which) -> removeAndLaunchLogin(oldAccount, activity, dialog, which),
                                                (dialog, which) -> removeAndSwitch(oldAccount, activity, dialog, which),
                                                null);
                                    }
                                    manager.setLoading(false);
                                }
                            });
                        }

                        private void removeAndLaunchLogin(AccountEntity oldAccount, Activity activity, DialogInterface d, int w) {
                            AccountManager.getInstance().deleteAccount(oldAccount, null);
                            LoginNavigator.launchWithTask(activity, oldAccount.getDomain(), null, null, false);
                        }

                        // Unlike the static removeAndSwitch, this one does not re-check the
                        // remaining accounts.
                        private void removeAndSwitch(AccountEntity oldAccount, Activity activity, DialogInterface d, int w) {
                            AccountManager.getInstance().deleteAccount(oldAccount, null);
                            AccountManager.getInstance().showAccountSnackbar(activity, oldAccount);
                        }

                        @Override
                        public void onAccountDeleted(AccountEntity accountEntity) {
                        }
                    });
                }

                localUnlinked = false;
            } else {
                // With the app in the background, only stale ids are cleared and no screen is
                // started.
                AccountEntity currentAccount = manager.getLastAccount();
                if (!localUnlinked && currentAccount != null) {
                    clearNotifications(currentAccount.getDomain());
                }

                localUnlinked = false;
                Log.d("WLApp", "onUserLoggedOut: app in background");
            }
        } else {
            if (sessionExpired) {
                Log.i("WLApp", "onUserLoggedOut: session timeout for m1");
                if (!localUnlinked) {
                    SharedPrefsUtil.putValue(getApplicationContext(), ApplicationDelegate.getInstance().getServerUrl(), false);
                    clearNotifications(null);
                }
                // clearTask is true: in the background the task is finished, and in the foreground
                // onboarding opens with the expiry dialog queued.
                runAfterSessionTimedOut(topActivity, () -> showLoginAfterSessionExpired(), true);
                localUnlinked = false;
            } else {
                if (!localUnlinked) {
                    clearNotifications(null);
                }
                // isFromLogout is true unless this class unlinked the session. A manager that is
                // still loading also gets a relogin dialog queued for the next screen.
                showLoginPage(!localUnlinked);
                if (manager.isLoading()) {
                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                        @Override
                        public void run(Activity activity) {
                            manager.showReloginDialog(activity, lastAccount);

                        }
                    });
                }
                manager.setLoading(false);
                localUnlinked = false;
            }
        }
    }

    /**
     * sessionExpired is cleared first, so onActivityResumed does not raise the generic dialog
     * itself. The queued task shows it on a later resumed activity, and onboarding is opened as a
     * logout.
     */
    private void showLoginAfterSessionExpired() {
        setSessionExpired(false);
        PendingActionQueue.getInstance().enqueue(new ShowExpiredDialogTask(this));
        showLoginPage(true);
    }

    /**
     * Runs showSessionExpiredDialog on the activity that takes it; the dialog appears only if the
     * client is still unlinked at that moment.
     */
    static class ShowExpiredDialogTask extends PendingAction {
        WLApplication app;

        ShowExpiredDialogTask(WLApplication app) {
            this.app = app;
        }

        @Override
        public void run(Activity activity) {
            app.showSessionExpiredDialog(activity);
        }
    }

    /**
     * Second step after AccountCheckCallback. When the config fetch succeeds, it builds the ringer
     * dialog with org info over the current top activity and stores it on the app. On failure it
     * runs the fallback.
     */
    static class ExpiredDialogCallback implements ResultListener<OrgConfig> {
        AccountCheckCallback owner;

        ExpiredDialogCallback(AccountCheckCallback owner) {
            this.owner = owner;
        }

        @Override
        public void onSuccess(OrgConfig config) {
            Activity activity = AppManager.getInstance().currentActivity();
            AccountEntity account = owner.account;
            owner.app.ringerDialog = MepClientInternal.createSessionExpiredDialog(activity, account, config.createOrgInfo(),
                    owner.pendingTask,
                    (dialog, which) -> onTimeoutDialogButton(account, owner.pendingTask, dialog, which),
                    dialog -> onTimeoutDialogDismissed(dialog)
            );
        }

        @Override
        public void onError2(int errorCode, String errorMsg) {
            owner.runnable.run();
        }

        /**
         * Only the negative button acts, moving on to the next timed-out account; nothing happens
         * once the app's ringerDialog is cleared.
         */
        private void onTimeoutDialogButton(AccountEntity account, PendingTask pendingTask, DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (owner.app.ringerDialog != null) {
                    owner.app.handleTimeoutAction(owner.app.ringerDialog.getOwnerActivity(), account, false, pendingTask);
                }
            }
        }

        /**
         * Finishes the call screen when it owns the ringer dialog, so the ringing screen closes
         * with the dialog.
         */
        private void onTimeoutDialogDismissed(DialogInterface dialog) {
            if (owner.app.ringerDialog != null && owner.app.ringerDialog.getOwnerActivity() instanceof CallScreenActivity) {
                Log.d("WLApp", "checkM0SessionTimeout: finish ringer screen");
                owner.app.ringerDialog.getOwnerActivity().finish();
            }
        }

    }

    /**
     * First step of the notification path in checkM0SessionTimeout. After the org read succeeds,
     * it fetches the org config for the account's domain; on failure it runs the fallback
     * directly.
     */
    static class AccountCheckCallback implements ResultListener<Void> {
        WLApplication app;
        AccountEntity account;
        PendingTask pendingTask;
        Runnable runnable;

        AccountCheckCallback(WLApplication app, AccountEntity account, PendingTask pendingTask, Runnable runnable) {
            this.app = app;
            this.account = account;
            this.pendingTask = pendingTask;
            this.runnable = runnable;
        }

        @Override
        public void onSuccess(Void v) {
            SessionManager.getInstance().getMessageCache().fetchOrgConfig(account.getDomain(), new ExpiredDialogCallback(this));
        }

        @Override
        public void onError2(int errorCode, String errorMsg) {
            runnable.run();
        }

    }
}
