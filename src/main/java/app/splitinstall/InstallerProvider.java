/*
 * Provides the SplitInstaller created by the context module, failing through checkNotNull if
 * creation yields null.
 */
package app.splitinstall;

import app.internal.Preconditions;
import app.internal.Provider;

public final class InstallerProvider implements Provider {
    private final AppContextModule contextModule;

    public InstallerProvider(AppContextModule appContextModule) {
        this.contextModule = appContextModule;
    }

    @Override // app.internal.Provider
    public final Object get() {
        // AppContextModule.getInstaller creates a new installer on each call of this method.
        SplitInstaller installer = this.contextModule.getInstaller();
        Preconditions.checkNotNull(installer);
        return installer;
    }
}
