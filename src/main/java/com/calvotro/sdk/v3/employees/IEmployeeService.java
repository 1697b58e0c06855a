/*
 * Defines the employee service's calls and moves each one across processes over a Binder. A Proxy
 * in the client writes the interface token and the arguments into a parcel and transacts with the
 * method's code. The Stub in the service process checks the token, reads the arguments in the same
 * order, calls its own implementation, and writes the reply: a no-exception header, the result,
 * then a marker and the ResultStatus. The Proxy reads the reply in that order and copies the
 * status into the caller's ResultStatus, so any change to a layout here must be made on both sides
 * together.
 */
package com.calvotro.sdk.v3.employees;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's employee service (v3): employees, the active employee, login and logout, listeners, employee cards and fingerprint ids, each call filling in a ResultStatus.
 */
public interface IEmployeeService extends IInterface {

  /**
   * The ResultStatus argument is an out-parameter: its contents are never sent, the Stub fills a
   * new one, and the Proxy copies the returned one into this object when it is not null.
   */
  Employee getEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException;
  Employee getActiveEmployee(ResultStatus resultStatus) throws RemoteException;
  /**
   * Comes back as a list rebuilt in the caller's process from parcels, or as null when the service
   * returns null.
   */
  List<Employee> getEmployees(ResultStatus resultStatus) throws RemoteException;
  Employee createEmployee(Employee employee, ResultStatus resultStatus) throws RemoteException;
  Employee updateEmployee(Employee employee, ResultStatus resultStatus) throws RemoteException;
  Employee setEmployeePin(String employeeId, String pinCode, ResultStatus resultStatus) throws RemoteException;
  void deleteEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException;
  void logout(ResultStatus resultStatus) throws RemoteException;
  void login(ResultStatus resultStatus) throws RemoteException;
  /**
   * The listener travels as a binder reference, so the service calls back into the caller's
   * process through it.
   */
  void addListener(IEmployeeListener listener, ResultStatus resultStatus) throws RemoteException;
  void removeListener(IEmployeeListener listener, ResultStatus resultStatus) throws RemoteException;
  EmployeeCard addEmployeeCard(EmployeeCard card, ResultStatus resultStatus) throws RemoteException;
  void deleteEmployeeCard(EmployeeCard card, ResultStatus resultStatus) throws RemoteException;
  void setFingerprintId(String id, String fingerId, ResultStatus resultStatus) throws RemoteException;
  void deleteFingerprintId(String id, ResultStatus resultStatus) throws RemoteException;
  /**
   * Returns a bare int with no null marker, unlike the Employee and EmployeeCard results.
   */
  int getFingerprintId(String id, ResultStatus resultStatus) throws RemoteException;
  /**
   * Null when the service returns null, because the array then travels as a length of -1.
   */
  int[] getEnrolledFingerprints(ResultStatus resultStatus) throws RemoteException;
  String getEmployeeId(int fingerprintId, ResultStatus resultStatus) throws RemoteException;
  List<EmployeeCard> getEmployeeCards(String employeeId, ResultStatus resultStatus) throws RemoteException;
  Employee getEmployeeForCard(String cardNumber, ResultStatus resultStatus) throws RemoteException;

  /**
   * Runs in the service process: a subclass supplies the twenty methods, and onTransact turns each
   * incoming transaction into a call on them.
   */
  abstract class Stub extends Binder implements IEmployeeService {

    /**
     * Sent as the interface token with every call and checked by enforceInterface, so both sides
     * must use this exact string.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.employees.IEmployeeService";

    /**
     * Each code is FIRST_CALL_TRANSACTION plus the method's position, from 0 for getEmployee to 19
     * for getEmployeeForCard. The Proxy and the Stub in the two processes must agree, and
     * inserting a method in the middle shifts every later code.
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
    static final int TRANSACTION_addEmployeeCard = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_deleteEmployeeCard = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_setFingerprintId = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_deleteFingerprintId = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_getFingerprintId = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_getEnrolledFingerprints = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_getEmployeeId = IBinder.FIRST_CALL_TRANSACTION + 17;
    static final int TRANSACTION_getEmployeeCards = IBinder.FIRST_CALL_TRANSACTION + 18;
    static final int TRANSACTION_getEmployeeForCard = IBinder.FIRST_CALL_TRANSACTION + 19;

    public Stub() {
      // attachInterface registers this object under the descriptor, which is how
      // queryLocalInterface in asInterface finds it within the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Within the service's own process this returns the Stub itself, so calls are direct; across
     * processes it wraps the binder in a Proxy, and null gives null.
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
        case INTERFACE_TRANSACTION:
          // Answers the framework's interface query with the descriptor and no status.
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getEmployee: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // A fresh status rather than one read from data, because the Proxy never sends the
          // caller's.
          ResultStatus _arg1 = new ResultStatus();
          Employee _result = getEmployee(_arg0, _arg1);
          reply.writeNoException();
          // A nullable parcelable result is 1 then the Employee, or 0 alone. Example reply for a
          // found employee: header, 1, the Employee's JSON object, bundle and change log, then 1
          // and the status.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // The 1 always precedes the status, which is never null here; the Proxy still tests the
          // marker before reading.
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is being written as
          // a return value; the Proxy writes arguments with flags 0 instead.
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getActiveEmployee: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          // Nothing follows the token, so the status is the only value this case creates; a null
          // result, as when nobody is logged in, goes out as marker 0.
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
          // writeTypedList writes the count, or -1 for a null list, then a 0 or 1 marker before
          // each Employee. createTypedArrayList in the Proxy reverses this and returns null for
          // -1. Example: two employees give 2, 1, the first parcel, 1, the second parcel.
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_createEmployee: {
          data.enforceInterface(DESCRIPTOR);
          // An Employee argument arrives as a 0 or 1 marker and then its parcel, rebuilt through
          // Employee.CREATOR; a 0 gives null, which is passed to createEmployee as is.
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
          // The Employee written back is whatever updateEmployee returns; the argument object is
          // not written to the reply.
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
          // The two strings are read in the order the Proxy writes them: employee id first, then
          // the pin.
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
          // A void method's reply holds only the header, the marker and the status.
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
          // readStrongBinder gives the caller's listener binder, and asInterface wraps it in an
          // IEmployeeListener Proxy, so the service's calls on it transact back to the client.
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
          // Each transaction wraps the binder in a new Proxy, so the objects passed to addListener
          // and removeListener differ, and only asBinder() can tie a removal to its registration.
          IEmployeeListener _arg0 = IEmployeeListener.Stub.asInterface(data.readStrongBinder());
          ResultStatus _arg1 = new ResultStatus();
          removeListener(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addEmployeeCard: {
          data.enforceInterface(DESCRIPTOR);
          // Cards use the same 0 or 1 marker layout as Employee arguments and are rebuilt through
          // EmployeeCard.CREATOR.
          EmployeeCard _arg0 = (data.readInt() != 0 ? EmployeeCard.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          EmployeeCard _result = addEmployeeCard(_arg0, _arg1);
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
        case TRANSACTION_deleteEmployeeCard: {
          data.enforceInterface(DESCRIPTOR);
          EmployeeCard _arg0 = (data.readInt() != 0 ? EmployeeCard.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg1 = new ResultStatus();
          deleteEmployeeCard(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setFingerprintId: {
          data.enforceInterface(DESCRIPTOR);
          // id and fingerId are both read as strings, in that order.
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          setFingerprintId(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_deleteFingerprintId: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteFingerprintId(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getFingerprintId: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          int _result = getFingerprintId(_arg0, _arg1);
          reply.writeNoException();
          // The int result is written raw with no marker. Example: a result of 7 gives the ints 7
          // then 1, then the status, and the Proxy tells them apart only by order.
          reply.writeInt(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getEnrolledFingerprints: {
          data.enforceInterface(DESCRIPTOR);
          ResultStatus _arg0 = new ResultStatus();
          int[] _result = getEnrolledFingerprints(_arg0);
          reply.writeNoException();
          // writeIntArray writes the length, or -1 for null, then the values; createIntArray in
          // the Proxy returns null for -1.
          reply.writeIntArray(_result);
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getEmployeeId: {
          data.enforceInterface(DESCRIPTOR);
          // The only int argument in this interface; it is read without a marker.
          int _arg0 = data.readInt();
          ResultStatus _arg1 = new ResultStatus();
          String _result = getEmployeeId(_arg0, _arg1);
          reply.writeNoException();
          // writeString accepts null, and the Proxy's readString gives it back as null.
          reply.writeString(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getEmployeeCards: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          List<EmployeeCard> _result = getEmployeeCards(_arg0, _arg1);
          reply.writeNoException();
          // Same typed-list layout as getEmployees, with EmployeeCard elements.
          reply.writeTypedList(_result);
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getEmployeeForCard: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Employee _result = getEmployeeForCard(_arg0, _arg1);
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
        default:
          // Codes not handled here go to Binder's own handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Client side: each method obtains two parcels, writes the token and the arguments, and
     * transacts with its code and flags 0, so it waits for the reply. It then reads the reply in
     * the Stub's order and recycles both parcels in finally.
     */
    private static class Proxy implements IEmployeeService {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public Employee getEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException {
        // Parcel.obtain takes parcels from a pool, which is why both are recycled in finally even
        // when transact or a read throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(employeeId);
          // Blocks until the service has written its reply; a RemoteException thrown here means
          // the transaction itself failed.
          mRemote.transact(Stub.TRANSACTION_getEmployee, _data, _reply, 0);
          // Rethrows an exception the Stub reported in place of writeNoException; on success it
          // only moves past the header.
          _reply.readException();
          // Reads the marker and, for 1, the Employee through CREATOR, which expects the JSON
          // object, bundle and change log in that order.
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
          // With a null resultStatus the status is left unread, which leaves nothing out of step
          // because it comes last.
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          // The reply is recycled before data; the returned Employee has already been read out of
          // it.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Employee getActiveEmployee(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getActiveEmployee, _data, _reply, 0);
          _reply.readException();
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public List<Employee> getEmployees(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getEmployees, _data, _reply, 0);
          _reply.readException();
          // Null when the service returned a null list, since the count then reads -1.
          List<Employee> _result = _reply.createTypedArrayList(Employee.CREATOR);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Employee createEmployee(Employee employee, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (employee != null) {
            _data.writeInt(1);
            // Flags 0: the argument is written as an ordinary value, not as a return value.
            employee.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createEmployee, _data, _reply, 0);
          _reply.readException();
          // The result is a new Employee rebuilt from the reply; the argument object is not
          // updated.
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Employee updateEmployee(Employee employee, ResultStatus resultStatus) throws RemoteException {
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
          mRemote.transact(Stub.TRANSACTION_updateEmployee, _data, _reply, 0);
          _reply.readException();
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Employee setEmployeePin(String employeeId, String pinCode, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(employeeId);
          // Written in the order the Stub reads them: employeeId, then pinCode.
          _data.writeString(pinCode);
          mRemote.transact(Stub.TRANSACTION_setEmployeePin, _data, _reply, 0);
          _reply.readException();
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void deleteEmployee(String employeeId, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Only the id crosses; no Employee is sent for a delete.
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_deleteEmployee, _data, _reply, 0);
          // There is no result to read: after the header only the marker and the status remain.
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
      public void logout(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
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
      public void login(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // login sends nothing but the token.
          mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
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
      public void addListener(IEmployeeListener listener, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null listener is sent as a null binder, which the Stub's asInterface turns back into
          // null.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_addListener, _data, _reply, 0);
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
      public void removeListener(IEmployeeListener listener, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Sends the listener's binder, just as addListener does, since the binder is what the
          // other side receives.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_removeListener, _data, _reply, 0);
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
      public EmployeeCard addEmployeeCard(EmployeeCard card, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (card != null) {
            _data.writeInt(1);
            card.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addEmployeeCard, _data, _reply, 0);
          _reply.readException();
          // A new EmployeeCard built from the reply, separate from the card that was sent.
          EmployeeCard _result = (_reply.readInt() != 0 ? EmployeeCard.CREATOR.createFromParcel(_reply) : null);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void deleteEmployeeCard(EmployeeCard card, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if (card != null) {
            _data.writeInt(1);
            // Unlike deleteEmployee, which sends an id, this sends the whole card parcel.
            card.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_deleteEmployeeCard, _data, _reply, 0);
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
      public void setFingerprintId(String id, String fingerId, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeString(fingerId);
          mRemote.transact(Stub.TRANSACTION_setFingerprintId, _data, _reply, 0);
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
      public void deleteFingerprintId(String id, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_deleteFingerprintId, _data, _reply, 0);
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
      public int getFingerprintId(String id, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_getFingerprintId, _data, _reply, 0);
          _reply.readException();
          // The int result is read before the marker, matching the order of the Stub's writes.
          int _result = _reply.readInt();
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public int[] getEnrolledFingerprints(ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getEnrolledFingerprints, _data, _reply, 0);
          _reply.readException();
          // Null when the service returned a null array.
          int[] _result = _reply.createIntArray();
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public String getEmployeeId(int fingerprintId, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Written as a plain int with no marker.
          _data.writeInt(fingerprintId);
          mRemote.transact(Stub.TRANSACTION_getEmployeeId, _data, _reply, 0);
          _reply.readException();
          // Null when the service wrote a null string.
          String _result = _reply.readString();
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public List<EmployeeCard> getEmployeeCards(String employeeId, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_getEmployeeCards, _data, _reply, 0);
          _reply.readException();
          // Cards are rebuilt through EmployeeCard.CREATOR; the result is null for a null list.
          List<EmployeeCard> _result = _reply.createTypedArrayList(EmployeeCard.CREATOR);
          if (_reply.readInt() != 0 && resultStatus != null) {
            resultStatus.readFromParcel(_reply);
          }
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Employee getEmployeeForCard(String cardNumber, ResultStatus resultStatus) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(cardNumber);
          mRemote.transact(Stub.TRANSACTION_getEmployeeForCard, _data, _reply, 0);
          _reply.readException();
          // Marker 0 gives null, meaning the service returned no Employee for this card number.
          Employee _result = (_reply.readInt() != 0 ? Employee.CREATOR.createFromParcel(_reply) : null);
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
