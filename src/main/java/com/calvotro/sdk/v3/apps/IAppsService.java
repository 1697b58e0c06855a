/*
 * Defines a binder interface through which a client fetches an App and its AppBillingInfo, logs
 * metered events, and sets smart receipt text and a url; every call also returns a ResultStatus.
 * Stub runs in the service: onTransact chooses a method by transaction code, reads the arguments
 * from the data parcel and writes the reply. Proxy runs in the client: each method writes the
 * interface token and the arguments, makes the call, then reads the reply in the order Stub wrote
 * it. The two sides must agree on the codes and the parcel layout, so a change on one side needs
 * the same change on the other.
 */
package com.calvotro.sdk.v3.apps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

/**
 * The engine's apps service (v3): the calling app's record and billing info, its metered events and smart receipt text and url.
 */
public interface IAppsService extends IInterface {

  /**
   * resultStatus is an out parameter: the caller's object is never sent, the service fills a new
   * one, and Proxy copies it back into the caller's object when that object is non-null.
   */
  App getApp(ResultStatus resultStatus) throws RemoteException;
  /**
   * eventQty is sent as a plain int after meteredId; neither Stub nor Proxy checks its range, so
   * zero or negative counts go through as given.
   */
  void logMetered(String meteredId, int eventQty, ResultStatus resultStatus) throws RemoteException;
  void setSmartReceiptText(String text, ResultStatus resultStatus) throws RemoteException;
  void setSmartReceiptUrl(String url, ResultStatus resultStatus) throws RemoteException;
  AppBillingInfo getAppBillingInfo(ResultStatus resultStatus) throws RemoteException;

  /**
   * A concrete service extends Stub and implements the five methods, which onTransact calls when a
   * transaction arrives.
   */
  abstract class Stub extends Binder implements IAppsService {

    /**
     * Proxy writes this as the interface token and Stub checks it with enforceInterface, so both
     * sides must use the same string or the call is rejected.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.apps.IAppsService";

    /**
     * The codes count up from FIRST_CALL_TRANSACTION in declaration order, offsets 0 to 4; Stub
     * and Proxy share these constants, and a remote side with other numbers would reach the wrong
     * method.
     */
    static final int TRANSACTION_getApp = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_logMetered = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_setSmartReceiptText = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_setSmartReceiptUrl = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_getAppBillingInfo = IBinder.FIRST_CALL_TRANSACTION + 4;

    public Stub() {
      // Registers this object under DESCRIPTOR so that asInterface's queryLocalInterface finds it
      // when client and service run in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IAppsService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // When the binder is local, this returns the Stub itself, so calls skip parceling
      // altogether.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IAppsService) {
        return (IAppsService) iin;
      }
      // The binder is remote, so each call is marshalled through a new Proxy.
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
          // Answers the standard interface query with DESCRIPTOR and runs no method.
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getApp: {
          data.enforceInterface(DESCRIPTOR);
          // A new ResultStatus is made here and not read from data, because Proxy never writes
          // one.
          ResultStatus _arg0 = new ResultStatus();
          App _result = getApp(_arg0);
          // The reply for getApp is the exception header, then a 1 followed by the App or a 0 for
          // null, then a 1 and the ResultStatus; Proxy.getApp reads exactly this sequence.
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // The status flag is always 1 because _arg0 was created above and cannot be null.
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_logMetered: {
          data.enforceInterface(DESCRIPTOR);
          // Arguments are read in the order Proxy.logMetered writes them: the string first, then
          // the int.
          String _arg0 = data.readString();
          int _arg1 = data.readInt();
          ResultStatus _arg2 = new ResultStatus();
          logMetered(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setSmartReceiptText: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          setSmartReceiptText(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setSmartReceiptUrl: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          setSmartReceiptUrl(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getAppBillingInfo: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          AppBillingInfo _result = getAppBillingInfo(_arg0);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default:
          // Codes not handled here go to Binder.onTransact.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Client-side implementation that holds the remote IBinder and turns each method into a
     * blocking transact call.
     */
    private static class Proxy implements IAppsService {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public App getApp(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // Must be written first, because Stub's enforceInterface reads it before any argument.
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make the call wait for the reply, so the reply can be read straight after it
          // returns.
          mRemote.transact(Stub.TRANSACTION_getApp, _data, _reply, 0);
          // Throws if the service side wrote an exception; otherwise it consumes the header that
          // writeNoException put there.
          _reply.readException();
          // Example: a reply holding flag 1 and then App data yields a new App; flag 0 yields
          // null, and reading moves straight on to the status flag.
          App _result = (_reply.readInt() != 0 ? App.CREATOR.createFromParcel(_reply) : null);
          // readInt runs before the null check, so the status flag is always consumed; with a null
          // resultStatus the status data is left unread, and since it ends the reply nothing after
          // it is misread.
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          // Both parcels go back to the pool whether transact returns normally or throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void logMetered(String meteredId, int eventQty, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(meteredId);
          // This write order must match the reads in Stub's logMetered case: string, then int.
          _data.writeInt(eventQty);
          mRemote.transact(Stub.TRANSACTION_logMetered, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setSmartReceiptText(String text, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(text);
          mRemote.transact(Stub.TRANSACTION_setSmartReceiptText, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setSmartReceiptUrl(String url, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(url);
          mRemote.transact(Stub.TRANSACTION_setSmartReceiptUrl, _data, _reply, 0);
          _reply.readException();
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public AppBillingInfo getAppBillingInfo(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getAppBillingInfo, _data, _reply, 0);
          _reply.readException();
          // Uses the same reply layout as getApp; the flag is read before the AppBillingInfo data,
          // and AppBillingInfo.CREATOR rebuilds the result.
          AppBillingInfo _result = (_reply.readInt() != 0 ? AppBillingInfo.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
