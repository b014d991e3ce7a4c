package app.splitinstall;

import java.util.ArrayList;

/**
 * Tells the listeners that the modules of a request, all present already, are installed
 * (status 5) as session 0.
 */
final class DeferredStartTask implements Runnable {
    private final SplitInstallManagerImpl manager;
    private final SplitInstallRequest request;

    DeferredStartTask(SplitInstallManagerImpl manager, SplitInstallRequest request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final void run() {
        SplitInstallManagerImpl.installerOf(manager).notifyListeners(new SplitInstallSessionStateImpl(0, 5, 0, 0L, 0L, request.getModuleNames(), SplitInstallManagerImpl.languageTagsOf(request.getLanguages()), null, new ArrayList()));
    }
}
