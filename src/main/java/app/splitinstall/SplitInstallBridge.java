package app.splitinstall;

import java.util.List;

/**
 * Bridge that installs split modules.
 */
public interface SplitInstallBridge {
    /**
     * Installs the given modules, notifying the callback.
     */
    void install(List moduleNames, SplitInstallCallback callback);
}
