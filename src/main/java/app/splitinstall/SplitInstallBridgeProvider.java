package app.splitinstall;

/**
 * Provides the bridge used to install split modules.
 */
public interface SplitInstallBridgeProvider {
    /**
     * Returns the bridge. {@link SplitInstallBridge}
     *
     * @return the bridge
     */
    SplitInstallBridge getBridge();
}
