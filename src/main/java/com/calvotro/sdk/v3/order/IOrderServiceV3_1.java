/*
 * Defines the Binder contract for a remote order service and both of its ends: a caller holds a
 * Proxy that writes each call's arguments into a Parcel, tags it with a fixed transaction code and
 * blocks on mRemote.transact, while the service extends Stub, whose onTransact reads the same
 * fields back in the same order, runs the matching method and writes the reply. Every reply is
 * laid out the same way: the exception header, then the return value (a 1/0 presence marker plus
 * the object for Parcelable results), then a 1 marker and the ResultStatus the implementation
 * filled. The ResultStatus a remote caller passes is never sent; it only receives that trailing
 * copy. A change to an argument list must be made identically in the interface method, its Stub
 * case and its Proxy method, because the Parcel carries no field names or types that could catch a
 * mismatch.
 */
package com.calvotro.sdk.v3.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.inventory.ModifierFdParcelable;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.pay.PaymentRequestFdParcelable;
import com.calvotro.sdk.v3.payments.CreditFdParcelable;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.CreditRefundFdParcelable;
import com.calvotro.sdk.v3.payments.PaymentFdParcelable;
import com.calvotro.sdk.v3.payments.PaymentListFdParcelable;
import com.calvotro.sdk.v3.payments.RefundFdParcelable;
import com.calvotro.sdk.v3.payments.TransactionInfo;

import java.util.List;
import java.util.Map;

/**
 * The v3.1 order service, bound with "com.calvotro.intent.action.ORDER_SERVICE_V3_1"
 * (OrderBinderV3_1 implements it). It offers the calls of IOrderService with orders, line items,
 * discounts and payments wrapped in FdParcelables, so a large value travels through a pipe
 * instead of the size-limited Binder buffer.
 */
public interface IOrderServiceV3_1 extends IInterface {
  /**
   * Only the listener's binder travels, so the service gets a reference it can call back through;
   * with no return value the reply holds just the exception header.
   */
  void addOnOrderUpdatedListener(IOnOrderUpdateListener onOrderUpdateListener) throws RemoteException;
  void removeOnOrderUpdatedListener(IOnOrderUpdateListener onOrderUpdateListener) throws RemoteException;
  /**
   * A second listener type with its own pair of transaction codes, 3 and 4; registrations through
   * this pair and through codes 1 and 2 are separate calls, and nothing in this code links them.
   */
  void addOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException;
  void removeOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException;
  /**
   * status is an out-parameter: through the Proxy its prior contents are never sent and it is
   * overwritten from the reply, so it must be non-null. It arrives alongside a null return as
   * well, so the return value and status are read independently.
   */
  OrderFdParcelable getOrder(String orderId, ResultStatus status) throws RemoteException;
  /**
   * A null orderIds list travels as count -1 and arrives as null, not as an empty list; an empty
   * list arrives empty.
   */
  OrderListFdParcelable getOrders(List<String> orderIds, ResultStatus status) throws RemoteException;
  /**
   * The order goes out with write flags 0 and the service's copy comes back as a separate object;
   * the argument itself is never updated by a remote call.
   */
  OrderFdParcelable createOrder(OrderFdParcelable order, ResultStatus status) throws RemoteException;
  OrderFdParcelable updateOrder(OrderFdParcelable order, ResultStatus status) throws RemoteException;
  /**
   * deleteOrder, deleteOrderOnline and their numbered variants differ on the wire only in
   * transaction code and in how many 1/0 flag ints follow orderId.
   */
  boolean deleteOrder(String orderId, ResultStatus status) throws RemoteException;
  boolean deleteOrder2(String orderId, boolean cascade, ResultStatus status) throws RemoteException;
  boolean deleteOrderOnline(String orderId, ResultStatus status) throws RemoteException;
  boolean deleteOrderOnline2(String orderId, boolean checkOffline, ResultStatus status) throws RemoteException;
  /**
   * The three flags travel as three ints in this exact order; swapping two parameters here without
   * the same change in the Stub would silently swap their meaning, since each is just 0 or 1.
   */
  boolean deleteOrder3(String orderId, boolean checkOffline, boolean forceDelete, boolean deletePaymentsRemotely, ResultStatus status) throws RemoteException;
  /**
   * addServiceCharge and deleteServiceCharge send the same two strings and both return the order;
   * only codes 14 and 15 tell them apart.
   */
  OrderFdParcelable addServiceCharge(String orderId, String version, ResultStatus resultStatus) throws RemoteException;
  OrderFdParcelable deleteServiceCharge(String orderId, String version, ResultStatus resultStatus) throws RemoteException;
  /**
   * unitQty travels as a string, while the plural form addFixedPriceLineItems adds an int quantity
   * after a string named unitName.
   */
  LineItemFdParcelable addFixedPriceLineItem(String orderId, String itemId, String note, String unitQty, ResultStatus result) throws RemoteException;
  /**
   * qty is an int and sits between itemId and note on the wire, so the Stub must read string,
   * string, int, string, string.
   */
  LineItemFdParcelable addPerUnitLineItem(String orderId, String itemId, int qty, String note, String unitQty, ResultStatus result) throws RemoteException;
  /**
   * priceCents travels as a 64-bit long; the Stub must read it with readLong, or every later field
   * would shift by four bytes.
   */
  LineItemFdParcelable addVariablePriceLineItem(String orderId, String itemId, long priceCents, String note, String unitQty, ResultStatus result) throws RemoteException;
  LineItemFdParcelable addCustomLineItem(String orderId, LineItemFdParcelable item, boolean checkLineItemsAllowed, ResultStatus result) throws RemoteException;
  /**
   * lineItemIds and newIds travel as two separate string lists; nothing in this code checks that
   * they have equal length or pairs their entries.
   */
  LineItemListFdParcelable splitLineItems(String orderId, List<String> lineItemIds, List<String> newIds, ResultStatus result) throws RemoteException;
  LineItemListFdParcelable updateLineItems(String orderId, LineItemListFdParcelable items, ResultStatus result) throws RemoteException;
  OrderFdParcelable deleteLineItems(String mId, List<String> lineItemIds, ResultStatus result) throws RemoteException;
  /**
   * eventType travels as its constant name, so renaming a constant breaks decoding on the other
   * side while reordering constants does not.
   */
  OrderFdParcelable deleteLineItemsWithReason(String mId, List<String> lineItemIds, String reason, ClientEventType eventType, ResultStatus result) throws RemoteException;
  /**
   * Takes the source order first and the destination second, the reverse of createLineItemsFrom;
   * both Proxy methods write their strings in parameter order, so a call with the wrong argument
   * order still decodes without error.
   */
  LineItemListFdParcelable copyLineItems(String srcOrderId, String destOrderId, List<String> lineItemIds, ResultStatus result) throws RemoteException;
  /**
   * Destination comes first here, unlike copyLineItems and createLineItemsFrom2, and the result is
   * a map wrapper rather than a list.
   */
  LineItemMapFdParcelable createLineItemsFrom(String destOrderId, String srcOrderId, List<String> lineItemIds, ResultStatus result) throws RemoteException;
  boolean fire(String orderId, ResultStatus result) throws RemoteException;
  /**
   * Returns to source-first order, the reverse of createLineItemsFrom, and appends two 1/0 flags
   * after the id list.
   */
  LineItemMapFdParcelable createLineItemsFrom2(String srcOrderId, String destOrderId, List<String> lineItemIds, boolean showError, boolean showToasts, ResultStatus result) throws RemoteException;
  OrderFdParcelable setLineItemNote(String orderId, String lineItemId, String note, ResultStatus result) throws RemoteException;
  OrderFdParcelable addLineItemModification(String orderId, String lineItemId, ModifierFdParcelable mod, ResultStatus result) throws RemoteException;
  /**
   * limit travels as a plain int after the modifier; neither end checks its range.
   */
  OrderFdParcelable addBatchLineItemModifications(String orderId, List<String> lineItemIds, ModifierFdParcelable mod, int limit, ResultStatus result) throws RemoteException;
  OrderFdParcelable deleteLineItemModifications(String orderId, String lineItemId, List<String> modIds, ResultStatus result) throws RemoteException;
  LineItemFdParcelable exchangeItem(String orderId, String oldItemId, String newItemId, String faultLineItemId, String employeeId, ResultStatus result) throws RemoteException;
  OrderFdParcelable addDiscount(String orderId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException;
  DiscountFdParcelable addDiscount2(String orderId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException;
  OrderFdParcelable deleteDiscounts(String mId, List<String> discountIds, ResultStatus result) throws RemoteException;
  OrderFdParcelable addLineItemDiscount(String orderId, String lineItemId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException;
  DiscountFdParcelable addLineItemDiscount2(String orderId, String lineItemId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException;
  OrderFdParcelable addBatchLineItemDiscounts(String orderId, List<String> successfulLineItems, DiscountListFdParcelable discounts, ResultStatus result) throws RemoteException;
  OrderFdParcelable deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus result) throws RemoteException;
  /**
   * tipAmoutCents travels as a long and calcPercent as a 0/1 int; both pass through unchanged to
   * the implementation.
   */
  OrderFdParcelable addTip(String orderId, String employeeId, long tipAmoutCents, boolean calcPercent, ResultStatus resultStatus) throws RemoteException;
  /**
   * addPayment and addPayment2 share one argument layout; only transaction codes 41 and 42 differ.
   */
  OrderFdParcelable addPayment(String mId, PaymentFdParcelable payment, LineItemListFdParcelable successfulLineItems, ResultStatus result) throws RemoteException;
  OrderFdParcelable addPayment2(String mId, PaymentFdParcelable payment, LineItemListFdParcelable successfulLineItems, ResultStatus result) throws RemoteException;
  boolean fire2(String orderId, boolean editMode, ResultStatus result) throws RemoteException;
  /**
   * Returns the resulting payment rather than the order; restrictToSingleSwipe and
   * purchaseReferenceNumber follow the request on the wire in that order.
   */
  PaymentFdParcelable pay(String mId, PaymentRequestFdParcelable paymentRequest, boolean restrictToSingleSwipe, String purchaseReferenceNumber, ResultStatus result) throws RemoteException;
  OrderFdParcelable voidPayment(String mId, String paymentId, ResultStatus result) throws RemoteException;
  OrderFdParcelable voidPayment2(String mId, String paymentId, String deviceSerialId, VoidReason voidReason, String employeeId, ResultStatus result) throws RemoteException;
  /**
   * extraParams is a raw Map written with writeMap, so every key and value must be a type
   * Parcel.writeValue can marshal, or the write throws a RuntimeException in the caller.
   */
  OrderFdParcelable voidPayment3(String mId, String paymentId, String deviceSerialId, Map extraParams, VoidReason voidReason, String employeeId, ResultStatus result) throws RemoteException;
  OrderFdParcelable voidPaymentWithCard(String mId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails, VoidReason voidReason, String employeeId, ResultStatus result) throws RemoteException;
  OrderFdParcelable voidPaymentCardPresent(String orderId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails, TransactionInfo txnInfo, VoidReason voidReason, String employeeId, ResultStatus status) throws RemoteException;
  OrderFdParcelable voidPaymentCardPresent2(String orderId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails, TransactionInfo txnInfo, Map extraParams, VoidReason voidReason, String employeeId, ResultStatus status) throws RemoteException;
  /**
   * The only call whose result is a bare string list: it has no presence marker, and a null list
   * comes back as null.
   */
  List<String> getLineItemsToFire(String orderId, ResultStatus status) throws RemoteException;
  /**
   * Has the same wire layout as fire and differs only in transaction code.
   */
  boolean refire(String orderId, ResultStatus result) throws RemoteException;
  OrderFdParcelable removePayment(String mId, String paymentId, ResultStatus result) throws RemoteException;
  /**
   * Returns the credit wrapper, while deleteCredit returns the order.
   */
  CreditFdParcelable addCredit(String mId, CreditFdParcelable payment, ResultStatus result) throws RemoteException;
  OrderFdParcelable deleteCredit(String mId, String creditId, ResultStatus result) throws RemoteException;
  /**
   * addRefundOffline, addRefund and refund send an identical layout and each returns a refund, so
   * a wrong transaction code among them would still decode without error.
   */
  RefundFdParcelable addRefundOffline(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException;
  RefundFdParcelable addRefund(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException;
  RefundFdParcelable refund(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException;
  RefundFdParcelable refund2(String merchantId, RefundFdParcelable refundParcelable, Map extraParams, ResultStatus resultStatus) throws RemoteException;
  OrderFdParcelable deleteRefund(String mId, String refundId, ResultStatus result) throws RemoteException;
  PaymentFdParcelable updatePayment(String obId, PaymentFdParcelable pfp, ResultStatus status) throws RemoteException;
  /**
   * Takes no input besides the out-parameter; the request carries only the interface token.
   */
  PaymentListFdParcelable getPendingPayments(ResultStatus status) throws RemoteException;
  CreditRefundFdParcelable addCreditRefund(String merchantId, CreditRefundFdParcelable creditRefund, ResultStatus result) throws RemoteException;
  OrderFdParcelable deleteCreditRefund(String orderId, String creditRefundUuid, ResultStatus result) throws RemoteException;
  OrderFdParcelable addPreAuth(String mId, PaymentFdParcelable payment, ResultStatus result) throws RemoteException;
  /**
   * Uses the same argument layout as addPayment: a payment and then a line-item list, each
   * preceded by its own presence marker.
   */
  OrderFdParcelable capturePreAuth(String mId, PaymentFdParcelable capturePayment, LineItemListFdParcelable successfulLineItems, ResultStatus result) throws RemoteException;
  /**
   * voidPreAuth and voidPreAuthOnline share one layout; only codes 67 and 68 differ.
   */
  OrderFdParcelable voidPreAuth(String mId, String paymentId, String correlationId, VoidReason voidReason, String syncedPaymentId, ResultStatus result) throws RemoteException;
  OrderFdParcelable voidPreAuthOnline(String mId, String paymentId, String correlationId, VoidReason voidReason, String syncedPaymentId, ResultStatus result) throws RemoteException;
  /**
   * Returns a list wrapper rather than a single line item; quantity is sent last as an int.
   */
  LineItemListFdParcelable addFixedPriceLineItems(String mId, String itemId, String note, String unitName, int quantity, ResultStatus result) throws RemoteException;
  /**
   * amountOverride is an int here but a long in addVariablePriceLineItems, so the two calls have
   * different byte layouts despite matching parameter names.
   */
  LineItemListFdParcelable addPerUnitLineItems(String mId, String itemId, int amountOverride, String note, String unitName, int quantity, ResultStatus result) throws RemoteException;
  LineItemListFdParcelable addVariablePriceLineItems(String mId, String itemId, long amountOverride, String note, String unitName, int quantity, ResultStatus result) throws RemoteException;
  /**
   * Sends only mId and the reason's name; a null reason travels as a null string and is decoded
   * back to null.
   */
  OrderFdParcelable cleanUpPreAuthAfterTransaction(String mId, VoidReason voidReason, ResultStatus result) throws RemoteException;
  /**
   * Returns a plain CreditRefund rather than an FdParcelable wrapper, decoded through
   * CreditRefund.CREATOR.
   */
  CreditRefund vaultedCreditRefund(String mId, String paymentId, ResultStatus result) throws RemoteException;

  /**
   * Server-side base class: onTransact reads each call by its code and dispatches it to the
   * implementation.
   */
  public static abstract class Stub extends Binder implements IOrderServiceV3_1
  {
    /**
     * Written as the interface token by every Proxy call and checked by enforceInterface in each
     * Stub case, so both ends must use the identical string.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.order.IOrderServiceV3_1";

    /**
     * Transaction codes are part of the wire contract: keep them fixed, and give a new method the
     * next free number, 74 here.
     */
    static final int TRANSACTION_addOnOrderUpdatedListener = 1;
    /**
     * Codes count up from 1, which equals IBinder.FIRST_CALL_TRANSACTION; any code used for a call
     * must stay at or below IBinder.LAST_CALL_TRANSACTION.
     */
    static final int TRANSACTION_removeOnOrderUpdatedListener = 2;
    static final int TRANSACTION_addOnOrderUpdatedListener2 = 3;
    static final int TRANSACTION_removeOnOrderUpdatedListener2 = 4;
    static final int TRANSACTION_getOrder = 5;
    static final int TRANSACTION_getOrders = 6;
    static final int TRANSACTION_createOrder = 7;
    static final int TRANSACTION_updateOrder = 8;
    static final int TRANSACTION_deleteOrder = 9;
    static final int TRANSACTION_deleteOrder2 = 10;
    static final int TRANSACTION_deleteOrderOnline = 11;
    static final int TRANSACTION_deleteOrderOnline2 = 12;
    static final int TRANSACTION_deleteOrder3 = 13;
    static final int TRANSACTION_addServiceCharge = 14;
    static final int TRANSACTION_deleteServiceCharge = 15;
    static final int TRANSACTION_addFixedPriceLineItem = 16;
    static final int TRANSACTION_addPerUnitLineItem = 17;
    static final int TRANSACTION_addVariablePriceLineItem = 18;
    static final int TRANSACTION_addCustomLineItem = 19;
    static final int TRANSACTION_splitLineItems = 20;
    static final int TRANSACTION_updateLineItems = 21;
    static final int TRANSACTION_deleteLineItems = 22;
    static final int TRANSACTION_deleteLineItemsWithReason = 23;
    static final int TRANSACTION_copyLineItems = 24;
    static final int TRANSACTION_createLineItemsFrom = 25;
    static final int TRANSACTION_fire = 26;
    static final int TRANSACTION_createLineItemsFrom2 = 27;
    static final int TRANSACTION_setLineItemNote = 28;
    static final int TRANSACTION_addLineItemModification = 29;
    static final int TRANSACTION_addBatchLineItemModifications = 30;
    static final int TRANSACTION_deleteLineItemModifications = 31;
    static final int TRANSACTION_exchangeItem = 32;
    static final int TRANSACTION_addDiscount = 33;
    static final int TRANSACTION_addDiscount2 = 34;
    static final int TRANSACTION_deleteDiscounts = 35;
    static final int TRANSACTION_addLineItemDiscount = 36;
    static final int TRANSACTION_addLineItemDiscount2 = 37;
    static final int TRANSACTION_addBatchLineItemDiscounts = 38;
    static final int TRANSACTION_deleteLineItemDiscounts = 39;
    static final int TRANSACTION_addTip = 40;
    static final int TRANSACTION_addPayment = 41;
    static final int TRANSACTION_addPayment2 = 42;
    static final int TRANSACTION_fire2 = 43;
    static final int TRANSACTION_pay = 44;
    static final int TRANSACTION_voidPayment = 45;
    static final int TRANSACTION_voidPayment2 = 46;
    static final int TRANSACTION_voidPayment3 = 47;
    static final int TRANSACTION_voidPaymentWithCard = 48;
    static final int TRANSACTION_voidPaymentCardPresent = 49;
    static final int TRANSACTION_voidPaymentCardPresent2 = 50;
    static final int TRANSACTION_getLineItemsToFire = 51;
    static final int TRANSACTION_refire = 52;
    static final int TRANSACTION_removePayment = 53;
    static final int TRANSACTION_addCredit = 54;
    static final int TRANSACTION_deleteCredit = 55;
    static final int TRANSACTION_addRefundOffline = 56;
    static final int TRANSACTION_addRefund = 57;
    static final int TRANSACTION_refund = 58;
    static final int TRANSACTION_refund2 = 59;
    static final int TRANSACTION_deleteRefund = 60;
    static final int TRANSACTION_updatePayment = 61;
    static final int TRANSACTION_getPendingPayments = 62;
    static final int TRANSACTION_addCreditRefund = 63;
    static final int TRANSACTION_deleteCreditRefund = 64;
    static final int TRANSACTION_addPreAuth = 65;
    static final int TRANSACTION_capturePreAuth = 66;
    static final int TRANSACTION_voidPreAuth = 67;
    static final int TRANSACTION_voidPreAuthOnline = 68;
    static final int TRANSACTION_addFixedPriceLineItems = 69;
    static final int TRANSACTION_addPerUnitLineItems = 70;
    static final int TRANSACTION_addVariablePriceLineItems = 71;
    static final int TRANSACTION_cleanUpPreAuthAfterTransaction = 72;
    static final int TRANSACTION_vaultedCreditRefund = 73;

    /**
     * Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface can hand
     * it back to callers in the same process; without that registration every caller, even a local
     * one, would get a Proxy.
     */
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the Stub itself within its own process, and a Proxy that
     * marshals every call otherwise.
     */
    public static IOrderServiceV3_1 asInterface(IBinder obj)
    {
      if (obj == null) {
        return null;
      }
      // queryLocalInterface returns the object attached under this descriptor only when the binder
      // lives in this process; such calls then run directly with no Parcel, so the implementation
      // receives the caller's own argument and ResultStatus objects.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check keeps a local object attached under the same descriptor string but of
      // another type from being cast here.
      if ((iin != null) && ((iin instanceof IOrderServiceV3_1))) {
        return (IOrderServiceV3_1)iin;
      }
      return new IOrderServiceV3_1.Stub.Proxy(obj);
    }

    /**
     * The Stub is itself the Binder, so this returns the object that receives the transactions.
     */
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Runs for calls from other processes on a thread of the Binder pool, so implementation
     * methods may be entered concurrently; each case reads arguments in exactly the order the
     * matching Proxy method wrote them and writes the reply in the order that Proxy reads it.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // A code not listed here, including 74 and above, falls through to Binder's default handling
      // after the switch.
      switch (code)
      {
      // Answers a peer asking which interface this binder implements; it writes the descriptor
      // without enforceInterface because this request carries no token.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      // The listener arrives as a binder reference and is wrapped by its own interface's
      // asInterface; a void call replies with only the no-exception header, which is all the
      // Proxy's readException consumes.
      case TRANSACTION_addOnOrderUpdatedListener:
      {
        // enforceInterface reads the token the Proxy wrote first and throws SecurityException if
        // it is not DESCRIPTOR, before any argument is read.
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener _arg0 = IOnOrderUpdateListener.Stub.asInterface(data.readStrongBinder());
        this.addOnOrderUpdatedListener(_arg0);
        reply.writeNoException();
        return true;
      }
      // Mirrors the add case under code 2, reading exactly one binder and writing only the header.
      case TRANSACTION_removeOnOrderUpdatedListener:
      {
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener _arg0 = IOnOrderUpdateListener.Stub.asInterface(data.readStrongBinder());
        this.removeOnOrderUpdatedListener(_arg0);
        reply.writeNoException();
        return true;
      }
      // Same shape as code 1 but for IOnOrderUpdateListener2, whose binder is wrapped by that
      // type's asInterface.
      case TRANSACTION_addOnOrderUpdatedListener2:
      {
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener2 _arg0 = IOnOrderUpdateListener2.Stub.asInterface(data.readStrongBinder());
        this.addOnOrderUpdatedListener2(_arg0);
        reply.writeNoException();
        return true;
      }
      // Removal counterpart of code 3: reads one binder and returns nothing beyond the header.
      case TRANSACTION_removeOnOrderUpdatedListener2:
      {
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener2 _arg0 = IOnOrderUpdateListener2.Stub.asInterface(data.readStrongBinder());
        this.removeOnOrderUpdatedListener2(_arg0);
        reply.writeNoException();
        return true;
      }
      // The ResultStatus is created here rather than read from data, because the Proxy never sends
      // one; the implementation fills this fresh object and it is copied into the reply after the
      // result.
      case TRANSACTION_getOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        OrderFdParcelable _result = this.getOrder(_arg0, _arg1);
        reply.writeNoException();
        // A null result is encoded as a lone 0 so the Proxy skips its CREATOR; otherwise 1 is
        // followed by the order's fields.
        if ((_result!=null)) {
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel the object is a return value, which
          // a Parcelable may use to release resources once written.
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        // The status marker is always 1 because _arg1 is never null here; the Proxy still checks
        // it before reading the status.
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // createStringArrayList returns null when the Proxy wrote a null list (count -1), so the
      // implementation must accept a null orderIds.
      case TRANSACTION_getOrders:
      {
        data.enforceInterface(DESCRIPTOR);
        List<String> _arg0 = data.createStringArrayList();
        ResultStatus _arg1 = new ResultStatus();
        OrderListFdParcelable _result = this.getOrders(_arg0, _arg1);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The order is preceded by a 1/0 marker; 0 skips the CREATOR and hands the implementation
      // null, so decoding alone never rejects a missing order.
      case TRANSACTION_createOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        OrderFdParcelable _arg0 = ((0!=data.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg1 = new ResultStatus();
        OrderFdParcelable _result = this.createOrder(_arg0, _arg1);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same layout as createOrder under code 8: one marker and one order in, one marker and one
      // order plus status out.
      case TRANSACTION_updateOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        OrderFdParcelable _arg0 = ((0!=data.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg1 = new ResultStatus();
        OrderFdParcelable _result = this.updateOrder(_arg0, _arg1);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // A boolean result is written as 1 or 0 with no presence marker, then the status marker and
      // status follow as for object results.
      case TRANSACTION_deleteOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        boolean _result = this.deleteOrder(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The cascade flag is decoded as true for any nonzero int; the Proxy only ever writes 0 or
      // 1.
      case TRANSACTION_deleteOrder2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        boolean _arg1 = (0!=data.readInt());
        ResultStatus _arg2 = new ResultStatus();
        boolean _result = this.deleteOrder2(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same request and reply layout as deleteOrder; only code 11 selects the other
      // implementation method.
      case TRANSACTION_deleteOrderOnline:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        boolean _result = this.deleteOrderOnline(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads orderId and then one flag, the same shape as deleteOrder2 but under code 12.
      case TRANSACTION_deleteOrderOnline2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        boolean _arg1 = (0!=data.readInt());
        ResultStatus _arg2 = new ResultStatus();
        boolean _result = this.deleteOrderOnline2(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads three flags in a fixed order: checkOffline, forceDelete, deletePaymentsRemotely. For
      // example, a Proxy call with (id, true, false, true) puts ints 1, 0, 1 after the string, and
      // they arrive here as true, false, true.
      case TRANSACTION_deleteOrder3:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        boolean _arg1 = (0!=data.readInt());
        boolean _arg2 = (0!=data.readInt());
        boolean _arg3 = (0!=data.readInt());
        ResultStatus _arg4 = new ResultStatus();
        boolean _result = this.deleteOrder3(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads orderId and then version as two strings; either may be null, since readString
      // returns null for a null the Proxy wrote.
      case TRANSACTION_addServiceCharge:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.addServiceCharge(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Identical in shape to addServiceCharge; code 15 is the only difference.
      case TRANSACTION_deleteServiceCharge:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.deleteServiceCharge(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads four strings in the order orderId, itemId, note, unitQty; the reply carries a line
      // item, not the whole order.
      case TRANSACTION_addFixedPriceLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        ResultStatus _arg4 = new ResultStatus();
        LineItemFdParcelable _result = this.addFixedPriceLineItem(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // qty is read as an int between itemId and note, and the ResultStatus becomes _arg5 because
      // five values precede it.
      case TRANSACTION_addPerUnitLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        int _arg2 = data.readInt();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        LineItemFdParcelable _result = this.addPerUnitLineItem(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // priceCents is read with readLong to match the Proxy's writeLong; reading it as an int
      // would leave four bytes behind and shift note and unitQty.
      case TRANSACTION_addVariablePriceLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        long _arg2 = data.readLong();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        LineItemFdParcelable _result = this.addVariablePriceLineItem(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the id, then a marker and the line item, then the flag; the marker is consumed even
      // when it is 0, so the flag is read from the correct int.
      case TRANSACTION_addCustomLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        LineItemFdParcelable _arg1 = ((0!=data.readInt()) ? LineItemFdParcelable.CREATOR.createFromParcel(data) : null);
        boolean _arg2 = (0!=data.readInt());
        ResultStatus _arg3 = new ResultStatus();
        LineItemFdParcelable _result = this.addCustomLineItem(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Two string lists are read back to back; each carries its own count, so lists of different
      // sizes or a null one (count -1) still decode.
      case TRANSACTION_splitLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        LineItemListFdParcelable _result = this.splitLineItems(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Takes a list wrapper rather than a bare list, with the usual presence marker, and returns
      // a list wrapper.
      case TRANSACTION_updateLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        LineItemListFdParcelable _arg1 = ((0!=data.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        LineItemListFdParcelable _result = this.updateLineItems(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the string stored in mId and the ids to delete; the reply carries the whole order.
      case TRANSACTION_deleteLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.deleteLineItems(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The enum arrives as its name; null maps to null, and a name with no constant in this
      // side's ClientEventType makes valueOf throw IllegalArgumentException before the
      // implementation runs.
      case TRANSACTION_deleteLineItemsWithReason:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        String _arg2 = data.readString();
        String _arg3Name = data.readString();
        ClientEventType _arg3 = _arg3Name != null ? ClientEventType.valueOf(_arg3Name) : null;
        ResultStatus _arg4 = new ResultStatus();
        OrderFdParcelable _result = this.deleteLineItemsWithReason(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The first string read is the source order and the second the destination, matching
      // copyLineItems' parameter order.
      case TRANSACTION_copyLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        LineItemListFdParcelable _result = this.copyLineItems(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Here the first string is destOrderId and the second srcOrderId, the reverse of
      // copyLineItems; the result is a map wrapper.
      case TRANSACTION_createLineItemsFrom:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        LineItemMapFdParcelable _result = this.createLineItemsFrom(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // A boolean result followed by status, the same shape as deleteOrder but under code 26.
      case TRANSACTION_fire:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        boolean _result = this.fire(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Source comes first here, unlike code 25; showError and showToasts follow the list as two
      // ints.
      case TRANSACTION_createLineItemsFrom2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        boolean _arg3 = (0!=data.readInt());
        boolean _arg4 = (0!=data.readInt());
        ResultStatus _arg5 = new ResultStatus();
        LineItemMapFdParcelable _result = this.createLineItemsFrom2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads three strings: order id, line item id and note; a null note arrives as null.
      case TRANSACTION_setLineItemNote:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.setLineItemNote(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The modifier comes after both ids with its own marker, and the implementation receives
      // null when that marker is 0.
      case TRANSACTION_addLineItemModification:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ModifierFdParcelable _arg2 = ((0!=data.readInt()) ? ModifierFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.addLineItemModification(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the list, then the marker with the modifier, then limit; because the 0 marker is
      // still read for a missing modifier, limit is taken from the right int either way.
      case TRANSACTION_addBatchLineItemModifications:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ModifierFdParcelable _arg2 = ((0!=data.readInt()) ? ModifierFdParcelable.CREATOR.createFromParcel(data) : null);
        int _arg3 = data.readInt();
        ResultStatus _arg4 = new ResultStatus();
        OrderFdParcelable _result = this.addBatchLineItemModifications(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The line item id comes before the list of modifier ids to remove.
      case TRANSACTION_deleteLineItemModifications:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.deleteLineItemModifications(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads five strings in a fixed order; since all of them are strings, reordering on one side
      // would pass ids into the wrong parameters without any decoding error.
      case TRANSACTION_exchangeItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        LineItemFdParcelable _result = this.exchangeItem(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Returns the updated order, while code 34 takes the same input and returns the discount
      // itself.
      case TRANSACTION_addDiscount:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        DiscountFdParcelable _arg1 = ((0!=data.readInt()) ? DiscountFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.addDiscount(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same request as addDiscount; only the result type written here differs, so the Proxy for
      // code 34 decodes with DiscountFdParcelable.CREATOR.
      case TRANSACTION_addDiscount2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        DiscountFdParcelable _arg1 = ((0!=data.readInt()) ? DiscountFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        DiscountFdParcelable _result = this.addDiscount2(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the order id and then the ids of the discounts to remove.
      case TRANSACTION_deleteDiscounts:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.deleteDiscounts(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads two ids and then a marker with the discount; returns the order.
      case TRANSACTION_addLineItemDiscount:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        DiscountFdParcelable _arg2 = ((0!=data.readInt()) ? DiscountFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.addLineItemDiscount(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same request as code 36, but returns the discount instead of the order.
      case TRANSACTION_addLineItemDiscount2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        DiscountFdParcelable _arg2 = ((0!=data.readInt()) ? DiscountFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        DiscountFdParcelable _result = this.addLineItemDiscount2(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The line-item ids come as a bare string list and the discounts as a list wrapper with a
      // marker, so the two halves of this request use different encodings.
      case TRANSACTION_addBatchLineItemDiscounts:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        DiscountListFdParcelable _arg2 = ((0!=data.readInt()) ? DiscountListFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.addBatchLineItemDiscounts(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The line item id comes before the discount ids, in the same pattern as
      // deleteLineItemModifications.
      case TRANSACTION_deleteLineItemDiscounts:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.deleteLineItemDiscounts(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the order id, the employee id, the amount as a long and calcPercent as an int flag,
      // in that order.
      case TRANSACTION_addTip:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        long _arg2 = data.readLong();
        boolean _arg3 = (0!=data.readInt());
        ResultStatus _arg4 = new ResultStatus();
        OrderFdParcelable _result = this.addTip(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Two optional parcelables, each with its own marker; a null payment writes only 0, so the
      // line-item marker is the very next int read.
      case TRANSACTION_addPayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentFdParcelable _arg1 = ((0!=data.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(data) : null);
        LineItemListFdParcelable _arg2 = ((0!=data.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.addPayment(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same layout as addPayment; code 42 alone selects addPayment2.
      case TRANSACTION_addPayment2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentFdParcelable _arg1 = ((0!=data.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(data) : null);
        LineItemListFdParcelable _arg2 = ((0!=data.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.addPayment2(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Adds an editMode flag to fire's layout and returns a boolean.
      case TRANSACTION_fire2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        boolean _arg1 = (0!=data.readInt());
        ResultStatus _arg2 = new ResultStatus();
        boolean _result = this.fire2(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the payment request with its marker, then the single-swipe flag, then the reference
      // string; the reply carries a payment, not an order.
      case TRANSACTION_pay:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentRequestFdParcelable _arg1 = ((0!=data.readInt()) ? PaymentRequestFdParcelable.CREATOR.createFromParcel(data) : null);
        boolean _arg2 = (0!=data.readInt());
        String _arg3 = data.readString();
        ResultStatus _arg4 = new ResultStatus();
        PaymentFdParcelable _result = this.pay(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg4.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads two strings, mId and paymentId, and returns the order.
      case TRANSACTION_voidPayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.voidPayment(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The reason is decoded from its name between deviceSerialId and employeeId; as with every
      // enum in this switch, a name without a matching constant throws IllegalArgumentException.
      case TRANSACTION_voidPayment2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3Name = data.readString();
        VoidReason _arg3 = _arg3Name != null ? VoidReason.valueOf(_arg3Name) : null;
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        OrderFdParcelable _result = this.voidPayment2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same as voidPayment2 with extraParams inserted before the reason name.
      case TRANSACTION_voidPayment3:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        // The map is read with the class loader of the concrete Stub subclass, since getClass()
        // returns that subclass; any custom Parcelable values inside must be loadable through it,
        // and a null map written by the Proxy arrives as null.
        Map _arg3 = data.readHashMap(getClass().getClassLoader());
        String _arg4Name = data.readString();
        VoidReason _arg4 = _arg4Name != null ? VoidReason.valueOf(_arg4Name) : null;
        String _arg5 = data.readString();
        ResultStatus _arg6 = new ResultStatus();
        OrderFdParcelable _result = this.voidPayment3(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg6.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Card details come with their own marker between deviceSerialId and the reason name.
      case TRANSACTION_voidPaymentWithCard:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        PaymentRequestCardDetails _arg3 = ((0!=data.readInt()) ? PaymentRequestCardDetails.CREATOR.createFromParcel(data) : null);
        String _arg4Name = data.readString();
        VoidReason _arg4 = _arg4Name != null ? VoidReason.valueOf(_arg4Name) : null;
        String _arg5 = data.readString();
        ResultStatus _arg6 = new ResultStatus();
        OrderFdParcelable _result = this.voidPaymentWithCard(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg6.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Two optional parcelables in a row, card details and then transaction info, each with its
      // own marker, before the reason name and employee id.
      case TRANSACTION_voidPaymentCardPresent:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        PaymentRequestCardDetails _arg3 = ((0!=data.readInt()) ? PaymentRequestCardDetails.CREATOR.createFromParcel(data) : null);
        TransactionInfo _arg4 = ((0!=data.readInt()) ? TransactionInfo.CREATOR.createFromParcel(data) : null);
        String _arg5Name = data.readString();
        VoidReason _arg5 = _arg5Name != null ? VoidReason.valueOf(_arg5Name) : null;
        String _arg6 = data.readString();
        ResultStatus _arg7 = new ResultStatus();
        OrderFdParcelable _result = this.voidPaymentCardPresent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg7.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Like code 49 with extraParams inserted between the transaction info and the reason name;
      // the map is read with the same class-loader rule as voidPayment3.
      case TRANSACTION_voidPaymentCardPresent2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        PaymentRequestCardDetails _arg3 = ((0!=data.readInt()) ? PaymentRequestCardDetails.CREATOR.createFromParcel(data) : null);
        TransactionInfo _arg4 = ((0!=data.readInt()) ? TransactionInfo.CREATOR.createFromParcel(data) : null);
        Map _arg5 = data.readHashMap(getClass().getClassLoader());
        String _arg6Name = data.readString();
        VoidReason _arg6 = _arg6Name != null ? VoidReason.valueOf(_arg6Name) : null;
        String _arg7 = data.readString();
        ResultStatus _arg8 = new ResultStatus();
        OrderFdParcelable _result = this.voidPaymentCardPresent2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg8.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The result list goes out with writeStringList and no presence marker; a null list is
      // written as count -1.
      case TRANSACTION_getLineItemsToFire:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<String> _result = this.getLineItemsToFire(_arg0, _arg1);
        reply.writeNoException();
        reply.writeStringList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same layout as fire under code 52.
      case TRANSACTION_refire:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        boolean _result = this.refire(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same request layout as voidPayment; only code 53 differs.
      case TRANSACTION_removePayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.removePayment(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Returns the credit wrapper the implementation produced, not the order.
      case TRANSACTION_addCredit:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        CreditFdParcelable _arg1 = ((0!=data.readInt()) ? CreditFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        CreditFdParcelable _result = this.addCredit(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads two strings and returns the order.
      case TRANSACTION_deleteCredit:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.deleteCredit(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Codes 56, 57 and 58 decode identically: one id and an optional refund in, a refund out.
      case TRANSACTION_addRefundOffline:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        RefundFdParcelable _arg1 = ((0!=data.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        RefundFdParcelable _result = this.addRefundOffline(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same shape as code 56.
      case TRANSACTION_addRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        RefundFdParcelable _arg1 = ((0!=data.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        RefundFdParcelable _result = this.addRefund(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same shape as codes 56 and 57.
      case TRANSACTION_refund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        RefundFdParcelable _arg1 = ((0!=data.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        RefundFdParcelable _result = this.refund(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the map after the refund, using the Stub subclass's class loader as in voidPayment3.
      case TRANSACTION_refund2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        RefundFdParcelable _arg1 = ((0!=data.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(data) : null);
        Map _arg2 = data.readHashMap(getClass().getClassLoader());
        ResultStatus _arg3 = new ResultStatus();
        RefundFdParcelable _result = this.refund2(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads two strings and returns the order.
      case TRANSACTION_deleteRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.deleteRefund(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the string stored in obId and the payment, and returns a payment rather than an
      // order.
      case TRANSACTION_updatePayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentFdParcelable _arg1 = ((0!=data.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        PaymentFdParcelable _result = this.updatePayment(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // No arguments follow the token, so the ResultStatus is _arg0 and the reply holds only the
      // list and status.
      case TRANSACTION_getPendingPayments:
      {
        data.enforceInterface(DESCRIPTOR);
        ResultStatus _arg0 = new ResultStatus();
        PaymentListFdParcelable _result = this.getPendingPayments(_arg0);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Returns the credit refund wrapper produced by the implementation.
      case TRANSACTION_addCreditRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        CreditRefundFdParcelable _arg1 = ((0!=data.readInt()) ? CreditRefundFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        CreditRefundFdParcelable _result = this.addCreditRefund(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads the order id and the credit refund id as two strings and returns the order.
      case TRANSACTION_deleteCreditRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.deleteCreditRefund(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads one id and an optional payment, and returns the order.
      case TRANSACTION_addPreAuth:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentFdParcelable _arg1 = ((0!=data.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.addPreAuth(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same request shape as addPayment, with two marked parcelables, under code 66.
      case TRANSACTION_capturePreAuth:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentFdParcelable _arg1 = ((0!=data.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(data) : null);
        LineItemListFdParcelable _arg2 = ((0!=data.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        OrderFdParcelable _result = this.capturePreAuth(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The reason name sits between correlationId and syncedPaymentId.
      case TRANSACTION_voidPreAuth:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3Name = data.readString();
        VoidReason _arg3 = _arg3Name != null ? VoidReason.valueOf(_arg3Name) : null;
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        OrderFdParcelable _result = this.voidPreAuth(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Same layout as voidPreAuth; code 68 selects the online method.
      case TRANSACTION_voidPreAuthOnline:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3Name = data.readString();
        VoidReason _arg3 = _arg3Name != null ? VoidReason.valueOf(_arg3Name) : null;
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        OrderFdParcelable _result = this.voidPreAuthOnline(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads four strings and then quantity as an int.
      case TRANSACTION_addFixedPriceLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        int _arg4 = data.readInt();
        ResultStatus _arg5 = new ResultStatus();
        LineItemListFdParcelable _result = this.addFixedPriceLineItems(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // amountOverride is read as an int after itemId, and quantity as an int last.
      case TRANSACTION_addPerUnitLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        int _arg2 = data.readInt();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        int _arg5 = data.readInt();
        ResultStatus _arg6 = new ResultStatus();
        LineItemListFdParcelable _result = this.addPerUnitLineItems(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg6.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // amountOverride is read as a long here, unlike the int in code 70, so the two requests are
      // not interchangeable.
      case TRANSACTION_addVariablePriceLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        long _arg2 = data.readLong();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        int _arg5 = data.readInt();
        ResultStatus _arg6 = new ResultStatus();
        LineItemListFdParcelable _result = this.addVariablePriceLineItems(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg6.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // Reads only the id and the reason name; a null name maps to a null reason.
      case TRANSACTION_cleanUpPreAuthAfterTransaction:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1Name = data.readString();
        VoidReason _arg1 = _arg1Name != null ? VoidReason.valueOf(_arg1Name) : null;
        ResultStatus _arg2 = new ResultStatus();
        OrderFdParcelable _result = this.cleanUpPreAuthAfterTransaction(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      // The result is written through CreditRefund's own writeToParcel, behind the usual presence
      // marker.
      case TRANSACTION_vaultedCreditRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        CreditRefund _result = this.vaultedCreditRefund(_arg0, _arg1, _arg2);
        reply.writeNoException();
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      }
      // Unlisted codes go to Binder's default handling, which covers the system codes such as dump
      // and returns false for any other.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client side returned by asInterface for a binder in another process; each method packs its
     * arguments in the Stub's read order, sends them synchronously and unpacks the reply, keeping
     * no state besides the remote binder.
     */
    private static class Proxy implements IOrderServiceV3_1
    {
      /**
       * The remote binder every call goes through; it is set once at construction.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      /**
       * Returns the remote binder, so passing this proxy on to another Parcel sends the original
       * reference.
       */
      public IBinder asBinder()
      {
        return mRemote;
      }

      /**
       * Answered from the constant without a transaction, so it does not confirm what the remote
       * side implements.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      /**
       * Writes the token and then the listener's binder; the reply is read only for its exception
       * header.
       */
      public void addOnOrderUpdatedListener(IOnOrderUpdateListener onOrderUpdateListener) throws RemoteException
      {
        // Parcels come from a shared pool and must go back through recycle, which the finally
        // block does even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null listener is sent as a null binder instead of causing a NullPointerException
          // here.
          _data.writeStrongBinder(((onOrderUpdateListener!=null))?(onOrderUpdateListener.asBinder()):(null));
          // Flags 0 make this a two-way call: the thread waits for the reply, so calling from a UI
          // thread blocks it for the whole remote operation.
          mRemote.transact(Stub.TRANSACTION_addOnOrderUpdatedListener, _data, _reply, 0);
          // readException reads the header written by writeNoException and throws when the header
          // records an exception instead.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Mirror of the add call under code 2.
       */
      public void removeOnOrderUpdatedListener(IOnOrderUpdateListener onOrderUpdateListener) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(((onOrderUpdateListener!=null))?(onOrderUpdateListener.asBinder()):(null));
          mRemote.transact(Stub.TRANSACTION_removeOnOrderUpdatedListener, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Same marshalling as addOnOrderUpdatedListener for the second listener type, under code 3.
       */
      public void addOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(((listener!=null))?(listener.asBinder()):(null));
          mRemote.transact(Stub.TRANSACTION_addOnOrderUpdatedListener2, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Removes through code 4, sending a null binder for a null listener.
       */
      public void removeOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(((listener!=null))?(listener.asBinder()):(null));
          mRemote.transact(Stub.TRANSACTION_removeOnOrderUpdatedListener2, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      /**
       * Sends only the id; the reply is read in three steps (header, result marker with order,
       * status marker with status), and reading them in any other order would treat status bytes
       * as order bytes.
       */
      public OrderFdParcelable getOrder(String orderId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_getOrder, _data, _reply, 0);
          _reply.readException();
          // Marker 0 means the service returned null, so the CREATOR is skipped and null is
          // returned.
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          // The status is filled in place with readFromParcel, so the caller sees the service's
          // status in the object it passed; a null status would throw NullPointerException here.
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * A null id list is written as count -1; the result is a list wrapper, read with the same
       * marker rule as getOrder.
       */
      public OrderListFdParcelable getOrders(List<String> orderIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStringList(orderIds);
          mRemote.transact(Stub.TRANSACTION_getOrders, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes marker 1 and the order with flags 0, or marker 0 alone for null; the argument is
       * not read back, so service changes appear only in the returned copy.
       */
      public OrderFdParcelable createOrder(OrderFdParcelable order, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The marker is written even for a present order so the Stub can tell it from null
          // before calling the CREATOR.
          if ((order!=null)) {
            _data.writeInt(1);
            order.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createOrder, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same marshalling as createOrder under code 8; the returned order, not the argument,
       * carries the service's result.
       */
      public OrderFdParcelable updateOrder(OrderFdParcelable order, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((order!=null)) {
            _data.writeInt(1);
            order.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateOrder, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The boolean result is decoded as true for any nonzero int, then the status is read.
       */
      public boolean deleteOrder(String orderId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_deleteOrder, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * cascade goes out as 1 or 0 right after the id.
       */
      public boolean deleteOrder2(String orderId, boolean cascade, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeInt(((cascade)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_deleteOrder2, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as deleteOrder except for code 11.
       */
      public boolean deleteOrderOnline(String orderId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_deleteOrderOnline, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * checkOffline follows the id as one int.
       */
      public boolean deleteOrderOnline2(String orderId, boolean checkOffline, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeInt(((checkOffline)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_deleteOrderOnline2, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes three ints after the id; for example (true, true, false) becomes 1, 1, 0, which the
       * Stub turns back into the same booleans in the same positions.
       */
      public boolean deleteOrder3(String orderId, boolean checkOffline, boolean forceDelete, boolean deletePaymentsRemotely, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeInt(((checkOffline)?(1):(0)));
          _data.writeInt(((forceDelete)?(1):(0)));
          _data.writeInt(((deletePaymentsRemotely)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_deleteOrder3, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends orderId and version as two strings and reads back an optional order.
       */
      public OrderFdParcelable addServiceCharge(String orderId, String version, ResultStatus resultStatus) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(version);
          mRemote.transact(Stub.TRANSACTION_addServiceCharge, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as addServiceCharge except for code 15.
       */
      public OrderFdParcelable deleteServiceCharge(String orderId, String version, ResultStatus resultStatus) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(version);
          mRemote.transact(Stub.TRANSACTION_deleteServiceCharge, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends four strings in parameter order and decodes a line item from the reply.
       */
      public LineItemFdParcelable addFixedPriceLineItem(String orderId, String itemId, String note, String unitQty, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(itemId);
          _data.writeString(note);
          _data.writeString(unitQty);
          mRemote.transact(Stub.TRANSACTION_addFixedPriceLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * qty is written with writeInt between itemId and note, matching the Stub's readInt at that
       * position.
       */
      public LineItemFdParcelable addPerUnitLineItem(String orderId, String itemId, int qty, String note, String unitQty, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(itemId);
          _data.writeInt(qty);
          _data.writeString(note);
          _data.writeString(unitQty);
          mRemote.transact(Stub.TRANSACTION_addPerUnitLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * priceCents is written with writeLong as eight bytes, matching the Stub's readLong; the two
       * strings after it depend on that width.
       */
      public LineItemFdParcelable addVariablePriceLineItem(String orderId, String itemId, long priceCents, String note, String unitQty, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(itemId);
          _data.writeLong(priceCents);
          _data.writeString(note);
          _data.writeString(unitQty);
          mRemote.transact(Stub.TRANSACTION_addVariablePriceLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The item's marker and fields precede the checkLineItemsAllowed flag; a null item still
       * writes its 0 marker, so the flag lands where the Stub reads it.
       */
      public LineItemFdParcelable addCustomLineItem(String orderId, LineItemFdParcelable item, boolean checkLineItemsAllowed, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((item!=null)) {
            _data.writeInt(1);
            item.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeInt(((checkLineItemsAllowed)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_addCustomLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Both lists are written in turn, each with its own count, so the Stub reads them without
       * knowing their lengths in advance.
       */
      public LineItemListFdParcelable splitLineItems(String orderId, List<String> lineItemIds, List<String> newIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          _data.writeStringList(newIds);
          mRemote.transact(Stub.TRANSACTION_splitLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the id and the line-item list wrapper with its marker, and decodes a list wrapper
       * from the reply.
       */
      public LineItemListFdParcelable updateLineItems(String orderId, LineItemListFdParcelable items, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((items!=null)) {
            _data.writeInt(1);
            items.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updateLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the string in mId and the ids to delete, and reads back the order.
       */
      public OrderFdParcelable deleteLineItems(String mId, List<String> lineItemIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_deleteLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * eventType is sent as name(), or as a null string when it is null.
       */
      public OrderFdParcelable deleteLineItemsWithReason(String mId, List<String> lineItemIds, String reason, ClientEventType eventType, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeStringList(lineItemIds);
          _data.writeString(reason);
          _data.writeString(eventType != null ? eventType.name() : null);
          mRemote.transact(Stub.TRANSACTION_deleteLineItemsWithReason, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes the source id before the destination id, the reverse of createLineItemsFrom.
       */
      public LineItemListFdParcelable copyLineItems(String srcOrderId, String destOrderId, List<String> lineItemIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(srcOrderId);
          _data.writeString(destOrderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_copyLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes destOrderId first and srcOrderId second, then the ids; the reply is decoded as a
       * map wrapper.
       */
      public LineItemMapFdParcelable createLineItemsFrom(String destOrderId, String srcOrderId, List<String> lineItemIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemMapFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(destOrderId);
          _data.writeString(srcOrderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_createLineItemsFrom, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemMapFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends only the id and reads a boolean result followed by the status.
       */
      public boolean fire(String orderId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_fire, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes srcOrderId first, then the list, then showError and showToasts as two ints.
       */
      public LineItemMapFdParcelable createLineItemsFrom2(String srcOrderId, String destOrderId, List<String> lineItemIds, boolean showError, boolean showToasts, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemMapFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(srcOrderId);
          _data.writeString(destOrderId);
          _data.writeStringList(lineItemIds);
          _data.writeInt(((showError)?(1):(0)));
          _data.writeInt(((showToasts)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_createLineItemsFrom2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemMapFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends three strings and reads back the order.
       */
      public OrderFdParcelable setLineItemNote(String orderId, String lineItemId, String note, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          _data.writeString(note);
          mRemote.transact(Stub.TRANSACTION_setLineItemNote, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The modifier goes after both ids with its own marker.
       */
      public OrderFdParcelable addLineItemModification(String orderId, String lineItemId, ModifierFdParcelable mod, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          if ((mod!=null)) {
            _data.writeInt(1);
            mod.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addLineItemModification, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * limit is written after the modifier block, so a null modifier's lone 0 marker keeps it in
       * the expected place.
       */
      public OrderFdParcelable addBatchLineItemModifications(String orderId, List<String> lineItemIds, ModifierFdParcelable mod, int limit, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          if ((mod!=null)) {
            _data.writeInt(1);
            mod.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeInt(limit);
          mRemote.transact(Stub.TRANSACTION_addBatchLineItemModifications, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the line item id and then the modifier ids as a counted string list.
       */
      public OrderFdParcelable deleteLineItemModifications(String orderId, String lineItemId, List<String> modIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          _data.writeStringList(modIds);
          mRemote.transact(Stub.TRANSACTION_deleteLineItemModifications, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes five strings in parameter order and decodes a single line item.
       */
      public LineItemFdParcelable exchangeItem(String orderId, String oldItemId, String newItemId, String faultLineItemId, String employeeId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(oldItemId);
          _data.writeString(newItemId);
          _data.writeString(faultLineItemId);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_exchangeItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the discount with a marker and decodes the order.
       */
      public OrderFdParcelable addDiscount(String orderId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((discount!=null)) {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addDiscount, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same request as addDiscount under code 34, but the reply is decoded with
       * DiscountFdParcelable.CREATOR.
       */
      public DiscountFdParcelable addDiscount2(String orderId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        DiscountFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((discount!=null)) {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addDiscount2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? DiscountFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the string in mId and the discount ids, and reads back the order.
       */
      public OrderFdParcelable deleteDiscounts(String mId, List<String> discountIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeStringList(discountIds);
          mRemote.transact(Stub.TRANSACTION_deleteDiscounts, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends two ids and then the marked discount, and decodes the order.
       */
      public OrderFdParcelable addLineItemDiscount(String orderId, String lineItemId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          if ((discount!=null)) {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addLineItemDiscount, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same request as addLineItemDiscount under code 37, with the discount decoded from the
       * reply.
       */
      public DiscountFdParcelable addLineItemDiscount2(String orderId, String lineItemId, DiscountFdParcelable discount, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        DiscountFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          if ((discount!=null)) {
            _data.writeInt(1);
            discount.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addLineItemDiscount2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? DiscountFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The ids go out as a bare counted list and the discounts as a marked wrapper, in that
       * order.
       */
      public OrderFdParcelable addBatchLineItemDiscounts(String orderId, List<String> successfulLineItems, DiscountListFdParcelable discounts, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(successfulLineItems);
          if ((discounts!=null)) {
            _data.writeInt(1);
            discounts.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addBatchLineItemDiscounts, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the line item id before the discount ids and reads back the order.
       */
      public OrderFdParcelable deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          _data.writeStringList(discountIds);
          mRemote.transact(Stub.TRANSACTION_deleteLineItemDiscounts, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The amount is written as a long and calcPercent as a 0/1 int after the employee id.
       */
      public OrderFdParcelable addTip(String orderId, String employeeId, long tipAmoutCents, boolean calcPercent, ResultStatus resultStatus) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(employeeId);
          _data.writeLong(tipAmoutCents);
          _data.writeInt(((calcPercent)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_addTip, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Each of the two parcelables gets its own marker, so either may be null independently.
       */
      public OrderFdParcelable addPayment(String mId, PaymentFdParcelable payment, LineItemListFdParcelable successfulLineItems, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          if ((successfulLineItems!=null)) {
            _data.writeInt(1);
            successfulLineItems.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addPayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as addPayment except for code 42.
       */
      public OrderFdParcelable addPayment2(String mId, PaymentFdParcelable payment, LineItemListFdParcelable successfulLineItems, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          if ((successfulLineItems!=null)) {
            _data.writeInt(1);
            successfulLineItems.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addPayment2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Appends editMode as an int to fire's request and reads a boolean back.
       */
      public boolean fire2(String orderId, boolean editMode, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeInt(((editMode)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_fire2, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes the marked request, the single-swipe flag and the reference string, and decodes a
       * payment from the reply.
       */
      public PaymentFdParcelable pay(String mId, PaymentRequestFdParcelable paymentRequest, boolean restrictToSingleSwipe, String purchaseReferenceNumber, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        PaymentFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((paymentRequest!=null)) {
            _data.writeInt(1);
            paymentRequest.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeInt(((restrictToSingleSwipe)?(1):(0)));
          _data.writeString(purchaseReferenceNumber);
          mRemote.transact(Stub.TRANSACTION_pay, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends two strings and reads back the order.
       */
      public OrderFdParcelable voidPayment(String mId, String paymentId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          mRemote.transact(Stub.TRANSACTION_voidPayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The reason goes out as name(), or as a null string when voidReason is null.
       */
      public OrderFdParcelable voidPayment2(String mId, String paymentId, String deviceSerialId, VoidReason voidReason, String employeeId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          _data.writeString(deviceSerialId);
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_voidPayment2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * writeMap sends a null map as count -1, which the Stub reads back as null.
       */
      public OrderFdParcelable voidPayment3(String mId, String paymentId, String deviceSerialId, Map extraParams, VoidReason voidReason, String employeeId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          _data.writeString(deviceSerialId);
          _data.writeMap(extraParams);
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_voidPayment3, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Card details get their own marker between deviceSerialId and the reason name.
       */
      public OrderFdParcelable voidPaymentWithCard(String mId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails, VoidReason voidReason, String employeeId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          _data.writeString(deviceSerialId);
          if ((cardDetails!=null)) {
            _data.writeInt(1);
            cardDetails.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_voidPaymentWithCard, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes card details and transaction info with separate markers, then the reason name and
       * employee id.
       */
      public OrderFdParcelable voidPaymentCardPresent(String orderId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails, TransactionInfo txnInfo, VoidReason voidReason, String employeeId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          _data.writeString(deviceSerialId);
          if ((cardDetails!=null)) {
            _data.writeInt(1);
            cardDetails.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          if ((txnInfo!=null)) {
            _data.writeInt(1);
            txnInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_voidPaymentCardPresent, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Like voidPaymentCardPresent with extraParams written between the transaction info and the
       * reason name.
       */
      public OrderFdParcelable voidPaymentCardPresent2(String orderId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails, TransactionInfo txnInfo, Map extraParams, VoidReason voidReason, String employeeId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          _data.writeString(deviceSerialId);
          if ((cardDetails!=null)) {
            _data.writeInt(1);
            cardDetails.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          if ((txnInfo!=null)) {
            _data.writeInt(1);
            txnInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeMap(extraParams);
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(employeeId);
          mRemote.transact(Stub.TRANSACTION_voidPaymentCardPresent2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * The result has no marker, so the list is read directly with createStringArrayList before
       * the status.
       */
      public List<String> getLineItemsToFire(String orderId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<String> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_getLineItemsToFire, _data, _reply, 0);
          _reply.readException();
          // createStringArrayList returns null when the Stub wrote count -1 for a null list.
          _result = _reply.createStringArrayList();
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as fire except for code 52.
       */
      public boolean refire(String orderId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          mRemote.transact(Stub.TRANSACTION_refire, _data, _reply, 0);
          _reply.readException();
          _result = (0!=_reply.readInt());
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as voidPayment except for code 53.
       */
      public OrderFdParcelable removePayment(String mId, String paymentId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          mRemote.transact(Stub.TRANSACTION_removePayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the credit wrapper with a marker and decodes a credit wrapper from the reply.
       */
      public CreditFdParcelable addCredit(String mId, CreditFdParcelable payment, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        CreditFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addCredit, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? CreditFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends two strings and reads back the order.
       */
      public OrderFdParcelable deleteCredit(String mId, String creditId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(creditId);
          mRemote.transact(Stub.TRANSACTION_deleteCredit, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the marked refund and decodes a refund; codes 56, 57 and 58 share this layout.
       */
      public RefundFdParcelable addRefundOffline(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        RefundFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addRefundOffline, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as addRefundOffline except for code 57.
       */
      public RefundFdParcelable addRefund(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        RefundFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as addRefundOffline except for code 58.
       */
      public RefundFdParcelable refund(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        RefundFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_refund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes the map after the marked refund, so its keys and values must be types
       * Parcel.writeValue accepts.
       */
      public RefundFdParcelable refund2(String merchantId, RefundFdParcelable refundParcelable, Map extraParams, ResultStatus resultStatus) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        RefundFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          if ((refundParcelable!=null)) {
            _data.writeInt(1);
            refundParcelable.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeMap(extraParams);
          mRemote.transact(Stub.TRANSACTION_refund2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? RefundFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            resultStatus.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends two strings and reads back the order.
       */
      public OrderFdParcelable deleteRefund(String mId, String refundId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(refundId);
          mRemote.transact(Stub.TRANSACTION_deleteRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the string in obId and the marked payment, and decodes a payment.
       */
      public PaymentFdParcelable updatePayment(String obId, PaymentFdParcelable pfp, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        PaymentFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(obId);
          if ((pfp!=null)) {
            _data.writeInt(1);
            pfp.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updatePayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? PaymentFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes only the token; everything else comes back in the reply.
       */
      public PaymentListFdParcelable getPendingPayments(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        PaymentListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getPendingPayments, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? PaymentListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the marked credit refund and decodes a credit refund wrapper.
       */
      public CreditRefundFdParcelable addCreditRefund(String merchantId, CreditRefundFdParcelable creditRefund, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        CreditRefundFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(merchantId);
          if ((creditRefund!=null)) {
            _data.writeInt(1);
            creditRefund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addCreditRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? CreditRefundFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the order id and the credit refund id, and reads back the order.
       */
      public OrderFdParcelable deleteCreditRefund(String orderId, String creditRefundUuid, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(creditRefundUuid);
          mRemote.transact(Stub.TRANSACTION_deleteCreditRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends one id and the marked payment, and reads back the order.
       */
      public OrderFdParcelable addPreAuth(String mId, PaymentFdParcelable payment, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addPreAuth, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same layout as addPayment: the capture payment and the line-item list each carry their own
       * marker.
       */
      public OrderFdParcelable capturePreAuth(String mId, PaymentFdParcelable capturePayment, LineItemListFdParcelable successfulLineItems, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          if ((capturePayment!=null)) {
            _data.writeInt(1);
            capturePayment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          if ((successfulLineItems!=null)) {
            _data.writeInt(1);
            successfulLineItems.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_capturePreAuth, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes the reason name between correlationId and syncedPaymentId.
       */
      public OrderFdParcelable voidPreAuth(String mId, String paymentId, String correlationId, VoidReason voidReason, String syncedPaymentId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          _data.writeString(correlationId);
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(syncedPaymentId);
          mRemote.transact(Stub.TRANSACTION_voidPreAuth, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Same bytes as voidPreAuth except for code 68.
       */
      public OrderFdParcelable voidPreAuthOnline(String mId, String paymentId, String correlationId, VoidReason voidReason, String syncedPaymentId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          _data.writeString(correlationId);
          _data.writeString(voidReason != null ? voidReason.name() : null);
          _data.writeString(syncedPaymentId);
          mRemote.transact(Stub.TRANSACTION_voidPreAuthOnline, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Writes four strings and then quantity as an int, and decodes a list wrapper.
       */
      public LineItemListFdParcelable addFixedPriceLineItems(String mId, String itemId, String note, String unitName, int quantity, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(itemId);
          _data.writeString(note);
          _data.writeString(unitName);
          _data.writeInt(quantity);
          mRemote.transact(Stub.TRANSACTION_addFixedPriceLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * amountOverride is written as an int here, which the Stub reads with readInt.
       */
      public LineItemListFdParcelable addPerUnitLineItems(String mId, String itemId, int amountOverride, String note, String unitName, int quantity, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(itemId);
          _data.writeInt(amountOverride);
          _data.writeString(note);
          _data.writeString(unitName);
          _data.writeInt(quantity);
          mRemote.transact(Stub.TRANSACTION_addPerUnitLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * amountOverride is written as a long here, so its request is four bytes longer than
       * addPerUnitLineItems for the same values.
       */
      public LineItemListFdParcelable addVariablePriceLineItems(String mId, String itemId, long amountOverride, String note, String unitName, int quantity, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItemListFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(itemId);
          _data.writeLong(amountOverride);
          _data.writeString(note);
          _data.writeString(unitName);
          _data.writeInt(quantity);
          mRemote.transact(Stub.TRANSACTION_addVariablePriceLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItemListFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends the id and the reason name or null, and reads back the order.
       */
      public OrderFdParcelable cleanUpPreAuthAfterTransaction(String mId, VoidReason voidReason, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        OrderFdParcelable _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(voidReason != null ? voidReason.name() : null);
          mRemote.transact(Stub.TRANSACTION_cleanUpPreAuthAfterTransaction, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? OrderFdParcelable.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      /**
       * Sends two strings and decodes a plain CreditRefund through its CREATOR.
       */
      public CreditRefund vaultedCreditRefund(String mId, String paymentId, ResultStatus result) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        CreditRefund _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(mId);
          _data.writeString(paymentId);
          mRemote.transact(Stub.TRANSACTION_vaultedCreditRefund, _data, _reply, 0);
          _reply.readException();
          // Marker 0 means the service returned null, in which case no CreditRefund is created.
          _result = ((0!=_reply.readInt()) ? CreditRefund.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            result.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
  }
}
