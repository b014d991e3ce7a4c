/*
 * Client half of a Binder interface. newRequestParcel returns a parcel that already carries the
 * interface token, and the caller writes its arguments into it. transactAndCheck then sends it
 * synchronously and rethrows any exception the service wrote into the reply. It recycles both
 * parcels, so the request must not be reused.
 */
package app.credentials;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {
  private final IBinder remote;
  private final String descriptor;

  protected BinderProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }

  protected final Parcel newRequestParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  protected final void transactAndCheck(int ordinal, Parcel in)
      throws RemoteException {
    Parcel out = Parcel.obtain();
    try {
      remote.transact(ordinal, in, out, 0);
      out.readException();
    } finally {
      in.recycle();
      out.recycle();
    }
  }
}
