/*
 * Builds an InputHelperView over a single Play SplitInstallManager. Each download call copies the
 * module names and language tags into a Play install request and returns the startInstall task,
 * whose result is the session id.
 */
package app.splitinstall;

import java.util.List;
import java.util.Locale;

import app.internal.Provider;

/**
 * Provides the split downloader: it asks the Play feature-delivery library to install the modules
 * and languages; the task gives the session id.
 */
final class SplitDownloaderProvider implements Provider {
    private final Provider contextProvider;

    SplitDownloaderProvider(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        // The cast requires the given provider to be a ContextProvider, or get throws
        // ClassCastException. The Play manager is made once per get call, and every download on
        // the returned object uses that same manager.
        final com.google.android.play.core.splitinstall.SplitInstallManager playManager = com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(((ContextProvider) contextProvider).getContext());
        return (InputHelperView) (List<String> moduleNames, List<String> languageTags, app.internal.SessionTracker sessionTracker) -> {
            com.google.android.play.core.splitinstall.SplitInstallRequest.Builder builder = com.google.android.play.core.splitinstall.SplitInstallRequest.newBuilder();
            for (String moduleName : moduleNames) {
                builder.addModule(moduleName);
            }
            for (String languageTag : languageTags) {
                // Tags are parsed as BCP 47, so "pt-BR" becomes the Locale pt_BR; modules and
                // languages are added in list order.
                builder.addLanguage(Locale.forLanguageTag(languageTag));
            }
            return playManager.startInstall(builder.build());
        };
    }
}
