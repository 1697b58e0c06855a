/*
 * Wraps a Refund so callers can set and read its amounts, employee, payment link, line items and
 * time. It also keeps the refunded payment's tender beside the refund rather than inside it. That
 * tender and a PaymentRecordWrapper together produce a display label.
 */
package com.calvotro.common.base;

import com.calvotro.core.MerchantTenderWrapper;
import com.calvotro.core.api.refunds.Refund;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;
import com.calvotro.sdk.Employee;

import java.util.Date;
import java.util.List;

public class RefundWrapper {
    private Refund mRefund;
    /**
     * Tender of the refunded payment, held only in this wrapper and never written into the Refund;
     * null until setPaymentTender runs.
     */
    private MerchantTender mPaymentTender;

    public RefundWrapper(Refund refund) {
        mRefund = refund;
    }

    public Refund getRefund() {
        return mRefund;
    }

    /**
     * A null employee leaves any earlier employee id and name in place.
     */
    public void setEmployee(Employee employee) {
        if (employee != null) {
            mRefund.employeeId = employee.getId();
            mRefund.employeeName = employee.getName();
        }
    }

    public void setAmount(Long amount) {
        mRefund.amount = amount;
    }

    public Long getAmount() {
        return mRefund.amount;
    }

    public void setTaxAmount(Long taxAmount) {
        mRefund.taxAmount = taxAmount;
    }

    public void setTaxableAmounts(List<TaxableAmountRate> taxableAmounts) {
        mRefund.taxableAmounts = taxableAmounts;
    }

    public List<TaxableAmountRate> getTaxableAmounts() {
        return mRefund.taxableAmounts;
    }

    public void setPaymentId(String paymentId) {
        mRefund.paymentId = paymentId;
    }

    public String getPaymentId() {
        return mRefund.paymentId;
    }

    public void setOverrideMerchantTender(MerchantTender overrideMerchantTender) { mRefund.overrideMerchantTender = overrideMerchantTender; }

    /**
     * Always returns a wrapper, even when no override tender is set.
     */
    public MerchantTenderWrapper getOverrideMerchantTender() {
        return new MerchantTenderWrapper(mRefund.overrideMerchantTender);
    }

    public void setLineItemIds(List<String> lineItemIds) { mRefund.lineItemIds = lineItemIds; }

    public List<String> getLineItemIds() {
        return mRefund.lineItemIds;
    }

    public Date getTime() {
        return new Date(mRefund.time);
    }

    public void setTime(Long time) { mRefund.time = time; }

    public void setPaymentTender(MerchantTenderWrapper tender) {
        mPaymentTender = tender.getMerchantTender();
    }

    public MerchantTenderWrapper getPaymentTender() {
        // Rewraps the stored tender on each call, or returns null when none was set.
        return mPaymentTender != null ? new MerchantTenderWrapper(mPaymentTender) : null;
    }

    /**
     * Returns "Unknown" when there is no tender. Otherwise it returns the tender label, unless the
     * tender is a system credit card and the record supplies a type-and-last-four text, which then
     * takes its place.
     */
    public String getTypeAndLastFour(PaymentRecordWrapper paymentRecord) {
        MerchantTenderWrapper tender = getPaymentTender();
        if (tender == null) {
            return "Unknown";
        }
        if (!tender.isSystemCreditCard() || paymentRecord == null || paymentRecord.getTypeAndLastFour() == null) {
            return tender.getLabel();
        } else {
            return paymentRecord.getTypeAndLastFour();
        }
    }
}
