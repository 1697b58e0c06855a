/*
 * Binder interface of the merchant service, for reading the Merchant, setting its address, phone
 * number and two stock flags, and registering IMerchantListener callbacks. A client gets a Proxy
 * from asInterface; its methods write the interface token and arguments into a Parcel and transact
 * synchronously. The service subclasses Stub, whose onTransact reads the arguments back and calls
 * the matching method. Every method also takes a ResultStatus: the stub fills a fresh one and
 * sends it back after any result, and the proxy copies it into the caller's object, so a call's
 * outcome is read from status.
 */
package com.calvotro.sdk.v1.merchant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

/**
 * The engine's merchant service (v1, MerchantIntent.ACTION_MERCHANT_SERVICE): the merchant and the few
 * properties a client may set.
 */
public interface IMerchantService extends IInterface {

  /**
   * status is an out parameter: whatever it holds on entry never reaches the service, and on
   * return it carries the service's outcome.
   */
  Merchant getMerchant(ResultStatus status) throws RemoteException;
  void setAddress(MerchantAddress address, ResultStatus status) throws RemoteException;
  void setPhoneNumber(String phoneNumber, ResultStatus status) throws RemoteException;
  void setUpdateStock(boolean updateStock, ResultStatus status) throws RemoteException;
  void setTrackStock(boolean trackStock, ResultStatus status) throws RemoteException;
  void addListener(IMerchantListener listener, ResultStatus status) throws RemoteException;
  void removeListener(IMerchantListener listener, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IMerchantService {

    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.merchant.IMerchantService";

    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's position, and the proxy and stub must
     * share them, so a new method needs a new offset rather than the reuse of one.
     */
    static final int TRANSACTION_getMerchant = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_setAddress = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_setPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_setUpdateStock = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_setTrackStock = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 6;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IMerchantService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // In the service's own process this returns the Stub itself and calls bypass parcels
      // entirely, so the implementation fills status directly.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IMerchantService) {
        return (IMerchantService) iin;
      }
      // The proxy holds the raw binder; calls on it block until the service replies.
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
        // Reply layout: no-exception header, a presence int and the merchant, then a presence int
        // and the status; Proxy.getMerchant reads them in that order.
        case TRANSACTION_getMerchant: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          Merchant _result = getMerchant(_arg0);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // status is never null here, so its flag is always 1.
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setAddress: {
          data.enforceInterface(DESCRIPTOR);
          // A flag of 0 from the proxy gives a null address, which is passed on to setAddress as
          // it is.
          MerchantAddress _arg0 = (data.readInt() != 0 ? MerchantAddress.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          setAddress(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          // Setters send back only the status, no result.
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setPhoneNumber: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          setPhoneNumber(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setUpdateStock: {
          data.enforceInterface(DESCRIPTOR);
          // Booleans travel as ints: any non-zero value reads as true, and the proxy writes 1 or
          // 0.
          boolean _arg0 = (data.readInt() != 0);
          ResultStatus _arg1 = new ResultStatus();
          setUpdateStock(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setTrackStock: {
          data.enforceInterface(DESCRIPTOR);
          boolean _arg0 = (data.readInt() != 0);
          ResultStatus _arg1 = new ResultStatus();
          setTrackStock(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addListener: {
          data.enforceInterface(DESCRIPTOR);
          // readStrongBinder yields the client's listener binder, and asInterface wraps it in a
          // new Proxy through which the service can later call onMerchantChanged across processes.
          // A null binder gives a null listener.
          IMerchantListener _arg0 = IMerchantListener.Stub.asInterface(data.readStrongBinder());
          ResultStatus _arg1 = new ResultStatus();
          addListener(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_removeListener: {
          data.enforceInterface(DESCRIPTOR);
          // Each call wraps a fresh Proxy, so the listener received here is not the same object as
          // the one passed to addListener for the same client; matching them means comparing their
          // asBinder() results.
          IMerchantListener _arg0 = IMerchantListener.Stub.asInterface(data.readStrongBinder());
          ResultStatus _arg1 = new ResultStatus();
          removeListener(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IMerchantService {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public Merchant getMerchant(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a two-way call: the thread blocks until the service's onTransact
          // returns.
          mRemote.transact(Stub.TRANSACTION_getMerchant, _data, _reply, 0);
          _reply.readException();
          // The read order must match the stub's write order: exception header, merchant, status.
          Merchant _result = (_reply.readInt() != 0 ? Merchant.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0) {
            // Fills the caller's own status object in place; when the flag is 0, status is left as
            // it was.
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setAddress(MerchantAddress address, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (address != null) {
            _data.writeInt(1);
            // Arguments are written with flags 0, while the stub writes replies with
            // PARCELABLE_WRITE_RETURN_VALUE.
            address.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_setAddress, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          // Recycled in finally, so the pooled parcels are returned even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setPhoneNumber(String phoneNumber, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null phone number is sent as a null string, and the stub reads it back as null.
          _data.writeString(phoneNumber);
          mRemote.transact(Stub.TRANSACTION_setPhoneNumber, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setUpdateStock(boolean updateStock, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(updateStock ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_setUpdateStock, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setTrackStock(boolean trackStock, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(trackStock ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_setTrackStock, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void addListener(IMerchantListener listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the listener's binder crosses, not the object itself; the service reaches the
          // client's Stub through it, and a null listener sends a null binder.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void removeListener(IMerchantListener listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The same binder as in addListener, which is what lets the service match the
          // registration.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
