package app.credentials;

import android.os.IInterface;

/**
 * The credentials service interface, as found in this process or reached through a binder.
 */
public interface BinderFile extends IInterface {
}
