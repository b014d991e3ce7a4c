/*
 * Supplies the local testing directory that DelegatingSplitInstallManager uses to choose between
 * the storage-backed manager and SplitInstallManagerImpl; null means no testing directory.
 */
package app.splitinstall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

import app.internal.Provider;

public final class LocalTestingDirProvider implements Provider {
    private final Provider contextProvider;

    public LocalTestingDirProvider(Provider provider) {
        this.contextProvider = provider;
    }

    // Resolves the "local_testing_dir" meta-data entry under the external files directory.
    @Override // app.internal.Provider
    public final Object get() {
        Bundle bundle;
        // The cast requires the wrapped provider to be a ContextProvider.
        Context context = ((ContextProvider) this.contextProvider).getContext();
        try {
            // Flag 128 is PackageManager.GET_META_DATA; without it the metaData bundle is not
            // filled in.
            bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(), 128).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // An unresolvable package name is treated as having no testing directory.
            return null;
        }
        if (bundle == null) {
            return null;
        }
        String string = bundle.getString("local_testing_dir");
        if (string != null) {
            // For example, a meta-data value "splits" resolves to a "splits" directory inside the
            // app's external files directory.
            return new File(context.getExternalFilesDir(null), string);
        }
        return null;
    }
}
