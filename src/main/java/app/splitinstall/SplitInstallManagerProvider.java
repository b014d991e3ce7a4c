/*
 * Assembles a new SplitInstallManagerImpl on each get, fetching its four dependencies from their
 * providers at that moment.
 */
package app.splitinstall;

import app.internal.Provider;

public final class SplitInstallManagerProvider implements Provider {
    private final Provider moduleRegistryProvider;
    private final Provider splitDownloaderProvider;
    private final Provider splitFileStoreProvider;
    private final Provider splitInstallerProvider;

    public SplitInstallManagerProvider(Provider splitDownloaderProvider, Provider splitInstallerProvider, Provider moduleRegistryProvider, Provider splitFileStoreProvider) {
        this.splitDownloaderProvider = splitDownloaderProvider;
        this.splitInstallerProvider = splitInstallerProvider;
        this.moduleRegistryProvider = moduleRegistryProvider;
        this.splitFileStoreProvider = splitFileStoreProvider;
    }

    @Override // app.internal.Provider
    public final Object get() {
        InputHelperView inputHelperView = (InputHelperView) this.splitDownloaderProvider.get();
        SplitInstaller splitInstaller = (SplitInstaller) this.splitInstallerProvider.get();
        StoreConfig storeConfig = (StoreConfig) this.moduleRegistryProvider.get();
        AttachmentRemover attachmentRemover = (AttachmentRemover) this.splitFileStoreProvider.get();
        // The casts fix what each provider must yield, in order InputHelperView, SplitInstaller,
        // StoreConfig, AttachmentRemover; a mismatch fails here with ClassCastException rather
        // than at wiring time.
        return new SplitInstallManagerImpl(inputHelperView, splitInstaller, storeConfig, attachmentRemover);
    }
}
