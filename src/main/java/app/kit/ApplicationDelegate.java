/*
 * Process-wide singleton that holds the Application and routes app-wide work through it. Its
 * static resource helpers throw until an Application is set, and they resolve strings through the
 * top activity when there is one. initializeWithApplication prepares the data folder, branding,
 * meeting manager, native crash logger, foreground callbacks and proxy monitor. initInternalSdk
 * then registers this object as an SDK listener, builds a BinderSdkConfig from the ConfigProvider
 * and the proxy settings, and starts the SDK. Callers must call setBizServerFactory before
 * initialize, and initialize before initInternalSdk. SDK callbacks then drive logout cleanup, the
 * force-upgrade flag, and a proxy-authorization and retry state shared by onConnectionChanged,
 * onChanged and the dialog callbacks.
 */
package app.kit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.databinding.ObservableField;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.FileSizeUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXProxyAuthorizationDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeCrashLogger;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.sdk.BinderSdkApi;
import app.meet.api.MeetSessionBase;
import app.meet3.MyProfileInteractorImpl;
import app.meet3.UserCapInteractorImpl;
import app.model.OrgConfig;
import app.model.UserBinder;
import res.ArrayRes;
import app.res.IdRes;
import app.res.LayoutRes;
import app.res.MepClientInternal;
import app.res.StringRes;
import app.util4.UserCapUtil;
import app.util4.ZipUtil;
import app.util5.SortOrderPersistentUtils;
import app.core.TermsManager;
import app.branding.OrgBranding;
import branding.BrandingConfig;
import app.meet.config.MeetConfig;
import docusign.DocuSignClient;
import app.util.TimeCalculator;
import meet.config.ProxyChangeMonitor;
import meet.config.ProxyConfig;
import notify.NotificationService;
import app.activity.ActivityStack;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.greenrobot.eventbus.EventBus;
import app.meetings.model.BusEvent;
import app.core.KeyValueCache;
import session.ServiceLocator;

/**
 * initInternalSdk registers this object with ServiceLocator for messages, notifications, sync,
 * connection and session callbacks. initializeWithApplication passes it to ProxyChangeMonitor, so
 * onChanged fires on proxy setting changes.
 */
public class ApplicationDelegate implements BinderSdkApi.MessageListener,
        BinderSdkApi.NotifyListener, BinderSdkApi.SyncListener, BinderSdkApi.ConnectionListener,
        ProxyChangeMonitor.ProxyChangeListener, BinderSdkApi.SessionListener {

    /**
     * Only stored and returned through setRemoteSettings and getRemoteSettings. Nothing in this
     * class calls check().
     */
    public interface Checker {
        boolean check();
    }

    /**
     * The foreground callback calls onProcessRestarted when the pid saved on going to background
     * differs from the current pid.
     */
    public interface Listener {
        void onProcessRestarted();
    }

    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built object to other
     * threads.
     */
    private static volatile ApplicationDelegate instance;

    /**
     * Set only at the end of a successful initializeWithApplication and cleared by cleanup(true).
     * It blocks a second initialization and gates the work done in the foreground callbacks.
     */
    private boolean initialized;

    private Application application;

    /**
     * Absolute path of files-dir/binder.data. It serves as the SDK cache path, as the native crash
     * logger folder, and as the directory that uploadCrashLogs2 scans.
     */
    private String appFolder;

    private ProxyChangeMonitor proxyManager;

    private ConfigProvider bizServerFactory;

    private ClientProvider sdkListener;

    private ServiceProvider meetingFactory;

    private Foreground.ForegroundListener foregroundCallback;

    /**
     * Written by both setPendingUris and setOpenInUris and read through getOpenInUris, so both
     * setters replace the same list.
     */
    private List<Uri> pendingUris;

    private String packageName;

    private BinderSdkApi.NotifyListener userGroupListener;

    private ConverterProvider serverHelper;

    private TimeCalculator certHelper;

    private File cacheDir;

    private AppSession appStateCallback;

    /**
     * Starts at 0. It is only exposed through getStatusObservable and never written in this class.
     */
    private ObservableField<Integer> statusObservable = new ObservableField<>(0);

    private Navigator.LaunchCallback tokenHandler;

    /**
     * Returned by both getPendingCallback and getOpenInBinder.
     */
    private UserBinder pendingCallback;

    private Checker remoteSettings;

    private Listener listener;

    /**
     * Recomputed on every ONLINE sync state from the detail code, and reset to false by
     * cleanup(true).
     */
    private boolean forceUpgrading;

    private boolean featureFlag;

    private boolean unreadSyncEnabled;

    /**
     * Static, so it outlives cleanup. It is set from ServiceLocator on every non-NONE sync state,
     * or loaded from the "last_user" preferences by readUserIdFromLocal2. It is cleared only by
     * clearLastUserId.
     */
    private static String lastUserId;

    private boolean userInteractionEnabled;

    /**
     * Throws instead of returning null while no Application is held. This covers both before
     * getInstance and after getInstance but before setApplication2 or initializeWithApplication.
     * The other static resource helpers use the same guard.
     */
    public static Context getContext() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application;
    }

    private String dialInNumber;

    private boolean notificationsEnabled;

    public ConverterProvider getServerHelper() {
        return serverHelper;
    }

    /**
     * Set only after initInternalSdk finishes every step and cleared by cleanup(true).
     * applyProxyConfig and cleanup check it before touching the SDK or its cache.
     */
    private boolean sdkInitialized = false;

    /**
     * Flag to indicate that proxy authorization showing up
     */
    private boolean proxyAuthShowing = false;

    /**
     * Flag to indicate that ok to retry network
     */
    private boolean retryAllowed = true;

    /* retry 5 times*/
    private int retryCount = 0;

    /**
     * Whether a proxy authorization is in progress.
     */
    private boolean proxyAuthInProgress = false;

    /**
     * pending the runnable to run when the connection is ok.
     */
    private Callback pendingRunnable = null;

    public void setPendingUris(List<Uri> pendingUris) {
        this.pendingUris = pendingUris;
    }

    public void setPendingCallback(UserBinder pendingCallback) {
        this.pendingCallback = pendingCallback;
    }

    public void setRemoteSettings(Checker remoteSettings) {
        this.remoteSettings = remoteSettings;
    }

    /**
     * Public and mutable. getAttendeeIds returns this same list, so callers share and may change
     * it.
     */
    public List<String> attendeeIds = new ArrayList<>();

    /**
     * Formats the current time as month-day-year, then hour.minute.second, with dots and no
     * colons, using the default locale. The result has one-second resolution and is the last part
     * of crash file names.
     */
    private static String formatTimestamp() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy.HH.mm.ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Reads from the Application resources rather than resolveContext. Unlike the string helpers,
     * it does not see an activity's configuration.
     */
    public static int getDimensionPixelSize2(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDimensionPixelSize(id);
    }

    public static Drawable getDrawable2(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getDrawable(id);
    }

    /**
     * Creates the bare instance only. application stays null until setApplication2 or
     * initializeWithApplication, so the static helpers keep throwing until then.
     */
    public static ApplicationDelegate getInstance() {
        if (instance == null) {
            synchronized (ApplicationDelegate.class) {
                if (instance == null) {
                    instance = new ApplicationDelegate();
                }
            }
        }
        return instance;
    }

    public static int getInteger(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getInteger(id);
    }

    private static Activity currentActivity;

    /**
     * Synchronized on the class together with getCurrentActivityStatic. resolveContext uses this
     * value as its second choice after the ActivityStack top context.
     */
    public static synchronized void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public ClientProvider getSdkListener() {
        return sdkListener;
    }

    public List<String> getAttendeeIds() {
        return attendeeIds;
    }

    public static String getAppPackageName() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getPackageName();
    }

    /**
     * The base directory is the getDataPath value when it is non-empty, and otherwise cacheDir.
     * cacheDir stays null until initializeWithApplication runs.
     */
    public static String getPicturesFolder() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        String dataPath = getDataPath();
        File baseDir;
        if (TextUtils.isEmpty(dataPath)) {
            baseDir = instance.cacheDir;
        } else {
            baseDir = new File(dataPath);
        }
        // Returns null when neither base exists. The mkdirs result is not checked, so the returned
        // path may name a directory that could not be created.
        if (baseDir != null && baseDir.exists()) {
            File picturesDir = new File(baseDir, "pictures");
            if (!picturesDir.exists()) {
                picturesDir.mkdirs();
            }
            return picturesDir.getAbsolutePath();
        }
        return null;
    }

    public static SharedPreferences getSharedPrefs(String name, int mode) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getSharedPreferences(name, mode);
    }

    /**
     * Returns the config's getSecret value, which initInternalSdk also passes as domainUrl.
     * Without a ConfigProvider it returns null, and callers that concatenate then see the text
     * "null".
     */
    public String getServerUrl() {
        if (bizServerFactory != null) {
            return bizServerFactory.getConfig().getSecret();
        }
        return null;
    }

    public Checker getRemoteSettings() {
        return remoteSettings;
    }

    /**
     * Caches the package name on first use. Calling it before application is set throws a
     * NullPointerException. For package "a.b" it returns "a.b(HIGH)".
     */
    public String getClientIdentifierHigh() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = application.getPackageName();
        }
        return packageName + "(HIGH)";
    }

    public String getClientIdentifier() {
        if (TextUtils.isEmpty(packageName)) {
            packageName = application.getPackageName();
        }
        return packageName;
    }

    /**
     * Logs only on an actual change. isUserInteractionOrMeeting reads the flag, and
     * setAnnotationMode routes here.
     */
    public void setUserInteractionEnabled(boolean enabled) {
        if (userInteractionEnabled != enabled) {
            Log.d("ApplicationDelegate", "setUserInteractionEnabled: enabled={}", enabled);
            userInteractionEnabled = enabled;
        }
    }

    /**
     * proxyAuthInProgress is set before either early return, so it stays true even when no dialog
     * appears. It is cleared by onConfirm, by CONNECTED, or by resetProxyAuthState.
     */
    public void showProxyAuthDialog() {
        proxyAuthInProgress = true;
        if (proxyAuthShowing) {
            Log.i("ApplicationDelegate", "showAuthorizationDialog, The pass dialog is already showing up!");
            return;
        }
        // Needs a non-empty proxy host, because the message below shows the host and port.
        if (ProxyConfig.getInstance().getProxy() == null || TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().proxy)) {
            Log.e("ApplicationDelegate", "Proxy needs authorization but proxy info is null!");
            return;
        }
        View contentView = LayoutInflater.from(getContext()).inflate(LayoutRes.dialog_proxy_auth, null);
        final EditText passField = (EditText) contentView.findViewById(IdRes.proxy_password);
        final EditText userField = (EditText) contentView.findViewById(IdRes.proxy_user_name);
        TextView messageView = contentView.findViewById(IdRes.proxy_message);
        messageView.setText(getFormattedString(StringRes.proxy_auth_message,
                ProxyConfig.getInstance().getProxy().proxy, ProxyConfig.getInstance().getProxy().port));
        // The password field masks input. The user name field keeps its layout input type.
        passField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Shown with the Application context from getContext, not an Activity.
        MXProxyAuthorizationDialog.showCustomViewDialog(getContext(), getStringResource(StringRes.proxy_auth_title),
                contentView, StringRes.proxy_auth_confirm,
                new MXProxyAuthorizationDialog.CustomViewCallback() {
                    // Saves and applies the entered credentials. proxyAuthInProgress stays true
                    // until onConnectionChanged reports CONNECTED.
                    @Override
                    public void onPositive() {
                        UiUtils.hideKeyboardForView(getContext(), passField);
                        String password = passField.getText().toString();
                        String userName = userField.getText().toString();
                        setProxyCredentials(userName, password);
                        proxyAuthShowing = false;
                    }

                    // This path applies nothing, and clears both the showing flag and the
                    // in-progress flag.
                    @Override
                    public void onConfirm() {
                        UiUtils.hideKeyboardForView(getContext(), passField);
                        proxyAuthShowing = false;
                        proxyAuthInProgress = false;
                    }
                });
        // Set after the show call. Repeated DISCONNECTED password errors then return early above
        // instead of stacking dialogs.
        proxyAuthShowing = true;
    }

    /**
     * Shown only when resolveContext returns an Activity, because its last fallback is the
     * Application. The empty string fills the resource's second format argument.
     */
    public void showFileSizeAlert(long fileSize) {
        if (resolveContext() instanceof Activity) {
            String sizeString = FileSizeUtils.formatFileSize(fileSize);
            MXAlertDialog.showPositiveAlert(resolveContext(),
                    getFormattedString(StringRes.file_size_alert, sizeString, ""), StringRes.ok, null);
        }
    }

    /**
     * Same Activity check as showFileSizeAlert, with the formatted size as the only format
     * argument.
     */
    public void showFileTooLargeAlert(long fileSize) {
        if (resolveContext() instanceof Activity) {
            String sizeString = FileSizeUtils.formatFileSize(fileSize);
            MXAlertDialog.showPositiveAlert(resolveContext(),
                    getFormattedString(StringRes.file_too_large_alert, sizeString), StringRes.ok, null);
        }
    }

    /**
     * Writes to the private "org_branding" preferences with apply, which is asynchronous.
     * readOrgBrandingFromLocal2 reads the same file and keys.
     */
    public void writeOrgBrandingToLocal2(String key, String value) {
        if (null == application) {
            Log.w("ApplicationDelegate", "writeOrgBrandingToLocal(), mApplication is null!");
            return;
        }

        Log.i("ApplicationDelegate", "writeOrgBrandingToLocal() called with: key = {}, value = {}",  key, value);

        SharedPreferences.Editor editor = application.getSharedPreferences("org_branding", Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Success callbacks are ignored.
     */
    @Override
    public void onSuccess(Bundle bundle) {

    }

    /**
     * Acts only when MeetConfig has an event callback. With no callback, no bus event is posted
     * either. Code 160 reports the client max body size and posts event 190, code 170 posts event
     * 191, and any other code is ignored.
     */
    @Override
    public void onFailure(int error, String description) {
        if (MeetConfig.getEventCallback() != null) {
            if (error == 160) {
                MeetConfig.getEventCallback().onClientRejected(description, UserCapUtil.getClientMaxBodySize());
                BusEvent event = new BusEvent(190);
                EventBus.getDefault().post(event);
            } else if (error == 170) {
                MeetConfig.getEventCallback().onMessageRejected();
                BusEvent event = new BusEvent(191);
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Drops the saved sort order stored under a non-empty session id. Empty or null ids are
     * ignored.
     */
    @Override
    public void onSession(String sessionId) {
        if (!TextUtils.isEmpty(sessionId)) {
            SortOrderPersistentUtils.removeUserOrder(sessionId);
        }
    }

    /**
     * Forwards only when both strings are non-empty and userGroupListener is set. An empty value
     * is logged and dropped.
     */
    @Override
    public void onNotify(String orgId, String message) {
        if (!TextUtils.isEmpty(orgId) && !TextUtils.isEmpty(message)) {
            if (userGroupListener != null) {
                userGroupListener.onNotify(orgId, message);
            }
        } else {
            Log.e("ApplicationDelegate", "onUserGroupStatesChanged(), orgId or orgName is empty");
        }
    }

    /**
     * Builds the URL from getServerUrl. With no ConfigProvider, the text "null/policies" has no
     * protocol, so the MalformedURLException is logged and the method returns null.
     */
    public URL getPoliciesUrl() {
        URL url = null;
        try {
            url = new URL(getServerUrl() + "/policies");
        } catch (MalformedURLException e) {
            Log.e("ApplicationDelegate", e.getMessage(), e);
        }
        return url;
    }

    /**
     * A null state skips the first block and the ONLINE block. NONE is the logout path: it
     * releases the profile interactor and runs cleanup(false), which keeps the SDK alive. Every
     * other state records the user id, and ONLINE also triggers the user-cap fetch, ghost-meet
     * check and branding refresh.
     */
    @Override
    public void onSyncStateChanged(BinderSdkApi.SyncState userState, int detailCode) {
        Log.i("ApplicationDelegate", "onUserStateChanged(), userState={}", userState);
        if (userState != null) {
            if (userState != BinderSdkApi.SyncState.NONE) {
                Log.e("onUserStateChanged", "User State changes:" + userState);
                if (userState == BinderSdkApi.SyncState.ONLINE) {
                    UserCapInteractorImpl.getInstance().fetchUserCap2(null);
                }

                // Taken from ServiceLocator on every non-NONE state, not only ONLINE.
                lastUserId = ServiceLocator.getInstance().getUserId();
                if (userState == BinderSdkApi.SyncState.ONLINE) {
                    app.meet.SessionManager.getInstance().checkGhostMeets();

                    BrandingConfig.refresh();
                }

                // remember the last user
                writeUserIdToLocal2(application, lastUserId);

            } else {
                MyProfileInteractorImpl.getInstance().release();
                cleanup(false);
            }
        }
        if (userState == BinderSdkApi.SyncState.ONLINE) {
            Log.i("ApplicationDelegate", "onUserStateChanged: detailCode={}", detailCode);
            // Recomputed on each ONLINE callback. Detail code 10 sets it and any other code clears
            // it.
            forceUpgrading = detailCode == 10;

            // Sent through LocalBroadcastManager, so only receivers registered with that manager
            // for this action get it.
            Intent intent = new Intent("com.belrazo.action.ACTION_CHECK_UPDATE");
            LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
            Log.i("ApplicationDelegate", "onUserStateChanged: mIsForceUpgrading={}", forceUpgrading);
        }
    }

    /**
     * CONNECTED runs and drops any pending proxy callback once, then resets the retry state.
     * DISCONNECTED with a password error opens the dialog. Other proxy errors are counted: the
     * first five take retryCount from 0 to 5. The sixth finds 5, shows the failure message, and
     * leaves the count at 1 with retryAllowed false. No further message appears until a CONNECTED
     * state, a non-proxy error, or onChanged resets it.
     */
    @Override
    public void onConnectionChanged(BinderSdkApi.ConnectionState connState,
                                    BinderSdkApi.ProxyError errorReason, BinderSdkApi.ErrorType errorType) {

        // if the connection is ok
        if (connState == BinderSdkApi.ConnectionState.CONNECTED) {
            // run the pending runnable
            if (pendingRunnable != null) {
                // Run before the flags are reset. It is cleared right after, so one reconnect
                // fires the callback only once.
                pendingRunnable.run();
                pendingRunnable = null;
            }

            proxyAuthInProgress = false;
            retryAllowed = true;
            retryCount = 0;
        } else if (connState == BinderSdkApi.ConnectionState.DISCONNECTED) {
            Log.e("ApplicationDelegate", "connection disconnected and " +
                    "errorType:errorReason=" + errorType + ":" + errorReason);
            // Only proxy-type errors use the dialog or counter. Any other error type resets the
            // counter below.
            if (errorType == BinderSdkApi.ErrorType.ERROR_TYPE_PROXY) {
                if (errorReason == BinderSdkApi.ProxyError.PROXY_PASSWD) {
                    showProxyAuthDialog();
                } else {
                    if (retryAllowed && retryCount == 5) {
                        resetProxyAuthState();
                        retryCount = 0;
                        retryAllowed = false;
                    }
                    retryCount++;
                }
            } else {
                retryCount = 0;
                retryAllowed = true;
            }
        }
    }

    /**
     * Returns when the proxy is absent both before and after refresh, or when host plus port are
     * the same text. A removed proxy (present before, null after) still goes on to
     * applyProxyConfig, which clears it in the SDK.
     */
    @Override
    public void onChanged() {
        // watch proxy setting changing.
        NetworkProxy configBefore = ProxyConfig.getInstance().getProxy();
        ProxyConfig.getInstance().refresh();
        NetworkProxy configAfter = ProxyConfig.getInstance().getProxy();

        // if proxy info is changed.
        if (configBefore == null) {
            if (configAfter == null) {
                return;
            }
        } else {
            if (configAfter != null && TextUtils.equals(
                    configBefore.proxy + configBefore.port,
                    configAfter.proxy + configAfter.port)) {
                return;
            }
        }

        // save proxy or clear it.
        applyProxyConfig();

        // A changed proxy gets a fresh retry budget, including a new failure message after five
        // more errors.
        retryAllowed = true;
        retryCount = 0;
    }

    /**
     * Runs only while the Wi-Fi network reports connected, checked on the calling thread. The
     * directory scan and file moves happen on an AsyncTask.
     */
    private void uploadCrashLogs2() {

        // Upload only while connected over Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo == null || !wifiInfo.isConnected()) {
            return;
        }

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                // getAppFolder throws if the data folder was never created. This runs on the
                // background thread.
                File dir = new File(getAppFolder());
                File[] files = dir.listFiles();
                if (files == null) {
                    return null;
                }
                File lastLogFile = new File(dir, "lastlogs.zip");
                try {
                    for (File crashLog : files) {
                        String crashLogName = crashLog.getName();
                        // Files are matched by substring in the name. Names containing ".dmp" are
                        // native dumps, and those containing "lastcrash.exception" are Java
                        // crashes. Every other file is skipped.
                        boolean isNativeCrash = crashLogName.indexOf(".dmp") != -1 ? true : false;
                        boolean isJavaCrash = crashLogName.indexOf("lastcrash.exception") != -1 ? true : false;

                        if (isNativeCrash || isJavaCrash) {
                            // The name is a fixed prefix plus the app version name. Native dumps
                            // add "-native" and the encoded device string. All names then get
                            // ".crash." and the timestamp. The same base name, with ".exception"
                            // or ".zip", is used for each file produced from this crash.
                            StringBuffer sb = new StringBuffer();
                            sb.append("android.xeshare.");
                            sb.append(UiUtils.getAppVersionName(application));

                            File crashLogLogcat = null;
                            if (isNativeCrash) {
                                sb.append("-native");

                                String originalInfo = String.format("%s/%s", Build.VERSION.RELEASE, Build.MODEL);
                                Log.i("ApplicationDelegate", "originalDeviceInfo={}", originalInfo);
                                // The "release/model" text is Base64-encoded with flags value 11
                                // before it is appended to the name.
                                String deviceInfo = new String(Base64.encode(originalInfo.getBytes(StandardCharsets.UTF_8), 11), StandardCharsets.UTF_8);
                                Log.i("ApplicationDelegate", "encodedDeviceInfo={}", deviceInfo);
                                sb.append(".").append(deviceInfo);

                                // for native crash, upload logcat if it has already been saved
                                crashLogLogcat = new File(crashLog.getParent(), "crash.log");
                                if (crashLogLogcat != null && crashLogLogcat.exists()) {
                                    String deviceInfo2 = String.format("\r\n(Device: %s/%s)", Build.VERSION.RELEASE, Build.MODEL);
                                    FileUtilsCompat.write(crashLogLogcat, deviceInfo2, "UTF-8", true);
                                }
                            }
                            sb.append(".crash.");
                            sb.append(formatTimestamp());
                            // Placed in the getDataPath directory. An existing file with the same
                            // name is deleted first, so the move can succeed.
                            File crashLogDst = new File(getDataPath(), String.format("%s.exception", sb));
                            if (crashLogDst.exists()) {
                                crashLogDst.delete();
                            }
                            Log.v("ApplicationDelegate", "uploadCrashLogs(), stack trace file: {}",
                                    crashLogDst.getAbsolutePath());
                            FileUtilsCompat.moveFile(crashLog, crashLogDst);
                            // The moved file's absolute path is passed to
                            // ServiceLocator.joinBinder.
                            ServiceLocator.getInstance().joinBinder(crashLogDst.getAbsolutePath());

                            // upload the last logs archive for a Java crash.
                            if (lastLogFile.exists() && isJavaCrash) {
                                Log.v("ApplicationDelegate", "upload all logs");
                                File lastLogDst = new File(getDataPath(), String.format("%s.zip", sb));
                                Log.v("ApplicationDelegate", "uploadCrashLogs(), log file: {}", lastLogDst.getAbsolutePath());
                                if (lastLogDst.exists()) {
                                    lastLogDst.delete();
                                }
                                FileUtilsCompat.moveFile(lastLogFile, lastLogDst);
                                ServiceLocator.getInstance().joinBinder(lastLogDst.getAbsolutePath());
                            }

                            // zip and upload the logcat file for a native crash.
                            if (crashLogLogcat != null && crashLogLogcat.exists() && isNativeCrash) {
                                Log.v("ApplicationDelegate", "upload all logs");
                                File lastLogDst = new File(getDataPath(), String.format("%s.zip", sb));
                                Log.v("ApplicationDelegate", "uploadCrashLogs(), log file: {}", lastLogDst.getAbsolutePath());
                                if (!lastLogDst.exists()) {
                                    lastLogDst.createNewFile();
                                }
                                ZipUtil.zipFiles(new File[]{crashLogLogcat}, lastLogDst);
                                FileUtilsCompat.deleteQuietly(crashLogLogcat);
                                ServiceLocator.getInstance().joinBinder(lastLogDst.getAbsolutePath());
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        task.execute();
    }

    /**
     * Does anything only with a ConfigProvider and only once until cleanup(true) clears
     * sdkInitialized. config may be null, as through initInternalSdkDefault. Listeners are
     * registered before init4, so early SDK callbacks reach this object.
     */
    public void initInternalSdk(BinderSdkCertConfig config) {
        Log.i("ApplicationDelegate", "initInternalSDK: begin");
        Log.i("ApplicationDelegate", "initInternalSDK: mBizServerFactory={}, mISDKInitialized={}, mAppFolder={}",
                bizServerFactory, sdkInitialized, appFolder);
        if (bizServerFactory != null && !sdkInitialized) {

            ServiceLocator.getInstance().addMessageListener(this);
            ServiceLocator.getInstance().addNotifyListener(this);
            ServiceLocator.getInstance().addSyncListener(this);
            ServiceLocator.getInstance().addConnectionListener(this);
            ServiceLocator.getInstance().setSessionListener(this);
            ServiceLocator.getInstance().setStateListener(certHelper);
            ServiceLocator.getInstance().setEventListener(new DbPasswordStore(getContext()));

            // The same user-agent text goes to ServiceLocator and to appName.
            ServiceLocator.setUserAgent(buildUserAgent());
            BinderSdkConfig bizConfig = new BinderSdkConfig();
            bizConfig.appName = buildUserAgent();
            // appFolder is null here unless initializeWithApplication or createAppDataFolder2 ran
            // first.
            bizConfig.cachePath = appFolder;
            // getSecret feeds domainUrl, getRegion feeds domainWss and getToken feeds domainEmail.
            ServerConfig serverConfig = bizServerFactory.getConfig();
            bizConfig.domainUrl = serverConfig.getSecret();
            bizConfig.domainWss = serverConfig.getRegion();
            bizConfig.domainEmail = serverConfig.getToken();
            bizConfig.enableMultipleAccountSupport = AndroidUtils.isSiteNameEnabled(application);
            // Looks for the SDK core library through the class loader. When that lookup fails, it
            // uses the ApplicationInfo native library directory.
            bizConfig.nativeLibraryDir = getNativeLibraryDir();
            if (bizConfig.nativeLibraryDir == null) {
                bizConfig.nativeLibraryDir = application.getApplicationInfo().nativeLibraryDir;
            }
            bizConfig.certConfig = config;
            bizConfig.language = LocaleManager.getAcceptLanguage(application);
            Log.d("ApplicationDelegate", "language = " + bizConfig.language);

            // copy proxy config.
            if (ProxyConfig.getInstance().getProxy() != null &&
                    !TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().proxy)) {
                // Copies the same fields that applyProxyConfig copies. That method is skipped
                // until sdkInitialized is true, so this step is how a proxy known at startup
                // reaches the SDK.
                NetworkProxy proxyInfo = ProxyConfig.getInstance().getProxy();
                bizConfig.hasProxy = true;

                bizConfig.proxyConfig = new BinderSdkProxyConfig();
                bizConfig.proxyConfig.authentication = proxyInfo.authorization;
                bizConfig.proxyConfig.httpEnabled = proxyInfo.httpEnabled;
                bizConfig.proxyConfig.httpsEnabled = proxyInfo.httpsEnabled;
                bizConfig.proxyConfig.socket5Enabled = proxyInfo.socket5Enabled;
                bizConfig.proxyConfig.name = proxyInfo.name;
                bizConfig.proxyConfig.pass = proxyInfo.pass;
                bizConfig.proxyConfig.proxy = proxyInfo.proxy;
                bizConfig.proxyConfig.port = proxyInfo.port;
            }

            // Called only after bizConfig is complete. The crash upload, branding interactor and
            // session manager after it come once the SDK has been started.
            ServiceLocator.getInstance().init4(application, bizConfig);

            MXTracer.setLogLevel(MXLogLevel.Info);
            uploadCrashLogs2();

            OrgBranding.getInstance().initInteractor();

            app.sync.SessionManager.getInstance().start(application, bizConfig.domainUrl);
            // Set last, so if any step above throws, a later call repeats the whole setup.
            sdkInitialized = true;
        }
        Log.i("ApplicationDelegate", "initInternalSDK: end");
    }

    public void initInternalSdkDefault() {
        initInternalSdk(null);
    }

    /**
     * Requires setApplication2 first. It then behaves like initializeWithApplication with that
     * Application.
     */
    public void initialize2() {
        if (application == null) {
            throw new IllegalStateException("You must call setApplication() first!");
        }
        initializeWithApplication(application);
    }

    /**
     * Returns at once if already initialized. application is stored before the ConfigProvider
     * check, so without one the static helpers work but initialized stays false, and a later call
     * runs the setup again.
     */
    public void initializeWithApplication(Application app) {
        if (initialized) {
            Log.w("ApplicationDelegate", "application delegate is already initialized!");
            return;
        }

        Log.i("ApplicationDelegate", "initialize() begin");
        application = app;
        // Points the imported client singleton at the app cache directory before any other setup.
        DocuSignClient.INSTANCE.setCacheDirectory(app.getCacheDir());
        if (bizServerFactory == null) {
            Log.e("ApplicationDelegate", "initialize: no BizServerFactory implementation!");
            return;
        }
        // An existing appFolder is kept, so a second initialization after cleanup(true) reuses the
        // same folder.
        if (appFolder == null) {
            createAppDataFolder2(app);
        }
        cacheDir = application.getCacheDir();
        OrgBranding.getInstance().initialize();

        // A failing MeetManager.init is printed and ignored, so the rest of initialization still
        // runs.
        try {
            MeetManager.init(app);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // initialize the native crash logger
        MXNativeCrashLogger.initializeLogger(getContext(), getAppFolder());

        // Registered with Foreground below and removed by cleanup(true). Both callbacks read
        // initialized at the time they fire, not when they were created.
        foregroundCallback = new Foreground.ForegroundListener() {
            @Override
            public void onBecameBackground2() {
                Log.i("ApplicationDelegate", "onBecameBackground");
                if (initialized) {
                    if (!MeetManager.isMeetInProgress()) {
                        ServiceLocator.getInstance().pauseConnection();
                    } else {
                        Log.w("ApplicationDelegate", "onBecameBackground: meet in progress!");
                    }
                    ServiceLocator.getInstance().logout();
                }

                // remember the pid to detect a process restart when coming back
                int pid = android.os.Process.myPid();
                SharedPreferences.Editor editor = ApplicationDelegate.getContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE).edit();
                editor.putInt("key_trim_memory_pud", pid);
                editor.putBoolean("key_trim_memory", true);
                editor.commit();

                // Records the notification setting so the foreground callback can see if the user
                // changed it while away.
                notificationsEnabled = AndroidUtils.areNotificationsEnabled(app, getClientIdentifier());
            }

            @Override
            public void onBecameForeground2() {
                Log.i("ApplicationDelegate", "onBecameForeground");
                if (initialized) {
                    ServiceLocator.getInstance().clearCache();
                }

                if (ServiceLocator.getInstance().isOnline()) {
                    int pid = android.os.Process.myPid();
                    SharedPreferences sp = ApplicationDelegate.getContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE);
                    if (sp.getBoolean("key_trim_memory", false)) {
                        int oldPid = sp.getInt("key_trim_memory_pud", 0);
                        Log.d("ApplicationDelegate", "onBecameForeground oldPid:{} newPid:{}",
                                oldPid, pid);
                        // For example, a pid of 1234 saved on going to background and a current
                        // pid of 5678 means the process was recreated, so the listener is told. A
                        // matching pid means the same process resumed.
                        if (oldPid != pid && ApplicationDelegate.getInstance().getListener() != null) {
                            ApplicationDelegate.getInstance().getListener().onProcessRestarted();
                        }
                    }
                    // The pid and flag are reset after every online foreground check, so one
                    // restart is reported once.
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("key_trim_memory_pud", 0);
                    editor.putBoolean("key_trim_memory", false);
                    editor.commit();

                    boolean enabled = AndroidUtils.areNotificationsEnabled(app, getClientIdentifier());
                    Log.d("ApplicationDelegate", "onBecameForeground: notification settings, old={}, new={}",
                            notificationsEnabled, enabled);
                    // notificationsEnabled starts false. Returning to the foreground with
                    // notifications on, before any background callback, therefore counts as a
                    // change.
                    if (notificationsEnabled != enabled) {
                        MeetSessionBase session = MepClientInternal.getMeetManager();
                        if (session != null) {
                            session.join(null);
                        }
                    }
                }
            }
        };

        Foreground.ensureInstance().addListener(foregroundCallback);

        // The URL is set and the settings loaded before the monitor starts, so the first onChanged
        // compares against a loaded proxy.
        ProxyConfig.getInstance().setUrl("https://www.vendor.example");
        ProxyConfig.getInstance().refresh();
        proxyManager = ProxyChangeMonitor.create(application, this);
        proxyManager.start();

        // Set before EmojiCompat setup, which runs last.
        initialized = true;

        initEmojiCompat(application);
        Log.i("ApplicationDelegate", "initialize() end");
    }

    /**
     * Reports foreground (true) while no Application is held. Otherwise it asks Foreground.
     */
    public boolean isInForeground() {
        boolean inForeground = true;
        if (application != null) {
            inForeground = Foreground.getInstance().isForegroundState();
        }
        return inForeground;
    }

    /**
     * true is the full teardown: it stops push, sync, SDK and proxy monitor, and clears the flags
     * so both initialize methods can run again. false is the per-user logout used when sync turns
     * NONE: it posts the logout event and clears branding, caches, ghost sessions and the
     * "last_user" preferences.
     */
    public void cleanup(boolean clearApplicationData) {

        Log.i("ApplicationDelegate", "cleanup: releaseCoreSdkInstance={}", clearApplicationData);

        if (clearApplicationData) {

            TermsManager.getInstance().getPushService().release();

            app.sync.SessionManager.getInstance().stop();

            ServiceLocator.getInstance().shutdown();

            // The cache directory is deleted only if the SDK was started, and before initialized
            // flags are cleared.
            if (sdkInitialized) {
                FileUtilsCompat.deleteQuietly(getContext().getCacheDir());
            }

            Foreground.getInstance().removeListener(foregroundCallback);

            if (proxyManager != null) {
                proxyManager.stop();
                proxyManager = null;
            }

            initialized = false;
            sdkInitialized = false;
            forceUpgrading = false;

            foregroundCallback = null;
        } else {

            postLogoutEvent();
            OrgBranding.getInstance().reset();
            BrandingConfig.getInstance().clear();

            KeyValueCache.getInstance().clear();
            app.meet.SessionManager.getInstance().clearGhostSessions();

            // Clears the stored preference only. The static lastUserId keeps its value until
            // clearLastUserId.
            clearUserPrefs(application);
        }
    }

    /**
     * Creates files-dir/binder.data when it is missing and records its absolute path. The mkdirs
     * result is not checked.
     */
    public void createAppDataFolder2(Context context) {
        File appDir = new File(context.getFilesDir(), "binder.data");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        appFolder = appDir.getAbsolutePath();
    }

    public void postLogoutEvent() {
        BusEvent event = new BusEvent(170);
        EventBus.getDefault().post(event);
    }

    /**
     * Throws until createAppDataFolder2 has set the path, directly or through
     * initializeWithApplication.
     */
    public String getAppFolder() {
        if (appFolder == null) {
            throw new IllegalStateException("Please call createAppDataFolder() first!");
        }
        return appFolder;
    }

    /**
     * Reads the label from the Application's own ApplicationInfo.
     */
    public static String getAppLabel() {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getApplicationInfo().loadLabel(instance.application.getPackageManager()).toString();
    }

    /**
     * Returns null when no Application is held or the key is absent in "org_branding".
     */
    public String readOrgBrandingFromLocal2(String key) {
        if (null == application) {
            Log.w("ApplicationDelegate", "readOrgBrandingToLocal(), mApplication is null!");
            return null;
        }

        Log.i("ApplicationDelegate", "readOrgBrandingFromLocal() called with: key = {}",  key);

        SharedPreferences sp = application.getSharedPreferences("org_branding", Context.MODE_PRIVATE);
        String orgBrandingStr = null;
        if (sp != null) {
            orgBrandingStr = sp.getString(key, null);
            Log.i("ApplicationDelegate", "readOrgBrandingFromLocal({}) = {}", key, orgBrandingStr);
        }
        return orgBrandingStr;
    }

    /**
     * Fills the static lastUserId from the "last_user" preferences. A missing key sets it to null.
     */
    public static void readUserIdFromLocal2(Context context) {
        if (null == context) {
            Log.w("ApplicationDelegate", "readUserIdFromLocal(), no context!");
            return;
        }

        SharedPreferences sp = context.getSharedPreferences("last_user",
                Context.MODE_PRIVATE);
        if (sp != null) {
            lastUserId = sp.getString("userId", null);
            Log.i("ApplicationDelegate", "readUserIdFromLocal(), lastUserId={}", lastUserId);
        }
    }

    /**
     * A null or empty id writes nothing. Otherwise the id is committed synchronously.
     */
    public static void writeUserIdToLocal2(Context context, String userId) {
        if (null == context) {
            Log.w("ApplicationDelegate", "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit();
        if (!TextUtils.isEmpty(userId)) {
            editor.putString("userId", userId);
            editor.commit();
        }
    }

    /**
     * Clears the stored last user id.
     */
    private static void clearUserPrefs(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns the directory holding the found library file, or null when the class loader cannot
     * find it.
     */
    private String getNativeLibraryDir() {
        String libPath = findNativeLibrary("mxisdkcore");
        return libPath == null ? null : new File(libPath).getParent();
    }

    /**
     * Only a BaseDexClassLoader is asked. Any other loader type yields null.
     */
    private String findNativeLibrary(String libName) {
        ClassLoader classLoader = application.getClassLoader();
        if (classLoader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) classLoader).findLibrary(libName);
        }
        return null;
    }

    /**
     * Prefers the ActivityStack top context, then the activity from setCurrentActivity, then the
     * Application. It reads instance directly, so callers check instance first.
     */
    private static Context resolveContext() {
        Context context = ActivityStack.getInstance().getTopContext();
        if (context == null) {
            context = getCurrentActivityStatic();
        }
        if (context == null) {
            context = instance.application;
        }
        return context;
    }

    /**
     * Resolved through resolveContext, so an activity's configuration, such as its locale, applies
     * when one is available.
     */
    public static String getStringResource(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return resolveContext().getString(id);
    }

    public static String getFormattedString(int id, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return resolveContext().getString(id, formatArgs);
    }

    public Listener getListener() {
        return listener;
    }

    /**
     * Fields are joined with "/" in this order: config key, fixed version, version code, device
     * model, OS release, "Android", package name. Without a ConfigProvider the first and third
     * fields are empty, giving "/8.18.5//model/release/Android/package".
     */
    private String buildUserAgent() {
        StringBuffer sb = new StringBuffer();
        if (bizServerFactory != null) {
            sb.append(bizServerFactory.getConfig().getKey());
        }
        sb.append("/");
        sb.append("8.18.5");
        sb.append("/");
        if (bizServerFactory != null) {
            sb.append(bizServerFactory.getConfig().getVersionCode());
        }
        sb.append("/");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.VERSION.RELEASE);
        sb.append("/");
        sb.append("Android");
        sb.append("/");
        sb.append(application.getPackageName());
        return sb.toString();
    }

    /**
     * Plural lookup through the resolved context, with the same initialization guard as the string
     * helpers.
     */
    public static String getQuantityString2(int id, int quantity, Object... formatArgs) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return resolveContext().getResources().getQuantityString(id, quantity, formatArgs);
    }

    /**
     * Requests the emoji font from the downloadable-fonts provider, checked against the
     * certificate array resource. setReplaceAll(true) renders all emoji with it. If init returns
     * in the failed state, reset installs a new instance with the same config.
     */
    private static void initEmojiCompat(Context context) {
        final FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                ArrayRes.com_google_android_gms_fonts_certs);
        EmojiCompat.Config config = new FontRequestEmojiCompatConfig(context, fontRequest).setReplaceAll(true);
        if (EmojiCompat.init(config).getLoadState() == EmojiCompat.LOAD_STATE_FAILED) {
            EmojiCompat.reset(config);
        }
    }

    /**
     * Starts NotificationService with an explicit intent. A non-empty base domain is sent alone.
     * Otherwise both the https and wss domains are sent as given, even if empty. On newer Android
     * versions, startForegroundService requires the service to call startForeground soon after it
     * starts.
     */
    public static void startRemoteService2(final Context context, final String intentService, final String baseDomain, final String httpsDomain, final String wssDomain) {
        if (context == null) {
            Log.e("ApplicationDelegate", "startRemoteService(), please call initialize() first!");
            return;
        }

        Log.d("ApplicationDelegate", "startRemoteService()");
        final Intent intent = new Intent(context, NotificationService.class);
        intent.setAction("belrazo.intent.action.START_NOTIFICATION");
        if (!TextUtils.isEmpty(intentService)) {
            intent.putExtra("belrazo.push.intentservice", intentService);
        }
        if (!TextUtils.isEmpty(baseDomain)) {
            intent.putExtra("belrazo.push.base_domain", baseDomain);
        } else {
            intent.putExtra("belrazo.push.https_domain", httpsDomain);
            intent.putExtra("belrazo.push.wss_domain", wssDomain);
        }
        ContextCompat.startForegroundService(context, intent);
    }

    public void setSdkListener(ClientProvider sdkListener) {
        this.sdkListener = sdkListener;
    }

    public boolean isForceUpgrading() {
        return forceUpgrading;
    }

    public String getDialInNumber() {
        return dialInNumber;
    }

    public void setDialInNumber(String dialInNumber) {
        this.dialInNumber = dialInNumber;
    }

    /**
     * Appends "/dial-in" to getServerUrl, so with no ConfigProvider the result is "null/dial-in".
     */
    public String getDialInUrl() {
        return getServerUrl() + "/dial-in";
    }

    public static String getLastLoginUserId() {
        return lastUserId;
    }

    public void setServerHelper(ConverterProvider helper) {
        this.serverHelper = helper;
    }

    public void setCertHelper(TimeCalculator helper) {
        this.certHelper = helper;
    }

    public ServiceProvider getServiceProvider() {
        return meetingFactory;
    }

    /**
     * Returns ServiceLocator's getSessionToken value. getPicturesFolder and the crash upload use
     * it as a directory path.
     */
    public static String getDataPath() {
        return ServiceLocator.getInstance().getSessionToken();
    }

    public static synchronized Activity getCurrentActivityStatic() {
        return currentActivity;
    }

    public boolean isSdkInitialized() {
        return sdkInitialized;
    }

    public boolean isFlag() {
        return featureFlag;
    }

    public boolean isUnreadSyncEnabled() {
        return unreadSyncEnabled;
    }

    public boolean isProxyAuthInProgress() {
        return proxyAuthInProgress;
    }

    /**
     * True while the user-interaction flag is set or a meeting is in progress.
     */
    public boolean isUserInteractionOrMeeting() {
        return userInteractionEnabled || MeetManager.isMeetInProgress();
    }

    /**
     * In the background, or with no Application, the in-progress flag is cleared at once. In the
     * foreground, the failure message is shown and the flag is cleared when the user confirms.
     */
    private void resetProxyAuthState() {
        if (application == null || !Foreground.getInstance().isForegroundState()) {
            proxyAuthInProgress = false;
        } else {
            MXProxyAuthorizationDialog.showMessageDialog(getContext(),
                    getStringResource(StringRes.proxy_connection_failed), StringRes.ok,
                    new MXProxyAuthorizationDialog.AlertCallback() {
                        @Override
                        public void onConfirm() {
                            proxyAuthInProgress = false;
                        }
                    });
        }
    }

    /**
     * Holds one deferred action that the next CONNECTED state runs and then drops.
     */
    private interface Callback {
        void run();
    }

    /**
     * Does nothing without a proxy host. Otherwise it stores the credentials in ProxyConfig before
     * pushing them to the SDK.
     */
    private void setProxyCredentials(String userName, String password) {
        if (ProxyConfig.getInstance().getProxy() == null ||
                TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().proxy)) {
            return;
        }
        ProxyConfig.getInstance().saveCredentials(userName, password);
        applyProxyConfig();
    }

    /**
     * Applies the current proxy settings to the SDK.
     */
    private void applyProxyConfig() {
        // Returns before SDK startup. initInternalSdk copies the proxy itself at that point.
        if (!sdkInitialized) {
            return;
        }
        // pass the proxy configuration to the SDK.
        if (ProxyConfig.getInstance().getProxy() != null &&
                !TextUtils.isEmpty(ProxyConfig.getInstance().getProxy().proxy)) {
            NetworkProxy proxyInfo = ProxyConfig.getInstance().getProxy();

            BinderSdkProxyConfig config = new BinderSdkProxyConfig();
            config.proxy = proxyInfo.proxy;
            config.port = proxyInfo.port;
            config.name = proxyInfo.name;
            config.pass = proxyInfo.pass;
            config.httpEnabled = proxyInfo.httpEnabled;
            config.httpsEnabled = proxyInfo.httpsEnabled;
            config.socket5Enabled = proxyInfo.socket5Enabled;
            config.authentication = proxyInfo.authorization;
            ServiceLocator.getInstance().setProxyConfig(config);
        } else {
            ServiceLocator.getInstance().setProxyConfig(null);
        }
        // post the update event once the connection is back.
        pendingRunnable = new Callback() {
            public void run() {
                postUpdateEvent();
            }
        };
    }

    /**
     * Posts the proxy updated event.
     */
    private void postUpdateEvent() {
        // Event code 167 goes to the default EventBus and runs from onConnectionChanged through
        // the pending callback.
        BusEvent event = new BusEvent(167);
        EventBus.getDefault().post(event);
    }

    public ObservableField<Integer> getStatusObservable() {
        return statusObservable;
    }

    public void setAppStateCallback(AppSession appStateCallback) {
        this.appStateCallback = appStateCallback;
    }

    public List<Uri> getOpenInUris() {
        return pendingUris;
    }

    public void setBizServerFactory(ConfigProvider bizServerFactory) {
        this.bizServerFactory = bizServerFactory;
    }

    public UserBinder getPendingCallback() {
        return pendingCallback;
    }

    public static int getColor2(int id) {
        if (instance == null || instance.application == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.application.getResources().getColor(id);
    }

    public void setTokenHandler(Navigator.LaunchCallback handler) {
        this.tokenHandler = handler;
    }

    public Navigator.LaunchCallback getTokenHandler() {
        return this.tokenHandler;
    }

    /**
     * Reads the static instance's field rather than this object's.
     */
    public Application getApplicationInstance() {
        return instance.application;
    }

    public ConfigProvider getBizServerFactoryInstance() {
        return bizServerFactory;
    }

    /**
     * Must be called before initialize2, which throws without it.
     */
    public void setApplication2(Application application) {
        this.application = application;
    }

    /**
     * False until initializeWithApplication completes, and again after cleanup(true).
     */
    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    public static void clearLastUserId() {
        lastUserId = null;
    }

    /**
     * The following static methods are aliases that delegate to the guarded helpers above and
     * share their initialization checks.
     */
    public static String getString(int id) {
        return getStringResource(id);
    }

    public static String getString(int id, Object... formatArgs) {
        return getFormattedString(id, formatArgs);
    }

    public static String getAppString(int id) {
        return getStringResource(id);
    }

    public static String formatString(int id, Object... formatArgs) {
        return getFormattedString(id, formatArgs);
    }

    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        return getQuantityString2(id, quantity, formatArgs);
    }

    public static int getColor(int id) {
        return getColor2(id);
    }

    public static Drawable getDrawable(int id) {
        return getDrawable2(id);
    }

    public static int getDimensionPixelSize(int id) {
        return getDimensionPixelSize2(id);
    }

    public static Context getAppContext() {
        return getContext();
    }

    /**
     * Read from the sync SessionManager's message cache, so it depends on that manager having been
     * started in initInternalSdk.
     */
    public static OrgConfig getOrgConfig() {
        return app.sync.SessionManager.getInstance().getMessageCache().getOrgConfig();
    }

    public Application getApplication() {
        return application;
    }

    public ConfigProvider getBizServerFactory() {
        return bizServerFactory;
    }

    public ConverterProvider getConverterProvider() {
        return serverHelper;
    }

    public UserBinder getOpenInBinder() {
        return pendingCallback;
    }

    public void setOpenInUris(List<Uri> uris) {
        pendingUris = uris;
    }

    /**
     * Same check as the meeting part of isUserInteractionOrMeeting.
     */
    public boolean isInCall() {
        return MeetManager.isMeetInProgress();
    }

    /**
     * Annotation mode is stored in the user-interaction flag.
     */
    public void setAnnotationMode(boolean annotating) {
        setUserInteractionEnabled(annotating);
    }
}
