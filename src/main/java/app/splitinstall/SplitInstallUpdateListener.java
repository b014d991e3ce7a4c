package app.splitinstall;

import app.listener.StateListener;

/**
 * Receives session state records for install updates.
 */
public interface SplitInstallUpdateListener extends StateListener<Record> {
}
