/*
 * Serves split installs: installed modules and languages come from the module registry, and
 * listeners go to the SplitInstaller. startInstall either finishes at once or hands the request to
 * the downloader, and before any download it passes the requested modules to the split file
 * store's removeModules. A request that is already satisfied gets a task holding 0, and a
 * DeferredStartTask is posted to the main thread afterwards.
 */
package app.splitinstall;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.internal.SessionTracker;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.SplitInstallException;

final class SplitInstallManagerImpl implements SplitInstallManager {
    private final Handler mainHandler;
    private final AttachmentRemover splitFileStore;
    private final SplitInstaller splitInstaller;
    private final StoreConfig moduleRegistry;
    private final InputHelperView splitDownloader;

    SplitInstallManagerImpl(InputHelperView inputHelperView, SplitInstaller splitInstaller, StoreConfig storeConfig, AttachmentRemover attachmentRemover) {
        // Bound to the main looper, so posted tasks run on the main thread whichever thread calls
        // startInstall.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.splitDownloader = inputHelperView;
        this.splitInstaller = splitInstaller;
        this.moduleRegistry = storeConfig;
        this.splitFileStore = attachmentRemover;
    }

    @Override // app.splitinstall.SplitInstallManager
    public final Set<String> getInstalledModules() {
        return this.moduleRegistry.getInstalledModules();
    }

    @Override // app.splitinstall.SplitInstallManager
    public final synchronized void registerListener(SplitInstallUpdateListener splitInstallUpdateListener) {
        this.splitInstaller.registerListener(splitInstallUpdateListener);
    }

    @Override // app.splitinstall.SplitInstallManager
    public final Task<Integer> startInstall(SplitInstallRequest splitInstallRequest) {
        SessionTracker sessionTracker = new SessionTracker();
        // The tracker reaches the downloader only on the download paths; the early returns discard
        // it.
        sessionTracker.setStatus(1);
        // Language tags can only be built from API 21 (see toLanguageTags), so on older devices a
        // language request fails with SplitInstallException code -5.
        if (!splitInstallRequest.getLanguages().isEmpty() && Build.VERSION.SDK_INT < 21) {
            return Tasks.forException(new SplitInstallException(-5));
        }
        List<Locale> languages = splitInstallRequest.getLanguages();
        if (!languages.isEmpty()) {
            Set installedLanguages = this.moduleRegistry.getInstalledLanguages();
            // A null set of installed languages skips the language check and falls through to the
            // module check.
            if (installedLanguages != null) {
                // Compares bare language codes: with installed {"en"}, a request for fr-CA becomes
                // {"fr"}, which is missing, so the modules are downloaded with tags ["fr-CA"].
                HashSet hashSet = new HashSet();
                Iterator<Locale> it = languages.iterator();
                while (it.hasNext()) {
                    hashSet.add(it.next().getLanguage());
                }
                if (!installedLanguages.containsAll(hashSet)) {
                    this.splitFileStore.removeModules(splitInstallRequest.getModuleNames());
                    return this.splitDownloader.download(splitInstallRequest.getModuleNames(), toLanguageTags(splitInstallRequest.getLanguages()), sessionTracker);
                }
            }
        }
        // Satisfied means every module is installed and, from API 21, none is in
        // getInstalledSplits; modules [a] with installed splits [b] finish at once, while
        // installed splits [a] would download.
        List<String> moduleNames = splitInstallRequest.getModuleNames();
        // Everything requested is already installed: report completion asynchronously.
        if (this.moduleRegistry.getInstalledModules().containsAll(moduleNames) && (Build.VERSION.SDK_INT < 21 || Collections.disjoint(splitInstallRequest.getModuleNames(), this.splitFileStore.getInstalledSplits()))) {
            // Runs later on the main thread with this manager and the request, after startInstall
            // has already returned its task.
            this.mainHandler.post(new DeferredStartTask(this, splitInstallRequest));
            return Tasks.forResult(0);
        }
        this.splitFileStore.removeModules(splitInstallRequest.getModuleNames());
        return this.splitDownloader.download(splitInstallRequest.getModuleNames(), toLanguageTags(splitInstallRequest.getLanguages()), sessionTracker);
    }

    /**
     * Package-level static accessors exposing the private installer and the tag conversion to
     * other classes.
     */
    static SplitInstaller installerOf(SplitInstallManagerImpl splitInstallManagerImpl) {
        return splitInstallManagerImpl.splitInstaller;
    }

    static List languageTagsOf(List list) {
        return toLanguageTags(list);
    }

    /**
     * Below API 21 every locale is skipped and the list comes back empty; startInstall only
     * reaches this there with no languages. Example: [en-US, de] gives ["en-US", "de"].
     */
    private static List<String> toLanguageTags(List<Locale> list) {
        ArrayList arrayList = new ArrayList(list.size());
        for (Locale locale : list) {
            if (Build.VERSION.SDK_INT >= 21) {
                arrayList.add(locale.toLanguageTag());
            }
        }
        return arrayList;
    }
}
