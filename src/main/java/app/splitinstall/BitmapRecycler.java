/*
 * Each get builds a new StoreConfig from the wrapped provider's context; the provider must be a
 * ContextProvider, or the cast throws.
 */
package app.splitinstall;

import app.internal.Provider;

/**
 * Provides the registry of installed modules and languages.
 */
final class BitmapRecycler implements Provider {
    private final Provider contextProvider;

    BitmapRecycler(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        return new StoreConfig(((ContextProvider) contextProvider).getContext());
    }
}
