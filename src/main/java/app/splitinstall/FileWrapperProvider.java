/*
 * Turns the File from the wrapped provider into a storage object via StorageFactory.create,
 * passing null through when there is no file.
 */
package app.splitinstall;

import java.io.File;

import app.internal.Provider;
import app.storage.StorageFactory;

public final class FileWrapperProvider implements Provider {
    private final Provider fileProvider;

    public FileWrapperProvider(Provider provider) {
        this.fileProvider = provider;
    }

    @Override // app.internal.Provider
    public final Object get() {
        File file = (File) this.fileProvider.get();
        // A null file, as when no testing directory is configured, yields null without calling the
        // factory.
        if (file == null) {
            return null;
        }
        return StorageFactory.create(file);
    }
}
