/*
 * Entry point returning the manager of the component that SplitInstallComponentHolder.get yields
 * for the given context.
 */
package app.splitinstall;

import android.content.Context;

public final class SplitInstallManagerFactory {
    public static SplitInstallManager create(Context appContext) {
        return SplitInstallComponentHolder.get(appContext).getManager();
    }
}
