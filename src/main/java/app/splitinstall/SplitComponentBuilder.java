/*
 * Builds the split-install component: setModule must be called before build, which otherwise
 * throws IllegalStateException.
 */
package app.splitinstall;

public final class SplitComponentBuilder {
    private AppContextModule contextModule;

    public final SplitComponentBuilder setModule(AppContextModule appContextModule) {
        this.contextModule = appContextModule;
        return this;
    }

    public final SplitInstallComponent build() {
        if (this.contextModule == null) {
            // The message becomes "app.splitinstall.AppContextModule must be set".
            throw new IllegalStateException(String.valueOf(AppContextModule.class.getCanonicalName()).concat(" must be set"));
        }
        return new SplitInstallComponentImpl(this.contextModule, null);
    }

    SplitComponentBuilder(ChatEvent chatEvent) {
    }
}
