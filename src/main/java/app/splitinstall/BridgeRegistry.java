/*
 * Keeps one process-wide SplitNamesProvider in an atomic reference; the first registered provider
 * is kept and later registrations are dropped.
 */
package app.splitinstall;

import java.util.concurrent.atomic.AtomicReference;

public final class BridgeRegistry {
    private static final AtomicReference bridgeProvider = new AtomicReference(null);

    /**
     * Returns null until a provider has been registered.
     */
    static SplitNamesProvider getBridgeProvider() {
        return (SplitNamesProvider) bridgeProvider.get();
    }

    // Registers the provider only if none is set yet.
    public static void registerBridgeProvider(SplitNamesProvider splitNamesProvider) {
        AtomicReference atomicReference;
        do {
            atomicReference = bridgeProvider;
            if (atomicReference.compareAndSet(null, splitNamesProvider)) {
                return;
            }
        } while (atomicReference.get() == null);
    }
}
