/*
 * Extends the white-label application with Play Feature Delivery: it enables SplitCompat for the
 * app and for activities and installs missing feature modules on demand. installModule stores the
 * caller's callback by module name, onModuleInstallSkipped starts an install request, a successful
 * request maps its session id to the module, and the shared install-state listener follows session
 * id to module to callback to report INSTALLED or FAILED. onCreate must have created
 * splitInstallManager before shouldInstallModule or onModuleInstallSkipped run, and it sets FCM as
 * the push service only when Google Play services report a usable state.
 */
package com.belrazo.mepwl.bundle;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import app.modules.FeatureModuleManager;

import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.res.MepClientInternal;

import whitelabel.WLApplication;

import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;

import com.belrazo.mepwl.fcm.FcmPushService;

/**
 * for dynamic feature split
 */
public class SplitWLApp extends WLApplication {

    private SplitInstallManager splitInstallManager;

    /**
     * Updates whose session id has no recorded module are ignored: SparseArray returns null for an
     * unknown id, which TextUtils.isEmpty treats as empty. An update arriving before
     * startInstall's success listener stores the id is dropped the same way.
     */
    private SplitInstallStateUpdatedListener installStateListener = new SplitInstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(SplitInstallSessionState state) {
            Log.i("SplitWLApp", "onStateUpdate: state={}, mInstallSessionId={}", state);
            final String moduleName = moduleBySessionId.get(state.sessionId());
            if (TextUtils.isEmpty(moduleName)) {
                return;
            }
            // A module requested without installModule has no stored callback, so its final status
            // is only logged, not reported.
            FeatureModuleManager.Callback callback = callbacksByModule.get(moduleName);
            switch (state.status()) {
                // installed
                case 5: {
                    if (callback != null) {
                        callback.onStateChanged(FeatureModuleManager.State.INSTALLED);
                    }
                    break;
                }
                // failed
                case 6: {
                    if (callback != null) {
                        callback.onStateChanged(FeatureModuleManager.State.FAILED);
                    }
                    break;
                }
                default: {
                    Log.i("SplitWLApp", "onStateUpdate: status={}", state.status());
                    break;
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Called after super.attachBaseContext so the base context exists; this lets the app reach
        // code and resources from splits installed while it runs.
        com.google.android.play.core.splitcompat.SplitCompat.install(this);
    }

    @Override
    public void installSplitCompat(Context context) {
        // Lets an activity context load code and resources from installed splits.
        com.google.android.play.core.splitcompat.SplitCompat.installActivity(context);
    }

    /**
     * The two maps fill on different paths: callbacks when a module is requested, session ids only
     * when the install request succeeds. No entries are removed in this class.
     */
    private SparseArray<String> moduleBySessionId = new SparseArray<>(5);
    private Map<String, FeatureModuleManager.Callback> callbacksByModule = new HashMap<>(5);

    @Override
    public void installModule(String moduleName, FeatureModuleManager.Callback listener) {
        Log.i("SplitWLApp", "install: moduleName={}", moduleName);
        // A later request for the same module replaces the earlier callback, so only the newest
        // caller hears the result.
        callbacksByModule.put(moduleName, listener);
        super.installModule(moduleName, listener);
    }

    @Override
    public void onCreate() {
        // When the base class skips init, splitInstallManager stays null and no push service is
        // set.
        if (!super.shouldSkipInit()) {
            splitInstallManager = SplitInstallManagerFactory.create(this);
            // add listener to listen module installation state
            splitInstallManager.registerListener(this.installStateListener);
            Set<String> list = splitInstallManager.getInstalledModules();
            Log.i("SplitWLApp", "installed modules: {}", list);

            // check google service
            int errorCode = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this);
            // Only error codes 0 and 18 count as usable; any other value leaves the push service
            // unset.
            if (errorCode != 0 && errorCode != 18) {
                // google service unavailable
                    Log.i("SplitWLApp", "Google service is unavailable({}) right now.", errorCode);
            } else {
                // google service available
                MepClientInternal.setMeetManager(new FcmPushService());
            }
        }
        // Runs after the setup above, so the base onCreate already sees the install manager and
        // the push service.
        super.onCreate();
    }

    /**
     * Requests a Play install of just this module; its progress comes back through
     * installStateListener, keyed by the session id recorded on success.
     */
    @Override
    protected void onModuleInstallSkipped(String moduleName) {
        // install module on demand

        SplitInstallRequest request = SplitInstallRequest
                .newBuilder()
                .addModule(moduleName)
                .build();

        // Only a successful request records its session id; a failure is printed and the stored
        // callback is told FAILED.
        splitInstallManager.startInstall(request)
                .addOnSuccessListener(sessionId -> onSessionIdReceived(moduleName, sessionId))
                .addOnFailureListener(e -> {
                    e.printStackTrace();
                    FeatureModuleManager.Callback callback = callbacksByModule.get(moduleName);
                    if (callback != null) {
                        callback.onStateChanged(FeatureModuleManager.State.FAILED);
                    }
                });
    }

    /**
     * Links the session id to the module so installStateListener can find the callback stored by
     * installModule.
     */
    private void onSessionIdReceived(String moduleName, Integer sessionId) {
        Log.i("SplitWLApp", "onSuccess: result={}", sessionId);
        this.moduleBySessionId.put(sessionId, moduleName);
    }

    /**
     * Returns true only when Play already lists the module as installed, checked afresh on each
     * call.
     */
    @Override
    protected boolean shouldInstallModule(String moduleName) {
        return splitInstallManager.getInstalledModules().contains(moduleName);
    }
}
