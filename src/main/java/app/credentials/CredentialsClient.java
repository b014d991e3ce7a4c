/*
 * Connection client for the credentials service, built on GmsClient. It names the service by
 * descriptor and start action, and supplies request extras from the options given at construction.
 * It also turns the bound IBinder into an interface object: the local object when it has the
 * expected type, otherwise a proxy around the binder.
 */
package app.credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class CredentialsClient extends GmsClient {
  private final Auth.AuthCredentialsOptions extrasProvider;

  public CredentialsClient(
      Context context,
      Looper notifyLooper,
      ClientSettings clientSettings,
      Auth.AuthCredentialsOptions extrasProvider,
      GoogleApiClient.ConnectionCallbacks connectedListener,
      GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
    // The fixed 68, the looper, the settings and both callbacks go straight to GmsClient; this
    // class keeps only the options.
    super(context, notifyLooper, 68, clientSettings, connectedListener, connectionFailedListener);
    this.extrasProvider = extrasProvider;
  }

  @Override
  protected final Bundle getGetServiceRequestExtraArgs() {
    // Options may be absent; the service request then gets an empty Bundle instead of null.
    if (extrasProvider == null) {
      return new Bundle();
    }
    return extrasProvider.zba();
  }

  @Override
  protected final String getServiceDescriptor() {
    return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
  }

  @Override
  protected final String getStartServiceAction() {
    return "com.google.android.gms.auth.api.credentials.service.START";
  }

  @Override
  protected final IInterface createServiceInterface(IBinder binder) {
    // A null binder yields no interface rather than a proxy around null.
    if (binder == null) {
      return null;
    }
    IInterface iInterface =
        binder.queryLocalInterface(
            "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    // The lookup uses the same descriptor that getServiceDescriptor returns; a local object of any
    // other type still falls through to the proxy.
    return iInterface instanceof BinderFile
        ? (BinderFile) iInterface
        : new AvatarCallback(binder);
  }

  @Override
  public final int getMinApkVersion() {
    return 12800000;
  }
}
