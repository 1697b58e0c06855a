/*
 * Wraps a Payment record, either adopting an existing one or building a new one from amounts, tax
 * data, tender and service charge, plus an optional card, cash amount, vaulted card, line items,
 * additional charges, transaction data or external id. Every building constructor gives the
 * payment a fresh id from Ids.nextBase32Id and stamps it with the current time in milliseconds.
 * Fields a constructor does not take keep whatever Payment starts them with. The card is held as a
 * PaymentCardWrapper, either on adoption or on the first getPaymentCard call, so later callers get
 * the same wrapper inside the Payment. Getters and setters read and write the wrapped Payment in
 * place, so every change shows through getPayment.
 */
package com.calvotro.common.base;

import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.payments.AdditionalChargeAmount;
import com.calvotro.core.api.payments.Payment;
import com.calvotro.core.api.payments.PaymentCard;
import com.calvotro.core.api.payments.TransactionInfo;
import com.calvotro.core.api.payments.TransactionSettings;
import com.calvotro.core.api.payments.VaultedCard;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.Ids;

import java.util.ArrayList;
import java.util.List;

public class PaymentWrapper {

    /**
     * The wrapped record; every accessor reads or writes it in place, and no method here swaps it
     * for another Payment after construction.
     */
    private Payment mPayment;

    public PaymentWrapper(Payment payment) {
        mPayment = payment;
        // Replaces the card inside the given Payment with a wrapper, so the caller's own object is
        // changed; a null card stays null.
        mPayment.card = mPayment.card != null ? new PaymentCardWrapper(mPayment.card) : null;
    }

    /**
     * Returns the same object the accessors change, not a copy, so edits made through either side
     * are shared.
     */
    public Payment getPayment() {
        return mPayment;
    }

    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount) {
        this(amount, taxAmount, taxableAmounts, card, merchantTender, serviceChargeAmount, null, null);
    }
    /**
     * Base for the card overloads; additionalCharges comes before externalPaymentId here but after
     * it in the longer overloads below. A null or empty charges list leaves that field untouched,
     * while a non-empty one is copied into a new list, so later changes to the caller's list do
     * not reach the payment.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, List<AdditionalChargeAmount> additionalCharges, String externalPaymentId) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        if (additionalCharges != null && additionalCharges.size() > 0) {
            mPayment.additionalCharges = new ArrayList<>(additionalCharges);
        }
        mPayment.merchantTender = merchantTender;
        // The card is stored as passed, without wrapping; getPaymentCard wraps it on first use.
        mPayment.card = card;
        // Unlike additionalCharges, the tax list is kept by reference, so the caller's later edits
        // show through.
        mPayment.taxableAmounts = taxableAmounts;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.externalPaymentId = externalPaymentId;
        mPayment.timestamp = System.currentTimeMillis();
    }

    /**
     * Adds transaction settings after the base constructor has filled in everything else, passing
     * the external id and charges on in the base constructor's order.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, String externalPaymentId, List<AdditionalChargeAmount> additionalCharges, TransactionSettings transactionSettings) {
        this(amount, taxAmount, taxableAmounts, card, merchantTender, serviceChargeAmount, additionalCharges, externalPaymentId);
        mPayment.transactionSettings = transactionSettings;
    }

    /**
     * Builds on the settings overload, then attaches the transaction info.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, String externalPaymentId, List<AdditionalChargeAmount> additionalCharges, TransactionSettings transactionSettings, TransactionInfo transactionInfo) {
        this(amount, taxAmount, taxableAmounts, card, merchantTender, serviceChargeAmount, externalPaymentId, additionalCharges, transactionSettings);
        mPayment.transactionInfo = transactionInfo;
    }

    /**
     * Vaulted-card variant: it sets no PaymentCard and no additional charges, and it stores the
     * line items as given.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, String externalPaymentId, List<Payment.LineItem> lineItems, VaultedCard vaultedCard) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.taxableAmounts = taxableAmounts;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.externalPaymentId = externalPaymentId;
        mPayment.lineItems = lineItems;
        mPayment.timestamp = System.currentTimeMillis();
        mPayment.vaultedCard = vaultedCard;
    }

    /**
     * Card payment with line items, but with no additional charges and a null external id.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, PaymentCard card, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, List<Payment.LineItem> lineItems) {
        this(amount, taxAmount, taxableAmounts, card, merchantTender, serviceChargeAmount);
        mPayment.lineItems = lineItems;
    }

    /**
     * Cash variant: records the cash tendered alongside the amount and sets no card or external
     * id.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, long cashTendered, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.cashTendered = cashTendered;
        mPayment.taxableAmounts = taxableAmounts;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.timestamp = System.currentTimeMillis();
    }
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, long cashTendered, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, List<Payment.LineItem> lineItems) {
        this(amount, taxAmount, taxableAmounts, cashTendered, merchantTender, serviceChargeAmount);
        mPayment.lineItems = lineItems;
    }

    /**
     * Tender-only variant with no card, cash, external id or line items.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.taxableAmounts = taxableAmounts;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.timestamp = System.currentTimeMillis();
    }
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, List<Payment.LineItem> lineItems) {
        this(amount, taxAmount, taxableAmounts, merchantTender, serviceChargeAmount);
        mPayment.lineItems = lineItems;
    }

    /**
     * This constructor and the one taking externalPaymentId before merchantTender set the same
     * fields; only the parameter order tells them apart.
     */
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, MerchantTender merchantTender, String externalPaymentId, ServiceChargeAmount serviceChargeAmount) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.taxableAmounts = taxableAmounts;
        mPayment.timestamp = System.currentTimeMillis();
        mPayment.externalPaymentId = externalPaymentId;
        mPayment.serviceChargeAmount = serviceChargeAmount;
    }
    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, MerchantTender merchantTender, String externalPaymentId, ServiceChargeAmount serviceChargeAmount, List<Payment.LineItem> lineItems) {
        this(amount, taxAmount, taxableAmounts, merchantTender, externalPaymentId, serviceChargeAmount);
        mPayment.lineItems = lineItems;
    }

    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, String externalPaymentId, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount) {
        mPayment = new Payment();
        mPayment.id = Ids.nextBase32Id();
        mPayment.amount = amount;
        mPayment.taxAmount = taxAmount;
        mPayment.merchantTender = merchantTender;
        mPayment.taxableAmounts = taxableAmounts;
        mPayment.serviceChargeAmount = serviceChargeAmount;
        mPayment.externalPaymentId = externalPaymentId;
        mPayment.timestamp = System.currentTimeMillis();
    }

    public PaymentWrapper(long amount, long taxAmount, List<TaxableAmountRate> taxableAmounts, String externalPaymentId, MerchantTender merchantTender, ServiceChargeAmount serviceChargeAmount, List<Payment.LineItem> lineItems) {
        this(amount, taxAmount, taxableAmounts, externalPaymentId, merchantTender, serviceChargeAmount);
        mPayment.lineItems = lineItems;
    }


    public String getId() {
        return mPayment.id;
    }
    public String getCustomerId() {
        return mPayment.customerId;
    }

    public long getAmount() {
        return mPayment.amount;
    }

    public long getTimestamp() {
        return mPayment.timestamp;
    }

    /**
     * Builds a new wrapper on each call, even when the payment has no tender.
     */
    public MerchantTenderWrapper getMerchantTender() { return new MerchantTenderWrapper(mPayment.merchantTender);  }

    /**
     * Wraps a plain card on the first call and stores the wrapper back into the payment, so each
     * later call returns that same instance. Returns null when there is no card.
     */
    public PaymentCardWrapper getPaymentCard() {
        if (mPayment.card == null) {
            return null;
        } else if (!(mPayment.card instanceof PaymentCardWrapper)) {
            mPayment.card = new PaymentCardWrapper(mPayment.card);
        }
        return (PaymentCardWrapper) mPayment.card;
    }

    public DCCInfo getDCCInfo() {
        if (mPayment.dccInfo == null ) {
            return null;
        }
        return mPayment.dccInfo;
    }

    public String getAuthorizationCode() {
        return mPayment.authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        mPayment.authorizationCode = authorizationCode;
    }

    /**
     * Boxed result read straight from the payment; among the constructors here, only the cash ones
     * set it.
     */
    public Long getCashTendered() {
        return mPayment.cashTendered;
    }

    /**
     * Returns 0 rather than null when no service charge is attached.
     */
    public Long getServiceChangeAmount() { return mPayment.serviceChargeAmount != null ? mPayment.serviceChargeAmount.amount : 0; }

    public void setExternalId(String externalPaymentId) {
        mPayment.externalPaymentId = externalPaymentId;
    }

    public String getExternalId() {return mPayment.externalPaymentId;}

    /**
     * Replaces only the id, leaving the amounts, timestamp and every other field unchanged.
     */
    public void generateNewId() {
        mPayment.id = Ids.nextBase32Id();
    }

    /**
     * Returns the payment's own list, not a copy.
     */
    public List<Payment.LineItem> getLineItems() {
        return mPayment.lineItems;
    }
}
