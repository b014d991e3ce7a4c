/*
 * Runs a long-lived foreground service that holds a Wi-Fi lock and starts the push SDK when
 * created, then shuts the SDK down and deletes its cache directory when destroyed. onCreate must
 * hand its context to SdkManager before startSdk, because that call creates the cache directory
 * whose path both copyLastUserFiles and initSdk read. Start intents may carry a push service class
 * name and server domains, which are kept in fields. Clients that bind get a stub through which
 * they register one callback binder. A death watch on that binder clears the field when the
 * client's process dies.
 */
package notify;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.config.ServerConfig;
import app.kit.ApplicationDelegate;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

public class NotificationService extends Service {
    private static final String TAG = NotificationService.class.getSimpleName();

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    /**
     * Keeps at most one registered binder: the old one's death link is removed before the new one
     * replaces it. If linkToDeath throws because the new binder is already dead, the field is
     * reset to null.
     */
    private final RemoteNotificationService.RemoteNotificationStub binderCallback = new RemoteNotificationService.RemoteNotificationStub() {
        @Override
        public void registerCallback(IBinder binder) {
            if (NotificationService.this.binder != null) {
                NotificationService.this.binder.unlinkToDeath(deathRecipient, 0);
            }
            NotificationService.this.binder = binder;
            try {
                NotificationService.this.binder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                NotificationService.this.binder = null;
            }
        }
    };

    /**
     * Runs when the registered client's process dies, and drops the link and the reference.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(TAG, "binderDied()");
            if (NotificationService.this.binder != null) {
                NotificationService.this.binder.unlinkToDeath(deathRecipient, 0);
                NotificationService.this.binder = null;
            }
        }
    };

    private IBinder binder = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * If all three domain fields are empty, the SDK gets its config from ApplicationDelegate's
     * factory. Otherwise a non-empty baseDomain wins, and only without it is the https/wss pair
     * used. For example, baseDomain "" with httpsDomain "h" and wssDomain "w" gives new
     * ServerConfig("h", "w").
     */
    private void startSdk() {
        copyLastUserFiles();
        if (TextUtils.isEmpty(baseDomain) && TextUtils.isEmpty(httpsDomain) && TextUtils.isEmpty(wssDomain)) {
            SdkManager.getInstance().initSdk(this, ApplicationDelegate.getInstance().getBizServerFactoryInstance());
        } else {
            ServerConfig serverConfig = !TextUtils.isEmpty(baseDomain) ? new ServerConfig(baseDomain) :
                    new ServerConfig(httpsDomain, wssDomain);
            SdkManager.getInstance().initSdk(this, serverConfig);
        }
    }

    /**
     * Drops the last seven characters of the cache path to find the older directory. With
     * SdkManager's path ".../binder.data.remote" this gives ".../binder.data". It then copies
     * lastuser.pb and global.db from there into the current cache when they exist. Copy errors are
     * only logged, so startup goes on.
     */
    private void copyLastUserFiles() {
        final String cachePath = SdkManager.getCachePath();
        if (!TextUtils.isEmpty(cachePath) && cachePath.length() >= 7) {
            File oldCacheDir = new File(cachePath.substring(0, cachePath.length() - 7));
            File oldLastUser = new File(oldCacheDir, "lastuser.pb");
            File oldGlobal = new File(oldCacheDir, "global.db");
            File cacheDir = new File(cachePath);
            File lastUser = new File(cacheDir, "lastuser.pb");
            File global = new File(cacheDir, "global.db");
            try {
                if (oldLastUser.exists()) {
                    FileUtilsCompat.copyFile(oldLastUser, lastUser);
                }
                if (oldGlobal.exists()) {
                    FileUtilsCompat.copyFile(oldGlobal, global);
                }
            } catch (Exception e) {
                Log.w(TAG, "copy last user failed!", e);
            }
        }
    }

    /**
     * Shared by this service and ForegroundStarterService, so both post the same low-priority,
     * silent notification.
     */
    private static NotificationCompat.Builder buildForegroundNotification(Context context) {
        return new NotificationCompat.Builder(context, ApplicationDelegate.getInstance().getClientIdentifier())
                .setPriority(-1)
                .setCategory("service")
                .setSound(null);
    }

    private void releaseSdk() {
        Log.d(TAG, "releaseSDK");
        SdkManager.getInstance().cleanup();
        // delete the cache files
        File cacheDir = new File(SdkManager.getCachePath());
        try {
            if (cacheDir.exists()) {
                FileUtilsCompat.forceDelete(cacheDir);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void releaseWifiLock() {
        Log.d(TAG, "Releasing wifi lock");
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /**
     * The lock is created once and is not reference counted, so extra acquire calls still need
     * only the single release in releaseWifiLock.
     */
    private void acquireWifiLock() {
        Log.d(TAG, "Taking wifi lock");
        if (wifiLock == null) {
            WifiManager wifiMgr = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiMgr.createWifiLock("Example_Notification_Service");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        Log.setLogLevel(400);

        acquireWifiLock();

        AppContext.setContext(this);
        SdkManager.getInstance().setContext(this);

        // The helper service posts its own foreground notification with the same id -1000 and then
        // stops itself right away.
        final NotificationCompat.Builder builder = buildForegroundNotification(this);
        startService(new Intent(this, ForegroundStarterService.class));
        startForeground(-1000, builder.build());

        startSdk();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // The SDK is shut down before its cache directory is removed, and that removal also
        // deletes the files copied in copyLastUserFiles.
        stopForeground(true);

        releaseWifiLock();

        releaseSdk();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Each extra overwrites its field only when present, so values from an earlier start stay
        // unless a later intent replaces them.
        if (intent != null) {
            if (intent.hasExtra("belrazo.push.intentservice")) {
                String intentServiceClass = intent.getStringExtra("belrazo.push.intentservice");
                BasePushIntentService.setServiceName(intentServiceClass);
            }

            if (intent.hasExtra("belrazo.push.base_domain")) {
                baseDomain = intent.getStringExtra("belrazo.push.base_domain");
            }

            if (intent.hasExtra("belrazo.push.https_domain")) {
                httpsDomain = intent.getStringExtra("belrazo.push.https_domain");
            }

            if (intent.hasExtra("belrazo.push.wss_domain")) {
                wssDomain = intent.getStringExtra("belrazo.push.wss_domain");
            }
        }

        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binderCallback;
    }

    public static class ForegroundStarterService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public int onStartCommand(final Intent intent, int flags, int startId) {
            Log.i(TAG, "InnerService -> onStartCommand");
            final NotificationCompat.Builder builder = NotificationService.buildForegroundNotification(this);
            startForeground(-1000, builder.build());
            this.stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
