package app.res;

import app.chat2.ChatClient;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import app.chat.live.MepClientDelegate;
import app.config.DomainConfig;
import app.config.ServerConfig;
import app.kit.ApplicationDelegate;
import app.meet3.MyProfileInteractorImpl;
import app.model.UserBinder;
import app.push.BelrazoNotificationHelper;
import app.sdk.BinderSdkApi;
import app.sync.SessionManager;
import app.ui.listener.ResultCallback;
import com.belrazo.util.Log;
import loglevel.LogLevel;
import notify.SdkManager;
import res.ClientDelegate;
import session.ServiceLocator;

/**
 * The client's front door for the host app: it keeps the application and the client delegate,
 * tells whether a user is linked (logged in), opens chats and unlinks the user.
 */
public class MepClient {

    public static Application application;
    private static ClientDelegate clientDelegate;
    private static boolean sessionPrepared;
    private static boolean hostCheckEnabled = true;

    public static void initialize(Application app) {
        application = app;
        ChatClient.initialize(app);
        clientDelegate = new MepClientDelegate();
        MepClientInternal.registerListeners();
    }

    public static void setLogLevel(LogLevel level) {
        Log.setLogLevel(level.getValue());
    }

    /**
     * Points the client at the server of the base domain, then starts the application delegate;
     * the session keeps the domain as the site host (read through getUserId). Without a config (an
     * account switch) the app's own is used; once the session runs, another domain than its
     * server's (an account switch) sets the SDK core up again on that domain's server.
     */
    public static void setupDomain2(String domain, DomainConfig config) {
        (config != null ? config : DomainConfig.getInstance()).setDomain(domain);
        app.kit.ConfigProvider previous = ApplicationDelegate.getInstance().getBizServerFactoryInstance();
        ApplicationDelegate.getInstance().setBizServerFactory(new ServerConfig(domain));
        ApplicationDelegate.getInstance().initializeWithApplication(application);
        app.session.SessionManager.getInstance().setUserId(domain);
        String server = ApplicationDelegate.getInstance().getBizServerFactoryInstance().getConfig().getSecret();
        if (sessionPrepared && previous != null && !server.equals(previous.getConfig().getSecret())) {
            SdkManager.getInstance().initSdk(application, ApplicationDelegate.getInstance().getBizServerFactoryInstance());
        }
    }

    public static ClientDelegate getClientDelegate() {
        return clientDelegate;
    }

    /** Whether a starting-soon meet that has a host member waits for the host (see BoardMeetUtil). */
    public static boolean isHostCheckEnabled() {
        return hostCheckEnabled;
    }

    /** Starts the SDK core and its session once, before the first link. */
    public static void prepareSession() {
        if (!sessionPrepared) {
            SdkManager.getInstance().initSdk(application, ApplicationDelegate.getInstance().getBizServerFactoryInstance());
            // The session (message cache, org, sync) that the login screens read starts with the SDK.
            ApplicationDelegate.getInstance().initInternalSdkDefault();
            // With the session there, the delegate hears the user state: its login and logout work,
            // and the app's logged-out listener.
            ServiceLocator.getInstance().addSyncListener((MepClientDelegate) clientDelegate);
            sessionPrepared = true;
        }
    }

    /** A user is linked while the core's sync state is known and not NONE (logged out). */
    public static boolean isLinked() {
        BinderSdkApi.SyncState state = ServiceLocator.getInstance().getSyncState();
        return state != null && state != BinderSdkApi.SyncState.NONE;
    }

    /** Multi-org: the device is signed in to accounts of more than one org (accounts can be switched). */
    public static boolean isMultiOrgEnabled() {
        return com.belrazo.mepsdk.account.AccountManager.getInstance().getAccountList().size() > 1;
    }

    /** Registers the push token for no account in particular (no user signed in yet). */
    public static void openBoard(String token, String channelId, String clickAction) {
        MepClientInternal.registerPushToken(null, token, channelId, clickAction);
    }

    public static void openChat(String chatId, long openFeedId, ResultCallback<Void> resultCallback) {
        MepClientInternal.openChat(chatId, openFeedId, null, resultCallback);
    }

    /** Logs out on the server, which also stops the notifications to this device. */
    public static void unlink(ResultCallback<Void> resultCallback) {
        ((MyProfileInteractorImpl) MyProfileInteractorImpl.getInstance()).logout(resultCallback);
    }

    /** Logs out the session of this device. */
    public static void localUnlink(ResultCallback<Void> resultCallback) {
        MyProfileInteractorImpl.getInstance().countEntries(resultCallback);
    }

    /** The unread feeds of all the user's chats. */
    public static int getUnreadCount() {
        int count = 0;
        for (UserBinder binder : SessionManager.getInstance().getSyncManager().getBinders()) {
            count += binder.getUnreadCount();
        }
        return count;
    }

    public static long getLastActiveTimestamp() {
        return MepClientInternal.readLastActiveTimestamp();
    }

    /** Whether a push is the client's own, for this board and a signed-in user. */
    public static boolean isMEPNotification(Intent intent) {
        return BelrazoNotificationHelper.isValidRemoteNotification(intent);
    }

    /** A push that only updates the badge count: it has no text and no action to show. */
    public static boolean isBadgeNotification(Intent intent) {
        return intent.getStringExtra("body") == null && intent.getStringExtra("loc_key") == null
                && intent.getStringExtra("action_loc_key") == null;
    }

    /**
     * The push's fields by name, its board also under "chat_id" (the chat it opens); a push not
     * sent by this client's server is an error.
     */
    public static void parseRemoteNotification(Intent intent, ResultCallback<Map<String, String>> callback) {
        if (!BelrazoNotificationHelper.isBelrazoMessage(intent)) {
            callback.onError(-1, "not a remote notification");
            return;
        }
        Map<String, String> result = new HashMap<>();
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value != null) {
                result.put(key, String.valueOf(value));
            }
        }
        if (result.containsKey("board_id")) {
            result.put("chat_id", result.get("board_id"));
        }
        callback.onSuccess(result);
    }

    public static String getNotificationMessageText(Context ctx, Intent intent) {
        return BelrazoNotificationHelper.getNotificationMessageText(ctx, intent);
    }
}
