/*
 * Data for one payment: base amount and timestamp, optional tip, tax, cashback and cash tendered,
 * a card, vaulted card or cardless payment source, and related charges, taxes, line items,
 * settings and extra-data maps. The optional amounts are boxed Longs that stay null when unset,
 * while amount and timestamp default to 0. PaymentRecord extends this class with state and refund
 * data.
 */
package com.calvotro.core.api.payments;

import com.calvotro.core.api.dcc.DCCInfo;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.core.api.terminal.TerminalGroupData;

import java.util.List;
import java.util.Map;

public class Payment {

    public String id;

    public long timestamp;

    public long amount;

    public ServiceChargeAmount serviceChargeAmount;

    /**
     * Null, not 0, marks an unset tip, so readers must check for null before unboxing; the same
     * holds for tax and cashback below.
     */
    public Long tipAmount = null;

    public Long taxAmount = null;

    public Long cashbackAmount = null;

    public Long cashTendered;

    public PaymentCard card;

    /*
     * vaulted card. Vaulted card is a representation of a stored payment
     * source.
     */
    public VaultedCard vaultedCard;

    public CardlessPaymentData cardlessPaymentData;

    public String customerId;

    public String authorizationCode;

    public String externalPaymentId;

    public String externalReferenceId;

    public List<AdditionalChargeAmount> additionalCharges;

    public List<TaxableAmountRate> taxableAmounts;

    public List<LineItem> lineItems;

    public TransactionInfo transactionInfo;

    public MerchantTender merchantTender;

    //Whether or not it is a cash advance
    public boolean isCashAdvance;

    public TerminalGroupData terminalGroupData;

    public DCCInfo dccInfo;

    public CashAdvanceCustomerIdentification cashAdvanceCustomerIdentification;

    public TransactionSettings transactionSettings;


    public Map<String, String> paymentExtraData;

    public Map<String, String> paymentAttributes;

    /**
     * States a payment can be in; PaymentRecord keeps one in its state field.
     */
    public static enum State {
        PAID,

        REFUNDED,

        INITIATED
    }

    public static class LineItem {
        public String id;
        public long percentage;
        public String binName;
    }
}
