/*
 * Supplies the module's context as a Provider, failing through Preconditions.checkNotNull when the
 * context is null.
 */
package app.splitinstall;

import android.content.Context;

import app.internal.Preconditions;
import app.internal.Provider;

public final class ContextProvider implements Provider {
    private final AppContextModule contextModule;

    public ContextProvider(AppContextModule appContextModule) {
        this.contextModule = appContextModule;
    }

    /**
     * Typed twin of get; LocalTestingDirProvider casts its provider to this class to reach it.
     */
    public final Context getContext() {
        Context context = this.contextModule.getContext();
        Preconditions.checkNotNull(context);
        return context;
    }

    @Override // app.internal.Provider
    public final Object get() {
        Context context = this.contextModule.getContext();
        Preconditions.checkNotNull(context);
        return context;
    }
}
