package com.calvotro.sdk.v3.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of IOrderService.addOnOrderUpdatedListener: told the id of each order that changed,
 * and whether the change came from the listener's own process.
 */
public interface IOnOrderUpdateListener extends IInterface {
  void onOrderUpdated(String orderId, boolean selfChange) throws RemoteException;

  /**
   * Server-side base class: onTransact reads each call by its code and dispatches it to the
   * implementation. Every call is one-way, so nothing is written back.
   */
  public static abstract class Stub extends Binder implements IOnOrderUpdateListener
  {
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.order.IOnOrderUpdateListener";

    /**
     * Transaction codes are part of the wire contract: keep them fixed, and give a new method the
     * next free number, 2 here.
     */
    static final int TRANSACTION_onOrderUpdated = 1;

    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the Stub itself within its own process, and a Proxy that
     * marshals every call otherwise.
     */
    public static IOnOrderUpdateListener asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IOnOrderUpdateListener))) {
        return (IOnOrderUpdateListener)iin;
      }
      return new IOnOrderUpdateListener.Stub.Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onOrderUpdated:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        boolean _arg1 = (0!=data.readInt());
        this.onOrderUpdated(_arg0, _arg1);
        return true;
      }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IOnOrderUpdateListener
    {
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      public IBinder asBinder()
      {
        return mRemote;
      }

      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void onOrderUpdated(String orderId, boolean selfChange) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeInt(((selfChange)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_onOrderUpdated, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
