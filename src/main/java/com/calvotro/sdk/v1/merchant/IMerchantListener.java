/*
 * Binder interface through which the merchant service reports a changed Merchant to a client. The
 * client subclasses Stub and hands it out as its listener. The service side gets that binder
 * through asInterface, which returns the object itself when it lives in the same process and
 * otherwise wraps it in a Proxy that marshals the call. Each call is sent with flags 0, so the
 * caller waits until onMerchantChanged returns.
 */
package com.calvotro.sdk.v1.merchant;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Told by the merchant service (v1) when the merchant's properties change.
 */
public interface IMerchantListener extends IInterface {

  void onMerchantChanged(Merchant merchant) throws RemoteException;

  abstract class Stub extends Binder implements IMerchantListener {

    /**
     * Written as the interface token by every Proxy call and checked by enforceInterface, so both
     * processes must use the same string.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.merchant.IMerchantListener";

    static final int TRANSACTION_onMerchantChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IMerchantListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IMerchantListener) {
        return (IMerchantListener) iin;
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
        case TRANSACTION_onMerchantChanged: {
          data.enforceInterface(DESCRIPTOR);
          // A leading 0 stands for a null merchant; any other value is followed by the merchant's
          // parcel, mirroring the Proxy's write.
          Merchant _arg0 = (data.readInt() != 0 ? Merchant.CREATOR.createFromParcel(data) : null);
          onMerchantChanged(_arg0);
          // Written after the call so that the proxy's readException finds a clean header.
          reply.writeNoException();
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IMerchantListener {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void onMerchantChanged(Merchant merchant) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (merchant != null) {
            _data.writeInt(1);
            merchant.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_onMerchantChanged, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
