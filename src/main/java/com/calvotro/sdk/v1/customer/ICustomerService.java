/*
 * Defines the customer service's remote calls and their Binder marshalling. A client turns an
 * IBinder into an ICustomerService with Stub.asInterface, getting the local object in the same
 * process or a Proxy otherwise. Each Proxy method writes the interface token and its arguments in
 * order, sends them under a fixed transaction code, and reads back an exception header, any result
 * and the ResultStatus. Stub.onTransact mirrors this on the service side: it checks the token,
 * reads the arguments in the same order, calls the implementation with a fresh ResultStatus and
 * writes the reply. Proxy and Stub must agree on codes and field order, so a change to either has
 * to be made on both.
 */
package com.calvotro.sdk.v1.customer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import com.calvotro.sdk.v1.ResultStatus;
import java.util.List;

/**
 * The engine's customer service (CustomerIntent.ACTION_CUSTOMER_SERVICE).
 */
public interface ICustomerService extends IInterface {

  /**
   * Every call reports its outcome through status, an out parameter filled from the reply. The
   * Proxy calls status.readFromParcel on it, so callers must pass a non-null ResultStatus.
   */
  List<Customer> getCustomers(String query, ResultStatus status) throws RemoteException;
  Customer getCustomer(String customerId, ResultStatus status) throws RemoteException;
  /**
   * marketingAllowed is a primitive boolean and is sent as the int 1 or 0.
   */
  Customer createCustomer(String firstName, String lastName, boolean marketingAllowed, ResultStatus status) throws RemoteException;
  void setName(String customerId, String firstName, String lastName, ResultStatus status) throws RemoteException;
  void setMarketingAllowed(String customerId, boolean marketingAllowed, ResultStatus status) throws RemoteException;
  PhoneNumber addPhoneNumber(String customerId, String phoneNumber, ResultStatus status) throws RemoteException;
  void setPhoneNumber(String customerId, String phoneNumberId, String phoneNumber, ResultStatus status) throws RemoteException;
  void deletePhoneNumber(String customerId, String phoneNumberId, ResultStatus status) throws RemoteException;
  EmailAddress addEmailAddress(String customerId, String emailAddress, ResultStatus status) throws RemoteException;
  void setEmailAddress(String customerId, String emailAddressId, String emailAddress, ResultStatus status) throws RemoteException;
  void deleteEmailAddress(String customerId, String emailAddressId, ResultStatus status) throws RemoteException;
  Address addAddress(String customerId, String address1, String address2, String address3, String city, String state, String postalCode, ResultStatus status) throws RemoteException;
  void setAddress(String customerId, String addressId, String address1, String address2, String address3, String city, String state, String postalCode, ResultStatus status) throws RemoteException;
  void deleteAddress(String customerId, String addressId, ResultStatus status) throws RemoteException;
  void deleteCustomer(String customerId, ResultStatus status) throws RemoteException;
  /**
   * card is sent as a nullable Parcelable, so a null card travels as a lone 0 flag and reaches the
   * implementation as null.
   */
  Card addCard(String customerId, Card card, ResultStatus status) throws RemoteException;
  void setCard(String customerId, String cardId, Card card, ResultStatus status) throws RemoteException;
  void deleteCard(String customerId, String cardId, ResultStatus status) throws RemoteException;

  /**
   * Service-side base: an implementation extends Stub and supplies the ICustomerService methods,
   * and onTransact unmarshals each incoming call and dispatches it to them.
   */
  abstract class Stub extends Binder implements ICustomerService {

    /**
     * Interface token written first by every Proxy call and checked by enforceInterface in
     * onTransact. asInterface also uses it as the key for the local lookup, so both sides must use
     * the same string.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v1.customer.ICustomerService";

    /**
     * Codes run upward from FIRST_CALL_TRANSACTION (1) in declaration order, so getCustomers is 1
     * and deleteCard is 18. The Proxy sends these same constants, and renumbering one breaks any
     * peer built with the old numbers.
     */
    static final int TRANSACTION_getCustomers = IBinder.FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getCustomer = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_createCustomer = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_setName = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_setMarketingAllowed = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_addPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_setPhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_deletePhoneNumber = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_addEmailAddress = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_setEmailAddress = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_deleteEmailAddress = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_addAddress = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_setAddress = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_deleteAddress = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_deleteCustomer = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_addCard = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_setCard = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_deleteCard = IBinder.FIRST_CALL_TRANSACTION + 17;

    /**
     * Registers this object under DESCRIPTOR so that queryLocalInterface on it returns the object
     * itself. This is how asInterface skips the Proxy in the same process.
     */
    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * A null binder gives null. A binder whose local interface is an ICustomerService is returned
     * as is, so calls run directly with no parceling and ResultStatus objects are shared rather
     * than copied. Any other binder, such as one from another process, is wrapped in a Proxy.
     */
    public static ICustomerService asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof ICustomerService) {
        return (ICustomerService) iin;
      }
      return new Proxy(obj);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Each handled case reads its arguments in the order the Proxy wrote them and calls the
     * implementation. It then writes the exception header, the result if there is one, and a 1
     * flag followed by the ResultStatus, and returns true.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        // Answers the platform's descriptor query with DESCRIPTOR; no interface token is checked
        // for this code.
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getCustomers: {
          // Throws SecurityException if the caller's interface token is not DESCRIPTOR, before any
          // argument is read.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // Out parameter: a fresh ResultStatus is made on this side and filled by the
          // implementation; nothing from the caller's status is sent.
          ResultStatus _arg1 = new ResultStatus();
          List<Customer> _result = getCustomers(_arg0, _arg1);
          reply.writeNoException();
          // writeTypedList marks a null list with -1, which createTypedArrayList on the Proxy side
          // turns back into null.
          reply.writeTypedList(_result);
          // The flag is always 1 here and in every other case, so the Proxy always reads the
          // status back.
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getCustomer: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          Customer _result = getCustomer(_arg0, _arg1);
          reply.writeNoException();
          // A nullable Parcelable result is written as a flag and then the object: either 1 and
          // the customer, or 0 alone, which the Proxy reads back as null.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          // The status comes after the result, so the Proxy must consume the result slot before
          // reading this flag.
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_createCustomer: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // Booleans travel as an int, and any nonzero value is taken as true, matching the
          // Proxy's 1 or 0.
          boolean _arg2 = (data.readInt() != 0);
          ResultStatus _arg3 = new ResultStatus();
          Customer _result = createCustomer(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setName: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          // setName has no result, so the reply is just the exception header, the 1 flag and the
          // status.
          ResultStatus _arg3 = new ResultStatus();
          setName(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(1);
          _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setMarketingAllowed: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // Same int encoding for the boolean as in createCustomer.
          boolean _arg1 = (data.readInt() != 0);
          ResultStatus _arg2 = new ResultStatus();
          setMarketingAllowed(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addPhoneNumber: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          // Returns the added phone number record or null, using the same flag-then-object
          // encoding as getCustomer.
          PhoneNumber _result = addPhoneNumber(_arg0, _arg1, _arg2);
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
        case TRANSACTION_setPhoneNumber: {
          data.enforceInterface(DESCRIPTOR);
          // Read order is customerId, phoneNumberId, then the new number, matching the Proxy's
          // writes.
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          ResultStatus _arg3 = new ResultStatus();
          setPhoneNumber(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(1);
          _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_deletePhoneNumber: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          deletePhoneNumber(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addEmailAddress: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          // Result encoding matches addPhoneNumber, with EmailAddress as the record type.
          EmailAddress _result = addEmailAddress(_arg0, _arg1, _arg2);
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
        case TRANSACTION_setEmailAddress: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          ResultStatus _arg3 = new ResultStatus();
          setEmailAddress(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(1);
          _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_deleteEmailAddress: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          deleteEmailAddress(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addAddress: {
          // Reads seven strings in the Proxy's write order: customerId, address1, address2,
          // address3, city, state, postalCode. All are strings, so swapping two reads would
          // silently swap fields rather than fail.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          String _arg3 = data.readString();
          String _arg4 = data.readString();
          String _arg5 = data.readString();
          String _arg6 = data.readString();
          ResultStatus _arg7 = new ResultStatus();
          Address _result = addAddress(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          reply.writeInt(1);
          _arg7.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_setAddress: {
          // Reads eight strings: the same as addAddress but with addressId second, after
          // customerId.
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          String _arg3 = data.readString();
          String _arg4 = data.readString();
          String _arg5 = data.readString();
          String _arg6 = data.readString();
          String _arg7 = data.readString();
          ResultStatus _arg8 = new ResultStatus();
          setAddress(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
          reply.writeNoException();
          reply.writeInt(1);
          _arg8.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_deleteAddress: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          deleteAddress(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // The only call with a single string argument besides getCustomers and getCustomer.
        case TRANSACTION_deleteCustomer: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          ResultStatus _arg1 = new ResultStatus();
          deleteCustomer(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_addCard: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          // A 0 flag means the caller passed a null card; otherwise Card.CREATOR reads the card
          // from the bytes that follow.
          Card _arg1 = (data.readInt() != 0 ? Card.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg2 = new ResultStatus();
          Card _result = addCard(_arg0, _arg1, _arg2);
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
        case TRANSACTION_setCard: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // Same nullable card encoding as addCard, after the two id strings.
          Card _arg2 = (data.readInt() != 0 ? Card.CREATOR.createFromParcel(data) : null);
          ResultStatus _arg3 = new ResultStatus();
          setCard(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(1);
          _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_deleteCard: {
          data.enforceInterface(DESCRIPTOR);
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ResultStatus _arg2 = new ResultStatus();
          deleteCard(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(1);
          _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        // Codes this Stub does not handle, including platform codes other than
        // INTERFACE_TRANSACTION, go to Binder.onTransact.
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    /**
     * Client side of a remote service. Each method marshals its arguments, makes a blocking
     * transact with flags 0, and unmarshals the reply into the return value and the caller's
     * status.
     */
    private static class Proxy implements ICustomerService {

      /**
       * The remote service's binder; every call goes through its transact.
       */
      private final IBinder mRemote;

      Proxy(IBinder remote) {
        mRemote = remote;
      }

      @Override
      public IBinder asBinder() {
        // Returns the remote binder, not this Proxy, so asInterface on it wraps it again rather
        // than returning this object.
        return mRemote;
      }

      @Override
      public List<Customer> getCustomers(String query, ResultStatus status) throws RemoteException {
        // Both parcels come from the platform pool and are returned in the finally block, even
        // when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // Written first so that the Stub's enforceInterface accepts the call.
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(query);
          mRemote.transact(Stub.TRANSACTION_getCustomers, _data, _reply, 0);
          // Rethrows an exception that the service wrote into the reply header. After the header,
          // the reply holds the result and then the status.
          _reply.readException();
          // Reads the list written by writeTypedList; a -1 length gives null rather than an empty
          // list.
          List<Customer> _result = _reply.createTypedArrayList(Customer.CREATOR);
          // Reads the flag before the status. When the flag is set, a null status throws
          // NullPointerException here.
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
      public Customer getCustomer(String customerId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          mRemote.transact(Stub.TRANSACTION_getCustomer, _data, _reply, 0);
          _reply.readException();
          // Result first: a 0 flag yields null, and a nonzero flag has Customer.CREATOR read the
          // JSON wrapper and its two bundles.
          Customer _result = (_reply.readInt() != 0 ? Customer.CREATOR.createFromParcel(_reply) : null);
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
      public Customer createCustomer(String firstName, String lastName, boolean marketingAllowed, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Writes firstName, lastName and then the flag, the order the Stub reads them in.
          _data.writeString(firstName);
          _data.writeString(lastName);
          // Sent as 1 or 0; the Stub treats any nonzero int as true.
          _data.writeInt(marketingAllowed ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_createCustomer, _data, _reply, 0);
          _reply.readException();
          Customer _result = (_reply.readInt() != 0 ? Customer.CREATOR.createFromParcel(_reply) : null);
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
      public void setName(String customerId, String firstName, String lastName, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(firstName);
          _data.writeString(lastName);
          mRemote.transact(Stub.TRANSACTION_setName, _data, _reply, 0);
          // Void calls have no result slot, so the status flag comes right after the exception
          // header.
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
      public void setMarketingAllowed(String customerId, boolean marketingAllowed, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // Same boolean encoding as createCustomer.
          _data.writeInt(marketingAllowed ? 1 : 0);
          mRemote.transact(Stub.TRANSACTION_setMarketingAllowed, _data, _reply, 0);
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
      public PhoneNumber addPhoneNumber(String customerId, String phoneNumber, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(phoneNumber);
          mRemote.transact(Stub.TRANSACTION_addPhoneNumber, _data, _reply, 0);
          _reply.readException();
          // Null when the reply's flag is 0; otherwise PhoneNumber.CREATOR reads the record.
          PhoneNumber _result = (_reply.readInt() != 0 ? PhoneNumber.CREATOR.createFromParcel(_reply) : null);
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
      public void setPhoneNumber(String customerId, String phoneNumberId, String phoneNumber, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // The id of the number to change goes before its new value; the Stub reads them in the
          // same order.
          _data.writeString(phoneNumberId);
          _data.writeString(phoneNumber);
          mRemote.transact(Stub.TRANSACTION_setPhoneNumber, _data, _reply, 0);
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
      public void deletePhoneNumber(String customerId, String phoneNumberId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(phoneNumberId);
          // Sends two strings and gets back only the header and status.
          mRemote.transact(Stub.TRANSACTION_deletePhoneNumber, _data, _reply, 0);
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
      public EmailAddress addEmailAddress(String customerId, String emailAddress, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(emailAddress);
          mRemote.transact(Stub.TRANSACTION_addEmailAddress, _data, _reply, 0);
          _reply.readException();
          // Null when the reply's flag is 0; otherwise EmailAddress.CREATOR reads the record.
          EmailAddress _result = (_reply.readInt() != 0 ? EmailAddress.CREATOR.createFromParcel(_reply) : null);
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
      public void setEmailAddress(String customerId, String emailAddressId, String emailAddress, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // customerId, emailAddressId and the new address are written in the order the Stub reads
          // them.
          _data.writeString(emailAddressId);
          _data.writeString(emailAddress);
          mRemote.transact(Stub.TRANSACTION_setEmailAddress, _data, _reply, 0);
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
      public void deleteEmailAddress(String customerId, String emailAddressId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(emailAddressId);
          mRemote.transact(Stub.TRANSACTION_deleteEmailAddress, _data, _reply, 0);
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
      public Address addAddress(String customerId, String address1, String address2, String address3, String city, String state, String postalCode, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // Address lines, city, state and postalCode follow customerId in this exact order, which
          // the Stub mirrors. Any of them may be null, since writeString accepts null.
          _data.writeString(address1);
          _data.writeString(address2);
          _data.writeString(address3);
          _data.writeString(city);
          _data.writeString(state);
          _data.writeString(postalCode);
          mRemote.transact(Stub.TRANSACTION_addAddress, _data, _reply, 0);
          _reply.readException();
          // Address.CREATOR reads the record only when the flag is nonzero.
          Address _result = (_reply.readInt() != 0 ? Address.CREATOR.createFromParcel(_reply) : null);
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
      public void setAddress(String customerId, String addressId, String address1, String address2, String address3, String city, String state, String postalCode, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // addressId goes second, ahead of the seven address fields, which shifts every later
          // field by one compared with addAddress.
          _data.writeString(addressId);
          _data.writeString(address1);
          _data.writeString(address2);
          _data.writeString(address3);
          _data.writeString(city);
          _data.writeString(state);
          _data.writeString(postalCode);
          mRemote.transact(Stub.TRANSACTION_setAddress, _data, _reply, 0);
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
      public void deleteAddress(String customerId, String addressId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(addressId);
          mRemote.transact(Stub.TRANSACTION_deleteAddress, _data, _reply, 0);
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
      public void deleteCustomer(String customerId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // The id alone is sent; the reply carries only the header and the status.
          mRemote.transact(Stub.TRANSACTION_deleteCustomer, _data, _reply, 0);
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
      public Card addCard(String customerId, Card card, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          // A null card is sent as a lone 0. Otherwise 1 is sent, then the card written with flags
          // 0, since it is an argument rather than a return value.
          if (card != null) {
            _data.writeInt(1);
            card.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addCard, _data, _reply, 0);
          _reply.readException();
          // Reads the card the service returned, which may differ from the one sent; a 0 flag
          // gives null.
          Card _result = (_reply.readInt() != 0 ? Card.CREATOR.createFromParcel(_reply) : null);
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
      public void setCard(String customerId, String cardId, Card card, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(cardId);
          // Same card encoding as addCard, placed after customerId and cardId.
          if (card != null) {
            _data.writeInt(1);
            card.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_setCard, _data, _reply, 0);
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
      public void deleteCard(String customerId, String cardId, ResultStatus status) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(customerId);
          _data.writeString(cardId);
          // Uses the last code, TRANSACTION_deleteCard, which is FIRST_CALL_TRANSACTION + 17 = 18.
          mRemote.transact(Stub.TRANSACTION_deleteCard, _data, _reply, 0);
          _reply.readException();
          // As in every void call, the status is read only when the service set the flag, which
          // the Stub always does.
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
