/*
 * Static entry points behind the client: push-token registration, login and account linking,
 * session-timeout checks and session-expired dialogs, meet joining, chat and live-chat opening,
 * invite and create menus, and main-window navigation. Shared state sits in static fields:
 * listeners set by the host, the meet manager, a main-thread handler and three local broadcast
 * receivers installed by registerListeners. Login and link calls prepare the session and may first
 * query the current account's status through the callback classes in this package, which delete a
 * logged-out account and then call back into doLogin, doLinkWithEmail or doLinkWithPhoneNumber.
 * Server error codes are folded into client codes by mapErrorCode.
 */
package app.res;

import app.actions.ActionLink;
import app.branding.OrgBranding;
import app.call.info.CallParticipants;
import calendar.recurrence.RecurrenceExpander;
import calendar.recurrence.RepeatRuleProvider;
import app.chat.MeetJoinHandler;
import app.chat.live.MepClientDelegate;
import app.chatconfig.ChatConfig;
import app.util4.AppManager;
import app.util4.ItemLookup;
import app.util4.SharedPrefsUtil;
import app.util4.SnackbarUtils;
import app.util6.ContactRequest;
import app.core.ErrorMapper;
import app.core.TermsManager;
import app.core.UserLookup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.helper.BizConnectionHelper;
import app.meet3.AccountListInteractor;
import app.meet3.MxTag;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.FileApi;
import app.meet3.ResultListener;
import app.invite2.InviteFragment;
import app.invite.InviteReceiver;
import app.config.DomainConfig;
import app.kit.ApplicationDelegate;
import app.kit.IntentActions;
import app.link.LinkUtils;
import app.link.PendingTask;
import app.meet.api.MeetSessionBase;
import app.meet.config.AbstractMeetListener;
import app.meet.config.MeetConfig;
import app.meet.config.MeetFeatureConfig;
import meet.ui.FloatingMeetManager;
import app.meet.impl.MeetJoiner;
import app.meet.impl.MeetSessionInfo;
import app.meet.ui.MeetDetailsFragment;
import app.meeting.join.JoinMeetingData;
import app.model.AccountEntity;
import app.core.UserItem;
import app.model.Binder;
import app.model.Folder;
import app.model.OrgConfig;
import app.model.OrgInfo;
import app.model.UserBinder;
import app.modules.FeatureModuleManager;
import app.modules.api.FeatureModule;
import app.modules.spi.FeatureModuleProvider;
import org.parceler.Parcels;
import app.sdk.BinderSdkApi;
import app.session.SessionManager;
import app.activity.ActivityStack;
import app.sync.MeetFeatures;
import app.util5.AppHelper;
import app.util5.LoginNavigator;
import app.util5.QuickLinksUtil;
import app.util5.SsoOptionsUtil;
import app.ui.listener.Callback;
import app.ui.listener.ResultCallback;
import api.json.JsonResponse;
import plan.limit.PlanCodeUtilsKt;
import session.ServiceLocator;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.common.ProgressDialogManager;
import com.belrazo.binder.ui.flowlibrary.FlowLibraryActivity;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.provision.SendInvitationActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class MepClientInternal {
    private static final String TAG = "MEPClientInternal";

    /**
     * Session timeout in seconds, used only when neither org setting gives one;
     * readSessionExpiredTimeout multiplies it by 1000, and zero means unset.
     */
    public static long localSessionTimeout;

    private static MeetSessionBase meetManager;
    /**
     * Host-supplied listeners held statically; each setter replaces the previous listener, and
     * null clears it.
     */
    private static ChatActionListener chatActionListener;
    private static DeepLinkListener deepLinkListener;
    private static SessionListener sessionListener;
    private static ErrorCodeListener errorListener;

    /**
     * Bound to the main looper, so posts from any thread run on the UI thread; MeetSwitchCallback
     * uses it to deliver the account selection.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stamps the last active time with the current clock each time ACTION_UPDATE_LAST_ACTIVE_TIME
     * is broadcast locally; registerBroadcastReceivers installs it.
     */
    private static BroadcastReceiver activeTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentActions.ACTION_UPDATE_LAST_ACTIVE_TIME.equals(action)) {
                saveLastActiveTime(System.currentTimeMillis());
            }
        }
    };

    /**
     * Opens a folder of a conversation in response to a local ACTION_OPEN_FOLDER broadcast. The
     * two extras are Parceler-wrapped view objects; each is unwrapped and converted to its model,
     * and a missing one is passed on as null.
     */
    private static BroadcastReceiver chatOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IntentActions.ACTION_OPEN_FOLDER.equals(action)) {
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(intent.getParcelableExtra("UserBinderVO"));
                BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(intent.getParcelableExtra("BinderFolderVO"));
                Intent startIntent = OpenChat.ChatActivity.getFolderStartIntent(context,
                        userBinderVO != null ? userBinderVO.toUserBinder() : null,
                        binderFolderVO != null ? binderFolderVO.toBinderFolder() : null);
                // Sets the remove_conversation_fragment flag for the chat screen to read when it
                // starts.
                startIntent.putExtra("remove_conversation_fragment", true);
                context.startActivity(startIntent);
            }
        }
    };

    /**
     * Registers a push token with no transaction channel and no completion callback, so failures
     * reach only the log.
     */
    public static void registerPushToken(String accountId, String token, String channelId, String clickAction) {
        registerNotification(accountId, token, channelId, null, clickAction, null);
    }

    /**
     * Sends the token together with a JSON options string built from the channel ids and the click
     * action. With site names on, an empty accountId logs every stored account in again with the
     * token, and a given accountId updates only that account; in both cases resultCallback hears
     * success as soon as the requests are issued, not when they finish. A device-level register
     * follows when accountId is empty and no stored accounts were found, and only that register
     * reports the server's actual result.
     */
    public static void registerNotification(String accountId, String token, String notificationChannelId, String transactionChannelId, String clickAction, ResultCallback<Void> resultCallback) {
        // Null when the client has no application yet; buildFcmNotificationInfo also adds the same
        // package name to the options.
        String packageName = MepClient.application == null ? null : MepClient.application.getPackageName();
        String extra = buildFcmNotificationInfo(MepClient.application, notificationChannelId, transactionChannelId, clickAction);
        Log.i(TAG, "registerNotification: extra={}", extra);

        // Set only when site names are on and at least one stored account was updated; it prevents
        // the device-level register below.
        boolean hasMultiAccts = false;
        if (AndroidUtils.isSiteNameEnabled(MepClient.application)) {
            if (TextUtils.isEmpty(accountId)) {
                Log.d(TAG, "registerNotification: update all accounts");
                List<AccountEntity> flows = new AccountListInteractor().listFlows();
                hasMultiAccts = flows.size() > 0;
                for (AccountEntity flow : flows) {
                    // This listener only logs, so a failure for one account does not stop the loop
                    // or reach resultCallback.
                    ServiceLocator.getInstance().login(flow.getUserId(), token, null, extra, packageName,
                            new BinderSdkApi.ErrorListener() {

                                @Override
                                public void onError(JsonResponse response, String errDesc) {
                                    Log.d(TAG, "updateDTWithAccount: response={}", response);
                                }
                            });
                }
                if (hasMultiAccts && resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            } else {
                Log.d(TAG, "registerNotification: accountId={}", accountId);
                ServiceLocator.getInstance().login(accountId, token, null, extra, packageName,
                        new BinderSdkApi.ErrorListener() {

                            @Override
                            public void onError(JsonResponse response, String errDesc) {
                                Log.d(TAG, "updateDTWithAccount: response={}", response);
                            }
                        });
                if (resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            }
        }
        Log.d(TAG, "registerNotification: hasMultiAccts={}", hasMultiAccts);
        // Reached with site names off as well: an empty accountId always ends in register, while a
        // non-empty one with site names off sends nothing and gets no callback.
        if (!hasMultiAccts && TextUtils.isEmpty(accountId)) {
            ServiceLocator.getInstance().register(token, null, extra, packageName,
                    new BinderSdkApi.ErrorListener() {

                        @Override
                        public void onError(JsonResponse response, String errDesc) {
                            // The listener receives every response, including a successful one, so
                            // the status is checked here. A failure is mapped twice, first by
                            // ErrorMapper and then by mapErrorCode.
                            if (response.getStatus() == JsonResponse.ResponseStatus.SUCCESS) {
                                if (resultCallback != null) {
                                    resultCallback.onSuccess(null);
                                }
                            } else if (resultCallback != null) {
                                int errorCode = mapErrorCode(ErrorMapper.toErrorCode(response.getErrorCode()));
                                resultCallback.onError(errorCode, response.getErrorDescription());
                            }
                        }
                    });
        }
    }

    /**
     * Builds the options JSON sent with the token. Example: package com.example.app, click action
     * OPEN, notification channel chat and no transaction channel give
     * {"restricted_package_name":"com.example.app","notification":{"click_action":"OPEN","android_channel_id":"chat"}}.
     * Empty ids and a null context leave their keys out, and a null click action drops its key
     * too, because org.json's put removes the mapping for a null value.
     */
    static String buildFcmNotificationInfo(Context context, String notificationChannelId,
                                                   String transactionChannelId, String clickAction) {
        Log.i(TAG, "createFcmNotificationInfo: notificationChannelId={}, transactionChannelId={}, clickAction={}", notificationChannelId, transactionChannelId, clickAction);
        String packageName = context == null ? null : context.getPackageName();
        JSONObject options = new JSONObject();
        try {
            if (!TextUtils.isEmpty(packageName)) {
                options.put("restricted_package_name", packageName);
            }
            JSONObject notification = new JSONObject();
            notification.put("click_action", clickAction);
            if (!TextUtils.isEmpty(notificationChannelId)) {
                notification.put("android_channel_id", notificationChannelId);
            }
            if (!TextUtils.isEmpty(transactionChannelId)) {
                notification.put("android_transaction_channel_id", transactionChannelId);
            }
            options.put("notification", notification);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return options.toString();
    }

    /**
     * With site names on, the time is stored for the signed-in user through AccountManager;
     * otherwise it goes to shared preferences under last_active_timestamp, the key that
     * readLastActiveTimestamp reads.
     */
    public static void saveLastActiveTime(long lastActiveTime) {
        if (AndroidUtils.isSiteNameEnabled(MepClient.application)) {
            AccountManager.setLastActiveTimestamp(SessionManager.getInstance().getUserId(), lastActiveTime);
        } else {
            SharedPrefsUtil.putValue(MepClient.application, "last_active_timestamp", lastActiveTime);
        }
    }

    /**
     * Returns 0 when no time has been stored. It reads only the shared-preference value, not the
     * per-user value written when site names are on.
     */
    static long readLastActiveTimestamp() {
        return (Long) SharedPrefsUtil.getValue(MepClient.application, "last_active_timestamp", 0L);
    }

    /**
     * Turns the stored quick links into actor styles for one chat, using each link's icon as the
     * style name and its name as the label. A null or empty link list gives an empty result, never
     * null.
     */
    public static ArrayList<ChatConfig.ChatActorStyle> getQuickLinksData(final String chatId) {
        Log.d(TAG, "getQuickLinksData: chatId={}", chatId);
        ArrayList<ChatConfig.ChatActorStyle> chatActorStyles = new ArrayList<>();
        List<ActionLink> links = QuickLinksUtil.loadQuickLinks(2);
        if (links != null && !links.isEmpty()) {
            for (final ActionLink link : links) {
                ChatConfig.ChatActorStyle chatActorStyle = new ChatConfig.ChatActorStyle();
                chatActorStyle.setName(link.getIcon());
                chatActorStyle.setLabel(link.getName());
                // The listener and the view tags are read at click time, so a ChatActionListener
                // set after the styles were built still gets the click; with none set, the click
                // does nothing.
                chatActorStyle.setClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getChatActionListener() != null) {
                            Folder binderFolder = (Folder) v.getTag(IdRes.tag_binder_folder);
                            Fragment fragment = (Fragment) v.getTag(IdRes.tag_fragment);
                            getChatActionListener().onChatAction(chatId, binderFolder, link, fragment);
                        }
                    }
                });
                chatActorStyles.add(chatActorStyle);
            }
        }
        return chatActorStyles;
    }

    public static ChatActionListener getChatActionListener() {
        return chatActionListener;
    }

    public static void setChatActionListener(ChatActionListener chatActionListener) {
        MepClientInternal.chatActionListener = chatActionListener;
    }

    /**
     * True only when a message manager exists and it allows the camera; no manager counts as
     * inactive.
     */
    public static boolean isMeetActive() {
        MeetFeatures certHelper = app.sync.SessionManager.getInstance().getMessageManager();
        return certHelper != null && certHelper.canUseCamera();
    }

    public static void setSessionListener(SessionListener sessionListener) {
        MepClientInternal.sessionListener = sessionListener;
    }

    public static ErrorCodeListener getErrorListener() {
        return errorListener;
    }

    public static void setErrorListener(ErrorCodeListener errorListener) {
        MepClientInternal.errorListener = errorListener;
    }

    /**
     * True when the intent names a user and that user is the last one to log in; an intent without
     * a user id never matches.
     */
    public static boolean isSessionIntent(Intent intent) {
        String uid = getUserIdFromIntent(intent);
        return !TextUtils.isEmpty(uid) && TextUtils.equals(uid, ApplicationDelegate.getLastLoginUserId());
    }

    /**
     * Reads user_id first and falls back to userId when that is empty; returns null for a null
     * intent or when neither extra is set.
     */
    public static String getUserIdFromIntent(Intent intent) {
        String uid = null;
        if (intent != null) {
            uid = intent.getStringExtra("user_id");
            if (TextUtils.isEmpty(uid)) {
                uid = intent.getStringExtra("userId");
            }
        }
        return uid;
    }

    /**
     * Only intents for the current session can report a timeout. With site names on, the account
     * is looked up from the intent and its domain's timeout flag is read, so an intent whose
     * account cannot be resolved reports false. Otherwise the flag for the signed-in user id is
     * used.
     */
    public static boolean isCurrentSessionTimeout(Intent intent) {
        if (!isSessionIntent(intent)) {
            return false;
        }
        boolean timeout = false;
        if (AndroidUtils.isSiteNameEnabled(MepClient.application)) {
            AccountEntity account = getAccountFromIntent(intent);
            if (account != null) {
                timeout = AccountManager.isSessionTimedOut(account.getDomain());
            }
        } else {
            timeout = AccountManager.isSessionTimedOut(SessionManager.getInstance().getUserId());
        }
        Log.d(TAG, "isCurrentSessionTimeout: timeout={}", timeout);
        return timeout;
    }

    /**
     * Resolves the stored account for the intent's user only when LinkUtils.isTabletFor is true
     * for the application; otherwise it returns null, and isCurrentSessionTimeout then reports no
     * timeout.
     */
    public static AccountEntity getAccountFromIntent(Intent intent) {
        if (LinkUtils.isTabletFor(MepClient.application)) {
            return new AccountListInteractor().getFlow(getUserIdFromIntent(intent));
        } else {
            return null;
        }
    }

    /**
     * Translates meet join error codes into client errors: 11 becomes the meet-ended error, 12 the
     * incorrect-password error, 7 the not-found error, and 3 and 6 the permission error with the
     * server's message kept. Any other code passes through unchanged; for example, 5 arrives as 5
     * with its message. Nothing is reported when resultCallback is null.
     */
    static void handleJoinMeetFailed(int errorCode, String errorMsg, ResultCallback<Void> resultCallback) {
        Log.d(TAG, "handleJoinMeetFailed: ");
        if (errorCode == 11) {
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPMeetEndedError.getCode(), MepError.MEPMeetEndedError.getMessage());
            }
        } else if (errorCode == 6) {
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPPermissionError.getCode(), errorMsg);
            }
        } else if (errorCode == 12) {
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPIncorrectMeetPasswordError.getCode(), MepError.MEPIncorrectMeetPasswordError.getMessage());
            }
        } else if (errorCode == 7) {
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPObjectNotFoundError.getCode(), MepError.MEPObjectNotFoundError.getMessage());
            }
        } else if (errorCode == 3) {
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPPermissionError.getCode(), errorMsg);
            }
        } else if (resultCallback != null) {
            resultCallback.onError(errorCode, errorMsg);
        }
    }

    /**
     * messages must not be null, and its info must be a MeetSessionInfo for the cast to work. A
     * legacy session opens the audio-call screen with the meet item's user as the peer; any other
     * session, or no info, opens the live meet screen. Success is reported after the navigation
     * has started.
     */
    static void handleJoinMeetSuccess(CallParticipants messages, ResultCallback<Void> resultCallback) {
        Log.d(TAG, "handleJoinMeetSuccess: ");
        MeetSessionInfo meetSessionInfo = (MeetSessionInfo) messages.getInfo();
        if (meetSessionInfo != null && meetSessionInfo.isLegacy()) {
            Bundle args = new Bundle();
            args.putParcelable("call_peer_user", new UserItem(meetSessionInfo.getMeet().getItem()));
            Navigator.navigateToAudioCall(MepClient.application, meetSessionInfo, args);
        } else {
            Navigator.navigateToLiveMeet(MepClient.application, null);
        }
        if (resultCallback != null) {
            resultCallback.onSuccess(null);
        }
    }

    public static void initSession() {
        MepClient.prepareSession();
    }

    /**
     * Installs app-wide hooks: the three local broadcast receivers, a token handler that opens
     * meet details, the two helpers on ApplicationDelegate and the meet event alerts. Each handler
     * and helper replaces any earlier one.
     */
    public static void registerListeners() {
        registerBroadcastReceivers();
        ApplicationDelegate.getInstance().setTokenHandler(new Navigator.LaunchCallback() {

            @Override
            public void onLaunch(Context context, Bundle args) {
                // The meet details screen is started for a result, which needs an Activity; other
                // contexts are ignored.
                if (context instanceof Activity) {
                    String fragmentName = MeetDetailsFragment.class.getName();
                    UiUtils.startStackActivityForResultWithName((Activity) context, 133, Navigator.getActivityClass(8), fragmentName, args, "MeetDetails");
                }
            }
        });
        ApplicationDelegate.getInstance().setCertHelper(new RecurrenceExpander());
        ApplicationDelegate.getInstance().setServerHelper(new RepeatRuleProvider());
        showSessionTimerAlerts();
    }

    /**
     * Registers through LocalBroadcastManager, so only broadcasts sent through it within this app
     * reach these receivers; nothing here unregisters them.
     */
    private static void registerBroadcastReceivers() {
        InviteReceiver inviteReceiver = new InviteReceiver();
        IntentFilter inviteFilter = new IntentFilter();
        inviteFilter.addAction(IntentActions.ACTION_INVITE_PEOPLE);
        LocalBroadcastManager.getInstance(MepClient.application).registerReceiver(inviteReceiver, inviteFilter);
        IntentFilter filter = new IntentFilter();
        filter.addAction(IntentActions.ACTION_UPDATE_LAST_ACTIVE_TIME);
        LocalBroadcastManager.getInstance(MepClient.application).registerReceiver(activeTimeReceiver, filter);
        IntentFilter openFeedFilter = new IntentFilter();
        openFeedFilter.addAction(IntentActions.ACTION_OPEN_FOLDER);
        LocalBroadcastManager.getInstance(MepClient.application).registerReceiver(chatOpenReceiver, openFeedFilter);
    }

    /**
     * Each login variant fills exactly one credential slot of loginOrRefresh and leaves the rest
     * null; doLogin then picks its request by whichever slot is non-empty.
     */
    public static void loginWithGoogleJWT(String ticket, ResultListener<Void> resultListener) {
        loginOrRefresh(null, null, null, null, ticket, null, null, resultListener);
    }

    public static void loginWithOrgInvitationToken(String invitationToken, ResultListener<Void> resultListener) {
        loginOrRefresh(null, null, null, null, null, null, invitationToken, resultListener);
    }

    public static void loginWithToken(String token, ResultListener<Void> resultListener) {
        loginOrRefresh(null, null, null, token, null, null, null, resultListener);
    }

    public static void loginWithAppleJWT(String credential, ResultListener<Void> resultListener) {
        loginOrRefresh(null, null, null, null, null, credential, null, resultListener);
    }

    /**
     * The third argument travels as tpToken; a non-empty tpToken makes doLogin send the user name
     * and password with it.
     */
    public static void loginWithVerificationCode(String userName, String password, String tpToken, ResultListener<Void> resultListener) {
        loginOrRefresh(userName, password, tpToken, null, null, null, null, resultListener);
    }

    /**
     * When accounts exist, the current user's account status is queried first so that a logged-out
     * local account can be deleted before the login. AccountLoginCallback stores these arguments
     * in the same positions and passes them back to doLogin. Without accounts, the login starts at
     * once.
     */
    private static void loginOrRefresh(String userName, String password, String tpToken, String token,
                                       String ticket, String credential, String invitationToken, ResultListener<Void> resultListener) {
        MepClient.prepareSession();
        if (LinkUtils.hasAccounts()) {
            String userId = SessionManager.getInstance().getUserId();
            AccountManager.getInstance().queryAccountStatusByDomain(userId,
                    new AccountLoginCallback(userName, password, tpToken, token, ticket, credential,
                            invitationToken, resultListener));
        } else {
            doLogin(userName, password, tpToken, token, ticket, credential, invitationToken, resultListener);
        }
    }

    /**
     * Sends one login request, chosen by the first non-empty value in this order: tpToken, token,
     * ticket, credential, invitationToken. If all are empty, no request is made and resultListener
     * is never called. Each termsLoader call receives the shared listener below.
     */
    static void doLogin(String userName, String password, String tpToken, String token,
                                String ticket, String credential, String invitationToken, ResultListener<Void> resultListener) {
        final FileApi termsLoader = TermsManager.getInstance().getTermsLoader();

        // On success, the session is recorded before the caller hears of it: branding is reset,
        // the user id, key and secret are saved, the last active time is stamped and the user's
        // timeout flag is cleared.
        ResultListener<Void> listener = new ResultListener<Void>() {

            @Override
            public void onSuccess(Void entity) {
                OrgBranding.getInstance().reset();
                Log.i(TAG, "doLogin() success");
                LastUserStore.saveDomains(ApplicationDelegate.getContext(),
                        SessionManager.getInstance().getUserId(),
                        SessionManager.getInstance().getAccountKey(),
                        SessionManager.getInstance().getAccountSecret());
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                //reset session timeout flag for current account
                AccountManager.removeSessionTimeout(SessionManager.getInstance().getUserId());
                // With a profile title, the org config is subscribed before success is reported. A
                // subscription error is logged but still reported as success, so the login never
                // fails at this step, and the config is released in both branches.
                if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getTitle())) {
                    final OrgConfig orgConfig = new OrgConfig(ServiceLocator.getInstance(), MyProfileInteractorImpl.getInstance().getTitle());
                    orgConfig.addListener(new OrgConfig.OrgListener() {

                        @Override
                        public void onSubscribed() {
                            orgConfig.release();
                            if (resultListener != null) {
                                resultListener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Log.e(TAG, "subscribe: errorCode={}, message={}", errorCode, errorMsg);
                            orgConfig.release();
                            if (resultListener != null) {
                                resultListener.onSuccess(null);
                            }
                        }

                        @Override
                        public void onGroupUpdated() {

                        }
                    });
                } else if (resultListener != null) {
                    resultListener.onSuccess(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "doLogin() onError, errorCode={}, message={}", errorCode, errorMsg);
                if (resultListener != null) {
                    resultListener.onError(errorCode, errorMsg);
                }
            }
        };
        if (!TextUtils.isEmpty(tpToken)) {
            termsLoader.restoreVersion(userName, password, tpToken, listener);
        } else if (!TextUtils.isEmpty(token)) {
            termsLoader.restoreFile(token, listener);
        } else if (!TextUtils.isEmpty(ticket)) {
            termsLoader.removeSession(ticket, listener);
        } else if (!TextUtils.isEmpty(credential)) {
            termsLoader.deleteFile(credential, listener);
        } else if (!TextUtils.isEmpty(invitationToken)) {
            termsLoader.leaveShare(invitationToken, listener);
        }
    }

    /**
     * Creates a default-importance channel with no description on Android 8.0 and later; on older
     * versions the call does nothing.
     */
    public static void createNotificationChannel(Context context, String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "createNotificationChannel: channelId={}, name={}", id, name);
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(null);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static boolean isMeetEnabled() {
        return app.sync.SessionManager.getInstance().getMessageManager().isMeetEnabled();
    }

    /**
     * These getters return the shared static observables themselves, so a value set through one
     * holder is seen by every binding.
     */
    public static androidx.databinding.ObservableField<Boolean> getTimerWarningFlag() {
        return MeetFeatureConfig.userPresenceFlag;
    }

    public static androidx.databinding.ObservableField<Boolean> getSessionTimerFlag() {
        return ClientFlags.sessionTimer;
    }

    /** Whether chats opened as projects may forward messages; on unless turned off. */
    public static androidx.databinding.ObservableField<Boolean> getFlagObservable() {
        return ClientFlags.forwardMessage;
    }

    /**
     * Installs meet event alerts on MeetConfig; only duration, seek and participant events show
     * dialogs, and the other events are ignored.
     */
    private static void showSessionTimerAlerts() {
        MeetConfig.setEventCallback(new AbstractMeetListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onDuration(long timeInMillis) {
                // Whole hours by integer division: 5,400,000 ms gives 1, so the alert rounds down.
                long hours = timeInMillis / (60 * 60 * 1000);
                MXAlertDialog.showMessage(ApplicationDelegate.getContext(), ApplicationDelegate.getFormattedString(StringRes.duration_alert_format, hours), null);
            }

            // Shows a titled alert made of the progress prefix and the two counts, with a dismiss
            // button and no action.
            @Override
            public void onSeek(long current, long total) {
                String title = ApplicationDelegate.getStringResource(StringRes.alert_title);
                String message = String.format("%s (%d/%d)", ApplicationDelegate.getStringResource(StringRes.alert_progress_prefix), total, current);
                MXAlertDialog.showTitledAlert(ApplicationDelegate.getContext(), title, message, StringRes.button_dismiss, null);
            }

            @Override
            public void onRangeUpdate(String range, long current, long total) {
            }

            @Override
            public void onTimeout(long currentPauseTime) {
            }

            @Override
            public void onParticipantChanged(String timeStr, long participants) {
                // The participant count fills the formatted message; the alert has no title.
                String message = ApplicationDelegate.getFormattedString(StringRes.alert_message_format, participants);
                MXAlertDialog.showTitledAlert(ApplicationDelegate.getContext(), null, message, StringRes.button_dismiss, null);
            }

            @Override
            public void onJoin(String name, long participants) {
            }

            @Override
            public void onLeave(String name, long participants) {
            }

            @Override
            public void onEnd() {
            }
        });
    }

    /**
     * Builds a non-cancelable dialog titled with the account's org name, but does not show it;
     * returns null when the activity or account is null. Since back presses and outside taps
     * cannot close it, only the two buttons end it, and dismissListener fires whenever it is
     * dismissed.
     */
    public static androidx.appcompat.app.AlertDialog createSessionExpiredDialog(final Activity activity, final AccountEntity account, final OrgInfo orgInfo, final PendingTask task, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnDismissListener dismissListener) {
        Log.d("MEPClientInternal", "showSessionExpiredDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w("MEPClientInternal", "showSessionExpiredDialog: invalid context!");
            return null;
        } else if (account == null) {
            Log.w("MEPClientInternal", "showSessionExpiredDialog: invalid account!");
            return null;
        } else {
            final String brandName = account.getOrgName();
            final String domain = account.getDomain();
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            Log.d("MEPClientInternal", "showSessionExpiredDialog: brandName={}, domain={}", brandName, domain);
            builder.setTitle(ApplicationDelegate.getFormattedString(StringRes.session_expired_title_format, brandName)).setMessage(StringRes.session_expired_message).setPositiveButton(StringRes.button_log_in, (dialog, clickId)
                    -> onSessionExpiredPositive(activity, domain, orgInfo, task, clickListener, dialog, clickId)).setNegativeButton(StringRes.button_dismiss,
                    (dialog, clickId) -> onSessionExpiredNegative(account, activity, clickListener, dialog, clickId)).setCancelable(false);
            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setOwnerActivity(activity);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }
    }

    /**
     * Dismisses the dialog before launching login for the account's domain with the pending task,
     * then tells clickListener.
     */
    private static void onSessionExpiredPositive(Activity activity, String domain, OrgInfo orgInfo, PendingTask task, DialogInterface.OnClickListener clickListener, DialogInterface dialog, int clickId) {
        Log.d("MEPClientInternal", "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        LoginNavigator.launchWithTask(activity, domain, orgInfo, task, true);
        if (clickListener != null) {
            clickListener.onClick(dialog, clickId);
        }
    }

    /**
     * Shows the account snackbar and tells clickListener before dismissing, so the listener runs
     * while the dialog is still showing.
     */
    private static void onSessionExpiredNegative(AccountEntity account, Activity activity, DialogInterface.OnClickListener clickListener, DialogInterface dialog, int clickId) {
        Log.d("MEPClientInternal", "showSessionExpiredDialog: click negative button");
        if (account != null) {
            AccountManager.getInstance().showAccountSnackbar(activity, account);
        }
        if (clickListener != null) {
            clickListener.onClick(dialog, clickId);
        }
        dialog.dismiss();
    }

    /**
     * Shows the session-expired prompt at once through MXAlertDialog. account must not be null,
     * because its org name and domain are read. Both buttons end by calling dismissListener with a
     * null dialog, so listeners must not use that argument.
     */
    public static void showSessionExpiredActivityDialog(final Activity activity, final AccountEntity account, final OrgInfo orgInfo, final PendingTask task, final DialogInterface.OnDismissListener dismissListener) {
        Log.d("MEPClientInternal", "showSessionExpiredActivityDialog: activity={}, a={}", activity, account);
        if (activity == null) {
            Log.w("MEPClientInternal", "showSessionExpiredActivityDialog: invalid context!");
        } else {
            MXAlertDialog.showTwoButtonDialog(activity, ApplicationDelegate.getFormattedString(StringRes.session_expired_title_format, account.getOrgName()), ApplicationDelegate.getStringResource(StringRes.session_expired_message), StringRes.button_log_in, StringRes.button_dismiss, new MXAlertDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    LoginNavigator.launchWithTask(activity, account.getDomain(), orgInfo, task, true);
                    if (dismissListener != null) {
                        dismissListener.onDismiss(null);
                    }

                }

                @Override
                public void onDone() {
                    AccountManager.getInstance().showAccountSnackbar(activity, account);
                    if (dismissListener != null) {
                        dismissListener.onDismiss(null);
                    }

                }
            });
        }
    }

    /**
     * A generic variant with a fixed title and no account; like createSessionExpiredDialog, it
     * returns a dialog that is not yet shown and cannot be cancelled, or null for a null activity.
     */
    public static androidx.appcompat.app.AlertDialog showSessionExpiredDialog(final Activity activity, final Intent intent, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnDismissListener dismissListener) {
        Log.d("MEPClientInternal", "showSessionExpiredDialog: activity={}", activity);
        if (activity == null) {
            Log.w("MEPClientInternal", "showSessionExpiredDialog: invalid context!");
            return null;
        } else {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            builder.setTitle(StringRes.session_expired_title).setMessage(StringRes.session_expired_message).setPositiveButton(StringRes.button_log_in, (dialog, clickId)
                    -> notifyPositiveClick(clickListener, dialog, clickId)).setNegativeButton(StringRes.button_dismiss,
                    (dialog, clickId) -> dismissAndNotify(clickListener, dialog, clickId)).setCancelable(false);
            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.setOwnerActivity(activity);
            dialog.setOnDismissListener(dismissListener);
            return dialog;
        }
    }

    /**
     * Only forwards the click; the dialog is not dismissed here.
     */
    private static void notifyPositiveClick(DialogInterface.OnClickListener clickListener, DialogInterface dialog, int clickId) {
        Log.d("MEPClientInternal", "showSessionExpiredDialog: click positive button");
        if (clickListener != null) {
            clickListener.onClick(dialog, clickId);
        }
    }

    /**
     * Dismisses first, then forwards the click.
     */
    private static void dismissAndNotify(DialogInterface.OnClickListener clickListener, DialogInterface dialog, int clickId) {
        dialog.dismiss();
        if (clickListener != null) {
            clickListener.onClick(dialog, clickId);
        }
    }

    /**
     * Offers three choices for a logged-out account. Each one deletes the stored account without
     * waiting for the result. It then relaunches login for the same domain with the email and
     * pending task, opens a plain login for the domain, or shows the account snackbar.
     */
    public static void showSessionExpiredOptions(Activity activity, AccountEntity account, OrgInfo orgInfo, PendingTask task, DialogInterface.OnDismissListener dismissListener) {
        AccountManager.getInstance()
                .showAccountLoggedOutDialog(activity, account, (dialog, which) -> onReLoginClick(account, activity, orgInfo, task, dialog, which),
                        (dialog, which) -> onLaunchLoginClick(account, activity, dialog, which),
                        (dialog, which) -> onSwitchAccountClick(account, activity, dialog, which), dismissListener);
    }

    private static void onReLoginClick(AccountEntity account, Activity activity, OrgInfo orgInfo, PendingTask task, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount(account, null);
        LoginNavigator.launchWithAccount(activity, account.getDomain(), orgInfo, account.getEmail(), null, task, true);
    }

    private static void onLaunchLoginClick(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount(account, null);
        LoginNavigator.launchWithTask(activity, account.getDomain(), null, null, false);
    }

    private static void onSwitchAccountClick(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount(account, null);
        AccountManager.getInstance().showAccountSnackbar(activity, account);
    }

    /**
     * Links by email unless the client is already linked. When linked, a different stored email
     * first causes a local unlink, clears the stored user and calls this method again, which then
     * takes the not-linked path; the same email, or no stored email, reports success with no
     * request. When not linked, the account status is checked first if LinkUtils.isTabletFor
     * holds; otherwise the link runs directly.
     */
    public static void linkWithEmail(String email, String password, String tpToken, String token, boolean initialPrivate, String ticket, String credential, ResultCallback<Void> resultCallback) {
        Log.i(TAG, "linkWithEmail() called");
        MepClient.prepareSession();
        String lastEmail = LastUserStore.getLastEmail(ApplicationDelegate.getContext());
        boolean accountChanged = !TextUtils.isEmpty(lastEmail) && !TextUtils.equals(lastEmail, email);
        if (MepClient.isLinked()) {
            if (accountChanged) {
                MepClient.localUnlink(new ResultCallback<Void>() {

                    @Override
                    public void onSuccess(Void aVoid) {
                        LastUserStore.clearLastUser(ApplicationDelegate.getContext());
                        linkWithEmail(email, password, tpToken, token, initialPrivate, ticket, credential, resultCallback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (resultCallback != null) {
                            resultCallback.onError(errorCode, errorMessage);
                        }
                    }
                });
            } else if (resultCallback != null) {
                resultCallback.onSuccess(null);
            }
        } else if (LinkUtils.isTabletFor(ApplicationDelegate.getContext())) {
            String userId = SessionManager.getInstance().getUserId();
            // LinkEmailCallback takes these values by position into fields with other names and
            // hands them back to doLinkWithEmail in the same order, so the order must match on
            // both sides.
            AccountManager.getInstance().queryAccountStatusByDomain(userId, new LinkEmailCallback(email, password, tpToken, token, initialPrivate, ticket, credential, resultCallback));
        } else {
            doLinkWithEmail(email, password, tpToken, token, initialPrivate, ticket, credential, resultCallback);
        }
    }

    /**
     * Asks the terms loader to add the member with the email in the first address slot and no
     * phone number.
     */
    static void doLinkWithEmail(String email, String password, String tpToken, String token, boolean initialPrivate, String ticket, String credential, ResultCallback<Void> resultCallback) {
        ResultListener<Void> listener = new ResultListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                // Session data is stored before subscribeAndNotify, so the caller sees success
                // only after the domains, the login email and the active time are saved and the
                // timeout flag is cleared.
                OrgBranding.getInstance().reset();
                Log.i(TAG, "linkWithEmail: success");
                LastUserStore.saveDomains(ApplicationDelegate.getContext(),
                        SessionManager.getInstance().getUserId(),
                        SessionManager.getInstance().getAccountKey(),
                        SessionManager.getInstance().getAccountSecret());
                LastUserStore.saveEmailLogin(ApplicationDelegate.getContext(), email);
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                //reset session timeout flag for current account
                AccountManager.removeSessionTimeout(SessionManager.getInstance().getUserId());
                subscribeAndNotify(resultCallback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "linkWithEmail: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, errorMsg);
                }
            }
        };
        TermsManager.getInstance().getTermsLoader().addMember(email, null, password, tpToken, token, initialPrivate, ticket, credential, listener);
    }

    /**
     * Same flow as linkWithEmail, but here the parameter named email holds the phone number: it is
     * compared with the stored phone number, passed in the phone slot of addMember and saved as
     * the phone login.
     */
    public static void linkWithPhoneNumber(String email, String password, String tpToken, String token, boolean initialPrivate, String ticket, String credential, ResultCallback<Void> resultCallback) {
        Log.i(TAG, "linkWithPhoneNumber() called");
        MepClient.prepareSession();
        String lastPhone = LastUserStore.getLastPhoneNumber(ApplicationDelegate.getContext());
        boolean accountChanged = !TextUtils.isEmpty(lastPhone) && !TextUtils.equals(lastPhone, email);
        if (MepClient.isLinked()) {
            if (accountChanged) {
                MepClient.localUnlink(new ResultCallback<Void>() {

                    @Override
                    public void onSuccess(Void aVoid) {
                        LastUserStore.clearLastUser(ApplicationDelegate.getContext());
                        linkWithPhoneNumber(email, password, tpToken, token, initialPrivate, ticket, credential, resultCallback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        if (resultCallback != null) {
                            resultCallback.onError(errorCode, errorMessage);
                        }
                    }
                });
            } else if (resultCallback != null) {
                resultCallback.onSuccess(null);
            }
        } else if (LinkUtils.isTabletFor(ApplicationDelegate.getContext())) {
            String userId = SessionManager.getInstance().getUserId();
            // LinkPhoneCallback keeps these values by position and returns them to
            // doLinkWithPhoneNumber in the same order.
            AccountManager.getInstance().queryAccountStatusByDomain(userId, new LinkPhoneCallback(email, password, tpToken, token, initialPrivate, ticket, credential, resultCallback));
        } else {
            doLinkWithPhoneNumber(email, password, tpToken, token, initialPrivate, ticket, credential, resultCallback);
        }
    }

    /**
     * The number goes in the second slot of addMember, and the email slot stays null.
     */
    static void doLinkWithPhoneNumber(String email, String password, String tpToken, String token, boolean initialPrivate, String ticket, String credential, ResultCallback<Void> resultCallback) {
        ResultListener<Void> listener = new ResultListener<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                OrgBranding.getInstance().reset();
                Log.i(TAG, "linkWithPhoneNumber: success");
                LastUserStore.saveDomains(ApplicationDelegate.getContext(),
                        SessionManager.getInstance().getUserId(),
                        SessionManager.getInstance().getAccountKey(),
                        SessionManager.getInstance().getAccountSecret());
                LastUserStore.savePhoneLogin(ApplicationDelegate.getContext(), email);
                MepClientInternal.saveLastActiveTime(System.currentTimeMillis());
                //reset session timeout flag for current account
                AccountManager.removeSessionTimeout(SessionManager.getInstance().getUserId());
                subscribeAndNotify(resultCallback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.w(TAG, "linkWithPhoneNumber: onError() called with: errorCode = {}, errorMsg = {}", errorCode, errorMsg);
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, errorMsg);
                }
            }
        };
        TermsManager.getInstance().getTermsLoader().addMember(null, email, password, tpToken, token, initialPrivate, ticket, credential, listener);
    }

    /**
     * Subscribes to the org config named by the profile title and reports success once the
     * subscription succeeds or fails, releasing the config first in both cases. With no title,
     * success is reported at once. Only doLinkWithEmail and doLinkWithPhoneNumber call it; doLogin
     * repeats the same steps inline.
     */
    private static void subscribeAndNotify(final ResultCallback<Void> resultCallback) {
        if (!TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getTitle())) {
            final OrgConfig orgConfig = new OrgConfig(ServiceLocator.getInstance(), MyProfileInteractorImpl.getInstance().getTitle());
            orgConfig.addListener(new OrgConfig.OrgListener() {

                @Override
                public void onSubscribed() {
                    orgConfig.release();
                    if (resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.i(TAG, "subscribe: errorCode={}, message={}", errorCode, errorMsg);
                    orgConfig.release();
                    if (resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                }

                @Override
                public void onGroupUpdated() {
                }
            });
        } else if (resultCallback != null) {
            resultCallback.onSuccess(null);
        }
    }

    /**
     * Attaches to the activity's snackbar container if there is one, else to its content view;
     * returns null when neither exists. activity must not be null.
     */
    public static Snackbar makeSnackbar(Activity activity) {
        View view = activity.findViewById(IdRes.snackbar_container);
        if (view == null) {
            view = activity.findViewById(android.R.id.content);
        }
        return view != null ? SnackbarUtils.showSnackbar(activity, view, activity.getString(StringRes.snackbar_message), 0, true) : null;
    }

    /**
     * Falls back to exampleapp when there is no application or the app_scheme string is empty.
     */
    public static String getAppScheme() {
        Application application = MepClient.application;
        if (application == null) {
            return "exampleapp";
        }
        String appScheme = application.getString(StringRes.app_scheme);
        if (!TextUtils.isEmpty(appScheme)) {
            return appScheme;
        }
        return "exampleapp";
    }

    public static String getUrlScheme() {
        return new StringBuffer().append(getAppScheme()).append("://").toString();
    }

    /**
     * With a meet in progress, asks the user to confirm before switching; otherwise hands the
     * account to the listener at once. A null listener is skipped.
     */
    public static void checkSwitchConditions(final Context context, final AccountEntity entity, final AccountSwitchListener listener) {
        Log.d("MEPClientInternal", "checkSwitchConditions: ");
        if (MeetManager.isMeetInProgress()) {
            Log.i("MEPClientInternal", "safeSwitchAccount: meet existing");
            AppHelper.showConfirmDialog(context, (dialog, which)
                    -> onSwitchAccountConfirmed(context, listener, entity, dialog, which));
        } else if (listener != null) {
            listener.onAccountSelected(entity);
        }
    }

    /**
     * A click code of -1 shows progress and leaves the meet, and MeetSwitchCallback then closes
     * the progress and finishes the switch. Any other code cancels, and a null listener hears
     * nothing.
     */
    private static void onSwitchAccountConfirmed(Context context, AccountSwitchListener listener, AccountEntity entity, DialogInterface dialog, int which) {
        if (which == -1) {
            ProgressDialogManager.showDefault(context);
            MeetManager.getInstance().leaveMeetSafely(new MeetSwitchCallback(listener, entity));
        } else if (listener != null) {
            Log.d("MEPClientInternal", "checkSwitchConditions: cancel switching");
            listener.onCancel();
        }
    }

    /**
     * Example: a 900-second timeout becomes 900,000 ms, so a last active time 1,000,000 ms ago
     * reports true. A stored time of 0 means none was recorded and never counts as timed out.
     */
    public static boolean isSessionTimedOut() {
        long lastActiveTime = MepClient.getLastActiveTimestamp();
        long timeout = readSessionExpiredTimeout();
        Log.d("MEPClientInternal", "calcSessionTimedOut: lastActiveTime={}, timeout={}", lastActiveTime, timeout);
        return lastActiveTime != 0 && System.currentTimeMillis() - lastActiveTime >= timeout;
    }

    // Configured timeouts are in seconds; 0 means not set, so fall back to the next source.
    private static long readSessionExpiredTimeout() {
        // Customers start from the client timeout; other users start from 0 and so fall through to
        // the interval.
        long timeout = MyProfileInteractorImpl.getInstance().getConfig().isCustomer() ? app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().getSessionTimeoutClient() : 0;
        if (timeout == 0) {
            timeout = app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().getSessionTimeoutInterval();
        }
        if (timeout == 0) {
            Log.d("MEPClientInternal", "readSessionExpiredConfig: use local config");
            timeout = localSessionTimeout;
        }
        // The fixed fallback is already in milliseconds and is not scaled; any configured value is
        // in seconds and is multiplied by 1000.
        if (timeout == 0) {
            timeout = 3000000000L;
        } else {
            timeout *= 1000L;
        }
        Log.v("MEPClientInternal", "readSessionExpiredConfig() return {} seconds", String.valueOf(timeout / 1000L));
        return timeout;
    }

    /**
     * True when a non-empty user id differs from the session's, or when both key and secret are
     * given and either one differs. Empty values never count as a change: a null userId with
     * matching key and secret returns false.
     */
    public static boolean isAccountChanged(String userId, String accountKey, String accountSecret) {
        boolean changedUserId = !TextUtils.isEmpty(userId) && !TextUtils.equals(userId, SessionManager.getInstance().getUserId());
        boolean changedAccount = !TextUtils.isEmpty(accountKey) && !TextUtils.isEmpty(accountSecret)
                && (!TextUtils.equals(accountKey, SessionManager.getInstance().getAccountKey())
                || !TextUtils.equals(accountSecret, SessionManager.getInstance().getAccountSecret()));
        return changedAccount || changedUserId;
    }

    public static DeepLinkListener getDeepLinkListener() {
        return deepLinkListener;
    }

    public static void setDeepLinkListener(DeepLinkListener deepLinkListener) {
        MepClientInternal.deepLinkListener = deepLinkListener;
    }

    public static SessionListener getSessionListener() {
        return sessionListener;
    }

    public static MeetSessionBase getMeetManager() {
        return meetManager;
    }

    public static void setMeetManager(MeetSessionBase meetManager) {
        MepClientInternal.meetManager = meetManager;
    }

    public static String getCurrentAccountId() {
        return SessionManager.getInstance().getUserId();
    }

    /**
     * Opens the flow template library, or the plan limit page with that same intent when the
     * boards limit is reached.
     */
    public static void createFlowConversation(Context context, View anchorView) {
        Log.d("MEPClientInternal", "createFlowConversation: ");
        Intent intent = FlowLibraryActivity.getStartIntent(context, null);
        if (PlanCodeUtilsKt.isBoardsLimitReached()) {
            Log.d("MEPClientInternal", "createFlowConversation: boards limit reached.");
            PlanCodeUtilsKt.openLimitPage(context, intent, null);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns false and reports the not-linked error when the client is not linked; callers return
     * at once on false.
     */
    static boolean checkLoggedIn(ResultCallback<? extends Object> resultCallback) {
        if (!MepClient.isLinked()) {
            Log.w(TAG, "MEPClient: not logged in!");
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPNotLinkedError.getCode(), MepError.MEPNotLinkedError.getMessage());
            }
            return false;
        }
        return true;
    }

    /**
     * Checks login, then handles a meet already in progress: the same id brings that meet's window
     * to full screen and succeeds, while a different id fails with the another-meet error.
     * Otherwise the meet is looked up first to decide how to join.
     */
    public static void joinMeet(String meetId, String password, ResultCallback<Void> resultCallback) {
        Log.i(TAG, "joinMeet: meetID={}", meetId);
        if (!checkLoggedIn(resultCallback)) {
            return;
        }
        if (MeetManager.isMeetInProgress()) {
            String curMeetID = MeetManager.getInstance().getSessionKey();
            if (TextUtils.equals(curMeetID, meetId)) {
                Log.i(TAG, "joinMeet: bring meeting window to front");
                FloatingMeetManager.getInstance().switchToFullScreen();
                if (resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            } else {
                Log.w(TAG, "joinMeet: already in another meeting!");
                if (resultCallback != null) {
                    resultCallback.onError(MepError.MEPAnotherMeetInProgressError.getCode(),
                            MepError.MEPAnotherMeetInProgressError.getMessage());
                }
            }
            return;
        }

        // Both routes are wrapped as runnables, so the lookup callback only chooses which one to
        // run; each reports to resultCallback through its join callback.
        final Runnable startMeet = (() -> joinMeetWithPassword(meetId, password, resultCallback));
        final Runnable fallbackMeet = (() -> joinMeetWithoutPassword(meetId, resultCallback));
        UserLookup.getUser(meetId, new ResultCallback<UserBinder>() {

            @Override
            public void onSuccess(UserBinder userBinder) {
                Log.i(TAG, "queryMeetByMeetId: completed");
                // A meet that is found, has not started and whose item is available gets a new
                // meet session without the password; every other case, including a lookup error or
                // no result, joins with the password.
                if (userBinder != null && !userBinder.isMeetStarted() && userBinder.getItem().isAvailable()) {
                    Log.i(TAG, "queryMeetByMeetId: start meet");
                    fallbackMeet.run();
                } else {
                    startMeet.run();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "queryMeetByMeetId: errorCode={}, errorMsg={}", errorCode, errorMsg);
                startMeet.run();
            }
        });
    }

    public static void joinMeetById(String meetId, ResultCallback<Void> resultCallback) {
        joinMeet(meetId, null, resultCallback);
    }

    /**
     * Unlike joinMeet, bad setup is thrown rather than reported: an uninitialized SDK gives
     * IllegalStateException and an empty meet id gives IllegalArgumentException, both before any
     * callback. No login is required.
     */
    public static void joinMeetAnonymously(final String meetId, final String userName, final String email, final String password, final ResultCallback<Void> callback) {
        Log.i(TAG, "joinMeetAnonymously: meetID={}, username={}, email={}", meetId, userName, email);
        if (!ApplicationDelegate.getInstance().isSdkInitialized()) {
            throw new IllegalStateException("Please call initialize() first!");
        } else if (TextUtils.isEmpty(meetId)) {
            throw new IllegalArgumentException("Meet ID is required!");
        } else {
            if (MeetManager.isMeetInProgress()) {
                String curMeetID = MeetManager.getInstance().getSessionKey();
                if (TextUtils.equals(curMeetID, meetId)) {
                    Log.i(TAG, "joinMeetAnonymously: bring meeting window to front");
                    FloatingMeetManager.getInstance().switchToFullScreen();
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    Log.w(TAG, "joinMeetAnonymously: already in another meeting!");
                    if (callback != null) {
                        callback.onError(MepError.MEPAnotherMeetInProgressError.getCode(),
                                MepError.MEPAnotherMeetInProgressError.getMessage());
                    }
                }
            } else {
                // The join waits for a connection. Cancellation reports the unknown error, and
                // finishing without a connection reports the network error; finishing with a
                // connection reports nothing here.
                BizConnectionHelper.runWhenConnected(() -> {
                    startMeetWithDetails(meetId, userName, email, password, callback);
                }, new BizConnectionHelper.ConnectionCallback() {
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onCancel() {
                        if (callback != null) {
                            Log.i(TAG, "joinMeetAnonymously: cancelled");
                            callback.onError(MepError.MEPUnknownError.getCode(),
                                    MepError.MEPUnknownError.getMessage());
                        }
                    }
                    @Override
                    public void onFinished(boolean isConnected) {
                        if (!isConnected) {
                            if (callback != null) {
                                Log.i(TAG, "joinMeetAnonymously: timeout");
                                callback.onError(MepError.MEPNetworkError.getCode(),
                                        MepError.MEPNetworkError.getMessage());
                            }
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Packs the anonymous join details into MeetJoinParams and runs a MeetJoinHandler that reports
     * to resultCallback.
     */
    private static void startMeetWithDetails(String meetId, String userName, String email, String password, final ResultCallback resultCallback) {
        MeetJoinHandler.MeetJoinParams params = new MeetJoinHandler.MeetJoinParams();
        params.meetId = meetId;
        params.userName = userName;
        params.email = email;
        params.password = password;
        new MeetJoinHandler(resultCallback).execute(params);
    }

    /**
     * Joins an existing meet with the password; MeetJoinCallback translates the result.
     */
    private static void joinMeetWithPassword(String id, String password, ResultCallback resultCallback) {
        Log.i(TAG, "joinMeet: ");
        MeetJoiner meetJoiner = new MeetJoiner();
        meetJoiner.joinMeet(id, password, new MeetJoinCallback(resultCallback));
    }

    /**
     * Creates a session for a meet that has not started; the password plays no part on this route.
     */
    private static void joinMeetWithoutPassword(final String id, final ResultCallback resultCallback) {
        MeetJoiner meetJoiner = new MeetJoiner();
        meetJoiner.makeMeetSession(id, new MeetJoinFallbackCallback(resultCallback));
    }

    /**
     * True only for reasons 10, 12, 20 and 70; every other value, such as 11, returns false.
     */
    public static boolean ignoreOfficeStatus(int reason) {
        Log.d("MEPClientInternal", "ignoreToCheckOfficeStatus: routingStatus={}", reason);
        if (reason == 20 || reason == 10 || reason == 12 || reason == 70) {
            return true;
        }
        return false;
    }

    /**
     * Adds the show_no_feed_found_warning flag to the return arguments and opens the chat; the
     * login check runs here and again inside openChat.
     */
    public static void openChatWithWarning(String chatId, long openFeedId, boolean showWarning, ResultCallback<Void> resultCallback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, openFeedId);
        if (!checkLoggedIn(resultCallback)) {
            return;
        }
        Bundle retArgs = new Bundle();
        retArgs.putBoolean("show_no_feed_found_warning", showWarning);
        openChat(chatId, openFeedId, retArgs, resultCallback);
    }

    /**
     * Fetches the conversation, rejects kinds that cannot be opened here, then starts the chat
     * activity at the given feed sequence.
     */
    public static void openChat(String chatId, long openFeedId, Bundle returnArguments, ResultCallback<Void> resultCallback) {
        Log.i(TAG, "openChat: chatID={}, feedSequence={}", chatId, openFeedId);
        if (!checkLoggedIn(resultCallback)) {
            return;
        }
        /*
         * 1. fetch the conversation info
         * 2. launch Open Chat activity with parameters
         */
        TermsManager.getInstance().newFileService().fetchItem(chatId, new ResultListener<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                // Rejected as not found: no conversation, meets, transactions, subscriptions,
                // board type 200, and Sr conversations unless the board is type 100 and the user
                // is a customer. Example: an Sr board of type 100 opened by a non-customer is
                // rejected.
                boolean grooveChat = userBinder == null || userBinder.isMeet() || (userBinder.isSr()
                        && (!userBinder.isBoardType100() || !MyProfileInteractorImpl.getInstance().getConfig().isCustomer()))
                        || userBinder.isTransaction() || userBinder.isSubscription() || userBinder.isBoardType200();
                if (grooveChat) {
                    Log.w(TAG, "openChat: chat not exists or type not supported.");
                    if (resultCallback != null) {
                        resultCallback.onError(MepError.MEPObjectNotFoundError.getCode(),
                                MepError.MEPObjectNotFoundError.getMessage());
                    }
                } else {
                    // Starts from the current activity when there is one; otherwise the
                    // application context is used.
                    Context context = ActivityStack.getInstance().getCurrentActivity();
                    if (context == null) {
                        context = MepClient.application;
                    }
                    // The error is reported only when there is a callback; either way the chat
                    // is not opened.
                    if (userBinder.isAcd() && MyProfileInteractorImpl.getInstance().getConfig().isLiveChatRestricted()) {
                        if (resultCallback != null) {
                            resultCallback.onError(MepError.MEPPermissionError.getCode(),
                                    MepError.MEPPermissionError.getMessage());
                        }
                        return;
                    }
                    // A live-chat conversation whose routing channel cannot be found locally is
                    // refused with the permission error.
                    if (userBinder.isAcd() && ItemLookup.findItemById(userBinder.getRoutingChannel()) == null) {
                        if (resultCallback != null) {
                            resultCallback.onError(MepError.MEPPermissionError.getCode(),
                                    MepError.MEPPermissionError.getMessage());
                        }
                        return;
                    }
                    // The feed sequence is passed as a string; for example, 42 becomes "42".
                    Intent intent = OpenChat.ChatActivity.getStartIntent(context, userBinder, String.valueOf(openFeedId), returnArguments);
                    context.startActivity(intent);
                    if (resultCallback != null) {
                        resultCallback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (resultCallback != null) {
                    // The raw code goes through ErrorMapper and then mapErrorCode, as in
                    // registerNotification.
                    resultCallback.onError(mapErrorCode(ErrorMapper.toErrorCode(errorCode)), errorMessage);
                }
            }
        });
    }

    /**
     * Opens live chat for a channel once checkLiveChatAllowed passes. A channel id on the binder
     * is used directly; without one, the id is first requested for the channel's contact. Request
     * errors are mapped the same way as in openChat.
     */
    public static void openLiveChat(Binder channel, final ResultCallback<Void> resultCallback) {
        if (channel == null) {
            Log.w(TAG, "openLiveChat: {}", "invalid channel");
            if (resultCallback != null) {
                resultCallback.onError(MepError.MEPObjectNotFoundError.getCode(), "invalid channel");
            }
            return;
        }
        // checkLiveChatAllowed returns true when the call must stop, and by then it has already
        // reported the reason.
        if (checkLiveChatAllowed(resultCallback)) {
            return;
        }
        if (!TextUtils.isEmpty(channel.getChannelId())) {
            readOfficeHourAndOpen(channel.getChannelId(), resultCallback);
        } else {
            ContactRequest.requestChannelId(new ResultListener<String>() {

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "errorCode=" + errorCode + ", message=" + errorMsg);
                    if (resultCallback != null) {
                        resultCallback.onError(mapErrorCode(ErrorMapper.toErrorCode(errorCode)), errorMsg);
                    }
                }

                @Override
                public void onSuccess(String channelId) {
                    readOfficeHourAndOpen(channelId, resultCallback);
                }
            }, "", channel.getContactId());
        }
    }

    /**
     * Checks in order that the client is linked, that the org has live chat enabled and that the
     * user is a customer. The first failure is reported and true is returned; false means live
     * chat may proceed. Example: a linked non-customer in an org with live chat gets the
     * permission error with the customer-only message.
     */
    static boolean checkLiveChatAllowed(final ResultCallback<Void> callback) {
        boolean retVal = false;
        if (!MepClient.isLinked()) {
            Log.w(TAG, "openLiveChat: not logged in!");
            retVal = true;
            if (callback != null) {
                callback.onError(MepError.MEPNotLinkedError.getCode(),
                        MepError.MEPNotLinkedError.getMessage());
            }
        } else if (!app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isAcdEnabled()) {
            Log.w(TAG, "openLiveChat: admin disabled live chat capability!");
            retVal = true;
            if (callback != null) {
                callback.onError(MepError.MEPPermissionError.getCode(),
                        MepError.MEPPermissionError.getMessage());
            }
        } else if (!MyProfileInteractorImpl.getInstance().getConfig().isCustomer()) {
            Log.w(TAG, "openLiveChat: only customer can start live chat!");
            retVal = true;
            if (callback != null) {
                String errMsg = "Current user not allowed, only customer can open live chat.";
                callback.onError(MepError.MEPPermissionError.getCode(), errMsg);
            }
        }
        return retVal;
    }

    /**
     * Reads the office hour status before opening. A successful read publishes the value to the
     * app's status observable, and the chat opens whether or not the read succeeded.
     */
    private static void readOfficeHourAndOpen(final String channelId, final ResultCallback<Void> resultCallback) {
        Runnable openRunnable = () -> onOfficeHourStatusReady(channelId, resultCallback);
        app.sync.SessionManager.getInstance().getMessageCache().readOfficeHourStatus2(new ResultListener<Integer>() {

            @Override
            public void onSuccess(Integer entity) {
                Log.d(TAG, "readOfficeHourStatus: success");
                ApplicationDelegate.getInstance().getStatusObservable().set(entity);
                openRunnable.run();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "readOfficeHourStatus: errorCode={}, message={}", errorCode, errorMsg);
                openRunnable.run();
            }
        });
    }

    /**
     * Success is reported right after MepClient.openChat is called, without waiting for its
     * result.
     */
    private static void onOfficeHourStatusReady(String channelId, ResultCallback<Void> resultCallback) {
        MepClient.openChat(channelId, 0L, null);
        if (resultCallback != null) {
            resultCallback.onSuccess(null);
        }
    }

    /**
     * Conversations open as projects (the freemium project screens) in a freemium org.
     */
    public static boolean isProjectEnabled() {
        return app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isFreemium();
    }

    /**
     * Workspace covers stand in for member avatars where conversations open as projects.
     */
    public static boolean isCoverEnabled() {
        return isProjectEnabled();
    }

    /**
     * The project screen's edit menu item shows the plain edit title where conversations open as
     * projects.
     */
    public static boolean useEditTitle() {
        return isProjectEnabled();
    }

    /**
     * Same freemium check as isProjectEnabled.
     */
    public static boolean canInviteUsers() {
        return app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isFreemium();
    }

    /**
     * Allowed only when user creation is on, attendee chat is enabled, no local SSO options exist
     * and the camera may be used.
     */
    public static boolean canInviteFromMenu() {
        MeetFeatures certHelper = app.sync.SessionManager.getInstance().getMessageManager();
        boolean inviteFlag = !app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isUserCreationDisabled()
                && app.sync.SessionManager.getInstance().getMessageManager().isAttendeeChatEnabled()
                && !SsoOptionsUtil.hasLocalSsoOptions() && certHelper != null
                && certHelper.canUseCamera();
        return inviteFlag;
    }

    /**
     * Checked in order: an ended meet, a meet already in progress, being offline, and, for meets
     * with the call flag, an active phone call each refuse; otherwise the meet can be accepted.
     */
    public static boolean canAccept(UserBinder userBinder) {
        if (userBinder.isMeetEnded()) {
            Log.d(TAG, "canAccept: meet ended");
            return false;
        } else if (MeetManager.isMeetInProgress()) {
            Log.d(TAG, "canAccept: already in a meet");
            return false;
        } else if (ServiceLocator.getInstance().getSyncState() != BinderSdkApi.SyncState.ONLINE) {
            Log.d(TAG, "canAccept: user offline");
            return false;
        } else if (userBinder.isMxCallFlagOn() && AndroidUtils.isPhoneInUse(ApplicationDelegate.getContext())) {
            Log.d(TAG, "canAccept: in phone call");
            return false;
        }
        return true;
    }

    /**
     * Requires both the flow template library setting and isMeetActive.
     */
    public static boolean canStartMeet() {
        return app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isFlowTemplateLibraryEnabled() && isMeetActive();
    }

    public static boolean isFlowTemplateLibraryEnabled() {
        return app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isFlowTemplateLibraryEnabled();
    }

    // Runs the only available action directly; otherwise lets the user pick from a popup menu.
    public static void showCreateMenu(final Context context, View anchorView, boolean fromTimeline, boolean inviteInternalOnly, boolean inviteClientOnly) {
        // needsUserName decides whether internal invites are offered; the three capabilities and
        // the two flags then choose a direct action or the popup.
        boolean canInviteInternal = needsUserName();
        boolean canInviteClient = canInviteFromMenu();
        boolean canCreateConversation = isMeetActive() && fromTimeline;
        // inviteInternalOnly forces the internal invite only when internal invites are allowed,
        // while inviteClientOnly below forces the client invite even when client invites are not.
        // Example: with internal and client invites both allowed, no conversation option and no
        // flags, neither direct branch matches and the popup shows both invite items.
        if (canInviteInternal && (!canInviteClient && !canCreateConversation || inviteInternalOnly)) {
            inviteInternal(context, fromTimeline);
        } else if (canInviteClient && !canInviteInternal && !canCreateConversation || inviteClientOnly) {
            inviteClient(context, fromTimeline);
        } else if (canCreateConversation && !canInviteClient && !canInviteInternal) {
            createNewConversation(context, anchorView);
        } else {
            // Items the user cannot use are removed from the inflated menu, and the remaining
            // invite items get their titles.
            PopupMenu popupMenu = new PopupMenu(context, anchorView);
            popupMenu.setGravity(8388613);
            popupMenu.inflate(MenuRes.menu_create_options);
            final Menu menu = popupMenu.getMenu();

            if (!canInviteInternal) {
                menu.removeItem(IdRes.menu_invite_internal);
            } else {
                menu.findItem(IdRes.menu_invite_internal).setTitle(StringRes.menu_title_invite_internal);
            }

            if (!canInviteClient) {
                menu.removeItem(IdRes.menu_invite_client);
            } else {
                menu.findItem(IdRes.menu_invite_client).setTitle(StringRes.menu_title_invite_client);
            }

            if (!canCreateConversation) {
                menu.removeItem(IdRes.menu_new_conversation);
            }

            popupMenu.setOnMenuItemClickListener(item -> onInviteMenuItemClick(context, fromTimeline, anchorView, item));
            popupMenu.show();
        }
    }

    /**
     * Consumes every click, whether or not the item is known.
     */
    private static boolean onInviteMenuItemClick(Context context, boolean fromTimeline, View anchorView, MenuItem item) {
        if (item.getItemId() == IdRes.menu_invite_client) {
            MepClientInternal.inviteClient(context, fromTimeline);
        } else if (item.getItemId() == IdRes.menu_invite_internal) {
            MepClientInternal.inviteInternal(context, fromTimeline);
        } else if (item.getItemId() == IdRes.menu_new_conversation) {
            MepClientInternal.createNewConversation(context, anchorView);
        }
        return true;
    }

    /**
     * Without secure token URLs, the invitation activity opens; with them, the invite fragment
     * opens in a stack activity, marked as internal and told where it was opened from.
     */
    public static void inviteInternal(Context context, boolean fromTimeline) {
        Log.d("MEPClientInternal", "inviteInternal: ");
        boolean showCollaboratorUi = app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isSecureTokenUrlEnabled();
        if (!showCollaboratorUi) {
            context.startActivity(SendInvitationActivity.getInviteInternalIntent(context));
        } else {
            Bundle extras = new Bundle();
            extras.putBoolean("arg_invite_client_from_timeline", fromTimeline);
            extras.putBoolean("arg_invite_is_internal", true);
            UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8), InviteFragment.class.getName(), extras, InviteFragment.class.getSimpleName());
        }
    }

    /**
     * In non-freemium orgs with weblink upload or secure token URLs, the invite fragment opens.
     * Otherwise the invitation activity opens in relation-chat or profile mode, chosen by
     * fromTimeline, and in a freemium org at the boards limit the limit page is shown with that
     * intent instead.
     */
    public static void inviteClient(Context context, boolean fromTimeline) {
        Log.d("MEPClientInternal", "inviteClient: ");
        OrgConfig orgConfig = app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig();
        if (!canInviteUsers() && (orgConfig.isWeblinkUploadEnabled() || orgConfig.isSecureTokenUrlEnabled())) {
            Bundle retArgs = new Bundle();
            retArgs.putBoolean("arg_invite_client_from_timeline", fromTimeline);
            UiUtils.startStackActivityWithName(context, Navigator.getActivityClass(8), InviteFragment.class.getName(), retArgs, InviteFragment.class.getSimpleName());
        } else {
            Intent intent = null;
            if (fromTimeline) {
                intent = SendInvitationActivity.getOpenRelationChatIntent(context, canInviteUsers());
            } else {
                intent = SendInvitationActivity.getOpenProfileIntent(context, canInviteUsers());
            }
            if (canInviteUsers() && PlanCodeUtilsKt.isBoardsLimitReached()) {
                Log.d("MEPClientInternal", "inviteClient: boards limit reached.");
                PlanCodeUtilsKt.openLimitPage(context, intent, null);
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * A new-chat listener from the client delegate takes over when one is set; otherwise
     * CreateChatActivity starts. The delegate must be a MepClientDelegate, or the cast throws
     * ClassCastException.
     */
    public static void createNewConversation(Context context, View anchorView) {
        Callback<Void> newChatButtonListener = ((MepClientDelegate) MepClient.getClientDelegate()).getNewChatButtonListener();
        if (newChatButtonListener != null) {
            Log.i("MEPClientInternal", "createNewConversation: callback to 3rd party");
            newChatButtonListener.onEvent(anchorView, null);
        } else {
            Log.d("MEPClientInternal", "createNewConversation: ");
            Intent intent = new Intent(context, CreateChatActivity.class);
            if (context instanceof Application) {
                intent.addFlags(268435456);
            }
            context.startActivity(intent);
        }
    }

    /**
     * True only when user creation is allowed, the profile is a collaborator and the session has
     * no user id.
     */
    public static boolean needsUserName() {
        return !app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig().isUserCreationDisabled()
                && MyProfileInteractorImpl.getInstance().getConfig().isCollaborator()
                && TextUtils.isEmpty(SessionManager.getInstance().getUserId());
    }

    /**
     * Uses the first profile entry keyed invitation_message; a missing, null or whitespace-only
     * value gives the default string. Example: a value of two spaces yields the default.
     */
    public static String getInvitationMessage() {
        List<MxTag> keyValues = MyProfileInteractorImpl.getInstance().getAllEntries();
        String invitationMsg = null;
        if (keyValues != null) {
            for (MxTag keyValue : keyValues) {
                if ("invitation_message".equals(keyValue.getKey())) {
                    invitationMsg = keyValue.getValue();
                    break;
                }
            }
        }
        if (invitationMsg == null || TextUtils.isEmpty(invitationMsg.trim())) {
            invitationMsg = getApplication().getString(StringRes.default_invitation_message);
        }
        return invitationMsg;
    }

    /**
     * Shows the main window without forcing a refresh, but finishing other activities.
     */
    public static void showMepDefault(Context context) {
        showMepWindowRefresh(context, false);
    }

    public static void showMepWindowRefresh(Context context, boolean refresh) {
        showMepWindow(context, refresh, true);
    }

    /**
     * A null context falls back to the app context. With auto record enabled, the dashboard class
     * resolved through Navigator is shown; otherwise MainActivity.
     */
    public static void showMepWindow(Context context, boolean refresh, boolean finishActivities) {
        Intent intent = null;
        if (context == null) {
            context = ApplicationDelegate.getContext();
        }
        if (app.sync.SessionManager.getInstance().getMessageManager().isAutoRecordEnabled()) {
            Class cls = Navigator.resolveActivityClass(DashboardActivity.class);
            intent = DashboardActivity.newIntent(context);
            internalShowMEPWindow(context, cls, refresh, intent, finishActivities);
            return;
        }
        intent = MainActivity.createSimpleIntent(context);
        internalShowMEPWindow(context, MainActivity.class, refresh, intent, finishActivities);
    }

    /**
     * Handles three cases. If context already is the target class, it restarts itself: on Android
     * 9 and later a new instance starts with clear-task, clear-top and no-animation flags, and
     * earlier versions call recreate. If an instance exists elsewhere and refresh is set, it is
     * finished and started again, or recreated on older versions. Otherwise any existing instance
     * is finished and a new one started. In the last two cases, finishActivities then closes
     * activities of every other class.
     */
    private static <T extends Activity> void internalShowMEPWindow(Context context,
                                                                   Class<T> tClass, boolean refresh, Intent intent, boolean finishActivities) {
        Log.d("MEPClientInternal", "internalShowMEPWindow: context={}, tClass={}, refresh={}, finishActivities={}",
                context, tClass, refresh, finishActivities);
        if (tClass.isInstance(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((Activity) context).overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(0, 0);
            } else {
                ((Activity) context).recreate();
            }
            return;
        }
        Activity activity = AppManager.getInstance().findActivity(tClass);
        Log.d("MEPClientInternal", "internalShowMEPWindow: activity={}", activity);
        if (activity != null && refresh) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                AppManager.getInstance().finishActivity(activity);
                activity.overridePendingTransition(0, 0);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            } else {
                activity.recreate();
            }
            if (finishActivities) {
                AppManager.getInstance().finishActivitiesExceptClass(tClass);
            }
            return;
        }
        // An instance left from an earlier launch is finished before the new one starts, even
        // without refresh.
        if (activity != null) {
            AppManager.getInstance().finishActivity(activity);
        }
        context.startActivity(intent);
        if (finishActivities) {
            AppManager.getInstance().finishActivitiesExceptClass(tClass);
        }
    }

    public static Fragment createMeetFragment(UserBinder userBinder, JoinMeetingData meetingData) {
        return MeetDetailsFragment.newInstance(userBinder, meetingData, true);
    }

    public static Application getApplication() {
        return MepClient.application;
    }

    public static Context getContext() {
        return MepClient.application;
    }

    public static Context getAppContext() {
        return MepClient.application;
    }

    public static String getBaseDomain() {
        return DomainConfig.getInstance().getDomain();
    }

    /**
     * Reuses a module already cached for the service type; otherwise it creates one from the first
     * provider ServiceLoader finds and caches it under implName. Returns false when there is no
     * cached module and no provider.
     */
    public static boolean loadModule(String implName) {
        Class serviceType = FeatureModuleManager.getServiceType(implName);
        FeatureModule module = FeatureModuleManager.getModule(serviceType);
        if (module == null) {
            Log.i(TAG, "load: create fresh module");
            ServiceLoader loader = ServiceLoader.load(serviceType, serviceType.getClassLoader());
            if (loader.iterator().hasNext()) {
                module = (FeatureModule) ((FeatureModuleProvider) loader.iterator().next()).create();
                FeatureModuleManager.putModule(implName, module);
            }
        }
        Log.i(TAG, "load: module={}", module);
        return module != null;
    }

    public interface SessionListener {

        void onSessionExpiredIssued();
    }

    public interface DeepLinkListener {

        void onDeepLink(Uri uri);
    }

    public interface ErrorCodeListener {

        void setErrorCode(int errorCode);

        void onErrorDialog(Context context);
    }

    /**
     * Receives quick-link clicks from getQuickLinksData with the chat id, the folder and fragment
     * read from the clicked view's tags, and the clicked link.
     */
    public interface ChatActionListener {
        void onChatAction(String userBinderId, Folder binderFolder, ActionLink clickAction, Fragment f);

    }

    /**
     * Used by checkSwitchConditions: onAccountSelected when the switch may go ahead, onCancel when
     * the user declines to leave a running meet.
     */
    public interface AccountSwitchListener {

        void onAccountSelected(AccountEntity account);

        void onCancel();
    }

    /**
     * Folds internal error codes into client codes, with several inputs sharing an output.
     * Example: 7 and 9 both give 105, 2 and 5 give 104, and any unlisted code such as 0 gives 108.
     */
    public static int mapErrorCode(int errorCode) {
        switch (errorCode) {
            case 1:
                return 103;

            case 6:
                return 102;

            case 7:
            case 9:
                return 105;

            case 11:
                return 106;

            case 12:
                return 112;

            case 2:
            case 5:
                return 104;

            case 3:
            case 4:
            case 8:
            case 10:
                return 107;

            default:
                return 108;
        }
    }
}
