/*
 * Presents a PaymentRequest through the AbstractTransaction accessors used by receipt printer
 * plugins, so a pending request can be printed like any other transaction. Most accessors read
 * straight from the wrapped request. Optional amounts (service charge, tax, tip, cash tendered)
 * become 0 when absent, and card-derived fields become null when the request carries no card. Many
 * accessors have no counterpart on a request and return null, empty collections or fixed values:
 * never credit, approved or a payment, and always an AUTH card transaction type.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.base.TenderConstants;
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.pay.PaymentRequestCardDetails;
import com.calvotro.sdk.v3.pay.TransactionData;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.PromotionalMessage;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.SelectedService;
import com.calvotro.sdk.v3.payments.ServiceChargeAmount;
import com.calvotro.sdk.v3.payments.TaxableAmountRate;
import com.calvotro.sdk.v3.payments.TransactionResult;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PaymentRequestTransaction extends AbstractTransaction {
    /**
     * The wrapped request. Most accessors dereference it without a check, so it must be non-null
     * for getId, getAmount, getTender and the other delegating calls to work.
     */
    private PaymentRequest paymentRequest;

    /**
     * Sets the inherited merchant field and the request; neither argument is checked for null
     * here.
     */
    public PaymentRequestTransaction(Merchant merchant, PaymentRequest paymentRequest) {
        this.merchant = merchant;
        this.paymentRequest = paymentRequest;
    }

    @Override
    String getId() {
        return paymentRequest.getId();
    }

    @Override
    String getOrderId() {
        return paymentRequest.getOrderId();
    }

    @Override
    boolean isCredit() {
        // Fixed to false, as are isApproved and isPayment, whatever the request contains.
        return false;
    }

    @Override
    boolean isApproved() {
        return false;
    }

    @Override
    String getEmployeeName() {
        return paymentRequest.getEmployeeName();
    }

    @Override
    long getServiceChargeAmount() {
        ServiceChargeAmount serviceChargeAmount = paymentRequest.getServiceChargeAmount();
        // An absent service charge object prints as a zero amount rather than being skipped.
        return serviceChargeAmount != null ? serviceChargeAmount.getAmount() : 0L;
    }

    @Override
    long getAmount() {
        return paymentRequest.getAmount();
    }

    @Override
    long getTaxAmount() {
        Long taxAmount = paymentRequest.getTaxAmount();
        // The request exposes a boxed Long; returning it directly as long would throw on unboxing
        // when null, so a missing tax prints as 0.
        return taxAmount != null ? taxAmount : 0L;
    }

    @Override
    List<TaxableAmountRate> getTaxableAmountRates() {
        return paymentRequest.getTaxableAmountRates();
    }

    @Override
    long getTipAmount() {
        Long tipAmount = paymentRequest.getTipAmount();
        return tipAmount != null ? tipAmount : 0L;
    }

    @Override
    boolean hasTipAmount() {
        // Lets callers tell "no tip given" apart from a tip of 0, which getTipAmount folds
        // together.
        return paymentRequest.getTipAmount() != null;
    }

    @Override
    long getCashTendered() {
        Long cashTendered = paymentRequest.getCashTendered();
        return cashTendered != null ? cashTendered : 0L;
    }

    @Override
    boolean isPayment() {
        return false;
    }

    @Override
    Long getCreatedTime() {
        // The request's own timestamp stands in for the creation time; getModifiedTime has no
        // source on a request and returns null.
        return paymentRequest.getTimestamp();
    }

    @Override
    Long getModifiedTime() {
        return null;
    }

    @Override
    boolean isCardTransaction() {
        // Card presence decides this, not the tender type.
        return paymentRequest.hasCard();
    }

    @Override
    String getCardTypeAndMpan(Context context) {
        // Debit tenders print the tender label and a twelve-X mask, e.g. label "Debit" with last4
        // "1234" gives "Debit XXXXXXXXXXXX1234". Other tenders use the shared OrderUtils format.
        // Unlike getLast4, this path reads getTender() and getCard() without null checks, so both
        // must be present.
        if (TenderConstants.isSystemDebitCard(paymentRequest.getTender().getLabelKey())) {
            return String.format(Locale.US, "%s XXXXXXXXXXXX%s", paymentRequest.getTender().getLabel(), paymentRequest.getCard().getLast4());
        }
        return OrderUtils.getTypeAndMpanString(context, paymentRequest.getCard());
    }

    @Override
    String getLast4() {
        // Card fields use this guard, returning null when the request has no card instead of
        // throwing.
        if (paymentRequest.getCard() == null) {
            return null;
        }
        return paymentRequest.getCard().getLast4();
    }

    @Override
    String getCvmResultString(Context context) {
        return null;
    }

    @Override
    CvmResult getCvmResult() {
        return null;
    }

    @Override
    CardEntryType getCardEntryType() {
        if (paymentRequest.getCard() == null) {
            return null;
        }
        return paymentRequest.getCard().getEntryType();
    }

    @Override
    String getExternalReferenceId() {
        return null;
    }

    @Override
    CardTransactionType getCardTransactionType() {
        // A request is always reported as an AUTH, whatever its card or tender.
        return CardTransactionType.AUTH;
    }

    @Override
    Map<String, String> getCardTransactionExtras() {
        // The extras map is always empty, so any key lookup in it, such as in getApplicationLabel,
        // returns null.
        return Collections.emptyMap();
    }

    @Override
    String getAvailOfflineSpendingAmountString(Currency currency) {
        PaymentRequestCardDetails card = paymentRequest.getCard();
        // Each level of the card to transaction data to amount chain may be absent, and any
        // missing link yields null so the line can be omitted.
        if (card == null) { return null; }
        TransactionData transactionData = card.getTransactionData();
        if (transactionData == null) { return null; }
        Double availableOfflineSpendingAmount = transactionData.getAvailableOfflineSpendingAmount();
        if (availableOfflineSpendingAmount == null) { return null; }
        // The amount is a Double in major units. BigDecimal.valueOf goes through its decimal
        // string form, so 12.34 stays exact and movePointRight(2) gives 1234 minor units before
        // formatting. Any digits past the second decimal are dropped by longValue, and the scale
        // is always 100 whatever the currency.
        return CurrencyUtils.longToAmountString(currency, BigDecimal.valueOf(availableOfflineSpendingAmount).movePointRight(2).longValue());
    }

    @Override
    String getAid() {
        PaymentRequestCardDetails card = paymentRequest.getCard();
        if (card == null) {
            return null;
        }
        TransactionData transactionData = card.getTransactionData();
        if (transactionData == null) {
            return null;
        }
        // The AID comes from the card's ICC application identifier; it is null if the card or its
        // transaction data is missing.
        return transactionData.getIccApplicationIdentifierCard();
    }

    @Override
    String getTerminalIdentification() {
        return null;
    }

    @Override
    String getCardholderName(Context context) {
        if (paymentRequest.getCard() == null) {
            return null;
        }
        return paymentRequest.getCard().getCardholderName();
    }

    @Override
    String getTransactionNo() {
        if (paymentRequest.getCard() == null) {
            return null;
        }
        return paymentRequest.getCard().getTransactionNo();
    }

    @Override
    String getAuthCode() {
        // Taken from the request itself, not from the card details, so it can be present even
        // without a card.
        return paymentRequest.getAuthorizationCode();
    }

    @Override
    String getReferenceId() {
        return null;
    }

    @Override
    String getToken() {
        return null;
    }

    @Override
    String getMerchantNameLocation() {
        return null;
    }

    @Override
    String getTid() {
        return null;
    }

    @Override
    String getMid() {
        return null;
    }

    @Override
    String getOrigTransactionSequenceCounter() {
        return null;
    }

    @Override
    String getTransactionSequenceCounter() {
        return null;
    }

    @Override
    Long getBegBalance() {
        return null;
    }

    @Override
    String getTransactionLocale() {
        return null;
    }

    @Override
    String getLanguageIndicator() {
        return null;
    }

    @Override
    String getResponseCode() {
        return null;
    }

    @Override
    String getResponseMessage() {
        return null;
    }

    @Override
    String getFiscalInvoiceNumber() {
        return null;
    }

    @Override
    String getBatchNumber() {
        return null;
    }

    @Override
    String getMaskedTrack2() {
        return null;
    }

    @Override
    String getReceiptNumber() {
        return null;
    }

    @Override
    String getTransactionTags() {
        return null;
    }

    @Override
    List<Refund> getRefunds() {
        // Empty lists, not null, so code looping over refunds or credit refunds needs no null
        // check for this type.
        return Collections.emptyList();
    }

    @Override
    List<CreditRefund> getCreditRefunds() {
        return Collections.emptyList();
    }

    @Override
    Tender getTender() {
        return paymentRequest.getTender();
    }

    @Override
    String getMerchantIdentifier() {
        return null;
    }

    @Override
    String getInstallmentPlan() {
        return null;
    }

    @Override
    Integer getInstallmentsNumber() {
        return null;
    }

    @Override
    String getApplicationPanSequenceNumber() {
        return null;
    }

    @Override
    CardType getCardType() {
        if(paymentRequest.getCard() == null) {
            return null;
        }
        // Same null-card guard as the other card accessors.
        return paymentRequest.getCard().getCardType();
    }

    @Override
    String getCardTypeLabel() {
        return null;
    }

    @Override
    String getApplicationLabel(Context context) {
        // Looks the key up in getCardTransactionExtras, which here is an empty map, so this always
        // yields null.
        return getCardTransactionExtras().get("applicationLabel");
    }

    @Override
    Long getCashbackAmount() {
        return null;
    }

    @Override
    TxFormat getTxFormat() {
        return null;
    }

    @Override
    String getPanMask() {
        String last4 = getLast4();
        // TextUtils.isEmpty covers both a missing card, where getLast4 returns null, and an empty
        // last4 string.
        if(TextUtils.isEmpty(last4)) {
            return null;
        }
        // Produces e.g. "XXXXXXXXXXXX 1234", with a space before the digits, unlike the spaceless
        // mask in getCardTypeAndMpan.
        return String.format(Locale.US, "XXXXXXXXXXXX " + last4);
    }

    @Override
    String getPanMaskNexo() {
        return null;
    }

    @Override
    String getReceiptExtraData() {
        return null;
    }

    @Override
    CashAdvanceExtra getCashAdvanceExtra() {
        return null;
    }

    @Override
    AccountType getAccountSelection() {
        return null;
    }

    @Override
    Long getEndBalance() {
        return null;
    }

    @Override
    IdentityDocument getIdentityDocument() {
        return null;
    }

    @Override
    GermanInfo getGermanInfo() {
        return null;
    }

    @Override
    DCCInfo getDCCInfo() {
        return null;
    }

    @Override
    SelectedService getSelectedService() {
        return null;
    }

    @Override
    TransactionResult getTransactionResult() {
        return null;
    }

    @Override
    List<AdditionalChargeAmount> getAdditionalCharges() {
        // Returns null rather than an empty list, unlike getRefunds and getCreditRefunds.
        return null;
    }

    @Override
    PromotionalMessage getPromotionalMessage() {
        return null;
    }
}
