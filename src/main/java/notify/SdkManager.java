/*
 * Keeps one process-wide SdkManager that owns the cache directory, sets up the native binder SDK
 * and turns its completion callbacks into package-local broadcasts. setContext must run before
 * initSdk: it creates the cache directory and sets cachePath, and initSdk passes that path to the
 * SDK config. initSdk builds the config from the ConfigProvider, sends native log output to Log
 * and registers this object as complete listener. cleanup shuts the SDK down so a later initSdk
 * can start it again.
 */
package notify;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.kit.ConfigProvider;
import app.kit.DbPasswordStore;
import app.push.BelrazoNotificationHelper;
import app.sdk.BinderSdkApi;

import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import feature.FeatureToggles;

import java.io.File;

import session.ServiceLocator;

public class SdkManager implements BinderSdkApi.CompleteListener {
    private static final String TAG = "g";

    /**
     * volatile, so the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile SdkManager instance = null;

    private Context context;
    private BinderSdkApi binderSdk;
    private ConfigProvider sdkFactory;
    private String cachePath;
    private boolean initialized = false;
    private SdkConfig config = new SdkConfig();

    private void createCacheDir() {
        File cacheRoot = new File(context.getFilesDir(), "binder.data.remote");
        if (!cacheRoot.exists()) {
            cacheRoot.mkdirs(); // create cache root
        }
        cachePath = cacheRoot.getAbsolutePath();
    }

    /**
     * Returns the folder that holds the mxisdkcore library. It yields null when the class loader
     * is not a BaseDexClassLoader or cannot find the library, and initSdk then uses
     * ApplicationInfo.nativeLibraryDir instead.
     */
    private String getNativeLibraryDir() {
        String nativeLibraryDir = null;
        String lib_Path = findLibraryPath("mxisdkcore");
        if (lib_Path != null) {
            File libFile = new File(lib_Path);
            nativeLibraryDir = libFile.getParent();
        }
        return nativeLibraryDir;
    }

    private String findLibraryPath(String libraryName) {
        final ClassLoader classLoader = context.getApplicationContext().getClassLoader();
        if (classLoader instanceof BaseDexClassLoader) {
            BaseDexClassLoader baseDexClassLoader = (BaseDexClassLoader) classLoader;
            return baseDexClassLoader.findLibrary(libraryName);
        }

        return null;
    }

    public SdkConfig getConfig() {
        return config;
    }

    public static SdkManager getInstance() {
        if (instance == null) {
            synchronized (SdkManager.class) {
                if (instance == null) {
                    instance = new SdkManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds "key/6.1.0/versionCode/MODEL/RELEASE". For example, key "abc" and version code 42
     * give "abc/6.1.0/42/" plus the device model and OS release. With no factory, the first and
     * third parts are empty, as in "/6.1.0//MODEL/RELEASE".
     */
    private String buildAppName() {
        StringBuffer sb = new StringBuffer();
        if (sdkFactory != null) {
            String codeName = sdkFactory.getConfig().getKey();
            sb.append(codeName);

        }
        sb.append("/");
        sb.append("6.1.0");
        sb.append("/");
        if (sdkFactory != null) {
            String clientId = String.valueOf(sdkFactory.getConfig().getVersionCode());
            sb.append(clientId);
        }
        sb.append("/");
        sb.append(Build.MODEL);
        sb.append("/");
        sb.append(Build.VERSION.RELEASE);
        return sb.toString();

    }

    @Override
    public void onComplete(Bundle bundle) {
        // Uses the same action string that BasePushIntentService.onHandleIntent checks. setPackage
        // keeps the broadcast inside this app.
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("belrazo", "");
        // putExtras copies keys from the SDK bundle after "belrazo", so a "belrazo" key in the
        // bundle overrides the empty value.
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public void cleanup() {
        Log.e(TAG, "cleanup");
        // The field is cleared so that a later initSdk gets a new SDK from ServiceLocator.
        if (binderSdk != null) {
            binderSdk.shutdown();
            binderSdk = null;
        }
        BelrazoNotificationHelper.init();

    }

    public void initSdk(Context context, ConfigProvider sdkFactory) {
        this.context = context;
        this.sdkFactory = sdkFactory;
        // With no factory, nothing is set up and no listener is registered. The context and the
        // null factory are still stored.
        if (this.sdkFactory == null) {
            Log.e(TAG, "createBinderSDK: no BizServerFactory implementation!");
            return;
        }


        FeatureToggles.getInstance().init(context);

        // set native logger
        MXTracer.setNativeLogListener(new OnNativeLogListener() {
            @Override
            public void onOutputLocalLog(String tag, MXLogLevel level, String log) {
                // Levels other than Info, Warn and Error are dropped.
                switch (level) {
                    case Info:
                        Log.d(tag, log);
                        break;
                    case Warn:
                        Log.w(tag, log);
                        break;
                    case Error:
                        Log.e(tag, log);
                        break;
                }
            }
        });

        BinderSdkConfig config = new BinderSdkConfig();
        BinderSdkCertConfig certConfig = new BinderSdkCertConfig();
        certConfig.ignorBadCert = false;
        config.certConfig = certConfig;

        config.appName = buildAppName();

        // Set native libs dir
        config.nativeLibraryDir = this.getNativeLibraryDir();
        if (config.nativeLibraryDir == null) {
            config.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        }
        config.cachePath = cachePath;
        // Set domain and wss
        config.domainUrl = this.sdkFactory.getConfig().getSecret();
        config.domainWss = this.sdkFactory.getConfig().getRegion();
        // Init SDK
        binderSdk = ServiceLocator.getBinderSdk();
        binderSdk.setEventListener(new DbPasswordStore(this.context));
        binderSdk.init4(context, config);

        // The listener is added only after init4, so onComplete can rely on context having been
        // set earlier in this method.
        binderSdk.addCompleteListener(this);
    }

    void setContext(Context context) {
        this.context = context;
        createCacheDir();
    }

    /**
     * Reads the singleton's path. It is null until setContext has run createCacheDir.
     */
    static String getCachePath() {
        return instance.cachePath;
    }
}
