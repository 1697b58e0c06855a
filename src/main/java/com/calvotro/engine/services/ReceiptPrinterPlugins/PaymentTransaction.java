/*
 * Wraps one Payment and its Merchant behind the AbstractTransaction getters that receipt printing
 * reads. Each getter reads from the payment or from one of its nested parts: the card transaction,
 * that transaction's extra map, or the transaction info. When a nested part is missing, the getter
 * returns null. Several missing amounts become 0, and missing tax rates, refunds and extras become
 * empty collections. The merchant is used only to turn the employee reference into a display name,
 * and this class sets its own field only in the constructor.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.orders.v3.OrderUtils;
import com.calvotro.common2.payments.CvmHelper;
import com.calvotro.sdk.Employee;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.calvotro.sdk.v3.payments.AccountType;
import com.calvotro.sdk.v3.payments.AdditionalChargeAmount;
import com.calvotro.sdk.v3.payments.CardEntryType;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CardTransactionType;
import com.calvotro.sdk.v3.payments.CardType;
import com.calvotro.sdk.v3.payments.CashAdvanceExtra;
import com.calvotro.sdk.v3.payments.CreditRefund;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.DCCInfo;
import com.calvotro.sdk.v3.payments.GermanInfo;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.PaymentTaxRate;
import com.calvotro.sdk.v3.payments.PromotionalMessage;
import com.calvotro.sdk.v3.payments.Refund;
import com.calvotro.sdk.v3.payments.Result;
import com.calvotro.sdk.v3.payments.SelectedService;
import com.calvotro.sdk.v3.payments.ServiceChargeAmount;
import com.calvotro.sdk.v3.payments.TaxableAmountRate;
import com.calvotro.sdk.v3.payments.TransactionInfo;
import com.calvotro.sdk.v3.payments.TransactionResult;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class PaymentTransaction extends AbstractTransaction {

    /**
     * The wrapped payment. Every getter that does not return a constant reads from it.
     */
    private Payment payment;

    /**
     * The merchant goes into the inherited field so that getEmployeeName can resolve employee
     * references. Neither argument is checked here.
     */
    public PaymentTransaction(Merchant merchant, Payment payment) {
        this.merchant = merchant;

        this.payment = payment;
    }

    /**
     * Constant answers: this wrapper always reports a payment and never a credit.
     */
    @Override boolean isPayment() {
        return true;
    }

    @Override boolean isCredit() {
        return false;
    }

    String getId() {
        return this.payment.getId();
    }

    String getOrderId() {
        return payment.getOrder().getId();
    }

    /**
     * Looks up the employee reference through the merchant. It returns an empty string, not null,
     * when the payment has no employee or the merchant has no employee with that id, so callers
     * can print the result directly.
     */
    String getEmployeeName() {
        Reference empRef = payment.getEmployee();
        if (empRef != null) {
            Employee employee = this.merchant.getEmployee(empRef.getId());
            if (employee != null) {
                return employee.getDisplayName();
            }
        }
        return "";
    }

    /**
     * A payment without a service charge counts as 0, in the same way that a missing tax, tip or
     * cash-tendered amount becomes 0 below.
     */
    long getServiceChargeAmount() {
        ServiceChargeAmount serviceCharge = payment.getServiceCharge();
        return (serviceCharge != null) ? serviceCharge.getAmount() : 0;
    }

    long getAmount() {
        return payment.getAmount();
    }

    long getTaxAmount() {
        Long taxAmount = payment.getTaxAmount();
        return taxAmount != null ? taxAmount : 0;
    }

    /**
     * Converts each PaymentTaxRate into a TaxableAmountRate with the same id, rate and name,
     * keeping the list order. A null rate list gives a new empty list.
     */
    List<TaxableAmountRate> getTaxableAmountRates() {
        if (payment.getTaxRates() == null) {
            return new ArrayList<TaxableAmountRate>();
        }

        List<TaxableAmountRate> taxableAmountRates = new ArrayList<TaxableAmountRate>(payment.getTaxRates().size());
        for (PaymentTaxRate paymentTaxRate : payment.getTaxRates()) {
            TaxableAmountRate taxableAmountRate = new TaxableAmountRate()
                .setId(paymentTaxRate.getId())
                .setRate(paymentTaxRate.getRate())
                .setName(paymentTaxRate.getName());
            // The two amounts are copied only when the source marks them as set, so an unset value
            // stays unset instead of turning into 0. For example, a rate that has a tax amount but
            // no taxable amount gives an entry with only the tax amount.
            if (paymentTaxRate.isNotNullTaxAmount()) {
                taxableAmountRate.setTaxAmount(paymentTaxRate.getTaxAmount());
            }
            if (paymentTaxRate.isNotNullTaxableAmount()) {
                taxableAmountRate.setTaxableAmount(paymentTaxRate.getTaxableAmount());
            }
            taxableAmountRates.add(taxableAmountRate);
        }
        return taxableAmountRates;
    }

    /**
     * This is needed because getTipAmount turns a missing tip into 0, which would make no tip look
     * the same as a tip of 0.
     */
    boolean hasTipAmount() {
        return payment.getTipAmount() != null;
    }

    long getTipAmount() {
        Long tipAmount = payment.getTipAmount();
        return tipAmount != null ? tipAmount : 0;
    }

    long getCashTendered() {
        Long cashTendered = payment.getCashTendered();
        return (cashTendered != null) ? cashTendered : 0;
    }

    Long getCreatedTime() {
        return payment.getCreatedTime();
    }

    Long getModifiedTime() {
        return payment.getModifiedTime();
    }

    boolean isCardTransaction() {
        return (payment.getCardTransaction() != null);
    }

    /**
     * Formatting is done by OrderUtils, using the card transaction, the tender and the card type
     * label from the transaction info. The card transaction and the label may be null here.
     */
    String getCardTypeAndMpan(Context ctx) {
        return OrderUtils.getTypeAndMpanString(ctx, payment.getCardTransaction(), payment.getTender(), getCardTypeLabel());
    }

    /**
     * This getter and the other card getters below return null when the payment has no card
     * transaction, instead of dereferencing it.
     */
    String getLast4() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getLast4();
    }

    CardEntryType getCardEntryType() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getEntryType();
    }

    /**
     * Needs a card transaction to be present, so callers should check isCardTransaction first. A
     * missing type is logged as a warning and reported as AUTH rather than null.
     */
    CardTransactionType getCardTransactionType() {
        CardTransactionType type = payment.getCardTransaction().getType();
        if(type == null) {
            ALog.w(this, "Payment has null CardTransactionType, please fix, payment id=%s",
                    this.getId());
            return CardTransactionType.AUTH;
        }
        return type;
    }

    /**
     * Returns an empty map rather than null when there is no card transaction or it has no extras,
     * so callers can look up keys without a null check.
     */
    Map<String, String> getCardTransactionExtras() {
        if (payment.getCardTransaction() == null || payment.getCardTransaction().getExtra() == null) {
            return Collections.emptyMap();
        } else {
            return payment.getCardTransaction().getExtra();
        }
    }

    /**
     * Returns null without a card transaction; otherwise OrderUtils builds the text from the card
     * transaction.
     */
    String getCvmResultString(Context ctx) {
        return payment.getCardTransaction() == null ? null :
            OrderUtils.getCvmResult(ctx, payment.getCardTransaction());
    }

    String getReferenceId() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getReferenceId();
    }

    String getTransactionNo() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getTransactionNo();
    }

    String getExternalReferenceId() {
        return payment.getExternalReferenceId();
    }

    String getAuthCode() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getAuthCode();
    }

    /**
     * Payments expose no token through this wrapper, so the result is always null.
     */
    String getToken() {
        return null;
    }

    /**
     * A missing refund list becomes an empty list that cannot be modified.
     */
    List<Refund> getRefunds() {
        return (payment.getRefunds() == null) ? Collections.<Refund>emptyList() : payment.getRefunds();
    }

    /**
     * No credit refunds are reported for a payment; the list is always empty.
     */
    @Override
    List<CreditRefund> getCreditRefunds() {
        return Collections.emptyList();
    }

    Tender getTender() {
        return payment.getTender();
    }

    CardType getCardType() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getCardType();
    }

    /**
     * Unlike the amounts above, a missing cashback amount stays null.
     */
    Long getCashbackAmount() {
        return payment.getCashbackAmount();
    }

    Long getBegBalance() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getBegBalance();
    }

    Long getEndBalance() {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getEndBalance();
    }

    String getCardholderName(Context ctx) {
        return payment.getCardTransaction() == null ? null : payment.getCardTransaction().getCardholderName();
    }

    List<AdditionalChargeAmount> getAdditionalCharges() {
        return payment.getAdditionalCharges();
    }

    /**
     * This getter and the next two read from the transaction info and return null when the payment
     * has none.
     */
    AccountType getAccountSelection() {
        return payment.getTransactionInfo() != null ? payment.getTransactionInfo().getAccountSelection() : null;
    }

    String getLanguageIndicator() {
        return payment.getTransactionInfo() != null ? payment.getTransactionInfo().getLanguageIndicator() : null;
    }

    String getTransactionLocale() {
        return payment.getTransactionInfo() != null ? payment.getTransactionInfo().getTransactionLocale() : null;
    }

    DCCInfo getDCCInfo() {
        return payment.getDccInfo();
    }

    GermanInfo getGermanInfo() {
        return payment.getGermanInfo();
    }

    CashAdvanceExtra getCashAdvanceExtra() {
        return payment.getCashAdvanceExtra();
    }

    /**
     * Gets the payment's CVM.
     */
    CvmResult getCvmResult() {
        return CvmHelper.getCvm(payment);
    }

    String getInstallmentPlan() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getInstallmentsPlanDesc() : null;
    }

    String getApplicationLabel(Context ctx) {
        return OrderUtils.getApplicationLabelString(ctx, payment.getCardTransaction());
    }

    /**
     * Builds a masked card number from the last four digits: a last4 of 1234 gives XXXXXXXXXXXX
     * 1234. With no card transaction, or an empty or null last4, it returns null.
     */
    String getPanMask() {
        if ((payment.getCardTransaction() != null) && (!TextUtils.isEmpty(payment.getCardTransaction().getLast4()))) {
            return String.format(Locale.US, "XXXXXXXXXXXX " + getLast4());
        } else {
            return null;
        }
    }

    /**
     * The same label is passed to getCardTypeAndMpan.
     */
    String getCardTypeLabel() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getCardTypeLabel() : null;
    }

    String getFiscalInvoiceNumber() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getFiscalInvoiceNumber() : null;
    }

    Integer getInstallmentsNumber() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getInstallmentsQuantity() : null;
    }

    IdentityDocument getIdentityDocument() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getIdentityDocument() : null;
    }

    String getReceiptNumber() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getReceiptNumber() : null;
    }

    String getBatchNumber() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        return transactionInfo != null ? transactionInfo.getBatchNumber() : null;
    }

    /**
     * mid, tid, responseCode and responseMessage are each read by key from the card transaction's
     * extra map. Each is null when the transaction, the map or the key is missing.
     */
    String getMid() {
        CardTransaction transaction = payment.getCardTransaction();
        return transaction != null && transaction.getExtra() != null ? transaction.getExtra().get("mid") : null;
    }

    String getTid() {
        CardTransaction transaction = payment.getCardTransaction();
        return transaction != null && transaction.getExtra() != null ? transaction.getExtra().get("tid") : null;
    }

    String getResponseCode() {
        CardTransaction transaction = payment.getCardTransaction();
        return transaction != null && transaction.getExtra() != null ? transaction.getExtra().get("responseCode") : null;
    }

    String getResponseMessage() {
        CardTransaction transaction = payment.getCardTransaction();
        return transaction != null && transaction.getExtra() != null ? transaction.getExtra().get("responseMessage") : null;
    }

    /**
     * Here, as in the other text getters on the transaction info below, an empty string is
     * reported as null, so callers need only one check. The getters that return objects only guard
     * against a missing transaction info.
     */
    @Override
    String getTerminalIdentification() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getTerminalIdentification())) {
            return transactionInfo.getTerminalIdentification();
        } else {
            return null;
        }
    }

    @Override
    String getMerchantIdentifier() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getMerchantIdentifier())) {
            return transactionInfo.getMerchantIdentifier();
        } else {
            return null;
        }
    }

    @Override
    String getMerchantNameLocation() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getMerchantNameLocation())) {
            return transactionInfo.getMerchantNameLocation();
        } else {
            return null;
        }
    }

    @Override
    String getMaskedTrack2() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getMaskedTrack2())) {
            return transactionInfo.getMaskedTrack2();
        } else {
            return null;
        }
    }

    @Override
    String getReceiptExtraData() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getReceiptExtraData())) {
            return transactionInfo.getReceiptExtraData();
        } else {
            return null;
        }
    }

    @Override
    SelectedService getSelectedService() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && transactionInfo.getSelectedService() != null ) {
            return transactionInfo.getSelectedService();
        } else {
            return null;
        }
    }

    @Override
    TransactionResult getTransactionResult() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && transactionInfo.getTransactionResult() != null) {
            return transactionInfo.getTransactionResult();
        } else {
            return null;
        }
    }

    @Override
    String getTransactionTags() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getTransactionTags())) {
            return transactionInfo.getTransactionTags();
        } else {
            return null;
        }
    }

    @Override
    TxFormat getTxFormat() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && transactionInfo.getTxFormat() != null) {
            return transactionInfo.getTxFormat();
        } else {
            return null;
        }
    }

    /**
     * The comparison starts from SUCCESS, so a null result counts as not approved.
     */
    @Override
    boolean isApproved() {
        return Result.SUCCESS.equals(payment.getResult());
    }

    /**
     * Returns the mask stored in the transaction info, whereas getPanMask builds one from the last
     * four digits.
     */
    @Override
    String getPanMaskNexo() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getPanMask())) {
            return transactionInfo.getPanMask();
        } else {
            return null;
        }
    }

    @Override
    String getTransactionSequenceCounter() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getTransactionSequenceCounter())) {
            return transactionInfo.getTransactionSequenceCounter();
        } else {
            return null;
        }
    }

    @Override
    String getOrigTransactionSequenceCounter() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getOrigTransactionSequenceCounter())) {
            return transactionInfo.getOrigTransactionSequenceCounter();
        } else {
            return null;
        }
    }

    @Override
    String getApplicationPanSequenceNumber() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && !TextUtils.isEmpty(transactionInfo.getApplicationPanSequenceNumber())) {
            return transactionInfo.getApplicationPanSequenceNumber();
        } else {
            return null;
        }
    }

    @Override
    PromotionalMessage getPromotionalMessage() {
        TransactionInfo transactionInfo = payment.getTransactionInfo();
        if (transactionInfo != null && transactionInfo.getPromotionalMessage() != null) {
            return transactionInfo.getPromotionalMessage();
        } else {
            return null;
        }
    }
}
