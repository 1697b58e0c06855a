/*
 * Declares the binder interface through which an app registers, unregisters and lists receipt
 * content URIs in another process, with a Stub and Proxy that carry those calls. Stub.asInterface
 * turns an IBinder into the interface, giving back the local object in the same process or a Proxy
 * otherwise. The Proxy writes the interface token and, for register and unregister, an optional
 * Uri, then transacts and reads back the list and the ResultStatus. Stub.onTransact reads the same
 * layout, calls the implementation and writes the reply, so both sides must keep the same codes
 * and parcel order.
 */
package com.calvotro.sdk.v1.printer;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's receipt registration service: the calling app registers or unregisters a content URI whose
 * image or text the engine adds to printed receipts.
 */
public interface IReceiptRegistrationService extends IInterface {

  void register(Uri uri, ResultStatus status) throws RemoteException;
  void unregister(Uri uri, ResultStatus status) throws RemoteException;
  List<ReceiptRegistration> getRegistrations(ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IReceiptRegistrationService {

    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.printer.IReceiptRegistrationService";

    /**
     * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy and onTransact must use identical
     * values, or a call reaches the wrong method or falls to super.onTransact.
     */
    static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_unregister = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getRegistrations = IBinder.FIRST_CALL_TRANSACTION + 2;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface in asInterface hand it
      // back directly to a caller in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IReceiptRegistrationService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // In-process this yields the Stub itself and calls skip parceling; across processes it is
      // null and a Proxy wraps the remote binder.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IReceiptRegistrationService) {
        return (IReceiptRegistrationService) iin;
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
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_register:
        case TRANSACTION_unregister:
        case TRANSACTION_getRegistrations: {
          // Rejects a parcel whose interface token is not DESCRIPTOR before any argument is read.
          data.enforceInterface(DESCRIPTOR);
          // The server fills a fresh ResultStatus; whatever status the caller held is not sent, it
          // only receives this one back.
          ResultStatus status = new ResultStatus();
          if (code == TRANSACTION_getRegistrations) {
            List<ReceiptRegistration> _result = getRegistrations(status);
            reply.writeNoException();
            reply.writeTypedList(_result);
          } else {
            // A leading int marks presence: 0 means a null Uri, anything else means a parceled Uri
            // follows, as Proxy.call writes it.
            Uri _arg0 = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
            if (code == TRANSACTION_register) {
              register(_arg0, status);
            } else {
              unregister(_arg0, status);
            }
            reply.writeNoException();
          }
          // Reply order after the exception header is the typed list (getRegistrations only), then
          // a 1 flag and the status; Proxy.call reads in that order.
          reply.writeInt(1);
          status.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IReceiptRegistrationService {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void register(Uri uri, ResultStatus status) throws RemoteException {
        call(Stub.TRANSACTION_register, uri, status);
      }

      @Override
      public void unregister(Uri uri, ResultStatus status) throws RemoteException {
        call(Stub.TRANSACTION_unregister, uri, status);
      }

      @Override
      public List<ReceiptRegistration> getRegistrations(ResultStatus status) throws RemoteException {
        return call(Stub.TRANSACTION_getRegistrations, null, status);
      }

      /** Sends the call; only getRegistrations has a result. */
      private List<ReceiptRegistration> call(int code, Uri uri, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // getRegistrations sends nothing after the token, so only the other two codes write the
          // Uri presence flag.
          if (code != Stub.TRANSACTION_getRegistrations) {
            if (uri != null) {
              _data.writeInt(1);
              uri.writeToParcel(_data, 0);
            } else {
              _data.writeInt(0);
            }
          }
          mRemote.transact(code, _data, _reply, 0);
          // Rethrows an exception written by the remote side, so a failed call never reaches the
          // result reads below.
          _reply.readException();
          List<ReceiptRegistration> _result = code == Stub.TRANSACTION_getRegistrations
              ? _reply.createTypedArrayList(ReceiptRegistration.CREATOR) : null;
          // The flag that onTransact writes as 1 means a status follows; it is read into the
          // caller's own ResultStatus, which is how callers see the outcome.
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
          return _result;
        } finally {
          // Both pooled parcels are recycled in finally, even when transact or readException
          // throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
