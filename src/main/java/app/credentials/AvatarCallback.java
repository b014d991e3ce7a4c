package app.credentials;

import android.os.IBinder;

/**
 * Proxy to the credentials service in another process.
 */
public class AvatarCallback extends BinderProxy implements BinderFile {

  AvatarCallback(IBinder remote) {
    super(remote, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
  }
}
