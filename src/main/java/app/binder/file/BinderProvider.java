/*
 * Exposes a Folder through one getter.
 */
package app.binder.file;

import app.model.Folder;

public interface BinderProvider {

    Folder getBinder();

}
