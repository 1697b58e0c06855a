/*
 * Defines the order service's remote calls and carries them across a binder connection in both
 * directions. A caller obtains an IOrderService from Stub.asInterface. In the service's own
 * process that is the implementation itself, so calls are plain Java calls. Anywhere else it is a
 * Proxy that writes a descriptor token and the arguments into a Parcel, sends a numbered
 * transaction and decodes the reply. On the receiving side Stub.onTransact checks the token, reads
 * the arguments back in the same order, hands the implementation a new ResultStatus and writes the
 * return value followed by that status. The Proxy never sends the caller's ResultStatus, only
 * fills it from the reply, so whatever it held before the call is not seen by the implementation.
 */
package com.calvotro.sdk.v3.order;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.TransactionInfo;

import java.util.List;
import java.util.Map;

/**
 * The v3 order service that engine/order/OrderService binds for the action
 * "com.calvotro.intent.action.ORDER_SERVICE_V3" (OrderBinderV3 implements it): order, line item,
 * discount, modification, payment, refund and credit calls. Each call fills in the ResultStatus it
 * is given, and the status travels back after the return value.
 */
public interface IOrderService extends IInterface {
  /**
   * The listener crosses as the strong binder returned by its asBinder(), or as a null binder when
   * the listener is null. The Stub turns that binder back into a listener with
   * IOnOrderUpdateListener.Stub.asInterface before calling the implementation. No order data and
   * no ResultStatus travel on these four listener calls, so the only failure a caller can see is a
   * thrown RemoteException or a rethrown server exception.
   */
  void addOnOrderUpdatedListener(IOnOrderUpdateListener listener) throws RemoteException;
  /**
   * Removal takes the same wire shape as registration, one binder and nothing else, under its own
   * code 2. The listener the implementation receives here is decoded from the binder on this call,
   * so matching it against one added earlier goes through the binder it wraps rather than through
   * object identity.
   */
  void removeOnOrderUpdatedListener(IOnOrderUpdateListener listener) throws RemoteException;
  /**
   * These two methods take IOnOrderUpdateListener2, a separate type with its own codes 3 and 4.
   * Java typing therefore keeps a listener of one type from being passed to the other pair's
   * methods.
   */
  void addOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException;
  void removeOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException;
  /**
   * The id crosses as a plain string and may be null. If the implementation returns null, the
   * reply carries a 0 flag and the caller gets null, but the status still follows in the reply and
   * is still filled. The status is therefore where a caller learns why no order came back.
   */
  Order getOrder(String id, ResultStatus status) throws RemoteException;
  /**
   * The ids go as a string list. The result comes back as a typed list, so a null list returned by
   * the implementation arrives as null rather than as an empty list, and an empty list arrives as
   * an empty list.
   */
  List<Order> getOrders(List<String> ids, ResultStatus status) throws RemoteException;
  /**
   * The Order argument is only written into the request; nothing is written back into it. Across
   * processes, changes the implementation makes to the object it receives never reach the caller's
   * Order, and only the returned Order reflects them.
   */
  Order createOrder(Order order, ResultStatus status) throws RemoteException;
  /**
   * Same wire shape as createOrder under code 8: a flagged Order in, a flagged Order out, then the
   * status. The two calls differ only in which implementation method the transaction number
   * selects.
   */
  Order updateOrder(Order order, ResultStatus status) throws RemoteException;
  /**
   * The boolean result crosses as an int, 1 for true and 0 for false, written ahead of the status.
   * A false result and a filled status arrive together, while a thrown server exception arrives
   * with neither.
   */
  boolean deleteOrder(String id, ResultStatus status) throws RemoteException;
  /**
   * purgeState is written as an int right after the id. The Stub reads exactly one flag for code
   * 10, so this call and deleteOrder cannot be mixed up on the wire even though both begin with a
   * string.
   */
  boolean deleteOrder2(String id, boolean purgeState, ResultStatus status) throws RemoteException;
  boolean deleteOrderOnline(String id, ResultStatus status) throws RemoteException;
  /**
   * asLocalUser travels as an int after the id, mirroring deleteOrder2's layout but under code 12.
   * A request built for one of these two codes would still parse under the other, with the flag's
   * meaning changed.
   */
  boolean deleteOrderOnline2(String id, boolean asLocalUser, ResultStatus status) throws RemoteException;
  /**
   * The three flags cross as ints in declaration order: overrideDeletePermission, asLocalUser,
   * purgeState. For example, deleteOrder3("A", true, false, true, s) sends the string then 1, 0,
   * 1. Because all three are booleans, swapping two arguments at a call site compiles and silently
   * changes meaning.
   */
  boolean deleteOrder3(String id, boolean overrideDeletePermission, boolean asLocalUser, boolean purgeState, ResultStatus status) throws RemoteException;
  /**
   * Both ids cross as strings in the order orderId, serviceChargeId; the updated Order comes back
   * under the usual presence flag.
   */
  Order addServiceCharge(String orderId, String serviceChargeId, ResultStatus status) throws RemoteException;
  Order deleteServiceCharge(String orderId, String serviceChargeId, ResultStatus status) throws RemoteException;
  /**
   * The four strings go in the order orderId, itemId, note, requestInfo. addPerUnitLineItem and
   * addVariablePriceLineItem put requestInfo before note instead, so code that moves between these
   * calls has to follow each signature's order.
   */
  LineItem addFixedPriceLineItem(String orderId, String itemId, String note, String requestInfo, ResultStatus status) throws RemoteException;
  /**
   * unitCount crosses as a 32-bit int between itemId and requestInfo. The Stub passes it through
   * unchanged, so a zero or negative count reaches the implementation as sent.
   */
  LineItem addPerUnitLineItem(String orderId, String itemId, int unitCount, String requestInfo, String note, ResultStatus status) throws RemoteException;
  /**
   * price crosses as a 64-bit long via writeLong and readLong. Its full range survives the trip,
   * unlike the int unitCount of addPerUnitLineItem.
   */
  LineItem addVariablePriceLineItem(String orderId, String itemId, long price, String requestInfo, String note, ResultStatus status) throws RemoteException;
  /**
   * The custom LineItem goes with a presence flag, so it may be null, and required follows it as
   * an int. The result is a separately decoded LineItem rather than the object passed in.
   */
  LineItem addCustomLineItem(String orderId, LineItem item, boolean required, ResultStatus status) throws RemoteException;
  /**
   * The line items cross as a typed list, each element written by its own writeToParcel. The
   * result is a new list decoded from the reply, so the caller's list and its elements are not
   * updated in place.
   */
  List<LineItem> updateLineItems(String orderId, List<LineItem> item, ResultStatus status) throws RemoteException;
  Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus status) throws RemoteException;
  /**
   * Returns the new line items as a typed list. createLineItemsFrom takes the same three arguments
   * but returns a map, and travels with generic value encoding instead.
   */
  List<LineItem> copyLineItems(String orderId, String sourceOrderId, List<String> lineItemIds, ResultStatus status) throws RemoteException;
  /**
   * The map result is written with Parcel.writeMap, so keys and list values are encoded
   * generically and each LineItem carries its class name. The Proxy therefore needs a class loader
   * to rebuild the values.
   */
  Map<String, List<LineItem>> createLineItemsFrom(String orderId, String sourceOrderId, List<String> lineItemIds, ResultStatus status) throws RemoteException;
  /**
   * Only the order id goes out; the boolean result crosses as an int. fire2 adds a validate flag
   * under its own code, 41.
   */
  boolean fire(String orderId, ResultStatus status) throws RemoteException;
  /**
   * Extends createLineItemsFrom with two flags, written as ints after the id list in the order
   * markAsPrinted, asLocalUser. The reply layout is the same map-then-status shape as code 23.
   */
  Map<String, List<LineItem>> createLineItemsFrom2(String orderId, String sourceOrderId, List<String> lineItemIds, boolean markAsPrinted, boolean asLocalUser, ResultStatus status) throws RemoteException;
  Order setLineItemNote(String orderId, String lineItemId, String note, ResultStatus status) throws RemoteException;
  /**
   * The Modifier is sent with a presence flag, so null is allowed on the wire. The implementation
   * decides what null means, and the full Order comes back rather than the single line item.
   */
  Order addLineItemModification(String orderId, String lineItemId, Modifier modifier, ResultStatus status) throws RemoteException;
  /**
   * quantity is written as an int after the Modifier. The Stub reads it only after it has consumed
   * the Modifier's flag and, when present, its fields; a Modifier whose writeToParcel and CREATOR
   * disagree would shift quantity.
   */
  Order addBatchLineItemModifications(String orderId, List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus status) throws RemoteException;
  /**
   * The modification ids cross as a string list after the line item id. A null list is sent as a
   * null list and reaches the implementation as null.
   */
  Order deleteLineItemModifications(String orderId, String lineItemId, List<String> modificationIds, ResultStatus status) throws RemoteException;
  /**
   * Five strings cross in order: orderId, updatedLineItemId, itemId, name, requestInfo. Since
   * every one is a String, the Stub can detect no swap; it assigns them purely by position.
   */
  LineItem exchangeItem(String orderId, String updatedLineItemId, String itemId, String name, String requestInfo, ResultStatus status) throws RemoteException;
  /**
   * addDiscount and addDiscount2 send the same arguments under codes 31 and 32. The first returns
   * the whole Order, the second only the resulting Discount.
   */
  Order addDiscount(String orderId, Discount discount, ResultStatus status) throws RemoteException;
  Discount addDiscount2(String orderId, Discount discount, ResultStatus status) throws RemoteException;
  Order deleteDiscounts(String orderId, List<String> discountIds, ResultStatus status) throws RemoteException;
  /**
   * Same pairing as addDiscount and addDiscount2, with the line item id inserted as a string
   * before the flagged Discount: code 34 returns the Order, code 35 returns the Discount.
   */
  Order addLineItemDiscount(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException;
  Discount addLineItemDiscount2(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException;
  /**
   * Two lists cross: line item ids as a string list, then discounts as a typed list. No pairing
   * between the two lists is encoded; their meaning together is up to the implementation.
   */
  Order addBatchLineItemDiscounts(String orderId, List<String> lineItemIds, List<Discount> discounts, ResultStatus status) throws RemoteException;
  Order deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus status) throws RemoteException;
  /**
   * tipAmount crosses as a long, and asLocalUser as an int after it. The employee id is a nullable
   * string like every other String argument here.
   */
  Order addTip(String orderId, String employeeId, long tipAmount, boolean asLocalUser, ResultStatus status) throws RemoteException;
  /**
   * addPayment and addPayment2 have identical signatures and identical wire layouts. Only the
   * transaction code, 39 or 40, decides which implementation method runs.
   */
  Order addPayment(String orderId, Payment payment, List<LineItem> affectedLineItems, ResultStatus status) throws RemoteException;
  Order addPayment2(String orderId, Payment payment, List<LineItem> affectedLineItems, ResultStatus status) throws RemoteException;
  /**
   * validate is written as an int after the order id under code 41, separate from fire's code 24,
   * which sends the id alone.
   */
  boolean fire2(String orderId, boolean validate, ResultStatus status) throws RemoteException;
  /**
   * PaymentRequest is sent with a presence flag, then offline as an int, then requestInfo as a
   * string. The result is the Payment decoded from the reply, or null when the Stub wrote a 0
   * flag.
   */
  Payment pay(String orderId, PaymentRequest paymentRequest, boolean offline, String requestInfo, ResultStatus status) throws RemoteException;
  Order voidPayment(String orderId, String paymentId, ResultStatus status) throws RemoteException;
  /**
   * reason crosses as its name() string, or as a null string when null, and the Stub rebuilds it
   * with VoidReason.valueOf. Both sides therefore depend on the same constant names.
   */
  Order voidPayment2(String orderId, String paymentId, String employeeId, VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException;
  /**
   * Adds flagged card details between employeeId and the reason name, so the request order is
   * orderId, paymentId, employeeId, card details, reason name, requestInfo.
   */
  Order voidPaymentWithCard(String orderId, String paymentId, String employeeId, PaymentRequestCardDetails cardDetails, VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException;
  /**
   * Sends two independent flagged parcelables, card details then TransactionInfo. Each has its own
   * presence int, so either may be null without affecting how the other is read.
   */
  Order voidPaymentCardPresent(String orderId, String paymentId, String employeeId, PaymentRequestCardDetails cardDetails, TransactionInfo info, VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException;
  /**
   * The result is a string list. A null list from the implementation arrives as null and an empty
   * one as empty.
   */
  List<String> getLineItemsToFire(String orderId, ResultStatus status) throws RemoteException;
  boolean refire(String orderId, ResultStatus status) throws RemoteException;
  Order removePayment(String orderId, String paymentId, ResultStatus status) throws RemoteException;
  /**
   * Returns the Credit decoded from the reply, not the argument object. A caller that needs
   * server-side values such as an assigned id takes them from the return value.
   */
  Credit addCredit(String orderId, Credit credit, ResultStatus status) throws RemoteException;
  Order deleteCredit(String orderId, String creditId, ResultStatus status) throws RemoteException;
  /**
   * addRefundOffline, addRefund and refund share one wire layout, an order id plus a flagged
   * Refund in and a flagged Refund out, under codes 52, 53 and 54.
   */
  Refund addRefundOffline(String orderId, Refund refund, ResultStatus status) throws RemoteException;
  Refund addRefund(String orderId, Refund refund, ResultStatus status) throws RemoteException;
  Refund refund(String orderId, Refund refund, ResultStatus status) throws RemoteException;
  Order deleteRefund(String orderId, String refundId, ResultStatus status) throws RemoteException;
  /**
   * Sends the flagged Payment and returns the Payment decoded from the reply. Like the other
   * calls, the argument object itself is not rewritten.
   */
  Payment updatePayment(String orderId, Payment payment, ResultStatus status) throws RemoteException;
  /**
   * The only call with no input besides the status. Its request parcel holds just the interface
   * token, and the reply is a typed list of Payment followed by the status.
   */
  List<Payment> getPendingPayments(ResultStatus status) throws RemoteException;
  CreditRefund addCreditRefund(String orderId, CreditRefund refund, ResultStatus status) throws RemoteException;
  Order deleteCreditRefund(String orderId, String refundId, ResultStatus status) throws RemoteException;
  /**
   * Both arguments are plain strings, orderId then id. The result is a CreditRefund under the
   * usual presence flag.
   */
  CreditRefund vaultedCreditRefund(String orderId, String id, ResultStatus status) throws RemoteException;

  /**
   * Server-side base class: onTransact reads each call by its code and dispatches it to the
   * implementation.
   */
  public static abstract class Stub extends Binder implements IOrderService
  {
    /**
     * Written first in every request by the Proxy and checked by enforceInterface in every case of
     * onTransact. attachInterface and queryLocalInterface also key on it, so changing it on one
     * side only makes every remote call fail the check and stops local lookup.
     */
    private static final String DESCRIPTOR = "com.calvotro.sdk.v3.order.IOrderService";

    /**
     * Transaction codes are part of the wire contract: keep them fixed, and give a new method the
     * next free number, 61 here.
     */
    static final int TRANSACTION_addOnOrderUpdatedListener = 1;
    static final int TRANSACTION_removeOnOrderUpdatedListener = 2;
    static final int TRANSACTION_addOnOrderUpdatedListener2 = 3;
    static final int TRANSACTION_removeOnOrderUpdatedListener2 = 4;
    static final int TRANSACTION_getOrder = 5;
    static final int TRANSACTION_getOrders = 6;
    static final int TRANSACTION_createOrder = 7;
    static final int TRANSACTION_updateOrder = 8;
    static final int TRANSACTION_deleteOrder = 9;
    /**
     * deleteOrder, deleteOrder2 and deleteOrder3 keep separate codes 9, 10 and 13. The Stub reads
     * none, one or three boolean ints after the id depending on which code arrives.
     */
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
    static final int TRANSACTION_updateLineItems = 20;
    static final int TRANSACTION_deleteLineItems = 21;
    static final int TRANSACTION_copyLineItems = 22;
    static final int TRANSACTION_createLineItemsFrom = 23;
    static final int TRANSACTION_fire = 24;
    /**
     * The numbers follow declaration order, which puts fire at 24 between the two
     * createLineItemsFrom variants. Because each value is a literal, reordering the interface's
     * method declarations does not move any code.
     */
    static final int TRANSACTION_createLineItemsFrom2 = 25;
    static final int TRANSACTION_setLineItemNote = 26;
    static final int TRANSACTION_addLineItemModification = 27;
    static final int TRANSACTION_addBatchLineItemModifications = 28;
    static final int TRANSACTION_deleteLineItemModifications = 29;
    static final int TRANSACTION_exchangeItem = 30;
    static final int TRANSACTION_addDiscount = 31;
    static final int TRANSACTION_addDiscount2 = 32;
    static final int TRANSACTION_deleteDiscounts = 33;
    static final int TRANSACTION_addLineItemDiscount = 34;
    static final int TRANSACTION_addLineItemDiscount2 = 35;
    static final int TRANSACTION_addBatchLineItemDiscounts = 36;
    static final int TRANSACTION_deleteLineItemDiscounts = 37;
    static final int TRANSACTION_addTip = 38;
    static final int TRANSACTION_addPayment = 39;
    static final int TRANSACTION_addPayment2 = 40;
    static final int TRANSACTION_fire2 = 41;
    static final int TRANSACTION_pay = 42;
    static final int TRANSACTION_voidPayment = 43;
    static final int TRANSACTION_voidPayment2 = 44;
    static final int TRANSACTION_voidPaymentWithCard = 45;
    static final int TRANSACTION_voidPaymentCardPresent = 46;
    static final int TRANSACTION_getLineItemsToFire = 47;
    static final int TRANSACTION_refire = 48;
    static final int TRANSACTION_removePayment = 49;
    static final int TRANSACTION_addCredit = 50;
    static final int TRANSACTION_deleteCredit = 51;
    static final int TRANSACTION_addRefundOffline = 52;
    static final int TRANSACTION_addRefund = 53;
    static final int TRANSACTION_refund = 54;
    static final int TRANSACTION_deleteRefund = 55;
    static final int TRANSACTION_updatePayment = 56;
    static final int TRANSACTION_getPendingPayments = 57;
    static final int TRANSACTION_addCreditRefund = 58;
    static final int TRANSACTION_deleteCreditRefund = 59;
    static final int TRANSACTION_vaultedCreditRefund = 60;

    /**
     * Registering the Stub under DESCRIPTOR lets queryLocalInterface find it again. asInterface
     * relies on that lookup to skip marshalling within the same process.
     */
    public Stub()
    {
      attachInterface(this, DESCRIPTOR);
    }

    /**
     * Returns null for a null binder, the Stub itself within its own process, and a Proxy that
     * marshals every call otherwise.
     */
    public static IOrderService asInterface(IBinder obj)
    {
      // A null binder yields null rather than a Proxy around nothing, so a caller holding a
      // missing binder gets null to check instead of a failure on the first call.
      if (obj == null) {
        return null;
      }
      // queryLocalInterface returns the registered object only when the binder lives in this
      // process. For a remote binder it yields null and control falls through to the Proxy.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // The instanceof check guards against a local object registered under the same descriptor
      // that does not implement this interface. Such an object is not cast; it is wrapped in a
      // Proxy like a remote binder.
      if ((iin != null) && ((iin instanceof IOrderService))) {
        return (IOrderService)iin;
      }
      // A new Proxy is made on every call, so two lookups of the same binder give two distinct
      // objects that share one remote binder. In the local branch, by contrast, the caller's own
      // ResultStatus and argument objects reach the implementation directly.
      return new IOrderService.Stub.Proxy(obj);
    }

    /**
     * Returning the Stub itself means Proxy.writeStrongBinder, or any other writer, hands out this
     * object as the binder that remote callers reach.
     */
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Each case reads arguments in exactly the order the matching Proxy method wrote them and
     * writes the reply in exactly the order the Proxy reads it. Every case returns true; only
     * codes without a case reach the superclass.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Answers the binder framework's descriptor query without checking a token. The reply is the
      // same string used by enforceInterface.
      case INTERFACE_TRANSACTION:
        reply.writeString(DESCRIPTOR);
        return true;
      case TRANSACTION_addOnOrderUpdatedListener:
      {
        // enforceInterface consumes the token the Proxy wrote first. A request carrying another
        // interface's token is rejected here, before any argument is read.
        data.enforceInterface(DESCRIPTOR);
        // The incoming binder is rebuilt into a listener object here; the implementation never
        // sees the raw IBinder.
        IOnOrderUpdateListener _arg0 = IOnOrderUpdateListener.Stub.asInterface(data.readStrongBinder());
        this.addOnOrderUpdatedListener(_arg0);
        // writeNoException runs only after the implementation returns. If the implementation
        // throws, this line and everything after it are skipped, so no result or status is written
        // by this case.
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_removeOnOrderUpdatedListener:
      {
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener _arg0 = IOnOrderUpdateListener.Stub.asInterface(data.readStrongBinder());
        this.removeOnOrderUpdatedListener(_arg0);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_addOnOrderUpdatedListener2:
      {
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener2 _arg0 = IOnOrderUpdateListener2.Stub.asInterface(data.readStrongBinder());
        this.addOnOrderUpdatedListener2(_arg0);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_removeOnOrderUpdatedListener2:
      {
        data.enforceInterface(DESCRIPTOR);
        IOnOrderUpdateListener2 _arg0 = IOnOrderUpdateListener2.Stub.asInterface(data.readStrongBinder());
        this.removeOnOrderUpdatedListener2(_arg0);
        reply.writeNoException();
        return true;
      }
      case TRANSACTION_getOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // A new ResultStatus is made for every call, and nothing is read into it from the request,
        // so the implementation always starts from a freshly constructed status rather than from
        // the caller's.
        ResultStatus _arg1 = new ResultStatus();
        Order _result = this.getOrder(_arg0, _arg1);
        reply.writeNoException();
        // A result is preceded by a presence int. For a found order the reply reads: header, 1,
        // the Order's fields, 1, status fields. For a null result it reads: header, 0, 1, status
        // fields.
        if ((_result!=null)) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
          reply.writeInt(0);
        }
        // The status flag is always 1 because the status object here is never null. The Proxy
        // still checks the flag before reading.
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_getOrders:
      {
        data.enforceInterface(DESCRIPTOR);
        // The ids come back as a new ArrayList, or as null when the Proxy sent a null list.
        List<String> _arg0 = data.createStringArrayList();
        ResultStatus _arg1 = new ResultStatus();
        List<Order> _result = this.getOrders(_arg0, _arg1);
        reply.writeNoException();
        // A typed list needs no separate presence flag: its own length field marks null. So the
        // status follows directly after the list.
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_createOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        // A leading 0 means the caller passed null, and the implementation then receives null. A 1
        // means Order.CREATOR reads the fields that follow.
        Order _arg0 = ((0!=data.readInt()) ? Order.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg1 = new ResultStatus();
        Order _result = this.createOrder(_arg0, _arg1);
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
      case TRANSACTION_updateOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        Order _arg0 = ((0!=data.readInt()) ? Order.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg1 = new ResultStatus();
        Order _result = this.updateOrder(_arg0, _arg1);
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
      case TRANSACTION_deleteOrder:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        boolean _result = this.deleteOrder(_arg0, _arg1);
        reply.writeNoException();
        // The boolean is widened to an int because Parcel is written here in ints; the Proxy turns
        // any nonzero value back into true.
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_deleteOrder2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // The purgeState flag is the int right after the id. Any nonzero value counts as true.
        boolean _arg1 = (0!=data.readInt());
        ResultStatus _arg2 = new ResultStatus();
        boolean _result = this.deleteOrder2(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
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
      case TRANSACTION_deleteOrder3:
      {
        data.enforceInterface(DESCRIPTOR);
        // The string and the three flags are read in the same order the Proxy writes them. In the
        // deleteOrder3("A", true, false, true, s) example, the 1, 0, 1 land in
        // overrideDeletePermission, asLocalUser and purgeState respectively.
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
      case TRANSACTION_addServiceCharge:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.addServiceCharge(_arg0, _arg1, _arg2);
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
      case TRANSACTION_deleteServiceCharge:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.deleteServiceCharge(_arg0, _arg1, _arg2);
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
      case TRANSACTION_addFixedPriceLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        ResultStatus _arg4 = new ResultStatus();
        LineItem _result = this.addFixedPriceLineItem(_arg0, _arg1, _arg2, _arg3, _arg4);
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
      case TRANSACTION_addPerUnitLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // unitCount is read between itemId and requestInfo, matching the Proxy's writeInt in that
        // position. Reading it elsewhere would misalign every field after it.
        int _arg2 = data.readInt();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        LineItem _result = this.addPerUnitLineItem(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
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
      case TRANSACTION_addVariablePriceLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // readLong consumes eight bytes where readInt would take four, so the price must be read
        // as a long to keep the two strings after it aligned.
        long _arg2 = data.readLong();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        LineItem _result = this.addVariablePriceLineItem(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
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
      case TRANSACTION_addCustomLineItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // The LineItem's presence flag and fields come before the required flag. A LineItem whose
        // CREATOR reads a different number of fields than writeToParcel wrote would corrupt the
        // required value read next.
        LineItem _arg1 = ((0!=data.readInt()) ? LineItem.CREATOR.createFromParcel(data) : null);
        boolean _arg2 = (0!=data.readInt());
        ResultStatus _arg3 = new ResultStatus();
        LineItem _result = this.addCustomLineItem(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_updateLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // Each element is rebuilt by LineItem.CREATOR. A null list from the Proxy becomes null
        // here.
        List<LineItem> _arg1 = data.createTypedArrayList(LineItem.CREATOR);
        ResultStatus _arg2 = new ResultStatus();
        List<LineItem> _result = this.updateLineItems(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg2.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_deleteLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.deleteLineItems(_arg0, _arg1, _arg2);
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
      case TRANSACTION_copyLineItems:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        List<LineItem> _result = this.copyLineItems(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_createLineItemsFrom:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        Map<String, List<LineItem>> _result = this.createLineItemsFrom(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        // writeMap encodes each key and value with its type tag, and LineItem values with their
        // class name. A null map is written so that the Proxy's readHashMap gives null.
        reply.writeMap(_result);
        reply.writeInt(1);
        _arg3.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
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
      case TRANSACTION_createLineItemsFrom2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        boolean _arg3 = (0!=data.readInt());
        boolean _arg4 = (0!=data.readInt());
        ResultStatus _arg5 = new ResultStatus();
        // The map result and the two flags follow the same layout as code 23, with markAsPrinted
        // read before asLocalUser.
        Map<String, List<LineItem>> _result = this.createLineItemsFrom2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
        reply.writeNoException();
        reply.writeMap(_result);
        reply.writeInt(1);
        _arg5.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_setLineItemNote:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.setLineItemNote(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_addLineItemModification:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // A null Modifier arrives as null. The implementation receives whatever the flag says,
        // with no default substituted.
        Modifier _arg2 = ((0!=data.readInt()) ? Modifier.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.addLineItemModification(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_addBatchLineItemModifications:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        Modifier _arg2 = ((0!=data.readInt()) ? Modifier.CREATOR.createFromParcel(data) : null);
        // quantity is read only after the Modifier has been fully consumed, so the int read here
        // is the one the Proxy wrote after the Modifier.
        int _arg3 = data.readInt();
        ResultStatus _arg4 = new ResultStatus();
        Order _result = this.addBatchLineItemModifications(_arg0, _arg1, _arg2, _arg3, _arg4);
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
      case TRANSACTION_deleteLineItemModifications:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.deleteLineItemModifications(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_exchangeItem:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        // All five strings are read in position; a caller that swapped itemId and name would be
        // served without any error here.
        LineItem _result = this.exchangeItem(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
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
      case TRANSACTION_addDiscount:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Discount _arg1 = ((0!=data.readInt()) ? Discount.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.addDiscount(_arg0, _arg1, _arg2);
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
      case TRANSACTION_addDiscount2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Discount _arg1 = ((0!=data.readInt()) ? Discount.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        // Same inputs as code 31, but the reply's first payload is a Discount written with a
        // presence flag rather than an Order.
        Discount _result = this.addDiscount2(_arg0, _arg1, _arg2);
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
      case TRANSACTION_deleteDiscounts:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.deleteDiscounts(_arg0, _arg1, _arg2);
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
      case TRANSACTION_addLineItemDiscount:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        Discount _arg2 = ((0!=data.readInt()) ? Discount.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.addLineItemDiscount(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_addLineItemDiscount2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        Discount _arg2 = ((0!=data.readInt()) ? Discount.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg3 = new ResultStatus();
        Discount _result = this.addLineItemDiscount2(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_addBatchLineItemDiscounts:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        List<String> _arg1 = data.createStringArrayList();
        // The discount list is rebuilt element by element with Discount.CREATOR after the id list.
        // Either list may be null.
        List<Discount> _arg2 = data.createTypedArrayList(Discount.CREATOR);
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.addBatchLineItemDiscounts(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_deleteLineItemDiscounts:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        List<String> _arg2 = data.createStringArrayList();
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.deleteLineItemDiscounts(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_addTip:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // The tip amount is read as a long before the asLocalUser flag, matching the Proxy's
        // writeLong then writeInt.
        long _arg2 = data.readLong();
        boolean _arg3 = (0!=data.readInt());
        ResultStatus _arg4 = new ResultStatus();
        Order _result = this.addTip(_arg0, _arg1, _arg2, _arg3, _arg4);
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
      case TRANSACTION_addPayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Payment _arg1 = ((0!=data.readInt()) ? Payment.CREATOR.createFromParcel(data) : null);
        // The affected line items follow the flagged Payment as a typed list. A null list from the
        // caller reaches the implementation as null.
        List<LineItem> _arg2 = data.createTypedArrayList(LineItem.CREATOR);
        ResultStatus _arg3 = new ResultStatus();
        Order _result = this.addPayment(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_addPayment2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Payment _arg1 = ((0!=data.readInt()) ? Payment.CREATOR.createFromParcel(data) : null);
        List<LineItem> _arg2 = data.createTypedArrayList(LineItem.CREATOR);
        ResultStatus _arg3 = new ResultStatus();
        // Identical decoding to code 39; only the implementation method differs.
        Order _result = this.addPayment2(_arg0, _arg1, _arg2, _arg3);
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
      case TRANSACTION_pay:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        PaymentRequest _arg1 = ((0!=data.readInt()) ? PaymentRequest.CREATOR.createFromParcel(data) : null);
        // The offline flag is read after the PaymentRequest and before requestInfo, the order the
        // Proxy writes them in.
        boolean _arg2 = (0!=data.readInt());
        String _arg3 = data.readString();
        ResultStatus _arg4 = new ResultStatus();
        Payment _result = this.pay(_arg0, _arg1, _arg2, _arg3, _arg4);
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
      case TRANSACTION_voidPayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.voidPayment(_arg0, _arg1, _arg2);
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
      case TRANSACTION_voidPayment2:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3Name = data.readString();
        // A null name stays null. A non-null name is turned back into a constant with valueOf
        // before the implementation runs, so it must match a constant the server's VoidReason
        // defines.
        VoidReason _arg3 = _arg3Name != null ? VoidReason.valueOf(_arg3Name) : null;
        String _arg4 = data.readString();
        ResultStatus _arg5 = new ResultStatus();
        Order _result = this.voidPayment2(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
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
      case TRANSACTION_voidPaymentWithCard:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        // Card details are decoded before the reason name, so the reason string is read only after
        // the card details' flag and fields are consumed.
        PaymentRequestCardDetails _arg3 = ((0!=data.readInt()) ? PaymentRequestCardDetails.CREATOR.createFromParcel(data) : null);
        String _arg4Name = data.readString();
        VoidReason _arg4 = _arg4Name != null ? VoidReason.valueOf(_arg4Name) : null;
        String _arg5 = data.readString();
        ResultStatus _arg6 = new ResultStatus();
        Order _result = this.voidPaymentWithCard(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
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
      case TRANSACTION_voidPaymentCardPresent:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        PaymentRequestCardDetails _arg3 = ((0!=data.readInt()) ? PaymentRequestCardDetails.CREATOR.createFromParcel(data) : null);
        // Two flagged parcelables are read back to back, each with its own 0 or 1. For a call with
        // card details but no TransactionInfo, the request carries 1, the card fields, then 0,
        // then the reason name.
        TransactionInfo _arg4 = ((0!=data.readInt()) ? TransactionInfo.CREATOR.createFromParcel(data) : null);
        String _arg5Name = data.readString();
        VoidReason _arg5 = _arg5Name != null ? VoidReason.valueOf(_arg5Name) : null;
        String _arg6 = data.readString();
        ResultStatus _arg7 = new ResultStatus();
        Order _result = this.voidPaymentCardPresent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7);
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
      case TRANSACTION_getLineItemsToFire:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        List<String> _result = this.getLineItemsToFire(_arg0, _arg1);
        reply.writeNoException();
        // A string list carries its own length, with a negative length for null, so no presence
        // flag precedes it.
        reply.writeStringList(_result);
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_refire:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        ResultStatus _arg1 = new ResultStatus();
        // Same shape as fire: one id in, one int-encoded boolean out, then the status.
        boolean _result = this.refire(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(((_result)?(1):(0)));
        reply.writeInt(1);
        _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_removePayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.removePayment(_arg0, _arg1, _arg2);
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
      case TRANSACTION_addCredit:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        // The Credit returned by the implementation is written back, not the argument, so
        // server-side changes reach the caller only through the return value.
        Credit _arg1 = ((0!=data.readInt()) ? Credit.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        Credit _result = this.addCredit(_arg0, _arg1, _arg2);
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
      case TRANSACTION_deleteCredit:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.deleteCredit(_arg0, _arg1, _arg2);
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
      case TRANSACTION_addRefundOffline:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Refund _arg1 = ((0!=data.readInt()) ? Refund.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        // Codes 52, 53 and 54 decode identically. The transaction number alone decides which
        // implementation method runs.
        Refund _result = this.addRefundOffline(_arg0, _arg1, _arg2);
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
      case TRANSACTION_addRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Refund _arg1 = ((0!=data.readInt()) ? Refund.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        Refund _result = this.addRefund(_arg0, _arg1, _arg2);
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
      case TRANSACTION_refund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Refund _arg1 = ((0!=data.readInt()) ? Refund.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        Refund _result = this.refund(_arg0, _arg1, _arg2);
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
      case TRANSACTION_deleteRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.deleteRefund(_arg0, _arg1, _arg2);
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
      case TRANSACTION_updatePayment:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        Payment _arg1 = ((0!=data.readInt()) ? Payment.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        // The implementation's returned Payment, not the one it received, is what the caller gets
        // back.
        Payment _result = this.updatePayment(_arg0, _arg1, _arg2);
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
      case TRANSACTION_getPendingPayments:
      {
        data.enforceInterface(DESCRIPTOR);
        // With no other arguments, the status is the first and only argument, which is why it is
        // named _arg0 here.
        ResultStatus _arg0 = new ResultStatus();
        List<Payment> _result = this.getPendingPayments(_arg0);
        reply.writeNoException();
        reply.writeTypedList(_result);
        reply.writeInt(1);
        _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        return true;
      }
      case TRANSACTION_addCreditRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        CreditRefund _arg1 = ((0!=data.readInt()) ? CreditRefund.CREATOR.createFromParcel(data) : null);
        ResultStatus _arg2 = new ResultStatus();
        // Same flagged-in, flagged-out pattern with CreditRefund on both sides.
        CreditRefund _result = this.addCreditRefund(_arg0, _arg1, _arg2);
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
      case TRANSACTION_deleteCreditRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        Order _result = this.deleteCreditRefund(_arg0, _arg1, _arg2);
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
      case TRANSACTION_vaultedCreditRefund:
      {
        data.enforceInterface(DESCRIPTOR);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        ResultStatus _arg2 = new ResultStatus();
        // The two strings are read as orderId then id, and the CreditRefund result comes back
        // under a presence flag before the status.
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
      // Any code without a case here falls through to Binder's own handling instead of being
      // served by this interface.
      return super.onTransact(code, data, reply, flags);
    }

    /**
     * Client-side implementation used when the service lives in another process. Every method
     * turns its arguments into a request Parcel, runs one synchronous transaction and decodes the
     * reply in the order the Stub wrote it.
     */
    private static class Proxy implements IOrderService
    {
      /**
       * The only state a Proxy holds. Every call goes through this binder, and the Proxy adds no
       * caching or ordering of its own between calls.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        mRemote = remote;
      }

      /**
       * Returns the remote binder, not the Proxy, so passing this service onward sends the
       * original service binder.
       */
      public IBinder asBinder()
      {
        return mRemote;
      }

      /**
       * Reports the same descriptor the Stub checks. It is not part of IOrderService and no caller
       * in this class uses it.
       */
      public String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }

      public void addOnOrderUpdatedListener(IOnOrderUpdateListener listener) throws RemoteException
      {
        // Both parcels come from the shared pool and are released in the finally block, so they
        // are returned even when transact or readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          // The token must be the first thing written, because the Stub's enforceInterface reads
          // it before any argument.
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null listener is sent as a null binder instead of failing on listener.asBinder().
          _data.writeStrongBinder(((listener!=null))?(listener.asBinder()):(null));
          // Flags 0 make this a two-way call: transact blocks until the Stub has run and filled
          // the reply.
          mRemote.transact(Stub.TRANSACTION_addOnOrderUpdatedListener, _data, _reply, 0);
          // readException rethrows an exception reported by the server. On that path nothing after
          // it runs, so neither a result nor a status is read.
          _reply.readException();
        } finally {
          // The reply is recycled before the request, in every method. Neither parcel is touched
          // after recycle, which is why results are decoded inside the try.
          _reply.recycle();
          _data.recycle();
        }
      }

      public void removeOnOrderUpdatedListener(IOnOrderUpdateListener listener) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(((listener!=null))?(listener.asBinder()):(null));
          mRemote.transact(Stub.TRANSACTION_removeOnOrderUpdatedListener, _data, _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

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

      public Order getOrder(String id, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        // Declared outside the try so it can be returned after finally has recycled the parcels.
        // Every path that reaches the return has assigned it inside the try.
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_getOrder, _data, _reply, 0);
          _reply.readException();
          // Mirrors the Stub's presence flag: 0 gives null without touching Order.CREATOR, and a
          // nonzero value decodes the Order that follows.
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          // The Stub always writes 1 here, so status is always read on a successful call. The flag
          // is still checked because the reply format allows 0.
          if ((0!=_reply.readInt())) {
            // status must be non-null, since readFromParcel is called on it whenever the flag is
            // nonzero. The object itself is refilled; no new ResultStatus is returned.
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public List<Order> getOrders(List<String> ids, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<Order> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStringList(ids);
          mRemote.transact(Stub.TRANSACTION_getOrders, _data, _reply, 0);
          _reply.readException();
          // Returns a new list of decoded Orders, or null when the Stub wrote a null list.
          _result = _reply.createTypedArrayList(Order.CREATOR);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order createOrder(Order order, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null Order becomes a single 0, and a non-null one becomes 1 followed by its fields.
          // The Stub's ternary reads exactly this shape.
          if ((order!=null)) {
            _data.writeInt(1);
            // Flag 0, not PARCELABLE_WRITE_RETURN_VALUE, marks this as an argument write; the Stub
            // uses the return-value flag when writing results.
            order.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_createOrder, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order updateOrder(Order order, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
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
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public boolean deleteOrder(String id, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_deleteOrder, _data, _reply, 0);
          _reply.readException();
          // Any nonzero int becomes true, matching the Stub's 1-or-0 encoding.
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

      public boolean deleteOrder2(String id, boolean purgeState, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          // The flag follows the id. Writing it before the id would make the Stub read an int
          // where it expects a string.
          _data.writeInt(((purgeState)?(1):(0)));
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

      public boolean deleteOrderOnline(String id, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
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

      public boolean deleteOrderOnline2(String id, boolean asLocalUser, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          _data.writeInt(((asLocalUser)?(1):(0)));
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

      public boolean deleteOrder3(String id, boolean overrideDeletePermission, boolean asLocalUser, boolean purgeState, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(id);
          // Written in declaration order to match the three reads in the Stub's deleteOrder3 case.
          // true, false, true becomes 1, 0, 1.
          _data.writeInt(((overrideDeletePermission)?(1):(0)));
          _data.writeInt(((asLocalUser)?(1):(0)));
          _data.writeInt(((purgeState)?(1):(0)));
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

      public Order addServiceCharge(String orderId, String serviceChargeId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(serviceChargeId);
          mRemote.transact(Stub.TRANSACTION_addServiceCharge, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteServiceCharge(String orderId, String serviceChargeId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(serviceChargeId);
          mRemote.transact(Stub.TRANSACTION_deleteServiceCharge, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public LineItem addFixedPriceLineItem(String orderId, String itemId, String note, String requestInfo, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItem _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(itemId);
          _data.writeString(note);
          _data.writeString(requestInfo);
          mRemote.transact(Stub.TRANSACTION_addFixedPriceLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItem.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public LineItem addPerUnitLineItem(String orderId, String itemId, int unitCount, String requestInfo, String note, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItem _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(itemId);
          // unitCount goes between itemId and requestInfo to match the Stub's read order.
          _data.writeInt(unitCount);
          // requestInfo goes before note here, the reverse of addFixedPriceLineItem. The Stub
          // reads them in this same order, so each call stays consistent with its own case.
          _data.writeString(requestInfo);
          _data.writeString(note);
          mRemote.transact(Stub.TRANSACTION_addPerUnitLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItem.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public LineItem addVariablePriceLineItem(String orderId, String itemId, long price, String requestInfo, String note, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItem _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(itemId);
          // writeLong is required because the Stub reads a long; an int here would misalign
          // requestInfo and note.
          _data.writeLong(price);
          _data.writeString(requestInfo);
          _data.writeString(note);
          mRemote.transact(Stub.TRANSACTION_addVariablePriceLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItem.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public LineItem addCustomLineItem(String orderId, LineItem item, boolean required, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItem _result;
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
          // The required flag follows the LineItem's flag and fields, as the Stub expects.
          _data.writeInt(((required)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_addCustomLineItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItem.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public List<LineItem> updateLineItems(String orderId, List<LineItem> item, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<LineItem> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          // A null list is written as a null list; the Stub then passes null to the
          // implementation.
          _data.writeTypedList(item);
          mRemote.transact(Stub.TRANSACTION_updateLineItems, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createTypedArrayList(LineItem.CREATOR);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_deleteLineItems, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public List<LineItem> copyLineItems(String orderId, String sourceOrderId, List<String> lineItemIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<LineItem> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(sourceOrderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_copyLineItems, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createTypedArrayList(LineItem.CREATOR);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Map<String, List<LineItem>> createLineItemsFrom(String orderId, String sourceOrderId, List<String> lineItemIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Map<String, List<LineItem>> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(sourceOrderId);
          _data.writeStringList(lineItemIds);
          mRemote.transact(Stub.TRANSACTION_createLineItemsFrom, _data, _reply, 0);
          _reply.readException();
          // readHashMap uses the loader of the Proxy class to resolve the LineItem class names
          // that writeMap recorded. The raw HashMap is assigned unchecked to the declared type, so
          // element types are not verified at this point.
          _result = _reply.readHashMap(getClass().getClassLoader());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public boolean fire(String orderId, ResultStatus status) throws RemoteException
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
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Map<String, List<LineItem>> createLineItemsFrom2(String orderId, String sourceOrderId, List<String> lineItemIds, boolean markAsPrinted, boolean asLocalUser, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Map<String, List<LineItem>> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(sourceOrderId);
          _data.writeStringList(lineItemIds);
          // markAsPrinted then asLocalUser, the same order the Stub reads in its code 25 case.
          _data.writeInt(((markAsPrinted)?(1):(0)));
          _data.writeInt(((asLocalUser)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_createLineItemsFrom2, _data, _reply, 0);
          _reply.readException();
          _result = _reply.readHashMap(getClass().getClassLoader());
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order setLineItemNote(String orderId, String lineItemId, String note, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          _data.writeString(note);
          mRemote.transact(Stub.TRANSACTION_setLineItemNote, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addLineItemModification(String orderId, String lineItemId, Modifier modifier, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          if ((modifier!=null)) {
            _data.writeInt(1);
            // The Modifier is written with argument flags after its presence marker, and the Stub
            // reads it back with Modifier.CREATOR.
            modifier.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addLineItemModification, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addBatchLineItemModifications(String orderId, List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          if ((modifier!=null)) {
            _data.writeInt(1);
            modifier.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // quantity is written after the Modifier so that it lands where the Stub reads it, after
          // the Modifier's fields.
          _data.writeInt(quantity);
          mRemote.transact(Stub.TRANSACTION_addBatchLineItemModifications, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteLineItemModifications(String orderId, String lineItemId, List<String> modificationIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          _data.writeStringList(modificationIds);
          mRemote.transact(Stub.TRANSACTION_deleteLineItemModifications, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public LineItem exchangeItem(String orderId, String updatedLineItemId, String itemId, String name, String requestInfo, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        LineItem _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The five strings are written in signature order; the Stub assigns them by position
          // alone.
          _data.writeString(orderId);
          _data.writeString(updatedLineItemId);
          _data.writeString(itemId);
          _data.writeString(name);
          _data.writeString(requestInfo);
          mRemote.transact(Stub.TRANSACTION_exchangeItem, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? LineItem.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addDiscount(String orderId, Discount discount, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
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
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Discount addDiscount2(String orderId, Discount discount, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Discount _result;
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
          // Decodes a Discount, not an Order, because code 32 writes the implementation's Discount
          // result.
          _result = ((0!=_reply.readInt()) ? Discount.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteDiscounts(String orderId, List<String> discountIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(discountIds);
          mRemote.transact(Stub.TRANSACTION_deleteDiscounts, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addLineItemDiscount(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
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
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Discount addLineItemDiscount2(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Discount _result;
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
          _result = ((0!=_reply.readInt()) ? Discount.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addBatchLineItemDiscounts(String orderId, List<String> lineItemIds, List<Discount> discounts, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeStringList(lineItemIds);
          // The discount list follows the id list; both carry their own lengths, so either may be
          // null or empty.
          _data.writeTypedList(discounts);
          mRemote.transact(Stub.TRANSACTION_addBatchLineItemDiscounts, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(lineItemId);
          _data.writeStringList(discountIds);
          mRemote.transact(Stub.TRANSACTION_deleteLineItemDiscounts, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addTip(String orderId, String employeeId, long tipAmount, boolean asLocalUser, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(employeeId);
          // The tip is written as a long ahead of the flag, matching the Stub's readLong then
          // readInt.
          _data.writeLong(tipAmount);
          _data.writeInt(((asLocalUser)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_addTip, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addPayment(String orderId, Payment payment, List<LineItem> affectedLineItems, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // The affected line items follow the flagged Payment so that the Stub's
          // createTypedArrayList starts at the right position.
          _data.writeTypedList(affectedLineItems);
          mRemote.transact(Stub.TRANSACTION_addPayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order addPayment2(String orderId, Payment payment, List<LineItem> affectedLineItems, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeTypedList(affectedLineItems);
          // Only the transaction code differs from addPayment; the request and reply layouts are
          // the same.
          mRemote.transact(Stub.TRANSACTION_addPayment2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public boolean fire2(String orderId, boolean validate, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          // validate goes as an int after the id, the one extra field code 41 reads compared with
          // code 24.
          _data.writeInt(((validate)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_fire2, _data, _reply, 0);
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

      public Payment pay(String orderId, PaymentRequest paymentRequest, boolean offline, String requestInfo, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Payment _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((paymentRequest!=null)) {
            _data.writeInt(1);
            paymentRequest.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // offline then requestInfo, after the flagged PaymentRequest, in the order the Stub's
          // pay case reads them.
          _data.writeInt(((offline)?(1):(0)));
          _data.writeString(requestInfo);
          mRemote.transact(Stub.TRANSACTION_pay, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Payment.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order voidPayment(String orderId, String paymentId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          mRemote.transact(Stub.TRANSACTION_voidPayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order voidPayment2(String orderId, String paymentId, String employeeId, VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          _data.writeString(employeeId);
          // The reason is sent by name, with null preserved, and the Stub rebuilds it with
          // VoidReason.valueOf.
          _data.writeString(reason != null ? reason.name() : null);
          _data.writeString(requestInfo);
          mRemote.transact(Stub.TRANSACTION_voidPayment2, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order voidPaymentWithCard(String orderId, String paymentId, String employeeId, PaymentRequestCardDetails cardDetails, VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          _data.writeString(employeeId);
          // The card details are flagged so null is allowed, and they precede the reason name as
          // in the Stub.
          if ((cardDetails!=null)) {
            _data.writeInt(1);
            cardDetails.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeString(reason != null ? reason.name() : null);
          _data.writeString(requestInfo);
          mRemote.transact(Stub.TRANSACTION_voidPaymentWithCard, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order voidPaymentCardPresent(String orderId, String paymentId, String employeeId, PaymentRequestCardDetails cardDetails, TransactionInfo info, VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          _data.writeString(employeeId);
          if ((cardDetails!=null)) {
            _data.writeInt(1);
            cardDetails.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          // TransactionInfo gets its own flag right after the card details, so each of the two may
          // be null on its own.
          if ((info!=null)) {
            _data.writeInt(1);
            info.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeString(reason != null ? reason.name() : null);
          _data.writeString(requestInfo);
          mRemote.transact(Stub.TRANSACTION_voidPaymentCardPresent, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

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
          // A null list written by the Stub comes back as null here, not as an empty list.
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

      public boolean refire(String orderId, ResultStatus status) throws RemoteException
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
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order removePayment(String orderId, String paymentId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(paymentId);
          mRemote.transact(Stub.TRANSACTION_removePayment, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Credit addCredit(String orderId, Credit credit, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Credit _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((credit!=null)) {
            _data.writeInt(1);
            credit.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addCredit, _data, _reply, 0);
          _reply.readException();
          // The Credit returned is the one decoded from the reply, separate from the credit
          // argument passed in.
          _result = ((0!=_reply.readInt()) ? Credit.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteCredit(String orderId, String creditId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(creditId);
          mRemote.transact(Stub.TRANSACTION_deleteCredit, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Refund addRefundOffline(String orderId, Refund refund, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Refund _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addRefundOffline, _data, _reply, 0);
          _reply.readException();
          // The same Refund decoding is used by codes 52, 53 and 54; only the transaction number
          // sent above differs between them.
          _result = ((0!=_reply.readInt()) ? Refund.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Refund addRefund(String orderId, Refund refund, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Refund _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Refund.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Refund refund(String orderId, Refund refund, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Refund _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_refund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Refund.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteRefund(String orderId, String refundId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(refundId);
          mRemote.transact(Stub.TRANSACTION_deleteRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Payment updatePayment(String orderId, Payment payment, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Payment _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((payment!=null)) {
            _data.writeInt(1);
            payment.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_updatePayment, _data, _reply, 0);
          _reply.readException();
          // The returned Payment is decoded from the reply; the payment argument itself is not
          // updated.
          _result = ((0!=_reply.readInt()) ? Payment.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public List<Payment> getPendingPayments(ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        List<Payment> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // No arguments follow the token; the transaction code alone selects getPendingPayments
          // on the Stub.
          mRemote.transact(Stub.TRANSACTION_getPendingPayments, _data, _reply, 0);
          _reply.readException();
          _result = _reply.createTypedArrayList(Payment.CREATOR);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public CreditRefund addCreditRefund(String orderId, CreditRefund refund, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        CreditRefund _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          if ((refund!=null)) {
            _data.writeInt(1);
            refund.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          mRemote.transact(Stub.TRANSACTION_addCreditRefund, _data, _reply, 0);
          _reply.readException();
          // Returns the CreditRefund decoded from the reply, or null when the Stub wrote a 0 flag.
          _result = ((0!=_reply.readInt()) ? CreditRefund.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public Order deleteCreditRefund(String orderId, String refundId, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        Order _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(refundId);
          mRemote.transact(Stub.TRANSACTION_deleteCreditRefund, _data, _reply, 0);
          _reply.readException();
          _result = ((0!=_reply.readInt()) ? Order.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
          }
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }

      public CreditRefund vaultedCreditRefund(String orderId, String id, ResultStatus status) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        CreditRefund _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(orderId);
          _data.writeString(id);
          mRemote.transact(Stub.TRANSACTION_vaultedCreditRefund, _data, _reply, 0);
          _reply.readException();
          // Like every other call, the status is read only after the result, so a result that
          // fails to decode leaves status unread.
          _result = ((0!=_reply.readInt()) ? CreditRefund.CREATOR.createFromParcel(_reply) : null);
          if ((0!=_reply.readInt())) {
            status.readFromParcel(_reply);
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
