/*
 * Service half of a Binder interface; the constructor registers the object as its own local
 * interface under the descriptor, so an in-process queryLocalInterface finds it. onTransact checks
 * the interface token on call codes up to LAST_CALL_TRANSACTION and gives higher codes to Binder's
 * own handling first. Anything left unhandled goes to dispatchTransact, which subclasses can
 * override.
 */
package app.credentials;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

  protected BinderStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int ordinal, Parcel in, Parcel out, int flags)
      throws RemoteException {
    boolean superHandled = false;

    if (ordinal <= LAST_CALL_TRANSACTION) {
      in.enforceInterface(getInterfaceDescriptor());
    } else {
      superHandled = super.onTransact(ordinal, in, out, flags);
    }
    if (superHandled) {
      return true;
    }

    return dispatchTransact(ordinal, in, out, flags);
  }

  protected boolean dispatchTransact(int ordinal, Parcel in, Parcel out, int flags)
      throws RemoteException {
    throw null;
  }
}
