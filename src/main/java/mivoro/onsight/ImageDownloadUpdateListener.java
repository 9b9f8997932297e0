/*
 * The callback half of the binder pair: a listener registered through
 * ImageDownloadUpdateCollector.addListener receives progress through handleImageDownloadUpdated.
 * Stub decodes the single transaction on the receiving side and Proxy encodes it on the sending
 * side. The update travels as a 1 or 0 presence flag followed by the update's parcel form.
 */
package mivoro.onsight;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives image download progress from ImageDownloadQueueService. The binder interface that the
 * aidl tool would make from:
 * <pre>
 * interface ImageDownloadUpdateListener { void handleImageDownloadUpdated(in ImageDownloadUpdate update); }
 * </pre>
 */
public interface ImageDownloadUpdateListener extends IInterface {

    void handleImageDownloadUpdated(ImageDownloadUpdate update) throws RemoteException;

    abstract class Stub extends Binder implements ImageDownloadUpdateListener {
        private static final String DESCRIPTOR = "mivoro.onsight.ImageDownloadUpdateListener";
        static final int TRANSACTION_handleImageDownloadUpdated = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ImageDownloadUpdateListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ImageDownloadUpdateListener) {
                return (ImageDownloadUpdateListener) local;
            }
            // Wrapped in a Proxy when the binder belongs to another process.
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only one code is defined; anything else goes to Binder's own handling.
            if (code == TRANSACTION_handleImageDownloadUpdated) {
                data.enforceInterface(DESCRIPTOR);
                // The flag is read before CREATOR so the parcel position lines up with what Proxy
                // wrote; a 0 passes null to the handler.
                ImageDownloadUpdate update = data.readInt() != 0 ? ImageDownloadUpdate.CREATOR.createFromParcel(data) : null;
                handleImageDownloadUpdated(update);
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ImageDownloadUpdateListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void handleImageDownloadUpdated(ImageDownloadUpdate update) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (update != null) {
                        data.writeInt(1);
                        update.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call, so the sender waits for the receiver's
                    // handler to finish and readException can rethrow its failure.
                    remote.transact(TRANSACTION_handleImageDownloadUpdated, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so the pooled parcels go back even when the call throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
