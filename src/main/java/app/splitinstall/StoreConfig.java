package app.splitinstall;

import android.content.Context;

import java.util.Set;

/**
 * The modules and languages installed in the app, as the Play feature-delivery library reports
 * them.
 */
public final class StoreConfig {
    private final Context context;

    StoreConfig(Context context) {
        this.context = context;
    }

    public Set<String> getInstalledModules() {
        return com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(context).getInstalledModules();
    }

    public Set<String> getInstalledLanguages() {
        return com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(context).getInstalledLanguages();
    }
}
