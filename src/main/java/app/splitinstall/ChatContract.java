/*
 * Each get returns a new AttachmentRemover over the wrapped provider's context, which must be a
 * ContextProvider or the cast fails.
 */
package app.splitinstall;

import app.internal.Provider;

/**
 * Provides the store of emulated split files.
 */
final class ChatContract implements Provider {
    private final Provider contextProvider;

    ChatContract(Provider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public final Object get() {
        return new AttachmentRemover(((ContextProvider) contextProvider).getContext());
    }
}
