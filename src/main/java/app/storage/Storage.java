/*
 * Adapts the app's SplitInstallManager interface to Play's FakeSplitInstallManager. Installed
 * modules come straight from it, listeners get each Play state converted by Record.create, and app
 * install requests are rebuilt as Play requests.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.testing.FakeSplitInstallManager;
import com.google.android.play.core.splitinstall.testing.FakeSplitInstallManagerFactory;

import app.internal.Cache;
import app.splitinstall.Record;
import app.splitinstall.SplitInstallManager;
import app.splitinstall.SplitInstallRequest;
import app.splitinstall.SplitInstallUpdateListener;
import app.splitinstall.StoreConfig;

/**
 * The install manager for local testing: modules are installed from the split APKs in the local
 * testing directory by the Play feature-delivery library's fake manager, which also reads the
 * directory's testing config itself.
 */
final class Storage implements SplitInstallManager {
    private final FakeSplitInstallManager fakeManager;

    /**
     * The fake manager is bound to localTestingDir once, here, and every method below goes through
     * it.
     */
    Storage(Context context, File localTestingDir, StoreConfig moduleRegistry, Cache testingConfig) {
        this.fakeManager = FakeSplitInstallManagerFactory.create(context, localTestingDir);
    }

    @Override
    public final Set<String> getInstalledModules() {
        return fakeManager.getInstalledModules();
    }

    @Override
    public final void registerListener(SplitInstallUpdateListener listener) {
        // Each call registers a new wrapper lambda, so registering one listener twice makes the
        // fake manager deliver each state to it twice.
        fakeManager.registerListener(state -> listener.onStateUpdate(Record.create(state)));
    }

    @Override
    public final Task<Integer> startInstall(SplitInstallRequest request) {
        com.google.android.play.core.splitinstall.SplitInstallRequest.Builder builder = com.google.android.play.core.splitinstall.SplitInstallRequest.newBuilder();
        for (String moduleName : request.getModuleNames()) {
            builder.addModule(moduleName);
        }
        // Languages already arrive as Locale objects here, so no tag parsing is needed, unlike
        // SplitDownloaderProvider.
        for (Locale language : request.getLanguages()) {
            builder.addLanguage(language);
        }
        // The task's result is the session id the fake manager assigns.
        return fakeManager.startInstall(builder.build());
    }
}
