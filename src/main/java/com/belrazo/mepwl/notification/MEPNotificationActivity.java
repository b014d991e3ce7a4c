/*
 * Routes a tapped push-notification intent to the screen it points at, using a transparent holder
 * activity that finishes once the work is handed off. onCreate either queues the intent in
 * PendingActionQueue behind a splash start, or posts it for handling after one second.
 * handleIntent then splits accept-to-join intents from remote notifications, and the remote path
 * dispatches on loc_key or action_loc_key to a family of static handlers. Each handler first asks
 * whether the intent belongs to the current session, then acts directly, shows the session-expired
 * flow, switches away from a logged-out user, or calls switchAccount and continues in its success
 * callback. All handlers end through finishNotificationActivity, which finishes only an instance
 * of this class, so the same code can run with any queued host activity.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.talmelor.pestdaily.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.util.Log;

import app.ui.listener.ResultCallback;
import app.res.MepClient;
import app.res.MepClientInternal;
import app.res.MepError;
import app.util4.BinderOpener;
import app.util5.LoginNavigator;
import app.util4.PendingAction;
import app.util4.PendingActionQueue;
import dialog.DialogHelper;
import app.meet3.AccountListInteractor;
import app.meet3.ResultListener;
import app.meet3.UserMeetsInteractor;
import app.meet3.UserTeamsInteractor;
import app.kit.ApplicationDelegate;
import app.link.LinkUtils;
import app.link.PendingTask;
import app.meet.ui.MeetDetailsFragment;
import meet.join.MeetSessionHolder;
import app.util5.MeetUtil;
import app.util5.SessionDisplayUtil;
import app.model.AccountEntity;
import app.model.UserBoard;
import app.model.Group;
import app.model.UserBinder;
import app.notifications.NotificationsFragment;
import org.parceler.Parcels;
import app.account.PreLoginInterimFragment;
import notify.NotificationCleaner;
import notify.PushActionHandler;
import app.call2.RingCallManager;
import app.session.SessionManager;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * Nearly all logic is static and takes the host Activity as a parameter, because queued actions
 * replay the intent with whatever activity the queue supplies; the only instance state is the
 * delay handler.
 */
public class MEPNotificationActivity extends AppCompatActivity {
    private static final String TAG = "MEPNotificationActivity";
    /**
     * Used only by onCreate to post the one-second delayed dispatch back onto this activity.
     */
    private Handler handler;

    public MEPNotificationActivity() {
        // A no-argument Handler binds to the constructing thread's Looper; Android constructs
        // activities on the main thread, so the delayed dispatch runs there.
        handler = new Handler();
    }

    /**
     * Parses the optional feed_sequence, then either opens the chat in the current session or
     * switches to the notification's account first and opens it from the switch callback.
     */
    private static void handleChatNotification(final Map<String, String> result, String userId, final Activity activity, final Intent notificationIntent) {
        Log.d(TAG, "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}", result, userId, activity, notificationIntent);
        String feedSequence = result.get("feed_sequence");
        // Defaults to 0 when feed_sequence is absent, empty or unparsable: "42" gives 42, while
        // "abc" leaves 0 because the NumberFormatException is swallowed.
        long pFeedSequence = 0;
        if (!TextUtils.isEmpty(feedSequence)) {
            try {
                pFeedSequence = Long.parseLong(feedSequence);
            } catch (NumberFormatException nfe) {
            }
        }
        // A session intent targets the user already signed in here, so no account switch is needed
        // and the outcome depends on that session's state.
        if (MepClientInternal.isSessionIntent(notificationIntent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleChatNotification: current user is linked");
                openChat(activity, result, pFeedSequence);
            } else if (MepClientInternal.isCurrentSessionTimeout(notificationIntent)) {
                Log.d(TAG, "handleChatNotification: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if (LinkUtils.isTabletFor(activity)) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            } else {
                Log.d(TAG, "handleChatNotification: current user is unlinked");
            }
        } else {
            //switch to the target user account.
            long finalFeedSequence = pFeedSequence;
            // switchAccount has already called finishNotificationActivity before onSuccess runs
            // here, so openChat works with the same activity reference that is now finishing.
            switchAccount(activity, userId, notificationIntent, new ResultListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    Log.d(TAG, "switchAccount: success");
                    openChat(activity, result, finalFeedSequence);
                }

                @Override
                public void onError2(int i, String s) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", i, s);
                }
            });
        }
    }


    /**
     * A null intent is ignored. Only the exact accept-to-join action takes the meet-join path;
     * every other action, including null, is parsed as a remote notification.
     */
    private static void handleIntent(Activity activity, Intent intent) {
        Log.d(TAG, "handleIntent: activity={}, intent={}", activity, intent);
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "handleIntent: action={}", action);
            if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(action)) {
                handleAcceptToJoin(activity, intent);
            } else {
                handleRemoteNotification(activity, intent);
            }
        }
    }

    /**
     * Handles the notification whose action_loc_key is "MIA" by passing the intent to
     * PushActionHandler.processCallingUi, unless the meet it names is already the current meet.
     */
    private static void handleMiaNotification(String userId, final Activity activity,
                                              final Intent notificationIntent) {
        // The meet is identified by the session_key extra, matched against
        // UserBinder.getMeetSessionKey of the held current meet.
        String meetId = notificationIntent.getStringExtra("session_key");

        Log.d(TAG, "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}", userId,
                meetId, activity, notificationIntent);

        UserBinder currentMeetData = MeetSessionHolder.currentMeet;
        // Objects.equals tolerates a null session_key, so a null key matches a current meet whose
        // session key is also null and is ignored too.
        if (currentMeetData != null && Objects.equals(meetId, currentMeetData.getMeetSessionKey())) {
            // current on meet screen, ignore
            Log.d(TAG, "handleMIA: ignore as meet is handling...");
            finishNotificationActivity(activity);
            return;
        }

        // The flag is set on the intent itself, so it travels with it into processCallingUi on
        // every branch below.
        notificationIntent.putExtra("fromNormalMIA", true);
        if (MepClientInternal.isSessionIntent(notificationIntent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleMIA: current user is linked");
                PushActionHandler.processCallingUi(notificationIntent);
            } else if (MepClientInternal.isCurrentSessionTimeout(notificationIntent)) {
                Log.d(TAG, "handleMIA: current user is session timeout");
                PushActionHandler.processCallingUi(notificationIntent);
            } else if (LinkUtils.isTablet()) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            }
        } else {
            if (LinkUtils.isTablet()) {
                Log.d(TAG, "handleMIA: switching account...");
                PushActionHandler.processCallingUi(notificationIntent);
            }
        }
        // Runs after every branch, including the non-tablet ones that do nothing else, so this
        // path always closes the notification activity.
        finishNotificationActivity(activity);
    }

    /**
     * Handles "MRMA" and "MBA" notifications: a missing meet id ends at once with a not-found
     * dialog; otherwise the meet is opened by openMeetNearTime in the current or the switched-to
     * account.
     */
    private static void handleMrmmNotification(String meetId, String userId, String scheduleStartTime, final Activity activity,
                                               final Intent notificationIntent) {
        if (TextUtils.isEmpty(meetId)) {
            DialogHelper.showNotFound(activity);
            finishNotificationActivity(activity);
            return;
        }
        if (MepClientInternal.isSessionIntent(notificationIntent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleMRMM: current user is linked");
                openMeetNearTime(meetId, scheduleStartTime, activity);
            } else if (MepClientInternal.isCurrentSessionTimeout(notificationIntent)) {
                Log.d(TAG, "handleMRMM: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if (LinkUtils.isTabletFor(activity)) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            } else {
                Log.d(TAG, "handleMRMM: current user is unlinked");
            }
        } else {
            //switch to the target user account.
            switchAccount(activity, userId, notificationIntent, new ResultListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    Log.d(TAG, "switchAccount: success");
                    openMeetNearTime(meetId, scheduleStartTime, activity);
                }

                @Override
                public void onError2(int i, String s) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", i, s);
                }
            });
        }
    }

    /**
     * Shows a progress dialog, fetches the meet by id and opens its details; the dialog is
     * dismissed and the activity finished on success and on error alike.
     */
    private static void fetchAndShowBinder(String meetId, final Activity activity) {
        ProgressDialogManager.showDefault(activity);
        MeetManager.getInstance().queryMeetAndRetrieve(meetId, true, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                // A successful query may still return null, which is treated the same as an error
                // and shows not-found.
                if (binder != null) {
                    openMeetFromCalendar(binder, activity);
                } else {
                    DialogHelper.showNotFound(activity);
                }
                ProgressDialogManager.dismissDialog();
                finishNotificationActivity(activity);
            }

            @Override
            public void onError2(int i, String s) {
                ProgressDialogManager.dismissDialog();
                DialogHelper.showNotFound(activity);
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Handles the meeting action keys accepted by isMeetingActionKey. In a linked current session
     * it only shows a not-found dialog; for another account it switches and does nothing
     * afterwards.
     */
    private static void handleNormalNotification(String userId, final Activity activity,
                                                 final Intent notificationIntent) {
        Log.d(TAG, "handleNormalNotification: userId={}, activity={}, notificationIntent={}",
                userId, activity, notificationIntent);
        if (MepClientInternal.isSessionIntent(notificationIntent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleNormalNotification: current user is linked");
                DialogHelper.showNotFound(activity);
            } else if (MepClientInternal.isCurrentSessionTimeout(notificationIntent)) {
                Log.d(TAG, "handleNormalNotification: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if (LinkUtils.isTabletFor(activity)) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            }
            // Finishes after every session branch, including the tablet branch that has just
            // started an asynchronous switch, whose snackbar was made from this activity.
            finishNotificationActivity(activity);
        } else {
            //switch to the target user account.
            switchAccount(activity, userId, notificationIntent, new ResultListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                }

                @Override
                public void onError2(int i, String s) {
                }
            });
        }
    }

    /**
     * Hands the intent to SessionDisplayUtil.forceCheckSessionTimeout and then finishes, so
     * callers need not finish again on this path.
     */
    static void showSessionExpiredDialog(Activity activity, Intent notificationIntent) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        SessionDisplayUtil.forceCheckSessionTimeout(notificationIntent);
        finishNotificationActivity(activity);
    }

    /**
     * Serves the loc_key group from handleRemoteNotification. With isTeamProfile, set only for
     * "GMGM", it opens the managed team whose id equals the "id" extra; otherwise it opens the
     * notifications list in a stack activity.
     */
    private static void handleLocKeyNotification(final String userId, final Activity activity,
                                                 final Intent notificationIntent, final boolean isTeamProfile) {
        if (MepClientInternal.isSessionIntent(notificationIntent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleNotificationForLocKey: current user is linked");
                if (isTeamProfile) {
                    String teamId = notificationIntent.getStringExtra("id");
                    // Teams are fetched asynchronously, so finishing waits for the callback; every
                    // outcome finishes the activity, whether a team matched, none matched or the
                    // fetch failed.
                    new UserTeamsInteractor().retrieveManagedTeams2(new ResultListener<Collection<Group>>() {
                        @Override
                        public void onSuccess(Collection<Group> teams) {
                            for (Group team1 : teams) {
                                // The first team whose group id equals teamId wins, and the return
                                // stops the loop so finish is not reached a second time below. A
                                // null teamId matches no team.
                                if (team1.getGroupId().equals(teamId)) {
                                    activity.startActivity(TeamProfileDetailsActivity.createIntent(activity, team1, true));
                                    finishNotificationActivity(activity);
                                    return;
                                }
                            }
                            finishNotificationActivity(activity);
                        }

                        @Override
                        public void onError2(int i, String s) {
                            finishNotificationActivity(activity);
                        }
                    });
                } else {
                    UiUtils.startStackActivityWithName(activity, Navigator.getActivityClass(8), NotificationsFragment.class.getName(), null, NotificationsFragment.class.getSimpleName());
                    finishNotificationActivity(activity);
                }
            } else if (MepClientInternal.isCurrentSessionTimeout(notificationIntent)) {
                Log.d(TAG, "handleNotificationForLocKey: current user is session timeout");
                showSessionExpiredDialog(activity, notificationIntent);
            } else if (LinkUtils.isTabletFor(activity)) {
                switchFromCurrentLoggedOutUser(activity, notificationIntent);
            } else {
                Log.d(TAG, "handleNotificationForLocKey: current user is unlinked");
            }
        } else {
            //switch to the target user account.
            switchAccount(activity, userId, notificationIntent, new ResultListener<Object>() {
                @Override
                public void onSuccess(Object o) {
                    Log.d(TAG, "switchAccount: success");
                    // Same team lookup and fallback as the session branch, run once the switch to
                    // the notification's account has succeeded.
                    if (isTeamProfile) {
                        String teamId = notificationIntent.getStringExtra("id");
                        new UserTeamsInteractor().retrieveManagedTeams2(new ResultListener<Collection<Group>>() {
                            @Override
                            public void onSuccess(Collection<Group> teams) {
                                for (Group team1 : teams) {
                                    if (team1.getGroupId().equals(teamId)) {
                                        activity.startActivity(TeamProfileDetailsActivity.createIntent(activity, team1, true));
                                        finishNotificationActivity(activity);
                                        return;
                                    }
                                }
                                finishNotificationActivity(activity);
                            }

                            @Override
                            public void onError2(int i, String s) {
                                finishNotificationActivity(activity);
                            }
                        });
                    } else {
                        UiUtils.startStackActivityWithName(activity, Navigator.getActivityClass(8), NotificationsFragment.class.getName(), null, NotificationsFragment.class.getSimpleName());
                        finishNotificationActivity(activity);
                    }
                }

                @Override
                public void onError2(int i, String s) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", i, s);
                }
            });
        }
    }

    /**
     * Looks up the stored account for userId and, if one exists, lets checkSwitchConditions
     * confirm the switch before AccountManager performs it with a progress snackbar. callback only
     * ever receives onSuccess(null), and only after the switch completes.
     */
    static void switchAccount(final Activity activity, String userId,
                              final Intent notificationIntent,
                              final ResultListener callback) {
        Log.d(TAG, "switchAccount: ");
        // No stored account for this userId means there is nothing to switch to, so the else
        // branch simply finishes.
        AccountEntity targetAcct = new AccountListInteractor().getFlow(userId);
        if (targetAcct != null) {
            final Snackbar snackbar = MepClientInternal.makeSnackbar(activity);
            // Switch outcomes are handled here, so callers only need to supply what happens after
            // a successful switch.
            ResultListener listener = new ResultListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "switchAccount: success");
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    //when switch success, finish the show notification dialog
                    finishNotificationActivity(activity);
                    // The refresh flag depends on platform level: false on API 28 (P) and above,
                    // true below it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MepClientInternal.showMepWindowRefresh(activity,false);
                    } else {
                        MepClientInternal.showMepWindowRefresh(activity,true);
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError2(int code, String message) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", code, message);
                    // Error codes choose the follow-up: 408 shows the session-expired flow, 2085
                    // shows the logged-out dialog for targetAcct, and any other code, say 500,
                    // just finishes.
                    if (code == 408) {
                        // When switch account fail by session timeout error, show session timout dialog
                        showSessionExpiredDialog(activity, notificationIntent);
                        finishNotificationActivity(activity);
                    } else if (code == 2085) {
                        // This branch does not finish; the activity stays open behind the dialog,
                        // and its cancel action finishes it through onSwitchDialogCancelled.
                        showLoggedOutDialog(activity, targetAcct, notificationIntent);
                    } else {
                        //when switch fail, finish the show notification dialog
                        finishNotificationActivity(activity);
                    }
                }
            };
            // The switch only starts when an account is selected in checkSwitchConditions; the
            // snackbar is shown just before, and the listener above dismisses it on either
            // outcome.
            MepClientInternal.checkSwitchConditions(activity, targetAcct, new MepClientInternal.AccountSwitchListener() {
                @Override
                public void onAccountSelected(AccountEntity targetAccount) {
                    snackbar.show();
                    AccountManager.getInstance().switchAccount(targetAccount, false, listener);
                }

                @Override
                public void onCancel() {
                    finishNotificationActivity(activity);
                }
            });
        } else {
            finishNotificationActivity(activity);
        }

    }

    /**
     * For a current session user who is no longer linked, moves to the next stored account and
     * tells the user, either at once when no account is left or through a queued action after a
     * successful switch.
     */
    static void switchFromCurrentLoggedOutUser(final Activity activity, final Intent notificationIntent) {
        // The session's user id is used as the domain key for getAccountByDomain; an empty id or
        // no matching account ends in the warning at the bottom without any switch.
        final String baseDomain = SessionManager.getInstance().getUserId();
        Log.d(TAG, "switchFromCurrentLoggedOutUser: baseDomain={}", baseDomain);
        AccountEntity currentAcct = AccountManager.getInstance().getAccountByDomain(baseDomain);
        Log.d(TAG, "switchFromCurrentLoggedOutUser: currentAcct={}", currentAcct);
        if (!TextUtils.isEmpty(baseDomain) && currentAcct != null) {
            Log.d(TAG, "switchFromCurrentLoggedOutUser: last account is logged out, switching to the next...");
            final Snackbar snackbar = MepClientInternal.makeSnackbar(activity);
            snackbar.show();
            // This method never finishes the activity itself; it relies on the callbacks below and
            // on its callers.
            AccountManager.getInstance().switchToNextAccount(currentAcct, new AccountManager.AccountOperationListener() {
                @Override
                public void onError(int errorCode, String desc) {
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }

                @Override
                public void onAccountDeleted(final AccountEntity account) {
                }

                @Override
                public void onNoAccountLeft(final AccountEntity account) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    showLoggedOutDialog(activity, account, notificationIntent);
                }

                @Override
                public void onAccountSwitched(final AccountEntity account, final AccountEntity oldAccount) {
                    Log.d(TAG, "onSwitched: ");
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    // shouldRun accepts any activity, so the logged-out dialog for the account
                    // passed as first argument is shown on whichever activity the queue next
                    // offers after the switch, not on this one.
                    PendingActionQueue.getInstance().enqueue(new PendingAction() {
                        @Override
                        public boolean shouldRun(Activity activity) {
                            return true;
                        }

                        @Override
                        public void run(Activity activity) {
                            showLoggedOutDialog(activity, account, notificationIntent);
                        }
                    });
                    // Same platform-dependent refresh flag as in switchAccount.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        MepClientInternal.showMepWindowRefresh(activity,false);
                    } else {
                        MepClientInternal.showMepWindowRefresh(activity,true);
                    }
                }
            });
        } else {
            Log.w(TAG, "switchFromCurrentLoggedOutUser: cannot switch!");
        }
    }

    /**
     * Parses the notification into a key/value map and picks a handler. loc_key is checked first,
     * then action_loc_key, then chat_id, and anything unmatched just finishes.
     */
    private static void handleRemoteNotification(final Activity activity, final Intent notificationIntent) {
        Log.d(TAG, "handleRemoteNotification: ");
        //get account from notification intent
        final String userId = notificationIntent.getStringExtra("user_id");
        MepClient.parseRemoteNotification(notificationIntent, new ResultCallback<Map<String, String>>() {
            @Override
            public void onSuccess(Map<String, String> result) {
                Log.i(TAG, "parseRemoteNotification: result={}", result);
                // A null parse result neither dispatches nor finishes the activity.
                if (result != null) {
                    boolean containsChatId = result.containsKey("chat_id");
                    // For privacy notifications both keys come from the original_ extras. Example:
                    // is_privacy "TRUE" (case is ignored) with original_loc_key "GMGM" leads to
                    // handleLocKeyNotification with isTeamProfile true.
                    boolean isPrivacy = "true".equalsIgnoreCase(notificationIntent.getStringExtra("is_privacy"));
                    String action_loc_key = notificationIntent.getStringExtra(
                            isPrivacy ? "original_action_loc_key" : "action_loc_key");
                    String loc_key = notificationIntent.getStringExtra(
                            isPrivacy ? "original_loc_key" : "loc_key");
                    // Because loc_key is tested first, a notification carrying one of these
                    // loc_keys goes here even when it also has a chat_id or a matching
                    // action_loc_key.
                    if ("GIM".equals(loc_key) ||
                            "GAMM".equals(loc_key) ||
                            "UCASM".equals(loc_key) ||
                            "UCAIM".equals(loc_key) ||
                            "GMGM".equals(loc_key)) {
                        handleLocKeyNotification(userId, activity, notificationIntent, "GMGM".equals(loc_key));
                    } else if ("MIA".equals(action_loc_key)) {
                        handleMiaNotification(userId, activity, notificationIntent);
                    } else if ("MRMA".equals(action_loc_key) || "MBA".equals(action_loc_key)) {
                        // scheduled_start_time may be absent; openMeetNearTime falls back to a
                        // plain lookup by meet id in that case.
                        String startTime = result.get("scheduled_start_time");
                        handleMrmmNotification(result.get("meet_id"), userId, startTime, activity, notificationIntent);
                    } else if (isMeetingActionKey(action_loc_key)) {
                        handleNormalNotification(userId, activity, notificationIntent);
                    } else if (containsChatId) {
                        handleChatNotification(result, userId, activity, notificationIntent);
                    } else {
                        finishNotificationActivity(activity);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "parseRemoteNotification: errorCode={}, errorMsg={}", errorCode, errorMsg);
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Matching is exact and case-sensitive against five keys; a null key returns false.
     */
    private static boolean isMeetingActionKey(String action_loc_key) {
        return "BHA".equals(action_loc_key)
                || "CHA".equals(action_loc_key)
                || "MVA".equals(action_loc_key)
                || "MUA".equals(action_loc_key)
                || "MCA".equals(action_loc_key);
    }

    /**
     * Re-sends the original notification as a PendingTask through the pre-login screen for the
     * chosen account's domain and email, queued so it runs on an activity the queue supplies.
     */
    private static void onSwitchAccountConfirmed(final Intent notificationIntent, final AccountEntity account,
                                                 DialogInterface dialogInterface, int i) {
        //send intent again
        final PendingTask task = new PendingTask(notificationIntent);
        PendingActionQueue.getInstance().enqueue(new PendingAction() {
            @Override
            public void run(Activity activity) {
                PreLoginInterimFragment.show(activity, account.getDomain(), account.getEmail(), null, task, null, false, true);
            }
        });
    }

    /**
     * Deletes the stored account first and then opens the login flow for the same domain.
     */
    private static void onLogoutAndSignInConfirmed(final AccountEntity account,
                                                   final Activity activity,
                                                   DialogInterface dialogInterface,
                                                   int i) {
        AccountManager.

                getInstance().

                deleteAccount(account, null);
        LoginNavigator.launchWithTask(activity, account.getDomain(), null, null, false);
    }

    /**
     * Deletes the stored account and then shows AccountManager's account snackbar for it on the
     * given activity.
     */
    private static void onRemoveAccountConfirmed(final AccountEntity account,
                                                 final Activity activity,
                                                 DialogInterface dialogInterface,
                                                 int i) {
        AccountManager.

                getInstance().

                deleteAccount(account, null);
        AccountManager.

                getInstance().

                showAccountSnackbar(activity, account);
    }

    /**
     * The cancel path of the logged-out dialog; it is also the only place that finishes after
     * switchAccount's 2085 branch.
     */
    private static void onSwitchDialogCancelled(final Activity activity, DialogInterface dialog) {
        finishNotificationActivity(activity);
    }

    /**
     * Opens the chat named by chat_id at the given feed sequence and, when present, focuses one
     * object inside it; the activity is finished whether the open succeeds or fails.
     */
    private static void openChat(final Activity activity, Map<String, String> result,
                                 long finalFeedSequence) {
        Log.d(TAG, "openChat: activity={}", activity);
        String chatId = result.get("chat_id");
        String todo_sequence = result.get("todo_sequence");
        String transaction_sequence = result.get("transaction_sequence");
        String signature_sequence = result.get("signature_sequence");
        long sequence = 0;
        String objectType = "";
        if (!TextUtils.isEmpty(todo_sequence)) { //show the todo
            sequence = Long.parseLong(todo_sequence);
            objectType = "todo";
        } else if (!TextUtils.isEmpty(transaction_sequence)) {  //show the transaction
            sequence = Long.parseLong(transaction_sequence);
            objectType = "transaction";
        } else if (!TextUtils.isEmpty(signature_sequence)) {   //show the signature
            sequence = Long.parseLong(signature_sequence);
            objectType = "signature";
        }
        Bundle param = new Bundle();
        param.putString("objectType", objectType);
        param.putLong("objectSequence", sequence);
        MepClientInternal.openChat(chatId, finalFeedSequence, param, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                finishNotificationActivity(activity);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Object-not-found only adds a warning log; every error still finishes just below.
                if (errorCode == MepError.MEPObjectNotFoundError.getCode()) {
                    Log.w(TAG, "openChat: show main window");
                }
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Finishes only an instance of this class. When a queued action runs on MainActivity,
     * OnBoardingActivity or the dashboard, these calls do nothing, so the host is never closed by
     * notification handling.
     */
    static void finishNotificationActivity(Activity activity) {
        Log.d(TAG, "finishNotificationActivity: activity={}", activity);
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }


    /**
     * Loads the meet by id and, depending on whether it can be accepted, opens or joins it or
     * starts the ring UI. It takes no activity, so toasts use the application context.
     */
    static void acceptToJoin(String meetId, String userId) {
        Log.i(TAG, "acceptToJoin: meetId={}", meetId);
        MeetManager.getInstance().queryMeetAndRetrieve(meetId, true, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                Log.d(TAG, "retrieveMeetBinder(), onCompleted");
                // A null meet and a query error both end with the Join_Failed toast; an ended meet
                // returns silently.
                if (userBinder == null) {
                    UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Join_Failed);
                    return;
                }
                if (userBinder.isMeetEnded()) {
                    return;
                }
                if (MepClientInternal.canAccept(userBinder)) {
                    MeetUtil.showBinderPicker(userBinder);
                    // A true result from openUserBinder ends the flow here; only otherwise are the
                    // meet flags set and the join by id started.
                    if (BinderOpener.openUserBinder(userBinder, ApplicationDelegate.getContext())) {
                        return;
                    }
                    MeetManager.getInstance().setMeetFlagsFrom(true, false);
                    MepClientInternal.joinMeetById(meetId, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                        }
                    });
                } else {
                    // When the meet cannot be accepted, the ring UI is started for this meet and
                    // the notification's userId.
                    RingCallManager.getInstance().startMeetRing(userBinder, userId, true);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errorCode, message);
                UiUtils.showShortToastRes(ApplicationDelegate.getContext(), R.string.Join_Failed);
            }
        });
    }

    /**
     * Opens the occurrence of a meet closest to a scheduled start time, falling back to
     * fetchAndShowBinder when the time is empty, unparsable or 0, or when the search finds nothing
     * or fails.
     */
    private static void openMeetNearTime(final String meetId, String timeString, Activity activity) {
        if (TextUtils.isEmpty(timeString)) {
            fetchAndShowBinder(meetId, activity);
            return;
        }
        long time = 0;
        try {
            time = Long.parseLong(timeString);
        } catch (Exception e) {
            fetchAndShowBinder(meetId, activity);
            return;
        }
        if (time == 0) {
            fetchAndShowBinder(meetId, activity);
            return;
        }
        final long fTime = time;
        // The window is time ± 3600 * 1000 * 24 = 86,400,000, which is 24 hours when the time is
        // in milliseconds. The product fits in an int, so it is widened before being subtracted
        // from the long.
        new UserMeetsInteractor().fetchPagesBetween(time - 3600 * 1000 * 24, time + 3600 * 1000 * 24, new ResultListener<Collection<UserBoard>>() {
            @Override
            public void onSuccess(Collection<UserBoard> data) {
                // get the closed meet by whether match the id and nearest time
                UserBinder closedMeet = null;
                long min = Long.MAX_VALUE;
                // Keeps the board with the same session key, a positive scheduled time and the
                // smallest distance. Example: time 1,000,000 with candidates at 1,300,000 and
                // 900,000 gives distances 300,000 and 100,000, so the second wins; on a tie the
                // strict < keeps the earlier one.
                for (UserBoard userBinder : data) {
                    if (!meetId.equals(userBinder.getMeetSessionKey())) {
                        continue;
                    }
                    long scheduledTime = userBinder.getScheduledStartTime();
                    if (scheduledTime <= 0) {
                        continue;
                    }
                    long distance = Math.abs(scheduledTime - fTime);
                    if (distance < min) {
                        min = distance;
                        // A board that is not already a UserBinder is rebuilt from its object and
                        // item ids, because openMeetFromCalendar needs a UserBinder.
                        closedMeet = userBinder instanceof UserBinder ? (UserBinder) userBinder : new UserBinder(userBinder.getObjectId(), userBinder.getItemId());
                    }
                }

                if (closedMeet == null) {
                    // No finish here; fetchAndShowBinder finishes the activity in both of its
                    // callbacks.
                    fetchAndShowBinder(meetId, activity);
                } else {
                    openMeetFromCalendar(closedMeet, activity);
                    finishNotificationActivity(activity);
                }
            }

            @Override
            public void onError2(int i, String s) {
                fetchAndShowBinder(meetId, activity);
            }
        });
    }

    /**
     * Handles the accept-to-join action, whose extras are named meetId and userId, unlike the
     * remote-notification keys. checkSwitchConditions must select an account before anything is
     * joined, and a cancel finishes.
     */
    private static void handleAcceptToJoin(final Activity activity, final Intent notificationIntent) {
        if (notificationIntent == null) {
            Log.w(TAG, "handleAcceptToJoin: empty intent!");
            return;
        }
        final String meetId = notificationIntent.getStringExtra("meetId");
        final String userId = notificationIntent.getStringExtra("userId");
        // onCreate already calls this for the same action, so on a queued or delayed path it runs
        // a second time here when the intent is actually handled.
        NotificationCleaner.getInstance().notifyBinderSelected(meetId);
        Log.d(TAG, "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}", meetId, userId, notificationIntent.getExtras());
        AccountEntity target = new AccountListInteractor().findFlow(userId);
        MepClientInternal.checkSwitchConditions(activity, target, new MepClientInternal.AccountSwitchListener() {
            @Override
            public void onAccountSelected(AccountEntity account) {
                if (MepClientInternal.isSessionIntent(notificationIntent)) {
                    if (MepClient.isLinked()) {
                        Log.d(TAG, "handleAcceptToJoin: current user is linked");
                        acceptToJoin(meetId, userId);
                    } else if (MepClientInternal.isCurrentSessionTimeout(notificationIntent)) {
                        Log.d(TAG, "handleAcceptToJoin: current user is session timeout");
                        showSessionExpiredDialog(activity, notificationIntent);
                    } else if (LinkUtils.isTabletFor(activity)) {
                        switchFromCurrentLoggedOutUser(activity, notificationIntent);
                    }
                    // Finishes after every session branch, including the one that only starts
                    // acceptToJoin's asynchronous query; that query does not need this activity.
                    finishNotificationActivity(activity);
                } else {
                    Log.d(TAG, "handleAcceptToJoin: meet from another account");
                    // For another account, joining waits for a successful switch; switchAccount
                    // finishes the activity on every outcome except code 2085.
                    switchAccount(activity, userId, notificationIntent, new ResultListener<Object>() {
                        @Override
                        public void onSuccess(Object o) {
                            acceptToJoin(meetId, userId);
                        }

                        @Override
                        public void onError2(int i, String s) {
                            Log.e(TAG, "switchAccount: errorCode={}, message={}", i, s);
                        }
                    });
                }
            }

            @Override
            public void onCancel() {
                finishNotificationActivity(activity);
            }
        });
    }

    /**
     * Copies the binder into a UserBinderVO, wraps it with Parceler and starts a stack activity
     * hosting MeetDetailsFragment; callers take care of finishing.
     */
    private static void openMeetFromCalendar(UserBinder binder, final Activity activity) {
        Bundle args = new Bundle();
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        args.putBoolean("arg_handler", true);
        args.putParcelable("arg_meet_from_calendar", Parcels.wrap(vo));
        UiUtils.startStackActivityWithFragmentName(activity, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The holder layout is all this activity shows while it waits to dispatch or finish.
        super.setContentView(R.layout.activity_notification_holder);
        final Intent intent = getIntent();
        Log.d(TAG, "onCreate: intent={}", intent);
        // The binder-selected notice is sent right away, before the intent is queued or delayed,
        // so it happens even if handling runs much later.
        if ("com.belrazo.action.ACCEPT_TO_JOIN_MEET".equals(intent.getAction())) {
            String meetId = intent.getStringExtra("meetId");
            NotificationCleaner.getInstance().notifyBinderSelected(meetId);
        }
        // Without a linked user, the intent is either queued for OnBoardingActivity behind the
        // splash screen, or handled after a one-second delay. In the queued case this activity
        // finishes at once; in the delayed case the handler finishes it.
        if (!MepClient.isLinked()) {
            Log.d(TAG, "onCreate: not logged in");
            if (DialogHelper.isOnBoardingAbsent(this)) {
                // The queued action keeps the original intent and replays it through handleIntent
                // with the matching activity as host, where finishNotificationActivity does
                // nothing.
                PendingActionQueue.getInstance().enqueue(new PendingAction(intent) {
                    @Override
                    public boolean shouldRun(Activity activity) {
                        Log.d(TAG, "match: activity={}", activity);
                        return activity instanceof OnBoardingActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, intent);
                    }
                });
                startActivity(SplashActivity.createIntent(this));
                finish();
            } else {
                // The posted lambda dispatches with this activity as host, so the handlers' finish
                // calls close it.
                handler.postDelayed(() -> handleIntentWhenLoggedOut(intent), 1000);
            }
            return;
        }

        // Checked only once a user is linked; the unlinked case has already returned above.
        boolean mainViewAbsent = DialogHelper.isMainViewAbsent(this);
        Log.d(TAG, "onCreate: mainViewAbsent={}", mainViewAbsent);
        // Without a main window, the intent is queued until MainActivity or the dashboard's class
        // (ClientProjectActivity for a freemium org) appears, and splash is started to reach it.
        if (mainViewAbsent) {
            PendingActionQueue.getInstance().enqueue(new PendingAction(intent) {
                @Override
                public boolean shouldRun(Activity activity) {
                    Log.d(TAG, "match: activity={}", activity);
                    return activity instanceof MainActivity
                            || Navigator.resolveActivityClass(DashboardActivity.class).isInstance(activity);
                }

                @Override
                public void run(Activity activity) {
                    Log.d(TAG, "run: activity={}", activity);
                    handleIntent(activity, intent);
                }
            });
            startActivity(SplashActivity.createIntent(this));
            finish();
        } else {
            // With a main window present, the intent is handled here after one second rather than
            // queued, and this activity is what gets finished.
            handler.postDelayed(() -> handleIntentWhenMainAbsent(intent), 1000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Shows AccountManager's logged-out dialog with four callbacks, in order: re-send the intent
     * via pre-login, log out and sign in, remove the account, and cancel, which finishes.
     */
    private static void showLoggedOutDialog(Activity activity, AccountEntity account, Intent intent) {
        AccountManager.getInstance().showAccountLoggedOutDialog(activity, account,
                (dialog, which) -> onSwitchAccountConfirmed(intent, account, dialog, which),
                (dialog, which) -> onLogoutAndSignInConfirmed(account, activity, dialog, which),
                (dialog, which) -> onRemoveAccountConfirmed(account, activity, dialog, which),
                dialog -> onSwitchDialogCancelled(activity, dialog));
    }

    /**
     * Runs the posted unlinked-user dispatch with this activity as host.
     */
    private void handleIntentWhenLoggedOut(Intent intent) {
        handleIntent(this, intent);
    }

    /**
     * Runs the same dispatch as handleIntentWhenLoggedOut, posted from the linked branch of
     * onCreate when a main window is present.
     */
    private void handleIntentWhenMainAbsent(Intent intent) {
        handleIntent(this, intent);
    }
}
