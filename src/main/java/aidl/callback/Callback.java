/*
 * Binder IPC contract for three one-way notifications: a status flag, a message and a result code
 * with text. Stub receives transactions and dispatches each by its code to the abstract notify
 * methods. Proxy wraps a remote IBinder and turns each call into a Parcel sent with FLAG_ONEWAY,
 * so the caller does not wait for a reply. Both sides share DESCRIPTOR and the TRANSACTION_
 * constants, and the Proxy must write arguments in the exact order onTransact reads them.
 */
package aidl.callback;

public interface Callback extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements Callback
  {
    /**
     * Interface token written at the head of every Proxy parcel and checked by enforceInterface on
     * arrival, so both ends must hold the same string.
     */
    private static final java.lang.String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registering the descriptor lets queryLocalInterface on this Binder return this object,
      // which is how asInterface detects a caller in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an Callback interface,
     * generating a proxy if needed.
     */
    public static Callback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy.
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same process: the object itself is returned and calls run directly, with no parceling.
      if (((iin!=null)&&(iin instanceof Callback))) {
        return ((Callback)iin);
      }
      // Another process: each call is marshalled through the binder, and every asInterface call
      // builds a new Proxy.
      return new Callback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers a descriptor query; this is the only case that writes to reply.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_notifyStatus:
        {
          // Each case checks the interface token before reading any argument.
          data.enforceInterface(descriptor);
          boolean _arg0;
          // Any nonzero int reads as true; the Proxy sends 1 or 0.
          _arg0 = (0!=data.readInt());
          this.notifyStatus(_arg0);
          return true;
        }
        case TRANSACTION_notifyMessage:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.notifyMessage(_arg0);
          return true;
        }
        case TRANSACTION_notifyResult:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // Reads the int and then the string, the same order in which the Proxy's notifyResult
          // writes them.
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.notifyResult(_arg0, _arg1);
          return true;
        }
        default:
        {
          // Codes outside this contract are left to the Binder base class.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements Callback
    {
      /**
       * Fallback target used when transact returns false; while it is null, no fallback happens.
       */
      public static Callback sDefaultImpl;
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      @Override public void notifyStatus(boolean success) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((success)?(1):(0)));
          // One-way: the reply parcel is null and the call does not wait for the receiver. A false
          // result hands the same arguments to the default implementation when one is set.
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyStatus, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyStatus(success);
            return;
          }
        }
        finally {
          // The parcel is recycled on every path, including the early return after the fallback.
          _data.recycle();
        }
      }
      @Override public void notifyMessage(java.lang.String msg) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(msg);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyMessage, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyMessage(msg);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void notifyResult(int code, java.lang.String result) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(code);
          _data.writeString(result);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyResult, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyResult(code, result);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Codes are fixed offsets from FIRST_CALL_TRANSACTION and are shared by Stub and Proxy; both
     * ends must agree on the numbering or calls reach the wrong method.
     */
    static final int TRANSACTION_notifyStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_notifyMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_notifyResult = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static Callback getDefaultImpl()
    {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void notifyStatus(boolean success) throws android.os.RemoteException;
  public void notifyMessage(java.lang.String msg) throws android.os.RemoteException;
  public void notifyResult(int code, java.lang.String result) throws android.os.RemoteException;
}
