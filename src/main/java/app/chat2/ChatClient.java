/*
 * Static entry point that sets up the app's shared services at startup and tears down the
 * signed-in session. initialize must run first with the Application, since it fills process-wide
 * singletons. unlink and localUnlink both release the audit-log subscription, end any meet in
 * progress, and then make a push-service call. A successful call runs cleanup() and reports
 * success to the caller's ResultCallback. The two differ in that call: unlink calls logout and
 * also clears the last user id, while localUnlink calls countEntries and keeps that id.
 */
package app.chat2;

import android.app.Application;
import android.os.Handler;

import app.core.ErrorMapper;
import app.core.TermsManager;
import app.kit.ApplicationDelegate;
import app.maps.MapSdkListener;
import app.sdk.BinderSdkApi;
import app.ui.listener.ResultCallback;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.page.DefaultPageFactory;
import com.belrazo.binder.ui.page.PageFactoryHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.meetsdk.Callback;
import com.belrazo.meetsdk.ListItem;
import com.belrazo.util.Log;

import feature.FeatureToggles;

import app.meet3.AuditLogSubscription;
import app.meet3.ResultListener;

import session.ServiceLocator;

import app.activity.ActivityStack;

import app.util4.CameraIntents;

public class ChatClient {
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first loads
     * this class. The meet callbacks use it to get back onto that thread before they unlink.
     */
    private static final Handler mainHandler = new Handler();

    /**
     * Registers the Application with ApplicationDelegate before anything else, so the later steps
     * can reach it. The steps up to Foreground.ensureInstance run in every process. A
     * remote-service process returns early, so only the main process registers and starts activity
     * tracking.
     */
    public static void initialize(Application application) {
        Log.i("ChatClientInternal", "initialize() called with: application = {}", application);
        ApplicationDelegate.getInstance().setApplication2(application);
        CameraIntents.pendingPath = application.getPackageName();
        ApplicationDelegate.getInstance().setSdkListener(new MapSdkListener());
        PageFactoryHolder.setFactory(new DefaultPageFactory());
        FeatureToggles.getInstance().init(application);
        Foreground.ensureInstance();
        if (AndroidUtils.isRemoteProcess(application)) {
            Log.i("ChatClientInternal", "MXClient, is remoteService");
            return;
        }
        ActivityStack.getInstance().register(application);
        ActivityStack.getInstance().startTracking();
    }

    private static void cleanupSession() {
        Log.d("ChatClientInternal", "cleanup() called");
        // Reached from the success branch of both push-service calls through cleanup().
        ApplicationDelegate.getInstance().cleanup(true);
    }

    /**
     * Package-private bridge for localUnlink's meet callbacks; it skips the meet check and goes
     * straight to the push-service call.
     */
    static void unlinkAfterMeet(ResultCallback apiCallback) {
        unlinkRemote(apiCallback);
    }

    /**
     * Unlinks without clearing the stored last user id. A null apiCallback is allowed, and the
     * outcome is then only logged.
     */
    public static void localUnlink(ResultCallback<Void> apiCallback) {
        Log.d("ChatClientInternal", "localUnlink() called with: apiCallback = {}", apiCallback);
        // Released before the meet check, so it happens even when the later call fails.
        AuditLogSubscription.getInstance().release();
        if (MeetManager.isMeetInProgress()) {
            Log.i("ChatClientInternal", "cleanup: meet session is not null and end it now.");
            // End the running meet first; unlink on the main thread whether that succeeds or not.
            MeetManager.getInstance().leaveMeetSafely(new Callback<Void>() {

                @Override // com.belrazo.meetsdk.Callback
                public void onSuccess(Void result) {
                    ChatClient.mainHandler.post(() -> handleSuccess(apiCallback));
                }

                private static void handleSuccess(ResultCallback apiCallback) {
                    ChatClient.unlinkAfterMeet(apiCallback);
                }

                @Override // com.belrazo.meetsdk.Callback
                public void onError(ListItem errorInfo) {
                    ChatClient.mainHandler.post(() -> handleFailure(apiCallback));
                }

                private static void handleFailure(ResultCallback apiCallback) {
                    ChatClient.unlinkAfterMeet(apiCallback);
                }
            });
            return;
        }
        unlinkRemote(apiCallback);
    }

    /**
     * Calls logout on the push service. On success it runs cleanup(), clears the last user id and
     * reports a null result, in that order. On failure nothing is cleaned up.
     */
    private static void unlinkRemoteAndClear(ResultCallback<Void> apiCallback) {
        TermsManager.getInstance().getPushService().logout(new ResultListener<Void>() {

            @Override
            public void onSuccess(Void info) {
                Log.i("ChatClientInternal", "unlink: success");
                ChatClient.cleanup();
                ApplicationDelegate.clearLastUserId();
                ResultCallback resultCallback = apiCallback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.w("ChatClientInternal", "unlink: onError() called with: errCode = {}, errMsg = {}", Integer.valueOf(errorCode), errorMsg);
                // The service code is mapped first and the message is looked up from the mapped
                // code, so errorMsg only reaches the log.
                int errCode = ErrorMapper.toErrorCode(errorCode);
                String errMsg = ErrorMapper.getErrorMessage(errCode);
                ResultCallback resultCallback = apiCallback;
                if (resultCallback != null) {
                    resultCallback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Has the same shape as unlinkRemoteAndClear, but calls countEntries and leaves the last user
     * id in place on success.
     */
    private static void unlinkRemote(ResultCallback<Void> apiCallback) {
        TermsManager.getInstance().getPushService().countEntries(new ResultListener<Void>() {

            @Override
            public void onSuccess(Void info) {
                Log.i("ChatClientInternal", "unlink: success");
                ChatClient.cleanup();
                ResultCallback resultCallback = apiCallback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.w("ChatClientInternal", "unlink: onError() called with: errCode = {}, errMsg = {}", Integer.valueOf(errorCode), errorMsg);
                int errCode = ErrorMapper.toErrorCode(errorCode);
                String errMsg = ErrorMapper.getErrorMessage(errCode);
                ResultCallback resultCallback = apiCallback;
                if (resultCallback != null) {
                    resultCallback.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Ends a running meet with leaveMeetSafely, then calls unlinkRemoteAndClear on the handler's
     * thread whether leaving succeeded or failed. The meet's error details are dropped.
     */
    public static void unlink(ResultCallback<Void> apiCallback) {
        Log.d("ChatClientInternal", "unlink() called with: apiCallback = {}", apiCallback);
        AuditLogSubscription.getInstance().release();
        if (MeetManager.isMeetInProgress()) {
            Log.i("ChatClientInternal", "cleanup: meet session is not null and end it now.");
            MeetManager.getInstance().leaveMeetSafely(new Callback<Void>() {

                @Override // com.belrazo.meetsdk.Callback
                public void onSuccess(Void result) {
                    ChatClient.mainHandler.post(() -> handleSuccess(apiCallback));
                }

                private static void handleSuccess(ResultCallback apiCallback) {
                    ChatClient.unlinkRemoteAndClear(apiCallback);
                }

                @Override // com.belrazo.meetsdk.Callback
                public void onError(ListItem errorInfo) {
                    ChatClient.mainHandler.post(() -> handleFailure(apiCallback));
                }

                private static void handleFailure(ResultCallback apiCallback) {
                    ChatClient.unlinkRemoteAndClear(apiCallback);
                }
            });
        } else {
            unlinkRemoteAndClear(apiCallback);
        }
    }

    static void cleanup() {
        cleanupSession();
    }

    /**
     * Reports the SDK's online state from ServiceLocator rather than any flag kept in this class.
     */
    public static boolean isLinked() {
        return getAccountManager().isOnline();
    }

    private static BinderSdkApi getAccountManager() {
        return ServiceLocator.getBinderSdk();
    }
}
