/*
 * A hand-written binder interface for the app-notification service, with Stub as the receiving
 * side and Proxy as the calling side. A call writes the interface token, a presence int and the
 * notification's two strings. The reply carries an exception marker, a presence int and the
 * ResultStatus, which acts as an out-parameter: the service fills a fresh instance, and the proxy
 * copies it into the caller's object.
 */
package com.calvotro.sdk.v1.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;

/**
 * The engine's app service (AppIntent.ACTION_APP_SERVICE): sends an app's notification to its other installs
 * through the server.
 */
public interface IAppService extends IInterface {

  void notify(AppNotification appNotification, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IAppService {

    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.app.IAppService";

    /**
     * The only custom transaction code; both sides must agree on it.
     */
    static final int TRANSACTION_notify = IBinder.FIRST_CALL_TRANSACTION + 0;

    public Stub() {
      // Registers this object under DESCRIPTOR, so queryLocalInterface finds it when the caller is
      // in the same process.
      attachInterface(this, DESCRIPTOR);
    }

    public static IAppService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // In the same process the stub itself is returned and calls skip parceling; across processes
      // a Proxy wraps the binder.
      if (iin instanceof IAppService) {
        return (IAppService) iin;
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
        case TRANSACTION_notify: {
          data.enforceInterface(DESCRIPTOR);
          // A presence int of 0 means the caller passed null.
          AppNotification _arg0 = (data.readInt() != 0 ? AppNotification.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          notify(_arg0, _arg1);
          reply.writeNoException();
          // Always 1, because the server always creates a status to send back.
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IAppService {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void notify(AppNotification appNotification, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (appNotification != null) {
            _data.writeInt(1);
            appNotification.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_notify, _data, _reply, 0);
          // Rethrows an exception that the remote side wrote into the reply before any data is
          // read.
          _reply.readException();
          // A 0 marker leaves the caller's status untouched.
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          // Both parcels are recycled in finally, even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
