/*
 * Lets the first-run setup call a service in another process as a Binder interface.
 * Stub.asInterface gives either the local Stub or a Proxy. Each Proxy method writes the interface
 * token and its arguments, makes a blocking transact, then reads the reply in the order
 * Stub.onTransact wrote it. Each reply has the no-exception marker first, then any return value.
 * For two of the calls, a presence int and a ResultStatus follow. The caller's ResultStatus is
 * never sent: the Stub makes a fresh one, and the Proxy copies the reply into the caller's object.
 */
package com.calvotro.common2.oobe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.calvotro.sdk.v1.ResultStatus;

/**
 * What the device's first-run setup asks of the engine: the terms URL, the merchant the device was sold
 * to, and the owner's first PIN. The ResultStatus arguments are output only: the service fills them and
 * they come back after the return value.
 */
public interface IOOBEService extends IInterface {
  String getTermsUrl() throws RemoteException;

  DeviceMerchantInfo getDeviceMerchantInfo(ResultStatus resultStatus) throws RemoteException;

  void setPin(String merchantId, String pin, ResultStatus resultStatus) throws RemoteException;

  public static abstract class Stub extends Binder implements IOOBEService {
    /**
     * Every Proxy call writes this as the interface token, and enforceInterface checks it, so it
     * must match on both sides.
     */
    private static final String DESCRIPTOR = "com.calvotro.common2.oobe.IOOBEService";

    /**
     * Codes count up from FIRST_CALL_TRANSACTION. If two processes were built with different
     * numbering, each call would run the wrong method.
     */
    static final int TRANSACTION_getTermsUrl = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_getDeviceMerchantInfo = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_setPin = IBinder.FIRST_CALL_TRANSACTION + 2;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for null. When the binder lives in this process, the Stub itself is returned
     * and calls skip parceling; otherwise a new Proxy wraps the binder.
     */
    public static IOOBEService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && (iin instanceof IOOBEService)) {
        return (IOOBEService) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Any code not handled here goes to Binder's default handling.
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        // The reply is the no-exception marker, then the URL string, which may be null; the Proxy
        // reads them in that order.
        case TRANSACTION_getTermsUrl: {
          data.enforceInterface(DESCRIPTOR);
          String _result = getTermsUrl();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getDeviceMerchantInfo: {
          data.enforceInterface(DESCRIPTOR);
          // The service fills this fresh status; the caller's own object never crosses the binder.
          ResultStatus _status = new ResultStatus();
          DeviceMerchantInfo _result = getDeviceMerchantInfo(_status);
          reply.writeNoException();
          // Presence int: 1 followed by the info, or 0 alone, which the Proxy turns back into a
          // null result.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // The status is always written here, so its marker is a constant 1.
          reply.writeInt(1);
          _status.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setPin: {
          data.enforceInterface(DESCRIPTOR);
          // The arguments are read in the order the Proxy wrote them: merchant id, then PIN.
          String _merchantId = data.readString();
          String _pin = data.readString();
          ResultStatus _status = new ResultStatus();
          setPin(_merchantId, _pin, _status);
          reply.writeNoException();
          reply.writeInt(1);
          _status.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IOOBEService {
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public String getTermsUrl() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 means the call blocks until the service replies.
          mRemote.transact(TRANSACTION_getTermsUrl, _data, _reply, 0);
          // Rethrows any exception the service reported, before any result is read.
          _reply.readException();
          return _reply.readString();
        } finally {
          // Both parcels are recycled in finally, even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public DeviceMerchantInfo getDeviceMerchantInfo(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(TRANSACTION_getDeviceMerchantInfo, _data, _reply, 0);
          _reply.readException();
          // Reads must follow the Stub's write order exactly: the result marker and info first,
          // then the status marker and status. Reading the status first would misparse the parcel.
          DeviceMerchantInfo _result = _reply.readInt() != 0 ? DeviceMerchantInfo.CREATOR.createFromParcel(_reply) : null;
          // When the marker is 0, the caller's resultStatus is left as it was.
          if (_reply.readInt() != 0) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setPin(String merchantId, String pin, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // writeString accepts null, and the Stub's readString returns it as null.
          _data.writeString(merchantId);
          _data.writeString(pin);
          mRemote.transact(TRANSACTION_setPin, _data, _reply, 0);
          _reply.readException();
          // setPin returns nothing, so success or failure reaches the caller only through
          // resultStatus.
          if (_reply.readInt() != 0) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
