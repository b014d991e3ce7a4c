/*
 * Routes each SplitInstallManager call to one of two managers, chosen anew per call by whether a
 * third cached value is null. As wired in SplitInstallComponentImpl, that value is the local
 * testing directory, the primary manager comes from the storage provider, and the fallback is
 * SplitInstallManagerImpl.
 */
package app.splitinstall;

import java.util.Set;

import app.internal.Cache;
import com.google.android.gms.tasks.Task;

final class DelegatingSplitInstallManager implements SplitInstallManager {
    private final Cache fallbackManager;
    private final Cache primaryManager;
    private final Cache primaryProvider;

    DelegatingSplitInstallManager(Cache cache, Cache cache2, Cache cache3) {
        this.fallbackManager = cache;
        this.primaryManager = cache2;
        this.primaryProvider = cache3;
    }

    @Override // app.splitinstall.SplitInstallManager
    public final Set<String> getInstalledModules() {
        return selectManager().getInstalledModules();
    }

    @Override // app.splitinstall.SplitInstallManager
    public final void registerListener(SplitInstallUpdateListener splitInstallUpdateListener) {
        selectManager().registerListener(splitInstallUpdateListener);
    }

    @Override // app.splitinstall.SplitInstallManager
    public final Task<Integer> startInstall(SplitInstallRequest splitInstallRequest) {
        return selectManager().startInstall(splitInstallRequest);
    }

    // Uses the primary manager only when the primary provider yields a value.
    private final SplitInstallManager selectManager() {
        // The choice is made on every call, so registerListener and a later startInstall reach the
        // same manager only while the selector keeps the same nullness.
        if (this.primaryProvider.get() == null) {
            return (SplitInstallManager) this.fallbackManager.get();
        }
        return (SplitInstallManager) this.primaryManager.get();
    }
}
