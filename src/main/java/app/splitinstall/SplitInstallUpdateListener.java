/*
 * Listener for split-install updates, receiving Record states through StateUpdatedListener.
 */
package app.splitinstall;

import com.google.android.play.core.listener.StateUpdatedListener;

public interface SplitInstallUpdateListener extends StateUpdatedListener<Record> {
}
