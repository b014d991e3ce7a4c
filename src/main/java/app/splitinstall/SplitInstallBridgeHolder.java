/*
 * Singleton enum holding the current SplitInstallBridge in a static atomic reference; setBridge
 * replaces any earlier bridge, and getBridge returns null until one is set.
 */
package app.splitinstall;

import java.util.concurrent.atomic.AtomicReference;

public enum SplitInstallBridgeHolder implements SplitInstallBridgeProvider {
    INSTANCE;

    private static final AtomicReference bridgeRef = new AtomicReference(null);

    @Override // app.splitinstall.SplitInstallBridgeProvider
    public final SplitInstallBridge getBridge() {
        return (SplitInstallBridge) bridgeRef.get();
    }

    public final void setBridge(SplitInstallBridge splitInstallBridge) {
        bridgeRef.set(splitInstallBridge);
    }
}
