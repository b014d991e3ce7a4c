/*
 * Declares a one-method Binder interface for registering a callback binder, plus an abstract stub
 * that decodes incoming transactions into registerCallback calls. Subclasses implement
 * registerCallback; the stub answers descriptor queries with the interface string and checks that
 * same string on each registerCallback transaction.
 */
package notify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Remote interface of the notification service.
 */

public interface RemoteNotificationService  extends IInterface {


    public void registerCallback(final IBinder binder) throws RemoteException;


    abstract class RemoteNotificationStub extends Binder implements RemoteNotificationService {

        /** Construct the stub and attach it to the interface. */
        public RemoteNotificationStub() {
            // Registers this object as the local implementation for the descriptor, so
            // queryLocalInterface in the same process returns it directly.
            this.attachInterface(this, "com.belrazo.binder.ui.notification.IRemoteNotificationService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            switch (code) {
                // Descriptor queries get the string written back so that clients can verify the
                // interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.belrazo.binder.ui.notification.IRemoteNotificationService");
                    return true;
                }
                case FIRST_CALL_TRANSACTION: {
                    // enforceInterface throws SecurityException for a parcel written with another
                    // descriptor, before the binder is read.
                    data.enforceInterface("com.belrazo.binder.ui.notification.IRemoteNotificationService");
                    registerCallback(data.readStrongBinder());
                    reply.writeNoException();
                    return true;
                }
            }
            // Any other code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
