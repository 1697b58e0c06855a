/*
 * Defines a Binder callback for order changes with thirteen one-way methods. A caller gets a Proxy
 * from asInterface; the Proxy packs each call into a Parcel, interface token first and then the
 * arguments in declaration order, and sends it with FLAG_ONEWAY and no reply. The caller therefore
 * does not wait and learns nothing of errors in the listener. The receiving process extends Stub,
 * whose onTransact picks the case by transaction code, checks the token, reads the arguments in
 * the same order and calls the matching method. For each code, the Proxy's writes and the Stub's
 * reads must stay in step.
 */
package com.calvotro.sdk.v3.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback of IOrderService.addOnOrderUpdatedListener2: told what changed on an order, one call
 * for each kind of change, with the ids of the parts it touched.
 */
public interface IOnOrderUpdateListener2 extends IInterface {
  /**
   * Same code and wire layout as IOnOrderUpdateListener.onOrderUpdated: code 1 carrying a string
   * and an int. The descriptors differ, though, so a call built for one fails the other's
   * enforceInterface.
   */
  void onOrderUpdated(String orderId, boolean selfChange) throws RemoteException;
  void onOrderCreated(String orderId) throws RemoteException;
  void onOrderDeleted(String orderId) throws RemoteException;
  void onOrderDiscountAdded(String orderId, String discountId) throws RemoteException;
  void onOrderDiscountsDeleted(String orderId, List<String> discountIds) throws RemoteException;
  void onLineItemsAdded(String orderId, List<String> lineItemIds) throws RemoteException;
  void onLineItemsUpdated(String orderId, List<String> lineItemIds) throws RemoteException;
  void onLineItemsDeleted(String orderId, List<String> lineItemIds) throws RemoteException;
  void onLineItemModificationsAdded(String orderId, List<String> lineItemIds, List<String> modificationIds) throws RemoteException;
  void onLineItemDiscountsAdded(String orderId, List<String> lineItemIds, List<String> discountIds) throws RemoteException;
  void onPaymentProcessed(String orderId, String paymentId) throws RemoteException;
  void onRefundProcessed(String orderId, String refundId) throws RemoteException;
  void onCreditProcessed(String orderId, String creditId) throws RemoteException;

  /**
   * Server-side base class: onTransact reads each call by its code and dispatches it to the
   * implementation. Every call is one-way, so nothing is written back.
   */
  public static abstract class Stub extends Binder implements IOnOrderUpdateListener2
  {
    /**
     * Sent by the Proxy as the first item of every call and checked by enforceInterface on
     * arrival. It is also the key that attachInterface registers and queryLocalInterface looks up,
     * so changing it breaks every peer still using the old string.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.order.IOnOrderUpdateListener2";

    /**
     * Transaction codes are part of the wire contract: keep them fixed, and give a new method the
     * next free number, 14 here.
     */
    static final int TRANSACTION_onOrderUpdated = 1;
    static final int TRANSACTION_onOrderCreated = 2;
    static final int TRANSACTION_onOrderDeleted = 3;
    static final int TRANSACTION_onOrderDiscountAdded = 4;
    static final int TRANSACTION_onOrderDiscountsDeleted = 5;
    static final int TRANSACTION_onLineItemsAdded = 6;
    static final int TRANSACTION_onLineItemsUpdated = 7;
    static final int TRANSACTION_onLineItemsDeleted = 8;
    /**
     * Codes 9 and 10 both carry an order id and two string lists. Swapping their numbers would
     * still unmarshal cleanly but would deliver each call to the wrong method.
     */
    static final int TRANSACTION_onLineItemModificationsAdded = 9;
    static final int TRANSACTION_onLineItemDiscountsAdded = 10;
    static final int TRANSACTION_onPaymentProcessed = 11;
    static final int TRANSACTION_onRefundProcessed = 12;
    static final int TRANSACTION_onCreditProcessed = 13;

    public Stub()
    {
      // Registers this object under DESCRIPTOR, so queryLocalInterface in the same process returns
      // it and asInterface skips the Proxy.
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the Stub itself within its own process, and a Proxy that
     * marshals every call otherwise.
     */
    public static IOnOrderUpdateListener2 asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      // Non-null only when the binder lives in this process and was attached under this
      // descriptor.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IOnOrderUpdateListener2))) {
        return (IOnOrderUpdateListener2)iin;
      }
      // Each call makes a new Proxy. Two proxies for the same binder still return the same IBinder
      // from asBinder.
      return new IOnOrderUpdateListener2.Stub.Proxy(obj);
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
        // Answers the framework's descriptor query, the one IBinder.getInterfaceDescriptor sends,
        // with reply as the out parcel.
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_onOrderUpdated:
      {
        // enforceInterface throws SecurityException when the token the Proxy wrote is not this
        // DESCRIPTOR, so a call meant for another interface is refused before any argument is
        // read.
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // The Proxy writes selfChange as 1 or 0, and any non-zero int reads back as true.
        boolean _arg1 = (0!=data.readInt());
        this.onOrderUpdated(_arg0, _arg1);
        // Returning true marks the code as handled. Nothing goes into reply because the call is
        // one-way.
        return true;
      }
      case TRANSACTION_onOrderCreated:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        this.onOrderCreated(_arg0);
        return true;
      }
      case TRANSACTION_onOrderDeleted:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        this.onOrderDeleted(_arg0);
        return true;
      }
      case TRANSACTION_onOrderDiscountAdded:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        this.onOrderDiscountAdded(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onOrderDiscountsDeleted:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // createStringArrayList gives null when the Proxy wrote a null list, and a new ArrayList
        // otherwise.
        List<String> _arg1 = data.createStringArrayList();
        this.onOrderDiscountsDeleted(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onLineItemsAdded:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        this.onLineItemsAdded(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onLineItemsUpdated:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        this.onLineItemsUpdated(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onLineItemsDeleted:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        this.onLineItemsDeleted(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onLineItemModificationsAdded:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        // Read second because the Proxy writes modificationIds after lineItemIds. For example,
        // with line items [a, b] and modifications [m], reading in the other order would hand the
        // listener [m] as its line items.
        List<String> _arg2 = data.createStringArrayList();
        this.onLineItemModificationsAdded(_arg0, _arg1, _arg2);
        return true;
      }
      case TRANSACTION_onLineItemDiscountsAdded:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        List<String> _arg2 = data.createStringArrayList();
        this.onLineItemDiscountsAdded(_arg0, _arg1, _arg2);
        return true;
      }
      case TRANSACTION_onPaymentProcessed:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        this.onPaymentProcessed(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onRefundProcessed:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        this.onRefundProcessed(_arg0, _arg1);
        return true;
      }
      case TRANSACTION_onCreditProcessed:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        this.onCreditProcessed(_arg0, _arg1);
        return true;
      }
      }
      // Codes not handled above, including the framework's own, go to Binder.onTransact.
      return super.onTransact(code, data, reply, flags);
    }

    private static class Proxy implements IOnOrderUpdateListener2
    {
      /**
       * The Stub's binder in the listener's process, through which every call is sent.
       */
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
        // Answers from the local constant, with no round trip to the listener.
        return DESCRIPTOR;
      }

      public void onOrderUpdated(String orderId, boolean selfChange) throws RemoteException
      {
        // Taken from the Parcel pool and given back in the finally block, even when transact
        // throws.
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          // The boolean travels as an int, 1 or 0.
          _data.writeInt(((selfChange)?(1):(0)));
          // With a null reply and FLAG_ONEWAY, transact returns without waiting for the listener's
          // onOrderUpdated to run.
          mRemote.transact(Stub.TRANSACTION_onOrderUpdated, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onOrderCreated(String orderId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_onOrderCreated, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onOrderDeleted(String orderId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_onOrderDeleted, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onOrderDiscountAdded(String orderId, String discountId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(discountId);
          mRemote.transact(Stub.TRANSACTION_onOrderDiscountAdded, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onOrderDiscountsDeleted(String orderId, List<String> discountIds) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          // writeStringList writes a null list as -1, so the Stub gets null back rather than an
          // empty list.
          _data.writeStringList(discountIds);
          mRemote.transact(Stub.TRANSACTION_onOrderDiscountsDeleted, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onLineItemsAdded(String orderId, List<String> lineItemIds) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_onLineItemsAdded, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onLineItemsUpdated(String orderId, List<String> lineItemIds) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_onLineItemsUpdated, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onLineItemsDeleted(String orderId, List<String> lineItemIds) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          // Same layout as onLineItemsAdded and onLineItemsUpdated; only transaction code 8 sets
          // it apart on arrival.
          mRemote.transact(Stub.TRANSACTION_onLineItemsDeleted, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onLineItemModificationsAdded(String orderId, List<String> lineItemIds, List<String> modificationIds) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          // Must follow lineItemIds, because the Stub's case for code 9 reads the lists in this
          // order.
          _data.writeStringList(modificationIds);
          mRemote.transact(Stub.TRANSACTION_onLineItemModificationsAdded, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onLineItemDiscountsAdded(String orderId, List<String> lineItemIds, List<String> discountIds) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          // Written after lineItemIds to match the read order in the Stub's case for code 10.
          _data.writeStringList(discountIds);
          mRemote.transact(Stub.TRANSACTION_onLineItemDiscountsAdded, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onPaymentProcessed(String orderId, String paymentId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          // The payment, refund and credit callbacks each send two strings, so only their codes,
          // 11 to 13, tell them apart on arrival.
          mRemote.transact(Stub.TRANSACTION_onPaymentProcessed, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onRefundProcessed(String orderId, String refundId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(refundId);
          mRemote.transact(Stub.TRANSACTION_onRefundProcessed, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void onCreditProcessed(String orderId, String creditId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(creditId);
          mRemote.transact(Stub.TRANSACTION_onCreditProcessed, _data, null, IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }
    }
  }
}
