/*
 * Carries six merchant event callbacks across processes with Android Binder. A caller gets an
 * implementation from asInterface, which is the local Stub subclass itself when it lives in the
 * same process, or else a Proxy around the remote binder. Each Proxy method writes the interface
 * token and its arguments into a Parcel and sends them under its transaction code. The Stub's
 * onTransact checks the token, reads the arguments back in the same order and calls the matching
 * method. Both sides must agree on that layout: two strings, or a string then an int marker
 * followed by a Bundle only when the marker is nonzero.
 */
package com.calvotro.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.Bundle;

/**
 * Merchant events the engine's merchant service sends to each registered merchant manager.
 */
public interface IMerchantManagerCallback extends IInterface {

  void onActiveChanged(String merchantId, String merchantName) throws RemoteException;
  void onMerchantAdded(String merchantId, String merchantName) throws RemoteException;
  void onMerchantRemoved(String merchantId, String merchantName) throws RemoteException;
  void onMerchantEmployeesChanged(String merchantId, Bundle employee) throws RemoteException;
  void onMerchantPropertiesChanged(String merchantId, Bundle properties) throws RemoteException;
  void onMerchantLocalPropertiesChanged(String merchantId, Bundle localProperties) throws RemoteException;

  abstract class Stub extends Binder implements IMerchantManagerCallback {

    /**
     * Written first by every Proxy call and checked by the Stub. It is also the key under which a
     * local Stub is registered and looked up.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.service.IMerchantManagerCallback";

    /**
     * Codes run from FIRST_CALL_TRANSACTION plus 0 up to plus 5, and both Proxy and Stub use them.
     * A peer that numbers the methods differently would have its calls dispatched to the wrong
     * method.
     */
    static final int TRANSACTION_onActiveChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_onMerchantAdded = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_onMerchantRemoved = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_onMerchantEmployeesChanged = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_onMerchantPropertiesChanged = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_onMerchantLocalPropertiesChanged = IBinder.FIRST_CALL_TRANSACTION + 5;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface find it,
      // so calls within one process skip parceling.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. A binder from the same process yields the Stub itself, and
     * any other binder is wrapped in a new Proxy.
     */
    public static IMerchantManagerCallback asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IMerchantManagerCallback) {
        return (IMerchantManagerCallback) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers interface-descriptor queries from the framework with DESCRIPTOR instead of
        // dispatching a method.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_onActiveChanged: {
          // Throws if the token the Proxy wrote first does not match DESCRIPTOR. The two reads
          // that follow must keep the Proxy's write order, merchantId then merchantName.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          onActiveChanged(_arg0, _arg1);
          // Writing no exception lets the Proxy's readException return normally.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onMerchantAdded: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          onMerchantAdded(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onMerchantRemoved: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          onMerchantRemoved(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onMerchantEmployeesChanged: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // The int is the null marker the Proxy writes. A value of 0 yields a null Bundle and
          // nothing more is read, while any other value means Bundle contents follow.
          Bundle _arg1 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          onMerchantEmployeesChanged(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onMerchantPropertiesChanged: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          Bundle _arg1 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          onMerchantPropertiesChanged(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onMerchantLocalPropertiesChanged: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          Bundle _arg1 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          onMerchantLocalPropertiesChanged(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
          // Codes not handled above fall to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Caller-side implementation that turns each method call into a synchronous transaction on the
     * remote binder.
     */
    private static class Proxy implements IMerchantManagerCallback {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the wrapped remote binder, so passing this Proxy on to another call sends the
        // original remote reference rather than a new object.
        return mRemote;
      }

      @Override
      public void onActiveChanged(String merchantId, String merchantName) throws RemoteException {
        // Both Parcels come from a pool and are recycled in finally, so they go back even when
        // transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(merchantName);
          // Flags 0 make this a two-way call that blocks until the receiving onTransact returns
          // and fills _reply.
          mRemote.transact(Stub.TRANSACTION_onActiveChanged, _data, _reply, 0);
          // Rethrows any exception the receiving side wrote into the reply, and otherwise returns.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onMerchantAdded(String merchantId, String merchantName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(merchantName);
          mRemote.transact(Stub.TRANSACTION_onMerchantAdded, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onMerchantRemoved(String merchantId, String merchantName) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(merchantName);
          mRemote.transact(Stub.TRANSACTION_onMerchantRemoved, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onMerchantEmployeesChanged(String merchantId, Bundle employee) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          // A null Bundle is sent as a lone 0. Otherwise a 1 is written and then the Bundle, for
          // example marker 1 then the employee contents, which the Stub reads back after checking
          // the marker.
          if (employee != null) {
            _data.writeInt(1);
            employee.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onMerchantEmployeesChanged, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onMerchantPropertiesChanged(String merchantId, Bundle properties) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          // The properties Bundle uses the same 1-or-0 marker layout as the employee Bundle above.
          if (properties != null) {
            _data.writeInt(1);
            properties.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onMerchantPropertiesChanged, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void onMerchantLocalPropertiesChanged(String merchantId, Bundle localProperties) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          // The local-properties Bundle uses that same marker layout as well, and the Stub reads
          // it with the matching check.
          if (localProperties != null) {
            _data.writeInt(1);
            localProperties.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onMerchantLocalPropertiesChanged, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
