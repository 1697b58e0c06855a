/*
 * Exposes the version 3.1 order service as a binder stub and turns each remote call into a call on
 * one OrderBinderImpl, obtained at construction for the given context and account. Incoming
 * parcelable wrappers are unwrapped with getValue() before the call. Domain results are wrapped
 * again in the matching FdParcelable type on the way out, while boolean, String list and
 * CreditRefund results are returned as they come. Every ResultStatus argument is passed through
 * unchanged, so filling it in is left to the implementation. Listener registration and the notify
 * methods reach that same implementation reference, the only state this class keeps.
 */
package com.calvotro.engine.order.v3;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;

import com.calvotro.engine.order.IOrderBinder;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.inventory.ModifierFdParcelable;
import com.calvotro.sdk.v3.order.ClientEventType;
import com.calvotro.sdk.v3.order.DiscountFdParcelable;
import com.calvotro.sdk.v3.order.DiscountListFdParcelable;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener2;
import com.calvotro.sdk.v3.order.IOrderServiceV3_1;
import com.calvotro.sdk.v3.order.LineItemFdParcelable;
import com.calvotro.sdk.v3.order.LineItemListFdParcelable;
import com.calvotro.sdk.v3.order.LineItemMapFdParcelable;
import com.calvotro.sdk.v3.order.OrderFdParcelable;
import com.calvotro.sdk.v3.order.OrderListFdParcelable;
import com.calvotro.sdk.v3.order.VoidReason;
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
 * Extending the generated Stub means calls from another process arrive here on binder threads, so
 * any blocking inside the implementation holds up the calling client for that long.
 */
public class OrderBinderV3_1 extends IOrderServiceV3_1.Stub implements IOrderBinder{
	
	/**
	 * Set once in the constructor and never reassigned; every method below forwards to it, so
	 * swapping this reference changes the behaviour of the whole service.
	 */
	private final OrderBinderImpl orderBinderImpl;
	
	public OrderBinderV3_1(Context context, Account account) {
		// Obtained through getInstance rather than constructed, so this binder does not create the
		// implementation and does not tear it down.
		orderBinderImpl = OrderBinderImpl.getInstance(context, account);
	}
	@Override
	public void destroy() {
	}

	@Override
	public void addOnOrderUpdatedListener(IOnOrderUpdateListener onOrderUpdateListener) throws RemoteException {
		// Registration is handed to the implementation; this binder holds no listener list of its
		// own.
		orderBinderImpl.addOnOrderUpdatedListener(onOrderUpdateListener);
	}

	@Override
	public void removeOnOrderUpdatedListener(IOnOrderUpdateListener onOrderUpdateListener) throws RemoteException {
		orderBinderImpl.removeOnOrderUpdatedListener(onOrderUpdateListener);
	}

	@Override
	public void addOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException {
		// The second listener interface has its own add and remove calls, so a client using both
		// interfaces must register and unregister each one separately.
		orderBinderImpl.addOnOrderUpdatedListener2(listener);		
	}
	@Override
	public void removeOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException {
		orderBinderImpl.removeOnOrderUpdatedListener2(listener);
	}
	
	/**
	 * Lets engine code report a change for an order; it goes to the same implementation that
	 * received the listeners registered above.
	 */
	public void notifyOrderUpdated(final String orderId, final int updateType) {
		orderBinderImpl.notifyOrderUpdated(orderId, updateType);
	}
	
	/**
	 * Passes an operation code and an UpdateRunner straight through; what the code values mean and
	 * when the runner executes are decided by the implementation.
	 */
	public void notifyChange(int operation, OrderBinderImpl.UpdateRunner op) {
		orderBinderImpl.notifyChange(operation, op);
	}
	
	@Override
	public OrderFdParcelable getOrder(String orderId, ResultStatus status)
			throws RemoteException {
		// The wrapper is constructed around whatever the lookup returns, with no check at this
		// layer.
		return new OrderFdParcelable(orderBinderImpl.getOrder(orderId, status));
	}

	@Override
	public OrderListFdParcelable getOrders(List<String> orderIds, ResultStatus status)
			throws RemoteException {
			// The id list is forwarded as given; ordering and handling of unknown ids are left to
			// the implementation.
			return new OrderListFdParcelable(orderBinderImpl.getOrders(orderIds, status));
	}
	
	@Override
	public OrderFdParcelable createOrder(final OrderFdParcelable order, ResultStatus status)
			throws RemoteException {
		// order.getValue() unwraps the incoming parcel; a null order argument throws
		// NullPointerException here, before the implementation is reached.
		return new OrderFdParcelable(orderBinderImpl.createOrder(order.getValue(), status));
	}
	@Override
	public OrderFdParcelable updateOrder(final OrderFdParcelable order, ResultStatus status)
			throws RemoteException {
		// As with createOrder, the order returned by the implementation, not the input, is what
		// goes back to the caller.
		return new OrderFdParcelable(orderBinderImpl.updateOrder(order.getValue(), status));
	}
	@Override
	public boolean deleteOrder(String orderId, ResultStatus status)
			throws RemoteException {
		// Fixed to non-cascading: deleteOrder("A", s) becomes deleteOrder2("A", false, s), so a
		// cascading delete needs deleteOrder2 called directly.
		return deleteOrder2(orderId, false, status);
	}
	@Override
	public boolean deleteOrder2(String orderId, boolean cascade,
			ResultStatus status) throws RemoteException {
		// The single path both deleteOrder and deleteOrder2 take to the implementation.
		return orderBinderImpl.deleteOrder2(orderId, cascade, status);
	}
	@Override
	public boolean deleteOrderOnline(String orderId, ResultStatus status) throws RemoteException {
		return orderBinderImpl.deleteOrderOnline(orderId, status);
	}

	@Override
	@Deprecated
	public boolean deleteOrderOnline2(String orderId, boolean checkOffline, ResultStatus status) throws RemoteException {
		// Still forwards checkOffline as given even though the method is deprecated.
		return orderBinderImpl.deleteOrderOnline2(orderId, checkOffline, status);
	}

	@Override
	public boolean deleteOrder3(String orderId, boolean checkOffline, boolean forceDelete, boolean deletePaymentsRemotely, ResultStatus status) throws RemoteException {
		// All three flags are forwarded in this order; they are all boolean, so swapping
		// forceDelete and deletePaymentsRemotely at a call site still compiles.
		return orderBinderImpl.deleteOrder3(orderId, checkOffline, forceDelete, deletePaymentsRemotely, status);
	}

	// === Service Charge Patch Calls ===
	@Override
	public OrderFdParcelable addServiceCharge(String orderId,
			String version, ResultStatus resultStatus) throws RemoteException {
		// Only the order id and a version string are supplied; the charge itself is left to the
		// implementation, and the updated order is returned.
		return new OrderFdParcelable(orderBinderImpl.addServiceCharge(orderId, version, resultStatus));
	}
	@Override
	public OrderFdParcelable deleteServiceCharge(String orderId,
			String version, ResultStatus resultStatus) throws RemoteException {
		return new OrderFdParcelable(orderBinderImpl.deleteServiceCharge(orderId, version, resultStatus));
	}

	// === Line Item Patch Calls ===
	@Override
	public LineItemFdParcelable addFixedPriceLineItem(String orderId,
			String itemId, String note, String unitQty, ResultStatus result)
			throws RemoteException {
		// unitQty is a String and is passed on unparsed; any parsing or validation of it happens
		// in the implementation.
		return new LineItemFdParcelable(orderBinderImpl.addFixedPriceLineItem(orderId, itemId, note, unitQty, result));
	}
	@Override
	public LineItemFdParcelable addPerUnitLineItem(String orderId, String itemId,
			int qty, String note, String unitQty, ResultStatus result)
			throws RemoteException {
		// qty is an int count while unitQty is a separate string; both are forwarded as given.
		return new LineItemFdParcelable(orderBinderImpl.addPerUnitLineItem(orderId, itemId, qty, note, unitQty, result));
	}
	@Override
	public LineItemFdParcelable addVariablePriceLineItem(String orderId,
			String itemId, long priceCents, String note, String unitQty,
			ResultStatus result) throws RemoteException {
		// priceCents is the caller-chosen price as a long in cents, for example 1250 for 12.50,
		// and this layer does not alter it.
		return new LineItemFdParcelable(orderBinderImpl.addVariablePriceLineItem(orderId, itemId, priceCents, note, unitQty, result));
	}
	@Override
	public LineItemFdParcelable addCustomLineItem(String orderId,
			LineItemFdParcelable item, boolean checkLineItemsAllowed,
			ResultStatus result) throws RemoteException {
		// item.getValue() throws if item is null; checkLineItemsAllowed is forwarded as a flag for
		// the implementation to act on.
		return new LineItemFdParcelable(orderBinderImpl.addCustomLineItem(orderId, item.getValue(), checkLineItemsAllowed, result));
	}
	@Override
	public LineItemListFdParcelable splitLineItems(String orderId,
			List<String> lineItemIds, List<String> newIds, ResultStatus result)
			throws RemoteException {
		// lineItemIds and newIds are passed as two separate lists; any pairing between them by
		// position is not checked here.
		return new LineItemListFdParcelable(orderBinderImpl.splitLineItems(orderId, lineItemIds, newIds, result));
	}
	@Override
	public LineItemListFdParcelable updateLineItems(String orderId,
			LineItemListFdParcelable items, ResultStatus result)
			throws RemoteException {
		// The unwrapped list is cast to a raw List to fit the implementation's parameter, so no
		// element type check happens at this point.
		return new LineItemListFdParcelable(orderBinderImpl.updateLineItems(orderId, (List) items.getValue(), result));
	}
	@Override
	public OrderFdParcelable deleteLineItems(String mId,
			List<String> lineItemIds, ResultStatus result)
			throws RemoteException {
		// Returns the whole order after the change, not the removed line items.
		return new OrderFdParcelable(orderBinderImpl.deleteLineItems(mId, lineItemIds, result));
	}
	@Override
	public OrderFdParcelable deleteLineItemsWithReason(String mId,
			List<String> lineItemIds, String reason, ClientEventType eventType,
			ResultStatus result) throws RemoteException {
		// Matches deleteLineItems except that reason and eventType are forwarded alongside the
		// ids.
		return new OrderFdParcelable(orderBinderImpl.deleteLineItemsWithReason(mId, lineItemIds, reason, eventType, result));
	}
	@Override
	@Deprecated
	public LineItemListFdParcelable copyLineItems(String srcOrderId,
			String destOrderId, List<String> lineItemIds, ResultStatus result)
			throws RemoteException {
		// Returns the copied line items as a list, whereas createLineItemsFrom returns a map.
		return new LineItemListFdParcelable(orderBinderImpl.copyLineItems(srcOrderId, destOrderId, lineItemIds, result));
	}
	@Override
	public LineItemMapFdParcelable createLineItemsFrom(String destOrderId, String srcOrderId,
			 List<String> lineItemIds, ResultStatus result)
			throws RemoteException {
		// The destination id comes first and the source second, the reverse of
		// createLineItemsFrom2, so callers moving between the two must swap these arguments.
		return new LineItemMapFdParcelable(orderBinderImpl.createLineItemsFrom(destOrderId, srcOrderId, lineItemIds, result));
	}
	@Override
	public boolean fire(String orderId, ResultStatus result)
			throws RemoteException {
		// The implementation's boolean is returned directly, with no wrapper.
		return orderBinderImpl.fire(orderId, result);
	}	

	@Override
	public LineItemMapFdParcelable createLineItemsFrom2(String srcOrderId, String destOrderId,
			 List<String> lineItemIds, boolean showError, boolean showToasts, ResultStatus result)
			throws RemoteException {
		// The source id comes first here; showError and showToasts are forwarded as flags for the
		// implementation.
		return new LineItemMapFdParcelable(orderBinderImpl.createLineItemsFrom2(srcOrderId, destOrderId, lineItemIds, showError, showToasts, result));
	}

	@Override
	public OrderFdParcelable setLineItemNote(String orderId,
			String lineItemId, String note, ResultStatus result)
			throws RemoteException {
		// Like the other single-item patches in this group, returns the updated order rather than
		// the changed line item.
		return new OrderFdParcelable(orderBinderImpl.setLineItemNote(orderId, lineItemId, note, result));
	}
	@Override
	public OrderFdParcelable addLineItemModification(String orderId,
			String lineItemId, ModifierFdParcelable mod, ResultStatus result)
			throws RemoteException {
		// mod.getValue() unwraps the modifier, so a null mod fails here with NullPointerException.
		return new OrderFdParcelable(orderBinderImpl.addLineItemModification(orderId, lineItemId, mod.getValue(), result));
	}
	@Override
	public OrderFdParcelable addBatchLineItemModifications(String orderId,
			List<String> lineItemIds, ModifierFdParcelable mod, int limit,
			ResultStatus result) throws RemoteException {
		// limit is an int forwarded unchanged; its meaning is set by the implementation.
		return new OrderFdParcelable(orderBinderImpl.addBatchLineItemModifications(orderId, lineItemIds, mod.getValue(), limit, result));
	}
	@Override
	public OrderFdParcelable deleteLineItemModifications(String orderId,
			String lineItemId,
			List<String> modIds, ResultStatus result)
			throws RemoteException {
		return new OrderFdParcelable(orderBinderImpl.deleteLineItemModifications(orderId, lineItemId, modIds, result));
	}
	@Override
	public LineItemFdParcelable exchangeItem(String orderId, String oldItemId, String newItemId, String faultLineItemId, String employeeId, ResultStatus result) 
			throws RemoteException {
		// Four ids and an employee id are forwarded in this exact order; all are strings, so a
		// misordered call still compiles.
		return new LineItemFdParcelable(orderBinderImpl.exchangeItem(orderId, oldItemId, newItemId, faultLineItemId, employeeId, result));
	}
	
	
	// === Discount Patch Calls ===
	@Override
	public OrderFdParcelable addDiscount(String orderId,
			DiscountFdParcelable discount, ResultStatus result)
			throws RemoteException {
		// Returns the whole order after the discount is added; addDiscount2 takes the same input
		// but returns the discount instead.
		return new OrderFdParcelable(orderBinderImpl.addDiscount(orderId, discount.getValue(), result));
	}
	@Override
	public DiscountFdParcelable addDiscount2(String orderId,
			DiscountFdParcelable discount, ResultStatus result)
			throws RemoteException {
		// Wraps the discount the implementation returns rather than the order.
		return new DiscountFdParcelable(orderBinderImpl.addDiscount2(orderId, discount.getValue(), result));
	}
	@Override
	public OrderFdParcelable deleteDiscounts(String mId,
			List<String> discountIds, ResultStatus result)
			throws RemoteException {
		return new OrderFdParcelable(orderBinderImpl.deleteDiscounts(mId, discountIds, result));
	}
	@Override
	public OrderFdParcelable addLineItemDiscount(String orderId,
			String lineItemId, DiscountFdParcelable discount, ResultStatus result)
			throws RemoteException {
		// Order-returning form; addLineItemDiscount2 below takes the same arguments and returns
		// the discount.
		return new OrderFdParcelable(orderBinderImpl.addLineItemDiscount(orderId, lineItemId, discount.getValue(), result));
	}
	@Override
	public DiscountFdParcelable addLineItemDiscount2(String orderId,
			String lineItemId, DiscountFdParcelable discount, ResultStatus result)
			throws RemoteException {
		// Discount-returning counterpart of addLineItemDiscount.
		return new DiscountFdParcelable(orderBinderImpl.addLineItemDiscount2(orderId, lineItemId, discount.getValue(), result));
	}
	@Override
	public OrderFdParcelable addBatchLineItemDiscounts(String orderId,
			List<String> successfulLineItems, DiscountListFdParcelable discounts,
			ResultStatus result) throws RemoteException {
		// successfulLineItems is a plain id list, while discounts arrives wrapped and is unwrapped
		// and cast to a raw List.
		return new OrderFdParcelable(orderBinderImpl.addBatchLineItemDiscounts(orderId, successfulLineItems, (List) discounts.getValue(), result));
	}
	@Override
	public OrderFdParcelable deleteLineItemDiscounts(String orderId,
			String lineItemId, List<String> discountIds, ResultStatus result)
			throws RemoteException {
		return new OrderFdParcelable(orderBinderImpl.deleteLineItemDiscounts(orderId, lineItemId, discountIds, result));
	}

	// === Tip ===
	@Override
	public OrderFdParcelable addTip(String orderId,
			String employeeId, long tipAmoutCents, boolean calcPercent, ResultStatus resultStatus)
					throws RemoteException {
		// tipAmoutCents is forwarded as a long, and calcPercent is a flag whose effect on the
		// amount is decided by the implementation.
		return new OrderFdParcelable(orderBinderImpl.addTip(orderId, employeeId, tipAmoutCents, calcPercent, resultStatus));
	}

	// === Payments ===
	@Override
	@Deprecated
	public OrderFdParcelable addPayment(String mId,
			PaymentFdParcelable payment, LineItemListFdParcelable successfulLineItems, ResultStatus result)
			throws RemoteException {
		// Both addPayment and addPayment2 unwrap the payment and the line-item list the same way
		// and differ only in the implementation method they call.
		return new OrderFdParcelable(orderBinderImpl.addPayment(mId, payment.getValue(), (List) successfulLineItems.getValue(), result));
	}

	@Override
	public OrderFdParcelable addPayment2(String mId,
			PaymentFdParcelable payment, LineItemListFdParcelable successfulLineItems, ResultStatus result)
			throws RemoteException {
		// The line-item list is unwrapped and cast to a raw List before forwarding, as in
		// addPayment.
		return new OrderFdParcelable(orderBinderImpl.addPayment2(mId, payment.getValue(), (List) successfulLineItems.getValue(), result));
	}

	@Override
	public boolean fire2(String orderId, boolean editMode, ResultStatus result)
			throws RemoteException {
		// editMode is the only difference from fire; both return the implementation's boolean
		// unchanged.
		return orderBinderImpl.fire2(orderId, editMode, result);
	}

	@Override
	public PaymentFdParcelable pay(String mId, PaymentRequestFdParcelable paymentRequest, boolean restrictToSingleSwipe,
							String purchaseReferenceNumber, ResultStatus result) throws RemoteException {
		// Returns the resulting payment rather than the order; restrictToSingleSwipe and
		// purchaseReferenceNumber pass through as given.
		return new PaymentFdParcelable(orderBinderImpl.pay(mId, paymentRequest.getValue(), restrictToSingleSwipe, purchaseReferenceNumber, result));
	}

	@Override
	public OrderFdParcelable voidPayment(String mId,
			String paymentId, ResultStatus result)
			throws RemoteException {
		// Each later void variant forwards more context: device serial, reason and employee, then
		// extra params, then card details, then transaction info.
		return new OrderFdParcelable(orderBinderImpl.voidPayment(mId, paymentId, result));
	}
	@Override
	public OrderFdParcelable voidPayment2(String mId,
			String paymentId, String deviceSerialId, VoidReason voidReason, String employeeId, ResultStatus result)
			throws RemoteException {
		// deviceSerialId, voidReason and employeeId are forwarded in the order the implementation
		// method expects.
		return new OrderFdParcelable(orderBinderImpl.voidPayment2(mId, paymentId, deviceSerialId, voidReason, employeeId, result));
	}
	@Override
	public OrderFdParcelable voidPayment3(String mId,
			String paymentId, String deviceSerialId,
			Map extraParams, VoidReason voidReason, String employeeId, ResultStatus result)
					throws RemoteException {
		// extraParams is a raw Map forwarded without inspection.
		return new OrderFdParcelable(orderBinderImpl.voidPayment3(mId, paymentId, deviceSerialId, extraParams, voidReason, employeeId, result));
	}
	@Override
	public OrderFdParcelable voidPaymentWithCard(String mId,
			String paymentId, String deviceSerialId,
			PaymentRequestCardDetails cardDetails, VoidReason voidReason, String employeeId, ResultStatus result)
			throws RemoteException {
		// cardDetails is the SDK object itself rather than an FdParcelable, so no getValue()
		// unwrap is needed.
		return new OrderFdParcelable(orderBinderImpl.voidPaymentWithCard(mId, paymentId, deviceSerialId, cardDetails, voidReason, employeeId, result));
	}
	@Override
	public OrderFdParcelable voidPaymentCardPresent(String orderId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails,
			TransactionInfo txnInfo, VoidReason voidReason, String employeeId, ResultStatus status) 
					throws RemoteException {
		// txnInfo is forwarded as the SDK TransactionInfo object, without unwrapping.
		return new OrderFdParcelable(orderBinderImpl.voidPaymentCardPresent(orderId, paymentId, deviceSerialId, cardDetails, txnInfo, voidReason, employeeId, status));
	}
	@Override
	public OrderFdParcelable voidPaymentCardPresent2(String orderId, String paymentId, String deviceSerialId, PaymentRequestCardDetails cardDetails,
			TransactionInfo txnInfo, Map extraParams, VoidReason voidReason, String employeeId, ResultStatus status) 
					throws RemoteException {
		// Same as voidPaymentCardPresent with an extra raw Map inserted before voidReason.
		return new OrderFdParcelable(orderBinderImpl.voidPaymentCardPresent2(orderId, paymentId, deviceSerialId, cardDetails, txnInfo, extraParams, voidReason, employeeId, status));
	}
	
	@Override
	public List<String> getLineItemsToFire(String orderId, ResultStatus status) {
		// The String list is returned directly, and unlike its neighbours this override declares
		// no RemoteException.
		return orderBinderImpl.getLineItemsToFire(orderId, status);
	}

	@Override
	public boolean refire(String orderId, ResultStatus result)
			throws RemoteException {
		// Same signature and return handling as fire.
		return orderBinderImpl.refire(orderId, result);
	}

	@Override
	public OrderFdParcelable removePayment(String mId,String paymentId, ResultStatus result)
			throws RemoteException {
		// Takes ids only and returns the updated order.
		return new OrderFdParcelable(orderBinderImpl.removePayment(mId, paymentId, result));
	}
	// === Credits ===
	@Override
	public CreditFdParcelable addCredit(String mId,
			CreditFdParcelable payment, ResultStatus result)
			throws RemoteException {
		// The parameter named payment is a credit parcel; its unwrapped value is forwarded and the
		// stored credit is returned wrapped.
		return new CreditFdParcelable(orderBinderImpl.addCredit(mId, payment.getValue(), result));
	}
	@Override
	public OrderFdParcelable deleteCredit(String mId,String creditId, ResultStatus result)
			throws RemoteException {
		// Returns the updated order rather than the removed credit.
		return new OrderFdParcelable(orderBinderImpl.deleteCredit(mId, creditId, result));
	}

	// === Refunds ===
	@Override
	public RefundFdParcelable addRefundOffline(String mId,
		RefundFdParcelable refund, ResultStatus result)
		throws RemoteException {
		// The offline and online refund additions share one shape; which path runs is chosen by
		// the method called, not by a flag.
		return new RefundFdParcelable(orderBinderImpl.addRefundOffline(mId, refund.getValue(), result));
	}
	@Override
	public RefundFdParcelable addRefund(String mId,
			RefundFdParcelable refund, ResultStatus result)
			throws RemoteException {
		// Unwraps the refund and wraps the refund returned by the implementation.
		return new RefundFdParcelable(orderBinderImpl.addRefund(mId, refund.getValue(), result));
	}
	@Override
	public RefundFdParcelable refund(String mId, RefundFdParcelable refund, ResultStatus result) throws RemoteException {
		// Same shape as addRefund but calls a separate implementation method.
		return new RefundFdParcelable(orderBinderImpl.refund(mId, refund.getValue(), result));

	}
	@Override
	public RefundFdParcelable refund2(String merchantId, RefundFdParcelable refundParcelable, Map extraParams, ResultStatus resultStatus) throws RemoteException {
		// extraParams is a raw Map; merchantId fills the same first position that the other refund
		// methods name mId.
		return new RefundFdParcelable(orderBinderImpl.refund2(merchantId, refundParcelable.getValue(), extraParams, resultStatus));
	}
	@Override
	public OrderFdParcelable deleteRefund(String mId, String refundId, ResultStatus result)
			throws RemoteException {
		// Returns the updated order rather than the removed refund.
		return new OrderFdParcelable(orderBinderImpl.deleteRefund(mId, refundId, result));
	}

	// === Payment ===
	@Override
	public PaymentFdParcelable updatePayment(String obId, PaymentFdParcelable pfp, ResultStatus status) throws RemoteException {
		// obId is forwarded as the first argument without being interpreted here.
		return new PaymentFdParcelable(orderBinderImpl.updatePayment(obId, pfp.getValue(), status));
	}
	
	@Override
	public PaymentListFdParcelable getPendingPayments(ResultStatus status) throws RemoteException {
		// Takes no order id; the scope of the pending list comes from the implementation.
		return new PaymentListFdParcelable(orderBinderImpl.getPendingPayments(status));
	}
	
	// === Credit Refunds ===
	@Override
	public CreditRefundFdParcelable addCreditRefund(String merchantId,
			CreditRefundFdParcelable creditRefund, ResultStatus result)
			throws RemoteException {
		// Unwraps the credit refund and returns the implementation's result wrapped again.
		return new CreditRefundFdParcelable(orderBinderImpl.addCreditRefund(merchantId, creditRefund.getValue(), result));
	}

	@Override
	public OrderFdParcelable deleteCreditRefund(String orderId,
			String creditRefundUuid, ResultStatus result)
			throws RemoteException {
		// Identifies the credit refund by creditRefundUuid and returns the updated order.
		return new OrderFdParcelable(orderBinderImpl.deleteCreditRefund(orderId, creditRefundUuid, result));
	}
	
	// === Pre-Auths ===
	@Override
	public OrderFdParcelable addPreAuth(String mId, PaymentFdParcelable payment, ResultStatus result)
			throws RemoteException {
		// A pre-auth is added from a full payment parcel; capturePreAuth then needs the capture
		// payment plus the line items it covers.
		return new OrderFdParcelable(orderBinderImpl.addPreAuth(mId, payment.getValue(), result));
	}

	@Override
	public OrderFdParcelable capturePreAuth(String mId, PaymentFdParcelable capturePayment, LineItemListFdParcelable successfulLineItems, ResultStatus result)
			throws RemoteException {
		// Both the capture payment and the line-item list are unwrapped, and the list is cast to a
		// raw List.
		return new OrderFdParcelable(orderBinderImpl.capturePreAuth(mId, capturePayment.getValue(), (List) successfulLineItems.getValue(), result));
	}

	@Override
	public OrderFdParcelable voidPreAuth(String mId, String paymentId, String correlationId, VoidReason voidReason, String syncedPaymentId, ResultStatus result)
			throws RemoteException {
		// voidPreAuth and voidPreAuthOnline take identical arguments; only the implementation
		// method differs.
		return new OrderFdParcelable(orderBinderImpl.voidPreAuth(mId, paymentId, correlationId, voidReason, syncedPaymentId, result));
	}

	@Override
	public OrderFdParcelable voidPreAuthOnline(String mId, String paymentId, String correlationId, VoidReason voidReason, String syncedPaymentId, ResultStatus result)
			throws RemoteException {
		// Online counterpart of voidPreAuth, forwarding the same six arguments.
		return new OrderFdParcelable(orderBinderImpl.voidPreAuthOnline(mId, paymentId, correlationId, voidReason, syncedPaymentId, result));
	}

	@Override
	public LineItemListFdParcelable addFixedPriceLineItems(String mId, String itemId, String note,
														   String unitName, int quantity, ResultStatus result)
			throws RemoteException {
		// The plural form uses quantity to request several items of one kind and returns a list,
		// against the single item returned by addFixedPriceLineItem.
		return new LineItemListFdParcelable(orderBinderImpl.addFixedPriceLineItems(mId, itemId, note,
																				   unitName, quantity, result));
	}

	@Override
	public LineItemListFdParcelable addPerUnitLineItems(String mId, String itemId, int amountOverride,
														String note, String unitName, int quantity, ResultStatus result)
			throws RemoteException {
		// amountOverride is an int here while the variable-price version takes a long, so check
		// the type before changing callers.
		return new LineItemListFdParcelable(orderBinderImpl.addPerUnitLineItems(mId, itemId, amountOverride,
																				note, unitName, quantity, result));
	}

	@Override
	public LineItemListFdParcelable addVariablePriceLineItems(String mId, String itemId, long amountOverride,
															  String note, String unitName, int quantity, ResultStatus result)
			throws RemoteException {
		// amountOverride is a long here, matching priceCents in addVariablePriceLineItem.
		return new LineItemListFdParcelable(orderBinderImpl.addVariablePriceLineItems(mId, itemId, amountOverride,
																					  note, unitName, quantity, result));
	}

	@Override
	public OrderFdParcelable cleanUpPreAuthAfterTransaction(String mId, VoidReason voidReason, ResultStatus result)
			throws RemoteException {
		// Takes a void reason but no payment id; which pre-auths are affected is determined by the
		// implementation.
		return new OrderFdParcelable(orderBinderImpl.cleanUpPreAuthAfterTransaction(mId, voidReason, result));
	}

    @Override
    public CreditRefund vaultedCreditRefund(String mId, String paymentId, ResultStatus result) throws RemoteException {
        // Returns the SDK CreditRefund object without an FdParcelable wrapper, unlike
        // addCreditRefund.
        return orderBinderImpl.vaultedCreditRefund(mId, paymentId, result);
    }
}
