/*
 * Binder interface for the engine's merchant service, in the same stub and proxy form as
 * IEndpointCallback. Each method has a transaction code: the Proxy writes the token and arguments
 * and reads the result, and the Stub's onTransact reads the arguments in the same order, calls the
 * method and writes the result. Callbacks cross as binders, Bundle arguments and results cross
 * behind a presence int of 1 or 0, and booleans cross as ints. get and post take an
 * IEndpointCallback through which the server call is answered.
 */
package com.calvotro.sdk.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.Bundle;

/**
 * The engine's merchant service (action com.calvotro.intent.action.MERCHANT_SERVICE): merchants, their
 * properties and employees, and server calls on their behalf.
 */
public interface IMerchantManager extends IInterface {

  /**
   * The callback crosses as a binder, so the service can call into this process through it after
   * this call returns.
   */
  void registerCallback(IMerchantManagerCallback callback) throws RemoteException;
  void unregisterCallback(IMerchantManagerCallback callback) throws RemoteException;
  /**
   * The endpoint's answer comes through the callback binder, separate from the boolean this call
   * returns.
   */
  boolean get(String merchantId, String endpoint, IEndpointCallback callback) throws RemoteException;
  boolean post(String merchantId, String endpoint, String body, IEndpointCallback callback) throws RemoteException;
  /**
   * Takes one Bundle; the proxy sends it behind a presence int so a null Bundle survives the trip.
   */
  boolean addMerchant(Bundle arg) throws RemoteException;
  /**
   * Both id calls may answer null, which crosses as null through the string and string-array
   * writes.
   */
  String[] getMerchantIds() throws RemoteException;
  String getActiveMerchantId() throws RemoteException;
  boolean setActiveMerchantId(String merchantId) throws RemoteException;
  /**
   * The two property pairs have the same shape: a merchant id plus a Bundle in or out, with null
   * Bundles sent as presence int 0.
   */
  Bundle getProperties(String merchantId) throws RemoteException;
  boolean setProperties(String merchantId, Bundle bundle) throws RemoteException;
  Bundle getLocalProperties(String merchantId) throws RemoteException;
  boolean setLocalProperties(String merchantId, Bundle bundle) throws RemoteException;
  Bundle getEmployee(String merchantId, String employeeId) throws RemoteException;
  /**
   * Answers with a Bundle rather than a boolean, possibly null.
   */
  Bundle setActiveEmployee(String merchantId, String employeeId) throws RemoteException;
  Bundle findEmployeeIdByPin(String merchantId, String pin) throws RemoteException;
  /**
   * Sends a Bundle for the merchant and gets a Bundle, possibly null, back.
   */
  Bundle request(String merchantId, Bundle bundle) throws RemoteException;

  abstract class Stub extends Binder implements IMerchantManager {

    private static final String DESCRIPTOR = "com.calvotro.sdk.service.IMerchantManager";

    /**
     * Codes are consecutive in declaration order; inserting or reordering a method shifts every
     * later code, so a peer built on the other order would run the wrong method.
     */
    static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_post = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_addMerchant = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_getMerchantIds = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_getActiveMerchantId = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_setActiveMerchantId = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_getProperties = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_setProperties = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_getLocalProperties = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_setLocalProperties = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_getEmployee = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_setActiveEmployee = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_findEmployeeIdByPin = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION + 15;

    public Stub() {
      // Registering this object under DESCRIPTOR lets queryLocalInterface return it to callers in
      // the same process.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null; a same-process binder gives the stub itself with no parceling; any
     * other binder gets a new Proxy on each call.
     */
    public static IMerchantManager asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IMerchantManager) {
        return (IMerchantManager) iin;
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
        // Answered with DESCRIPTOR so a binder can be asked which interface it serves.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_registerCallback: {
          // The token is checked before any argument is read; a mismatch throws a
          // SecurityException and no method runs.
          data.enforceInterface(DESCRIPTOR);
          // A null binder comes back null from readStrongBinder and stays null through
          // asInterface, so the service sees a null callback.
          IMerchantManagerCallback _arg0 = IMerchantManagerCallback.Stub.asInterface(data.readStrongBinder());
          registerCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback: {
          data.enforceInterface(DESCRIPTOR);
          // For a remote caller this is a new Proxy, not the one passed at registration, so the
          // two can only be matched by comparing asBinder() results.
          IMerchantManagerCallback _arg0 = IMerchantManagerCallback.Stub.asInterface(data.readStrongBinder());
          unregisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_get: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          IEndpointCallback _arg2 = IEndpointCallback.Stub.asInterface(data.readStrongBinder());
          boolean _result = get(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // Booleans cross as int 1 or 0; the proxy reads any nonzero value as true.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_post: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // Reads id, endpoint, body and then the callback binder, the order the proxy writes
          // them.
          String _arg2 = data.readString();
          IEndpointCallback _arg3 = IEndpointCallback.Stub.asInterface(data.readStrongBinder());
          boolean _result = post(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_addMerchant: {
          data.enforceInterface(DESCRIPTOR);
          // A presence int of 0 means null and no bundle bytes follow; otherwise the Bundle's
          // parcel form follows and CREATOR reads it.
          Bundle _arg0 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          boolean _result = addMerchant(_arg0);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getMerchantIds: {
          data.enforceInterface(DESCRIPTOR);
          String[] _result = getMerchantIds();
          reply.writeNoException();
          // writeStringArray records a null array as such, and createStringArray on the proxy side
          // gives null back.
          reply.writeStringArray(_result);
          return true;
        }
        case TRANSACTION_getActiveMerchantId: {
          data.enforceInterface(DESCRIPTOR);
          String _result = getActiveMerchantId();
          reply.writeNoException();
          // A null id is written and read back as null.
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_setActiveMerchantId: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          boolean _result = setActiveMerchantId(_arg0);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getProperties: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          Bundle _result = getProperties(_arg0);
          reply.writeNoException();
          // Result bundles use the same presence int; PARCELABLE_WRITE_RETURN_VALUE marks the
          // write as a return value.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setProperties: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // Example: setProperties("m1", null) on the proxy writes the token, "m1" and 0; here
          // "m1" is read, the 0 is seen and a null Bundle is passed on.
          Bundle _arg1 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          boolean _result = setProperties(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getLocalProperties: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          Bundle _result = getLocalProperties(_arg0);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setLocalProperties: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          Bundle _arg1 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          boolean _result = setLocalProperties(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case TRANSACTION_getEmployee: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          Bundle _result = getEmployee(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setActiveEmployee: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // Same reply form as getEmployee: presence int, then the Bundle when there is one.
          Bundle _result = setActiveEmployee(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_findEmployeeIdByPin: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // The pin is written as an ordinary parcel string, in the same way as the merchant id.
          String _arg1 = data.readString();
          Bundle _result = findEmployeeIdByPin(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_request: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // The request's Bundle and its answer both use the presence int, so either may be null.
          Bundle _arg1 = (data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
          Bundle _result = request(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
          // Other codes, including system ones such as ping and dump, go to Binder's default
          // handling.
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Runs in the caller's process and turns each method into one synchronous transact on the
     * remote binder.
     */
    private static class Proxy implements IMerchantManager {

      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        return mRemote;
      }

      @Override
      public void registerCallback(IMerchantManagerCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder, which the stub turns back into null.
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          // readException rethrows an exception the service wrote; otherwise it consumes the
          // no-exception header so later reads line up.
          _reply.readException();
        } finally {
          // Both parcels go back to the pool even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public void unregisterCallback(IMerchantManagerCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean get(String merchantId, String endpoint, IEndpointCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(endpoint);
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          // Flags 0 make the call synchronous: the calling thread waits until the service's get
          // returns, though the endpoint's answer comes later through the callback.
          mRemote.transact(Stub.TRANSACTION_get, _data, _reply, 0);
          _reply.readException();
          // The boolean is read after the exception header, the order the stub wrote them.
          boolean _result = (_reply.readInt() != 0);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean post(String merchantId, String endpoint, String body, IEndpointCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(endpoint);
          // The body goes after the endpoint and before the callback, the order the stub reads.
          _data.writeString(body);
          _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
          mRemote.transact(Stub.TRANSACTION_post, _data, _reply, 0);
          _reply.readException();
          boolean _result = (_reply.readInt() != 0);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean addMerchant(Bundle arg) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null Bundle sends only 0; otherwise 1 and the Bundle's parcel form, which the stub
          // reads back with CREATOR.
          if (arg != null) {
            _data.writeInt(1);
            arg.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addMerchant, _data, _reply, 0);
          _reply.readException();
          boolean _result = (_reply.readInt() != 0);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public String[] getMerchantIds() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getMerchantIds, _data, _reply, 0);
          _reply.readException();
          // createStringArray builds a new array from the reply; a null written by the stub comes
          // back as null.
          String[] _result = _reply.createStringArray();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public String getActiveMerchantId() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getActiveMerchantId, _data, _reply, 0);
          _reply.readException();
          // Null when the service has no active merchant id to give, since the stub writes null as
          // it stands.
          String _result = _reply.readString();
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean setActiveMerchantId(String merchantId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          mRemote.transact(Stub.TRANSACTION_setActiveMerchantId, _data, _reply, 0);
          _reply.readException();
          boolean _result = (_reply.readInt() != 0);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle getProperties(String merchantId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          mRemote.transact(Stub.TRANSACTION_getProperties, _data, _reply, 0);
          _reply.readException();
          // The Bundle is built from the reply inside try, before finally recycles the parcel;
          // reading after recycling would lose the data.
          Bundle _result = (_reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean setProperties(String merchantId, Bundle bundle) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          if (bundle != null) {
            _data.writeInt(1);
            // Flags 0 here, where the stub's replies use PARCELABLE_WRITE_RETURN_VALUE, since this
            // Bundle is an argument, not a return value.
            bundle.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_setProperties, _data, _reply, 0);
          _reply.readException();
          boolean _result = (_reply.readInt() != 0);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle getLocalProperties(String merchantId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          mRemote.transact(Stub.TRANSACTION_getLocalProperties, _data, _reply, 0);
          _reply.readException();
          Bundle _result = (_reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public boolean setLocalProperties(String merchantId, Bundle bundle) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          if (bundle != null) {
            _data.writeInt(1);
            bundle.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_setLocalProperties, _data, _reply, 0);
          _reply.readException();
          boolean _result = (_reply.readInt() != 0);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle getEmployee(String merchantId, String employeeId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_getEmployee, _data, _reply, 0);
          _reply.readException();
          // Presence int 0 gives null; otherwise a new Bundle built from the reply, not the
          // service's own object.
          Bundle _result = (_reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle setActiveEmployee(String merchantId, String employeeId) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_setActiveEmployee, _data, _reply, 0);
          _reply.readException();
          // Read the same way as getEmployee's answer.
          Bundle _result = (_reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle findEmployeeIdByPin(String merchantId, String pin) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          _data.writeString(pin);
          mRemote.transact(Stub.TRANSACTION_findEmployeeIdByPin, _data, _reply, 0);
          _reply.readException();
          // The answer is a Bundle, not a bare id string; null crosses as presence int 0.
          Bundle _result = (_reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override
      public Bundle request(String merchantId, Bundle bundle) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          if (bundle != null) {
            _data.writeInt(1);
            bundle.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
          _reply.readException();
          // The caller gets a Bundle rebuilt from the reply, or null when the service returned
          // none.
          Bundle _result = (_reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(_reply) : null);
          return _result;
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
