/*
 * Provider for the component's public manager: it passes through the DelegatingSplitInstallManager
 * produced by the wrapped provider after a null check.
 */
package app.splitinstall;

import app.internal.Preconditions;
import app.internal.Provider;

public final class DelegatingManagerFactory implements Provider {
    private final AppContextModule contextModule;
    private final Provider switcherProvider;

    public DelegatingManagerFactory(AppContextModule appContextModule, Provider provider) {
        this.contextModule = appContextModule;
        this.switcherProvider = provider;
    }

    @Override // app.internal.Provider
    public final Object get() {
        // The cast ties this factory to a provider yielding DelegatingSplitInstallManager; any
        // other type fails here with ClassCastException.
        DelegatingSplitInstallManager delegatingSplitInstallManager = (DelegatingSplitInstallManager) this.switcherProvider.get();
        Preconditions.checkNotNull(delegatingSplitInstallManager);
        return delegatingSplitInstallManager;
    }
}
