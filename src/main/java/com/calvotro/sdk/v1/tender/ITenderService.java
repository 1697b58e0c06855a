/*
 * A Binder interface for managing tenders in a remote service, with Stub for the serving side and
 * Proxy for callers. asInterface returns the local object when the binder lives in the same
 * process, and otherwise wraps it in Proxy. Each Proxy method writes the interface token and its
 * arguments, calls transact with its code, then reads the exception marker, any return value and
 * the ResultStatus, and Stub.onTransact reads and writes the same fields in the same order.
 * ResultStatus acts as an out parameter: the server fills a fresh one and the proxy copies it into
 * the caller's object.
 */
package com.calvotro.sdk.v1.tender;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's tender service (MerchantIntent.ACTION_TENDER_SERVICE): the merchant's tenders.
 */
public interface ITenderService extends IInterface {

  /**
   * The status argument is never sent to the server. It only receives the server's result after
   * the call returns.
   */
  List<Tender> getTenders(ResultStatus status) throws RemoteException;
  Tender checkAndCreateTender(String label, String labelKey, boolean enabled, boolean opensCashDrawer, ResultStatus status) throws RemoteException;
  Tender setEnabled(String id, boolean enabled, ResultStatus status) throws RemoteException;
  void setOpensCashDrawer(String id, boolean opensCashDrawer, ResultStatus status) throws RemoteException;
  void setLabel(String id, String label, ResultStatus status) throws RemoteException;
  void delete(String id, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements ITenderService {

    /**
     * Each proxy call writes this token and each stub case checks it with enforceInterface, so
     * both sides must use the same string or the call fails.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.tender.ITenderService";

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION. Caller and server must agree on each number,
     * so reordering them would send calls to the wrong method.
     */
    static final int TRANSACTION_getTenders = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_checkAndCreateTender = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_setEnabled = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_setOpensCashDrawer = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_setLabel = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_delete = IBinder.FIRST_CALL_TRANSACTION + 5;

    public Stub() {
      // Registers this object under DESCRIPTOR so queryLocalInterface can find it for callers in
      // the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static ITenderService asInterface(IBinder obj) {
      // A null binder gives a null service rather than a Proxy around nothing.
      if (obj == null) {
        return null;
      }
      // In the same process this returns the implementation itself, so calls skip parceling.
      // Otherwise every call is marshalled through Proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof ITenderService) {
        return (ITenderService) iin;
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
        // Answers the framework's descriptor query without checking any token.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getTenders: {
          data.enforceInterface(DESCRIPTOR);
          // A fresh ResultStatus is made here because the proxy never writes one into data. The
          // implementation fills it in and it is sent back.
          ResultStatus _arg0 = new ResultStatus();
          List<Tender> _result = getTenders(_arg0);
          reply.writeNoException();
          // writeTypedList writes a count, or -1 for a null list, followed by each Tender.
          // createTypedArrayList on the proxy side reads that same layout.
          reply.writeTypedList(_result);
          // Marker 1 tells the proxy a status follows. This case sends a status on every call.
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_checkAndCreateTender: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // Booleans travel as ints, and any non-zero value reads as true.
          boolean _arg2 = (data.readInt() != 0);
          boolean _arg3 = (data.readInt() != 0);
          ResultStatus _arg4 = new ResultStatus();
          Tender _result = checkAndCreateTender(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          // A null Tender is sent as a lone 0, otherwise as 1 followed by the Tender. The proxy
          // reads the same marker before deciding whether to parse.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setEnabled: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          boolean _arg1 = (data.readInt() != 0);
          ResultStatus _arg2 = new ResultStatus();
          Tender _result = setEnabled(_arg0, _arg1, _arg2);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setOpensCashDrawer: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          boolean _arg1 = (data.readInt() != 0);
          ResultStatus _arg2 = new ResultStatus();
          // This is a void method, so the reply holds only the exception marker, the status marker
          // and the status.
          setOpensCashDrawer(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setLabel: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          setLabel(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_delete: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          delete(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default:
          // Unknown codes go to Binder, which handles the standard ones and returns false for
          // anything else.
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements ITenderService {

      /**
       * The remote binder that every call goes through. asBinder hands this back instead of the
       * proxy.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public List<Tender> getTenders(ResultStatus status) throws RemoteException {
        // Both parcels come from a pool and are recycled in finally, even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getTenders, _data, _reply, 0);
          // If the server wrote an exception instead of writeNoException, it is rethrown here
          // before any result is read.
          _reply.readException();
          // Reads the count and Tenders written by writeTypedList, and a count of -1 yields null.
          List<Tender> _result = _reply.createTypedArrayList(Tender.CREATOR);
          // The status is copied only when the marker is non-zero. With a zero marker the caller's
          // object is left untouched.
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Tender checkAndCreateTender(String label, String labelKey, boolean enabled, boolean opensCashDrawer, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(label);
          _data.writeString(labelKey);
          // Encoded as 1 or 0 to match the stub's readInt() != 0 test.
          _data.writeInt(enabled ? 1 : 0);
          _data.writeInt(opensCashDrawer ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_checkAndCreateTender, _data, _reply, 0);
          _reply.readException();
          // The reads must follow the stub's write order: the result marker and Tender first, then
          // the status marker and status. Swapping them would misread both.
          Tender _result = (_reply.readInt() != 0 ? Tender.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Tender setEnabled(String id, boolean enabled, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeInt(enabled ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_setEnabled, _data, _reply, 0);
          _reply.readException();
          Tender _result = (_reply.readInt() != 0 ? Tender.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setOpensCashDrawer(String id, boolean opensCashDrawer, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeInt(opensCashDrawer ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_setOpensCashDrawer, _data, _reply, 0);
          _reply.readException();
          // A void call, so only the status marker and the status follow the exception marker.
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void setLabel(String id, String label, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeString(label);
          mRemote.transact(Stub.TRANSACTION_setLabel, _data, _reply, 0);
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
      public void delete(String id, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_delete, _data, _reply, 0);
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
