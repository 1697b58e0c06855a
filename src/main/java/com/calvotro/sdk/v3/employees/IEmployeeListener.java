/*
 * Carries active-employee-change calls across processes over a Binder, with a single transaction.
 * A caller in another process gets a Proxy from asInterface, and the Proxy writes the Employee
 * into a parcel and transacts. The receiving Stub's onTransact reads the Employee back and calls
 * its own onActiveEmployeeChanged, which EmployeeConnector's listener binder implements.
 */
package com.calvotro.sdk.v3.employees;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Told by the employee service (v3) when the active employee changes.
 */
public interface IEmployeeListener extends IInterface {

  void onActiveEmployeeChanged(Employee employee) throws RemoteException;

  abstract class Stub extends Binder implements IEmployeeListener {

    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.employees.IEmployeeListener";

    static final int TRANSACTION_onActiveEmployeeChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IEmployeeListener asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // In the Stub's own process this returns the Stub itself, so calls skip parceling; any other
      // binder is wrapped in a Proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IEmployeeListener) {
        return (IEmployeeListener) iin;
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
        case TRANSACTION_onActiveEmployeeChanged: {
          // Rejects a parcel whose interface token, written first by the Proxy, is not this
          // descriptor.
          data.enforceInterface(DESCRIPTOR);
          // The int before the Employee is 1 when one follows and 0 for null, matching what the
          // Proxy writes.
          Employee _arg0 = (data.readInt() != 0 ? Employee.CREATOR.createFromParcel(data) : null);
          onActiveEmployeeChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy implements IEmployeeListener {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void onActiveEmployeeChanged(Employee employee) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (employee != null) {
            _data.writeInt(1);
            employee.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // Flags 0 make this a two-way call: the caller waits until the receiver's method
          // returns, and readException rethrows a failure the other side reported.
          mRemote.transact(Stub.TRANSACTION_onActiveEmployeeChanged, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
