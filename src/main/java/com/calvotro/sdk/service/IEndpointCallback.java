/*
 * Binder interface in the usual stub and proxy form. A Proxy in the calling process writes the
 * interface token and arguments into a Parcel and transacts with a method code. The Stub in the
 * receiving process checks the token, reads the arguments in the same order and calls the matching
 * method. Through asInterface, a caller in the same process gets the Stub itself and skips
 * parceling.
 */
package com.calvotro.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Answers a merchant server call made for a client (Merchant.get/post): the body, or the failure's status code,
 * message and exception class name.
 */
public interface IEndpointCallback extends IInterface {

  void onSuccess(String result) throws RemoteException;
  void onFailure(int code, String message, String exceptionClassName) throws RemoteException;

  abstract class Stub extends Binder implements IEndpointCallback {

    private static final String DESCRIPTOR = "com.calvotro.sdk.service.IEndpointCallback";

    /**
     * Codes follow declaration order from FIRST_CALL_TRANSACTION; both sides must use the same
     * numbering.
     */
    static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;

    public Stub() {
      // Registering this object under DESCRIPTOR is what lets queryLocalInterface find it in the
      // same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IEndpointCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IEndpointCallback) {
        return (IEndpointCallback) iin;
      }
      // A binder from another process gets a new Proxy on every call.
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onSuccess: {
          // enforceInterface throws a SecurityException when the parcel's token is not DESCRIPTOR,
          // so no method runs.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          onSuccess(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onFailure: {
          data.enforceInterface(DESCRIPTOR);
          // Reads must follow the proxy's writes exactly: the int code, then the message, then the
          // exception class name.
          int _arg0 = data.readInt();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          onFailure(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IEndpointCallback {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void onSuccess(String result) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(result);
          mRemote.transact(Stub.TRANSACTION_onSuccess, _data, _reply, 0);
          // readException rethrows an exception the receiving side wrote into the reply; flags 0
          // make transact wait for that reply.
          _reply.readException();
        } finally {
          // Both parcels go back to the pool even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onFailure(int code, String message, String exceptionClassName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(code);
          _data.writeString(message);
          _data.writeString(exceptionClassName);
          mRemote.transact(Stub.TRANSACTION_onFailure, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
