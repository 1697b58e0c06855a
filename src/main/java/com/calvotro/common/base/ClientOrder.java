/*
 * Builds the client-side view of an order on top of the ServerOrder fields, either as an empty
 * order with a generated id or by taking over a server order. Both the server-order constructor
 * and copy regroup the line items with getGroupedLineItems. Both also sum the tips of paid or
 * refunded payments into one extra TIP adjustment. groupedLineItems is computed only at those
 * points, not whenever lineItems changes.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.sdk.Currency;
import com.calvotro.sdk.Ids;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientOrder extends ServerOrder {

  public List<LineItemGroup> groupedLineItems;

  /**
   * Used by copy, which then assigns every field; currency starts null.
   */
  private ClientOrder() {
    this((String) null, null);
  }

  public ClientOrder(Currency currency) {
    this(null, currency);
  }

  public ClientOrder(String id, Currency currency) {
    this.id = id;

    this.lineItems = new ArrayList<LineItem>();
    this.adjustments = new ArrayList<Adjustment>();

    this.payments = new ArrayList<com.calvotro.core.api.payments.PaymentRecord>();
    this.refunds = new ArrayList<>();
    this.credits  = new ArrayList<>();
    this.currency = currency;
    this.timestamp = null;
    this.note = null;
    this.employeeName = null;
    this.title = "";
    this.taxRemoved = false;
    this.manualTransaction = false;
    this.customer = null;
    this.state = null;
    this.testMode = false;
    this.orderType = null;
    this.payType = null;
    // New orders group line items by default.
    this.groupLineItems = true;
    this.groupedLineItems = new CopyOnWriteArrayList<LineItemGroup>();

    // The id is generated last, and only when none was passed in.
    if (this.id == null) {
      this.id = Ids.encodeBase32(Ids.uuid64());
    }
  }

  /**
   * Takes the server order's list references rather than copying them, so the TIP adjustment
   * appended below also appears in serverOrder.adjustments.
   */
  public ClientOrder(ServerOrder serverOrder) {
    id = serverOrder.id;
    lineItems = serverOrder.lineItems;
    adjustments = serverOrder.adjustments;
    payments = serverOrder.payments;
    refunds = serverOrder.refunds;
    credits = serverOrder.credits;
    currency = serverOrder.currency;
    timestamp = serverOrder.timestamp;
    note = serverOrder.note;
    employeeName = serverOrder.employeeName;
    title = serverOrder.title;
    taxRemoved = serverOrder.taxRemoved;
    manualTransaction = serverOrder.manualTransaction;
    customer = serverOrder.customer;
    state = serverOrder.state;
    orderType = serverOrder.orderType;
    payType = serverOrder.payType;
    groupLineItems = serverOrder.groupLineItems;
    groupedLineItems = getGroupedLineItems(lineItems);
    testMode = serverOrder.testMode;
    serviceCharge = serverOrder.serviceCharge;

    if (payments.size() > 0) {
      long tipAmount = 0;
      boolean didAdd = false;

      for (com.calvotro.core.api.payments.PaymentRecord paymentRecord : payments) {
        // A payment counts when its tip is non-null and not negative and it is PAID or REFUNDED; a
        // zero tip still counts, so a TIP adjustment of 0 can be added. Example: tips of 200
        // (PAID), 150 (REFUNDED) and 300 in another state sum to 350.
        if (paymentRecord.tipAmount != null && paymentRecord.tipAmount >= 0) {
          if (paymentRecord.state == Payment.State.PAID ||
              paymentRecord.state == Payment.State.REFUNDED) {
              tipAmount += paymentRecord.tipAmount;
            didAdd = true;
          }
        }
      }

      if (didAdd) {
        adjustments.add(new Adjustment(Adjustment.AdjustmentType.TIP, tipAmount));
      }
    }
  }

  /**
   * Copies this order into a new ClientOrder
   */
  public ClientOrder copy() {
    // The lists are shallow copies: the new order can add or remove elements without touching this
    // one, but the line items, adjustments and payments themselves are shared.
    ClientOrder o = new ClientOrder();

    o.id = this.id;
    o.lineItems = new ArrayList<LineItem>(this.lineItems);
    o.adjustments = new ArrayList<Adjustment>(this.adjustments);
    o.payments = new ArrayList<PaymentRecord>(this.payments);
    o.refunds = new ArrayList<>(this.refunds);
    o.credits = new ArrayList<>(this.credits);
    o.currency = this.currency;
    o.timestamp = this.timestamp;
    o.note = this.note;
    o.employeeName = this.employeeName;
    o.title = this.title;
    o.taxRemoved = this.taxRemoved;
    o.manualTransaction = this.manualTransaction;
    o.customer = this.customer;
    o.state = this.state;
    o.orderType = this.orderType;
    o.payType = this.payType;
    o.groupLineItems = this.groupLineItems;
    o.groupedLineItems = getGroupedLineItems(lineItems);
    o.testMode = this.testMode;
    o.serviceCharge = this.serviceCharge;

    if (payments.size() > 0) {
      long tipAmount = 0;
      boolean didAdd = false;

      for (com.calvotro.core.api.payments.PaymentRecord paymentRecord : payments) {
        if (paymentRecord.tipAmount != null && paymentRecord.tipAmount >= 0) {
          if (paymentRecord.state == Payment.State.PAID ||
              paymentRecord.state == Payment.State.REFUNDED) {
            tipAmount += paymentRecord.tipAmount;
            didAdd = true;
          }
        }
      }

      if (didAdd) {
        // The tip adjustment goes only into the copy's own adjustment list.
        o.adjustments.add(new Adjustment(Adjustment.AdjustmentType.TIP, tipAmount));
      }
    }

    return o;
  }

  /**
   * Each item joins the first existing group whose first member it is inSameGroup with, otherwise
   * it starts a new group, so groups follow first appearance: items A, B, A2 with A2 matching A
   * give [[A, A2], [B]]. An empty list gives no groups.
   */
  public static List<LineItemGroup> getGroupedLineItems(List<LineItem> al) {
    List<LineItemGroup> glis = new CopyOnWriteArrayList<LineItemGroup>();

    for (LineItem li : al) {
      boolean added = false;
      for (LineItemGroup gli : glis) {
        if (li.inSameGroup(gli.get(0))) {
          gli.add(li);
          added = true;
          break;
        }
      }

      if (!added) {
        LineItemGroup newGroup = new LineItemGroup();
        newGroup.add(li);
        glis.add(newGroup);
      }
    }

    return glis;
  }

}
