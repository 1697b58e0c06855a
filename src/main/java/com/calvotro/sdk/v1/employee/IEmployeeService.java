/*
 * Declares the employee service calls and carries their Binder plumbing. Proxy turns each call
 * into a transaction on a remote binder, and Stub.onTransact decodes it, calls the implementation
 * and writes the reply. Every call's ResultStatus is output only: the caller's status is never
 * sent, the Stub hands the implementation a fresh one and writes it after any result, and the
 * Proxy reads it back into the caller's object. A reply is laid out as exception header, result if
 * any, then a presence flag and the status, and both sides keep that order.
 */
package com.calvotro.sdk.v1.employee;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's employee service (v1, EmployeeIntent.ACTION_EMPLOYEE_SERVICE).
 */
public interface IEmployeeService extends IInterface {

  /**
   * status must be non-null, because the Proxy fills it by calling readFromParcel on it after the
   * call.
   */
  Employee getEmployee(String employeeId, ResultStatus status) throws RemoteException;
  Employee getActiveEmployee(ResultStatus status) throws RemoteException;
  /**
   * Returns the list as decoded by createTypedArrayList, so a null list from the implementation
   * reaches a remote caller as null.
   */
  List<Employee> getEmployees(ResultStatus status) throws RemoteException;
  /**
   * createEmployee and updateEmployee send an Employee and return the one the service sends back,
   * which arrives as null when the service returns null.
   */
  Employee createEmployee(Employee employee, ResultStatus status) throws RemoteException;
  Employee updateEmployee(Employee employee, ResultStatus status) throws RemoteException;
  Employee setEmployeePin(String employeeId, String pin, ResultStatus status) throws RemoteException;
  void deleteEmployee(String employeeId, ResultStatus status) throws RemoteException;
  /**
   * logout and login take no arguments; their outcome comes back only through status.
   */
  void logout(ResultStatus status) throws RemoteException;
  void login(ResultStatus status) throws RemoteException;
  void addListener(IEmployeeListener listener, ResultStatus status) throws RemoteException;
  void removeListener(IEmployeeListener listener, ResultStatus status) throws RemoteException;

  abstract class Stub extends Binder implements IEmployeeService {

    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.employee.IEmployeeService";

    /**
     * Codes run from FIRST_CALL_TRANSACTION + 0 to + 10 in declaration order. Proxy and Stub must
     * use the same numbers, so inserting a method in the middle shifts every later code.
     */
    static final int TRANSACTION_getEmployee = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getActiveEmployee = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_getEmployees = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_createEmployee = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_updateEmployee = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_setEmployeePin = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_deleteEmployee = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 10;

    /**
     * Registers this object under the descriptor, so that asInterface and queryLocalInterface find
     * it when caller and service share a process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder. If an implementation is attached in this process it returns
     * that, so no parceling happens; otherwise it returns a Proxy.
     */
    public static IEmployeeService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IEmployeeService) {
        return (IEmployeeService) iin;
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
        // Answers the interface query with the descriptor, so a caller can check what the binder
        // implements.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getEmployee: {
          // enforceInterface checks the token the Proxy wrote first and throws if it names another
          // interface.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // A new ResultStatus, not one read from data. The Proxy never sends the caller's status,
          // so the implementation always starts from a default one.
          ResultStatus _arg1 = new ResultStatus();
          Employee _result = getEmployee(_arg0, _arg1);
          reply.writeNoException();
          // The 0/1 flag lets a null Employee travel. The Proxy reads the same flag before
          // deciding whether to call Employee.CREATOR.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // Always 1 here, since _arg1 is never null; the Proxy still checks the flag before
          // reading the status.
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getActiveEmployee: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          Employee _result = getActiveEmployee(_arg0);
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
        case TRANSACTION_getEmployees: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          List<Employee> _result = getEmployees(_arg0);
          reply.writeNoException();
          // writeTypedList writes the count (or -1 for a null list) and then each element, which
          // the Proxy reads back with createTypedArrayList.
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_createEmployee: {
          data.enforceInterface(DESCRIPTOR);
          // This is the same presence flag the Proxy wrote for the employee argument. A flag of 0
          // gives null, which is passed to createEmployee as is.
          Employee _arg0 = (data.readInt() != 0 ? Employee.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Employee _result = createEmployee(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_updateEmployee: {
          data.enforceInterface(DESCRIPTOR);
          Employee _arg0 = (data.readInt() != 0 ? Employee.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          Employee _result = updateEmployee(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setEmployeePin: {
          data.enforceInterface(DESCRIPTOR);
          // Reads employeeId and then pin, the order in which the Proxy wrote them.
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          Employee _result = setEmployeePin(_arg0, _arg1, _arg2);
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
        case TRANSACTION_deleteEmployee: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          // Void calls reply with only the exception header and the status.
          deleteEmployee(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_logout: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          logout(_arg0);
          reply.writeNoException();
          // Flag then status, the same trailer every case writes.
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_login: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          login(_arg0);
          reply.writeNoException();
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addListener: {
          data.enforceInterface(DESCRIPTOR);
          // Reads the listener's binder back. asInterface yields the caller's own Stub when both
          // sides share a process, a Proxy when they do not, and null when a null binder was sent.
          IEmployeeListener _arg0 = IEmployeeListener.Stub.asInterface(data.readStrongBinder());
          ResultStatus _arg1 = new ResultStatus();
          addListener(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_removeListener: {
          data.enforceInterface(DESCRIPTOR);
          IEmployeeListener _arg0 = IEmployeeListener.Stub.asInterface(data.readStrongBinder());
          ResultStatus _arg1 = new ResultStatus();
          removeListener(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        default:
          // Unknown codes fall back to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Stands in for a remote service and keeps no state besides the binder.
     */
    private static class Proxy implements IEmployeeService {

      /**
       * The remote service's binder, on which every call transacts.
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
      public Employee getEmployee(String employeeId, ResultStatus status) throws RemoteException {
        // Both parcels come from Parcel's pool and go back in finally, also when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // The token must come before the arguments, because Stub's enforceInterface reads it
          // first.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(employeeId);
          // Flag 0 blocks until the service replies, so the reply parcel is complete when reading
          // starts.
          mRemote.transact(Stub.TRANSACTION_getEmployee, _data, _reply, 0);
          // Rethrows an exception the Stub recorded. It must be read before the result, which
          // follows it in the reply.
          _reply.readException();
          // Reads the result flag, then the Employee only when the flag is nonzero, leaving the
          // read position at the status flag.
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
          // Copies the service's status into the caller's object in place; a status flag of 0
          // would leave it untouched.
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
      public Employee getActiveEmployee(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getActiveEmployee, _data, _reply, 0);
          _reply.readException();
          // Same reply layout as getEmployee: flag, optional Employee, flag, status.
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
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
      public List<Employee> getEmployees(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getEmployees, _data, _reply, 0);
          _reply.readException();
          // Gives null when the Stub wrote a null list and an empty list when it wrote zero
          // elements.
          List<Employee> _result = _reply.createTypedArrayList(Employee.CREATOR);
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
      public Employee createEmployee(Employee employee, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null employee goes out as flag 0 with nothing after it.
          if (employee != null) {
            _data.writeInt(1);
            // Uses flags 0 rather than PARCELABLE_WRITE_RETURN_VALUE, since this is an argument,
            // not a return value.
            employee.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createEmployee, _data, _reply, 0);
          _reply.readException();
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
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
      public Employee updateEmployee(Employee employee, ResultStatus status) throws RemoteException {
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
          // Has its own code, +4, though the parcel layout matches createEmployee's exactly; only
          // the code tells the Stub which implementation method to call.
          mRemote.transact(Stub.TRANSACTION_updateEmployee, _data, _reply, 0);
          _reply.readException();
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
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
      public Employee setEmployeePin(String employeeId, String pin, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes employeeId and then pin, the order the Stub reads them in. Swapping them would
          // hand the service the wrong values with no parcel error, since both are strings.
          _data.writeString(employeeId);
          _data.writeString(pin);
          mRemote.transact(Stub.TRANSACTION_setEmployeePin, _data, _reply, 0);
          _reply.readException();
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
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
      public void deleteEmployee(String employeeId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_deleteEmployee, _data, _reply, 0);
          _reply.readException();
          // Void calls read no result, only the status that follows the exception header.
          if (_reply.readInt() != 0) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void logout(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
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
      public void login(ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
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
      public void addListener(IEmployeeListener listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the listener's binder, or a null binder for a null listener, which the Stub
          // decodes back to null.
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
      public void removeListener(IEmployeeListener listener, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Encoded exactly as in addListener; only the transaction code differs.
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
