/*
 * Wires the split-install object graph from one AppContextModule and hands out the resulting
 * manager. The constructor builds each provider from ones built before it, so its statement order
 * follows the dependencies. The context comes first; then the downloader, installer, registry and
 * file-store providers feed the real manager. The testing directory then feeds the storage-backed
 * session manager, and the delegating manager picks between the two.
 */
package app.splitinstall;

import app.internal.CacheFactory;
import app.internal.Provider;
import app.storage.StorageProvider;

final class SplitInstallComponentImpl implements SplitInstallComponent {
    private final Provider contextProvider;
    private final Provider delegatingProvider;
    private final Provider fileStoreProvider;
    private final Provider fileWrapper;
    private final Provider installerProvider;
    private final Provider localPathProvider;
    private final Provider managerFactoryProvider;
    private final Provider managerProvider;
    private final Provider sessionProvider;
    private final Provider storeProvider;
    private final SplitInstallComponentImpl self = this;
    private final Provider testingDirProvider;

    @Override // app.splitinstall.SplitInstallComponent
    public final SplitInstallManager getManager() {
        // Goes through managerProvider, the last provider the constructor builds.
        return (SplitInstallManager) managerProvider.get();
    }

    SplitInstallComponentImpl(AppContextModule appContextModule, BaseObject baseObject) {
        this.contextProvider = new ContextProvider(appContextModule);
        // Providers are wrapped with CacheFactory.wrap before being handed on, so each consumer
        // below receives the wrapped instance.
        this.storeProvider = CacheFactory.wrap(new SplitDownloaderProvider(this.contextProvider));
        this.installerProvider = CacheFactory.wrap(new InstallerProvider(appContextModule));
        this.fileStoreProvider = CacheFactory.wrap(new BitmapRecycler(this.contextProvider));
        this.localPathProvider = CacheFactory.wrap(new ChatContract(this.contextProvider));
        // Argument order matches SplitInstallManagerProvider's parameters: downloader, installer,
        // module registry, split file store.
        this.managerFactoryProvider = CacheFactory.wrap(new SplitInstallManagerProvider(this.storeProvider, this.installerProvider, this.fileStoreProvider, this.localPathProvider));
        this.testingDirProvider = CacheFactory.wrap(new LocalTestingDirProvider(this.contextProvider));
        // Not wrapped with CacheFactory.wrap, so every get on it calls StorageFactory.create again
        // on the testing directory.
        this.fileWrapper = new FileWrapperProvider(this.testingDirProvider);
        this.sessionProvider = CacheFactory.wrap(new StorageProvider(this.contextProvider, this.testingDirProvider, this.fileStoreProvider, this.fileWrapper));
        // The third argument, the testing directory, is what DelegatingSplitInstallManager checks
        // to prefer the session manager over the real one.
        this.delegatingProvider = CacheFactory.wrap(new DelegatingManagerProvider(this.managerFactoryProvider, this.sessionProvider, this.testingDirProvider));
        this.managerProvider = CacheFactory.wrap(new DelegatingManagerFactory(appContextModule, this.delegatingProvider));
    }
}
