/*
 * Holds the context the split-install component builds its providers from; getInstaller creates a
 * new SplitInstaller on each call.
 */
package app.splitinstall;

import android.content.Context;

public final class AppContextModule {
    private final Context context;

    final Context getContext() {
        return this.context;
    }

    final SplitInstaller getInstaller() {
        return SplitInstaller.create(this.context);
    }

    AppContextModule(Context context) {
        this.context = context;
    }
}
