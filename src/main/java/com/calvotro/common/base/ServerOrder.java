/*
 * Plain data holder for an order: ids and names for account, employee, location and customer,
 * timing and currency, state and pay type, and lists of payments, credits, refunds, adjustments
 * and line items. It has no behaviour, and every field is public and starts as null.
 */
package com.calvotro.common.base;

import com.calvotro.core.api.CreditRecord;
import com.calvotro.core.api.payments.PaymentRecord;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.core.api.servicecharge.ServiceCharge;
import com.calvotro.sdk.Currency;

import java.util.List;
import java.util.TimeZone;

public class ServerOrder {
    public String id;
    /**
     * Boxed Long and Boolean fields let an unset value stay null, apart from zero or false.
     */
    public Long clientTimestamp;
    public String accountId;
    public String employeeId;
    public String locationId;
    public String customerId;
    public String locationName;
    public String employeeName;
    public Long timestamp;
    public String state;
    public TimeZone timezone;
    public Currency currency;
    public String payType;
    public Boolean manualTransaction;
    public Boolean testMode;
    public List<PaymentRecord> payments;
    public List<CreditRecord> credits;
    public List<Refund> refunds;
    public List<Adjustment> adjustments;
    public ServiceCharge serviceCharge;
    public List<LineItem> lineItems;

    public Customer customer;
    public Boolean groupLineItems;
    public Boolean taxRemoved;
    public String orderType;
    public String title;
    public String note;
}
