/*
 * Exposes the order service to remote clients over Android Binder by extending the generated
 * IOrderService.Stub, and forwards each order, line item, discount, tip, payment, refund and
 * listener call to an OrderBinderImpl obtained once in the constructor. Each forwarding method
 * passes its arguments and the caller's ResultStatus through unchanged and returns whatever the
 * delegate returns, so checks and storage happen in the delegate. Two methods differ: deleteOrder
 * calls deleteOrder2 with purgeState false, and destroy does no work. notifyOrderUpdated and
 * notifyChange carry no @Override and let code holding this object trigger the delegate's
 * notification methods directly.
 */
package com.calvotro.engine.order.v3;

import android.accounts.Account;
import android.content.Context;
import android.os.RemoteException;

import com.calvotro.engine.order.IOrderBinder;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v3.inventory.Modifier;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener;
import com.calvotro.sdk.v3.order.IOnOrderUpdateListener2;
import com.calvotro.sdk.v3.order.IOrderService;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.VoidReason;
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
 * Extending IOrderService.Stub means incoming Binder transactions are unmarshalled by the
 * generated stub and dispatched to the overrides below, which is why most methods declare
 * RemoteException even though none throws it itself.
 */
public class OrderBinderV3 extends IOrderService.Stub implements IOrderBinder {
    /**
     * The only field, and final, so every call for the lifetime of this binder goes to the same
     * delegate; any order or listener state is held by the delegate, not here.
     */
    private final OrderBinderImpl orderBinderImpl;

    public OrderBinderV3(Context context, Account account) {
        // The context and account are not kept by this class; they are only handed to getInstance,
        // and whether two binders built for the same account share one delegate is decided there.
        orderBinderImpl = OrderBinderImpl.getInstance(context, account);
    }

    @Override
    public void addOnOrderUpdatedListener(final IOnOrderUpdateListener listener) throws RemoteException {
        // Registration is stored by the delegate rather than by this binder, so
        // removeOnOrderUpdatedListener must be called with the listener passed here for the pair
        // to match up.
        orderBinderImpl.addOnOrderUpdatedListener(listener);
    }

    @Override
    public void removeOnOrderUpdatedListener(final IOnOrderUpdateListener listener) throws RemoteException {
        orderBinderImpl.removeOnOrderUpdatedListener(listener);
    }

    @Override
    public void addOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException {
        // The second listener interface has its own add and remove pair, each forwarding to a
        // separate delegate method from the first pair.
        orderBinderImpl.addOnOrderUpdatedListener2(listener);
    }

    @Override
    public void removeOnOrderUpdatedListener2(IOnOrderUpdateListener2 listener) throws RemoteException {
        orderBinderImpl.removeOnOrderUpdatedListener2(listener);
    }

    public void notifyOrderUpdated(String orderId, int updateType) {
        // Passes the order id and update type straight to the delegate's notifyOrderUpdated; no
        // listener list is consulted here.
        orderBinderImpl.notifyOrderUpdated(orderId, updateType);
    }

    public void notifyChange(int updateType, OrderBinderImpl.UpdateRunner runner) {
        // UpdateRunner is a type nested in OrderBinderImpl, so callers of this method depend on
        // that class; the runner and update type go through untouched.
        orderBinderImpl.notifyChange(updateType, runner);
    }

    @Override
    public void destroy() {
        // Performs no cleanup: the delegate is neither released nor called, so nothing registered
        // through this binder is removed by this call.
        return;
    }

    @Override
    public Order getOrder(String id, ResultStatus status) throws RemoteException {
        // As in every method below, status is the caller's ResultStatus; this class never reads or
        // writes it and hands the same object to the delegate.
        return orderBinderImpl.getOrder(id, status);
    }

    @Override
    public List<Order> getOrders(List<String> ids, ResultStatus status) throws RemoteException {
        // The ids list is passed as received, so an empty list, a null list or duplicate ids are
        // handled entirely by the delegate.
        return orderBinderImpl.getOrders(ids, status);
    }

    @Override
    public Order createOrder(Order order, ResultStatus status) throws RemoteException {
        return orderBinderImpl.createOrder(order, status);
    }

    @Override
    public Order updateOrder(Order order, ResultStatus status) throws RemoteException {
        return orderBinderImpl.updateOrder(order, status);
    }

    @Override
    public boolean deleteOrder(String id, ResultStatus status) throws RemoteException {
        // Routes through deleteOrder2 with purgeState false instead of straight to the delegate,
        // so deleteOrder(id, status) and deleteOrder2(id, false, status) behave the same; changing
        // this default changes what callers of the one-flag form get.
        return deleteOrder2(id, false, status);
    }

    @Override
    public boolean deleteOrder2(final String id, final boolean purgeState, ResultStatus status) throws RemoteException {
        return orderBinderImpl.deleteOrder2(id, purgeState, status);
    }

    @Override
    public boolean deleteOrderOnline(String id, ResultStatus status) throws RemoteException {
        // The online delete variants call their own delegate methods and do not pass through
        // deleteOrder2.
        return orderBinderImpl.deleteOrderOnline(id, status);
    }

    @Override
    @Deprecated
    public boolean deleteOrderOnline2(String id, final boolean asLocalUser, ResultStatus status) throws RemoteException {
        // Deprecated but still served, since remote clients may keep calling it; asLocalUser is
        // forwarded unchanged.
        return orderBinderImpl.deleteOrderOnline2(id, asLocalUser, status);
    }

    @Override
    public boolean deleteOrder3(String id, boolean overrideDeletePermission, boolean asLocalUser, boolean purgeState, ResultStatus status) throws RemoteException {
        // Takes all three flags explicitly and goes straight to the delegate's deleteOrder3, so it
        // does not share the purgeState default chosen in deleteOrder.
        return orderBinderImpl.deleteOrder3(id, overrideDeletePermission, asLocalUser, purgeState, status);
    }

    // Service charges: add, delete
    // returns updated order
    @Override
    public Order addServiceCharge(final String orderId, final String serviceChargeId,
                                  ResultStatus status)
            throws RemoteException {
        return orderBinderImpl.addServiceCharge(orderId, serviceChargeId, status);
    }

    @Override
    public Order deleteServiceCharge(String orderId, final String serviceChargeId, ResultStatus status)
            throws RemoteException {
        return orderBinderImpl.deleteServiceCharge(orderId, serviceChargeId, status);
    }

    // LineItems: add, update, delete, exchange
    // return the added line item
    @Override
    public LineItem addFixedPriceLineItem(String orderId, String itemId, final String note, String requestInfo, ResultStatus status)
            throws RemoteException {
        // Here note comes before requestInfo, while addPerUnitLineItem and
        // addVariablePriceLineItem take requestInfo before note; each forwards in its own order,
        // so swapping the two strings at a call site passes them into the wrong slots without any
        // error.
        return orderBinderImpl.addFixedPriceLineItem(orderId, itemId, note, requestInfo, status);
    }

    @Override
    public LineItem addPerUnitLineItem(String orderId, String itemId, int unitCount, final String requestInfo, String note, ResultStatus status)
            throws RemoteException {
        // unitCount is forwarded as given; no range check happens in this class, so a zero or
        // negative count reaches the delegate unchanged.
        return orderBinderImpl.addPerUnitLineItem(orderId, itemId, unitCount, requestInfo, note, status);
    }

    @Override
    public LineItem addVariablePriceLineItem(String orderId, String itemId, long price, final String requestInfo, String note, ResultStatus status)
            throws RemoteException {
        // price is a long passed as received, with no check here of its sign.
        return orderBinderImpl.addVariablePriceLineItem(orderId, itemId, price, requestInfo, note, status);
    }

    @Override
    public LineItem addCustomLineItem(String orderId, LineItem item, boolean required, ResultStatus status)
            throws RemoteException {
        // The required flag is forwarded as received; how it affects the added item is decided by
        // the delegate.
        return orderBinderImpl.addCustomLineItem(orderId, item, required, status);
    }

    // returns the line items that were added or updated
    @Override
    public List<LineItem> updateLineItems(String orderId, List<LineItem> item, ResultStatus status)
            throws RemoteException {
        // Returns a list rather than the order, holding the line items the delegate reports as
        // added or updated.
        return orderBinderImpl.updateLineItems(orderId, item, status);
    }

    // returns updated order
    @Override
    public Order deleteLineItems(String orderId, List<String> lineItemIds, ResultStatus status)
            throws RemoteException {
        // Unlike updateLineItems, deleting returns the whole updated order.
        return orderBinderImpl.deleteLineItems(orderId, lineItemIds, status);
    }

    @Override
    @Deprecated
    public List<LineItem> copyLineItems(String orderId, final String sourceOrderId,
                                        List<String> lineItemIds, ResultStatus status)
            throws RemoteException {
        // Deprecated yet still forwarded; it returns a flat list, whereas createLineItemsFrom
        // returns a map of lists for the same inputs.
        return orderBinderImpl.copyLineItems(orderId, sourceOrderId, lineItemIds, status);
    }

    @Override
    public Map<String, List<LineItem>> createLineItemsFrom(String orderId,
                                                           final String sourceOrderId, List<String> lineItemIds, ResultStatus status)
            throws RemoteException {
        return orderBinderImpl.createLineItemsFrom(orderId, sourceOrderId, lineItemIds, status);
    }

    @Override
    public boolean fire(String orderId, ResultStatus status)
            throws RemoteException {
        // Returns only a boolean; the caller learns nothing else about the fired order from this
        // call.
        return orderBinderImpl.fire(orderId, status);
    }

    @Override
    public Map<String, List<LineItem>> createLineItemsFrom2(String orderId,
                                                            final String sourceOrderId, List<String> lineItemIds, final boolean markAsPrinted, final boolean asLocalUser, ResultStatus status)
            throws RemoteException {
        // Adds markAsPrinted and asLocalUser to the arguments of createLineItemsFrom and calls a
        // separate delegate method, so the two entry points do not share a code path here.
        return orderBinderImpl.createLineItemsFrom2(orderId, sourceOrderId, lineItemIds, markAsPrinted, asLocalUser, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order setLineItemNote(String orderId,
                                                                      String lineItemId, String note, ResultStatus status) throws RemoteException {
        // Returns the whole order instead of the changed line item.
        return orderBinderImpl.setLineItemNote(orderId, lineItemId, note, status);
    }

    // returns the updated order
    @Override
    public com.calvotro.sdk.v3.order.Order addLineItemModification(String orderId,
                                                                              String lineItemId, Modifier modifier, ResultStatus status)
            throws RemoteException {
        return orderBinderImpl.addLineItemModification(orderId, lineItemId, modifier, status);
    }
    
    // returns the updated order
    @Override
    public com.calvotro.sdk.v3.order.Order addBatchLineItemModifications(String orderId,
	                                    List<String> lineItemIds, Modifier modifier, int quantity, ResultStatus status)
	   throws RemoteException {
    	// The single modifier, the quantity and the list of line item ids are forwarded together;
    	// this class does not check that lineItemIds is non-empty or that quantity is positive.
    	return orderBinderImpl.addBatchLineItemModifications(orderId, lineItemIds, modifier, quantity, status);
    }
    
    @Override
    public com.calvotro.sdk.v3.order.Order deleteLineItemModifications(String orderId, String lineItemId,
                                           List<String> modificationIds, ResultStatus status) throws RemoteException {
        // modificationIds name modifications on one line item; an empty list is passed on as is.
        return orderBinderImpl.deleteLineItemModifications(orderId, lineItemId, modificationIds, status);
    }

    @Override
    public LineItem exchangeItem(final String orderId, String updatedLineItemId,
                                 String itemId, String name, String requestInfo, ResultStatus status) throws RemoteException {
        // updatedLineItemId names the existing line item and itemId the inventory item to put in
        // its place; both go to the delegate in that order.
        return orderBinderImpl.exchangeItem(orderId, updatedLineItemId, itemId, name, requestInfo, status);
    }

    // Discounts: add, delete
    // return updated order
    @Override
    public com.calvotro.sdk.v3.order.Order addDiscount(String orderId, Discount discount, ResultStatus status) throws RemoteException {
        // Returns the updated order, whereas addDiscount2 takes the same arguments and returns
        // only the added discount.
        return orderBinderImpl.addDiscount(orderId, discount, status);
    }
    
    // return the added discount
    @Override
    public Discount addDiscount2(String orderId, Discount discount, ResultStatus status) throws RemoteException {
        return orderBinderImpl.addDiscount2(orderId, discount, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order deleteDiscounts(String orderId, List<String> discountIds, ResultStatus status) throws RemoteException {
        // All ids in discountIds are forwarded in one call, so any partial-failure handling
        // belongs to the delegate.
        return orderBinderImpl.deleteDiscounts(orderId, discountIds, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order addLineItemDiscount(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException {
        // Line-item discounts also come in two forms: this one returns the order and
        // addLineItemDiscount2 returns the added discount.
        return orderBinderImpl.addLineItemDiscount(orderId, lineItemId, discount, status);
    }

    // return the added discount
    @Override
    public Discount addLineItemDiscount2(String orderId, String lineItemId, Discount discount, ResultStatus status) throws RemoteException {
        return orderBinderImpl.addLineItemDiscount2(orderId, lineItemId, discount, status);
    }

    // return the updated order
    @Override
    public com.calvotro.sdk.v3.order.Order addBatchLineItemDiscounts(String orderId, List<String> lineItemIds, List<Discount> discounts, ResultStatus status) throws RemoteException {
        // Several discounts are applied to several line items in a single delegate call; both
        // lists are passed without checking their sizes.
        return orderBinderImpl.addBatchLineItemDiscounts(orderId, lineItemIds, discounts, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order deleteLineItemDiscounts(String orderId, String lineItemId, List<String> discountIds, ResultStatus status) throws RemoteException {
        return orderBinderImpl.deleteLineItemDiscounts(orderId, lineItemId, discountIds, status);
    }

    // Tips: add
    // return updated order
    @Override
    public com.calvotro.sdk.v3.order.Order addTip(String orderId, String employeeId, long tipAmount, boolean asLocalUser, ResultStatus status) throws RemoteException {
        // tipAmount is a long passed through as given, along with the employee id and asLocalUser
        // flag.
        return orderBinderImpl.addTip(orderId, employeeId, tipAmount, asLocalUser, status);
    }

    // Payments
    @Override
    @Deprecated
    public com.calvotro.sdk.v3.order.Order addPayment(String orderId, Payment payment, List<LineItem> affectedLineItems, ResultStatus status) throws RemoteException {
        // Deprecated but still served; addPayment2 takes identical arguments and calls a different
        // delegate method.
        return orderBinderImpl.addPayment(orderId, payment, affectedLineItems, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order addPayment2(String orderId, Payment payment, List<LineItem> affectedLineItems, ResultStatus status) throws RemoteException {
        return orderBinderImpl.addPayment2(orderId, payment, affectedLineItems, status);
    }

    @Override
    public boolean fire2(String orderId, boolean validate, ResultStatus status) throws RemoteException {
        // Like fire, but with a validate flag passed through; fire itself never calls this method.
        return orderBinderImpl.fire2(orderId, validate, status);
    }
    
    @Override
    public Payment pay(String orderId, PaymentRequest paymentRequest, final boolean offline, final String requestInfo, ResultStatus status) throws RemoteException {
        // offline and requestInfo are forwarded untouched; unlike most methods here the result is
        // the payment rather than the order.
        return orderBinderImpl.pay(orderId, paymentRequest, offline, requestInfo, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order voidPayment(String orderId, String paymentId, ResultStatus status) throws RemoteException {
        // The shortest void form; voidPayment2, voidPaymentWithCard and voidPaymentCardPresent
        // each add arguments and call their own delegate method rather than calling one another.
        return orderBinderImpl.voidPayment(orderId, paymentId, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order voidPayment2(String orderId, String paymentId, String employeeId, VoidReason reason,
                                                      String requestInfo, ResultStatus status) throws RemoteException {
        // Adds the employee, void reason and requestInfo to the basic void call.
        return orderBinderImpl.voidPayment2(orderId, paymentId, employeeId, reason, requestInfo, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order voidPaymentWithCard(String orderId, final String paymentId, final String employeeId,
                                                             PaymentRequestCardDetails cardDetails, final VoidReason reason, String requestInfo, ResultStatus status) throws RemoteException {
        // Adds card details to the arguments of voidPayment2.
        return orderBinderImpl.voidPaymentWithCard(orderId, paymentId, employeeId, cardDetails, reason, requestInfo, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order voidPaymentCardPresent(String orderId, String paymentId,
                                                                       String employeeId, PaymentRequestCardDetails cardDetails, TransactionInfo info,
                                                                       VoidReason reason, String requestInfo, ResultStatus status)
            throws RemoteException {
        // Adds TransactionInfo to the arguments of voidPaymentWithCard and forwards all of them in
        // the same order.
        return orderBinderImpl.voidPaymentCardPresent(orderId, paymentId, employeeId, cardDetails, info,
                reason, requestInfo, status);

    }

    @Override
    public List<String> getLineItemsToFire(String orderId, ResultStatus status) throws RemoteException {
        // Returns line item ids, not line items, for the given order.
        return orderBinderImpl.getLineItemsToFire(orderId, status);
    }

    @Override
    public boolean refire(String orderId, ResultStatus status)
            throws RemoteException {
        // Separate from fire and fire2; it forwards only the order id and status.
        return orderBinderImpl.refire(orderId, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order removePayment(String orderId, String paymentId, ResultStatus status)
            throws RemoteException {
        // Returns the updated order after the delegate removes the payment.
        return orderBinderImpl.removePayment(orderId, paymentId, status);
    }

    @Override
    public Credit addCredit(String orderId, Credit credit, ResultStatus status) throws RemoteException {
        // Returns the credit reported by the delegate, while deleteCredit returns the order.
        return orderBinderImpl.addCredit(orderId, credit, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order deleteCredit(String orderId, String creditId, ResultStatus status) throws RemoteException {
        return orderBinderImpl.deleteCredit(orderId, creditId, status);
    }

    @Override
    public Refund addRefundOffline(String orderId, Refund refund, ResultStatus status) throws RemoteException {
        // The three refund entry points, addRefundOffline, addRefund and refund, each call a
        // different delegate method with the same arguments.
        return orderBinderImpl.addRefundOffline(orderId, refund, status);
    }

    @Override
    public Refund addRefund(String orderId, Refund refund, ResultStatus status) throws RemoteException {
        return orderBinderImpl.addRefund(orderId, refund, status);
    }

    @Override
    public com.calvotro.sdk.v3.payments.Refund refund(String orderId, com.calvotro.sdk.v3.payments.Refund refund, ResultStatus status) throws RemoteException {
        // Uses fully qualified type names, but these resolve to the same Refund class imported
        // above.
        return orderBinderImpl.refund(orderId, refund, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order deleteRefund(String orderId, String refundId, ResultStatus status) throws RemoteException {
        return orderBinderImpl.deleteRefund(orderId, refundId, status);
    }
    
    @Override
    public com.calvotro.sdk.v3.payments.Payment updatePayment(String orderId, com.calvotro.sdk.v3.payments.Payment payment, ResultStatus status) throws RemoteException {
    	// Returns the payment from the delegate rather than the order it belongs to.
    	return orderBinderImpl.updatePayment(orderId, payment, status);
    }

    @Override
    public List<Payment> getPendingPayments(ResultStatus status) throws RemoteException {
        // Takes no order id, so the result is not limited to one order at this level.
        return orderBinderImpl.getPendingPayments(status);
    }

    @Override
    public CreditRefund addCreditRefund(String orderId, CreditRefund refund, ResultStatus status) throws RemoteException {
        // Returns the credit refund reported by the delegate, while deleteCreditRefund returns the
        // updated order.
        return orderBinderImpl.addCreditRefund(orderId, refund, status);
    }

    @Override
    public com.calvotro.sdk.v3.order.Order deleteCreditRefund(String orderId, String refundId, ResultStatus status) throws RemoteException {
        return orderBinderImpl.deleteCreditRefund(orderId, refundId, status);
    }

    @Override
    public CreditRefund vaultedCreditRefund(String orderId, String id, ResultStatus status) throws RemoteException {
        // id is passed as the second argument and orderId as the first, matching the delegate
        // method's order.
        return orderBinderImpl.vaultedCreditRefund(orderId, id, status);
    }

}
