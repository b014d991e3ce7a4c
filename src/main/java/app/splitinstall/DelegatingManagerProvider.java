/*
 * Builds a new DelegatingSplitInstallManager on each get, passing each of the three providers
 * through CacheFactory.toCache first.
 */
package app.splitinstall;

import app.internal.CacheFactory;
import app.internal.Provider;

public final class DelegatingManagerProvider implements Provider {
    private final Provider contextModule;
    private final Provider primaryProvider;
    private final Provider fallbackProvider;

    public DelegatingManagerProvider(Provider provider, Provider provider2, Provider provider3) {
        this.contextModule = provider;
        this.primaryProvider = provider2;
        this.fallbackProvider = provider3;
    }

    @Override // app.internal.Provider
    public final Object get() {
        // Order matters: the first cache becomes the fallback manager, the second the primary
        // manager, and the third the value that chooses between them.
        return new DelegatingSplitInstallManager(CacheFactory.toCache(this.contextModule), CacheFactory.toCache(this.primaryProvider), CacheFactory.toCache(this.fallbackProvider));
    }
}
