package app.splitinstall;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the install listeners and hands each of them the session states: those the Play
 * feature-delivery library reports, and those the install manager reports itself.
 */
final class SplitInstaller {
    private final com.google.android.play.core.splitinstall.SplitInstallManager playManager;
    private final Set<SplitInstallUpdateListener> listeners = new HashSet<>();

    private SplitInstaller(com.google.android.play.core.splitinstall.SplitInstallManager playManager) {
        this.playManager = playManager;
    }

    static SplitInstaller create(Context context) {
        return new SplitInstaller(com.google.android.play.core.splitinstall.SplitInstallManagerFactory.create(context));
    }

    final synchronized void registerListener(final SplitInstallUpdateListener listener) {
        if (listeners.add(listener)) {
            playManager.registerListener(state -> listener.onStateUpdate(Record.create(state)));
        }
    }

    final synchronized void notifyListeners(Record record) {
        for (SplitInstallUpdateListener listener : listeners) {
            listener.onStateUpdate(record);
        }
    }
}
