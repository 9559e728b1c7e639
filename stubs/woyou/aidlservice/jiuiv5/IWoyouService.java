// Stand-in for the binder interface of the terminal's built-in printer service (the vendor's AIDL
// is not served by a registry): the four calls the app makes, each with a result callback, as a
// plain AIDL-style Binder interface.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import aidl.callback.Callback;

public interface IWoyouService extends IInterface {

    void lineWrap(int lines, Callback callback) throws RemoteException;

    void setAlignment(int alignment, Callback callback) throws RemoteException;

    void printText(String text, Callback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, Callback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {

        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
        /**
         * This stub numbers its four calls from FIRST_CALL_TRANSACTION in the order shown. The
         * terminal's real printer service declares these calls among many other methods, so its
         * transaction codes for them differ from these.
         */
        static final int TRANSACTION_lineWrap = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_setAlignment = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_printText = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_printBitmap = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) {
                return (IWoyouService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_lineWrap || code > TRANSACTION_printBitmap) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_lineWrap:
                    lineWrap(data.readInt(), Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_setAlignment:
                    setAlignment(data.readInt(), Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_printText:
                    printText(data.readString(), Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
                default:
                    Bitmap bitmap = data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null;
                    printBitmap(bitmap, Callback.Stub.asInterface(data.readStrongBinder()));
                    break;
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }

        private static class Proxy implements IWoyouService {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Parcel start() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private static IBinder binder(Callback callback) {
                return callback == null ? null : callback.asBinder();
            }

            @Override
            public void lineWrap(int lines, Callback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(lines);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_lineWrap, data);
            }

            @Override
            public void setAlignment(int alignment, Callback callback) throws RemoteException {
                Parcel data = start();
                data.writeInt(alignment);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_setAlignment, data);
            }

            @Override
            public void printText(String text, Callback callback) throws RemoteException {
                Parcel data = start();
                data.writeString(text);
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_printText, data);
            }

            @Override
            public void printBitmap(Bitmap bitmap, Callback callback) throws RemoteException {
                Parcel data = start();
                if (bitmap != null) {
                    data.writeInt(1);
                    bitmap.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
                data.writeStrongBinder(binder(callback));
                call(TRANSACTION_printBitmap, data);
            }
        }
    }
}
