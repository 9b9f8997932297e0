/*
 * A hand-written binder interface: Stub is the service side, which decodes transaction codes in
 * onTransact and calls the real methods, and Proxy is the client side, which writes the same codes
 * and arguments into parcels for a remote binder. asInterface returns the local object when the
 * binder lives in this process, so those calls skip parcels entirely. Both sides must agree on
 * DESCRIPTOR, on the transaction numbers and on the order of values in each parcel, so a change to
 * one side must be mirrored in the other.
 */
package mivoro.onsight;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What ImageDownloadQueueService offers to the screens bound to it. The binder interface that the
 * aidl tool would make from:
 * <pre>
 * interface ImageDownloadUpdateCollector {
 *     ImageDownloadUpdate getLatestUpdate();
 *     void addListener(ImageDownloadUpdateListener listener);
 *     void removeListener(ImageDownloadUpdateListener listener);
 * }
 * </pre>
 */
public interface ImageDownloadUpdateCollector extends IInterface {

    ImageDownloadUpdate getLatestUpdate() throws RemoteException;

    void addListener(ImageDownloadUpdateListener listener) throws RemoteException;

    void removeListener(ImageDownloadUpdateListener listener) throws RemoteException;

    abstract class Stub extends Binder implements ImageDownloadUpdateCollector {
        private static final String DESCRIPTOR = "mivoro.onsight.ImageDownloadUpdateCollector";
        /**
         * Codes are counted from FIRST_CALL_TRANSACTION, and Proxy sends these same constants, so
         * the two sides stay in step only while they share this class.
         */
        static final int TRANSACTION_getLatestUpdate = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            // Registers this object under DESCRIPTOR, which is what lets queryLocalInterface in
            // asInterface find it in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ImageDownloadUpdateCollector asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ImageDownloadUpdateCollector) {
                return (ImageDownloadUpdateCollector) local;
            }
            // A binder from another process is wrapped, so every call on it becomes a transact.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getLatestUpdate:
                    // Rejects a parcel whose interface token is not DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    ImageDownloadUpdate update = getLatestUpdate();
                    reply.writeNoException();
                    // A leading 1 or 0 marks whether an update follows; Proxy's getLatestUpdate
                    // reads that int before calling CREATOR.
                    if (update != null) {
                        reply.writeInt(1);
                        update.writeToParcel(reply, 0);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_addListener:
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder and is wrapped by the listener Stub, so a
                    // listener from another process becomes a Proxy that calls back over binder; a
                    // null binder gives a null listener.
                    addListener(ImageDownloadUpdateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeListener:
                    data.enforceInterface(DESCRIPTOR);
                    removeListener(ImageDownloadUpdateListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes go to Binder, which handles the framework's own codes and returns
            // false for the rest.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ImageDownloadUpdateCollector {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public ImageDownloadUpdate getLatestUpdate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getLatestUpdate, data, reply, 0);
                    // readException rethrows here any exception the service wrote in place of
                    // writeNoException.
                    reply.readException();
                    return reply.readInt() != 0 ? ImageDownloadUpdate.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels come from a pool and are recycled on every path, including when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void addListener(ImageDownloadUpdateListener listener) throws RemoteException {
                call(TRANSACTION_addListener, listener);
            }

            @Override
            public void removeListener(ImageDownloadUpdateListener listener) throws RemoteException {
                call(TRANSACTION_removeListener, listener);
            }

            private void call(int code, ImageDownloadUpdateListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder, which the Stub's asInterface turns
                    // back into null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
