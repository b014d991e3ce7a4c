/*
 * Determines whether the running app is an instant app and caches the answer in two static fields,
 * tied to the application context it was computed for. The answer is recomputed when nothing is
 * cached yet or when a call arrives with a different application context. From Android O the
 * package manager answers; on earlier versions the code probes for a runtime class that can be
 * loaded.
 */
package app.packages;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppChecker {
    private static Context appContext;
    private static Boolean cachedInstantApp;

    /**
     * Synchronized so that the cached context and the cached result are read and replaced as a
     * pair by one thread at a time.
     */
    public static synchronized boolean isInstantApp(Context context) {
        boolean instantApp;
        Context applicationContext = context.getApplicationContext();
        Context cachedContext = appContext;
        // Contexts are compared by identity (!=), so an equal but different application context
        // object still forces a recompute.
        if (cachedContext == null || cachedInstantApp == null || cachedContext != applicationContext) {
            cachedInstantApp = null;
            if (PlatformVersion.isAtLeastO()) {
                instantApp = applicationContext.getPackageManager().isInstantApp();
            } else {
                // Before O, the instant apps runtime class is only present inside an instant app.
                try {
                    // The class loader of the given context is used, not the application
                    // context's; a ClassNotFoundException simply means not instant.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    instantApp = true;
                } catch (ClassNotFoundException e) {
                    instantApp = false;
                }
            }
            Boolean result = Boolean.valueOf(instantApp);
            cachedInstantApp = result;
            appContext = applicationContext;
            return result.booleanValue();
        }
        return cachedInstantApp.booleanValue();
    }
}
