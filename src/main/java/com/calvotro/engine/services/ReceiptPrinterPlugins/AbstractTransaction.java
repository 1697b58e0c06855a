/*
 * Gives receipt code one view of a transaction, whatever its source. Subclasses supply the raw
 * fields through the abstract getters. The final methods build on those getters to work out cash
 * change, totals with tip and cashback, whether a tip can still be adjusted, and whether the
 * tender is Alipay or WeChat. getVatSummaries turns a single taxable rate into a VAT summary.
 * getAid and getAvailOfflineSpendingAmountString call getCardTransactionExtras with no null check,
 * so a subclass that returns null there makes those two methods throw.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins;

import android.content.Context;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common2.payments.PaymentUtils;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.customers.IdentityDocument;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.TaxRateCalc;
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
import com.calvotro.sdk.v3.payments.TaxableAmountRate;
import com.calvotro.sdk.v3.payments.TransactionResult;
import com.calvotro.sdk.v3.payments.TxFormat;

import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

abstract class AbstractTransaction {

    /**
     * Compared without regard to case against the tender's label key in isAlipay and isWeChat.
     */
    private static final String PACKAGE_ALIPAY = "com.calvotro.alipay";
    private static final String PACKAGE_WECHAT = "com.calvotro.wechat";

    /**
     * Only getVatSummaries reads this field, and it dereferences it, so it must be assigned before
     * that call.
     */
    protected Merchant merchant;

    abstract boolean isApproved();

    abstract String getLast4();

    abstract String getOrigTransactionSequenceCounter();

    abstract String getLanguageIndicator();

    abstract String getMid();

    abstract long getTaxAmount();

    abstract boolean isCredit();

    abstract boolean isPayment();

    abstract String getTransactionTags();

    abstract long getAmount();

    abstract Integer getInstallmentsNumber();

    abstract Tender getTender();

    abstract String getTid();

    abstract CardType getCardType();

    abstract String getToken();

    abstract String getTransactionNo();

    abstract String getApplicationPanSequenceNumber();

    abstract String getPanMask();

    abstract String getPanMaskNexo();

    abstract String getTerminalIdentification();

    abstract List<TaxableAmountRate> getTaxableAmountRates();

    abstract String getApplicationLabel(Context context);

    abstract Long getCreatedTime();

    abstract String getReceiptExtraData();

    abstract Long getModifiedTime();

    abstract String getInstallmentPlan();

    abstract List<Refund> getRefunds();

    abstract List<CreditRefund> getCreditRefunds();

    abstract AccountType getAccountSelection();

    abstract String getBatchNumber();

    abstract Long getBegBalance();

    abstract Long getEndBalance();

    abstract TransactionResult getTransactionResult();

    abstract String getCvmResultString(Context c);

    abstract String getTransactionLocale();

    abstract List<AdditionalChargeAmount> getAdditionalCharges();

    abstract String getCardTypeAndMpan(Context c);

    abstract IdentityDocument getIdentityDocument();

    abstract DCCInfo getDCCInfo();

    abstract String getCardholderName(Context c);

    abstract long getServiceChargeAmount();

    abstract String getExternalReferenceId();

    abstract String getAuthCode();

    abstract TxFormat getTxFormat();

    abstract String getOrderId();

    abstract boolean isCardTransaction();

    abstract String getMaskedTrack2();

    abstract String getId();

    abstract long getCashTendered();

    abstract String getMerchantNameLocation();

    abstract String getCardTypeLabel();

    abstract String getResponseMessage();
    abstract long getTipAmount();
    abstract CvmResult getCvmResult();
    abstract String getResponseCode();
    abstract CardTransactionType getCardTransactionType();
    abstract GermanInfo getGermanInfo();
    abstract String getMerchantIdentifier();
    abstract String getTransactionSequenceCounter();
    abstract SelectedService getSelectedService();
    abstract PromotionalMessage getPromotionalMessage();
    abstract CardEntryType getCardEntryType();
    abstract String getFiscalInvoiceNumber();
    abstract String getReceiptNumber();
    abstract Long getCashbackAmount();
    abstract String getReferenceId();
    abstract CashAdvanceExtra getCashAdvanceExtra();
    abstract Map<String, String> getCardTransactionExtras();
    abstract String getEmployeeName();
    abstract boolean hasTipAmount();


    /**
     * Returns 0 when nothing was tendered (zero or negative). Otherwise it is tendered minus
     * amount, and the tip is not counted. For example, 2000 tendered against 1550 gives 450. Less
     * tendered than the amount gives a negative result.
     */
    final long getCashChange() {

        long cashChange = 0;
        long cashTendered = getCashTendered();
        if (cashTendered > 0) {
            cashChange = cashTendered - getAmount();
        }
        return cashChange;
    }

    /**
     * Cashback is added only when the subclass reports it as non-null. For example, amount 1000,
     * tip 150 and cashback 2000 give 3150, and with a null cashback the result is 1150.
     */
    final long getAmountWithTipAndCashback(){
        long total = getAmountWithTip();
        if(getCashbackAmount() != null){
            total += getCashbackAmount();
        }
        return total;
    }

    final long getAmountWithTip() {
        return getAmount() + getTipAmount();
    }

    /**
     * Each early check rules out the tip adjust: not a payment, not a card transaction, a cash
     * advance, a gift card, or an Alipay or WeChat tender. A transaction with no CVM result at all
     * passes.
     */
    final boolean isTipAdjustPossible() {
        if (!isPayment()) return false;
        if (!isCardTransaction()) return false;
        if (getCashAdvanceExtra() != null) return false;
        if (getCardType() == CardType.GIFT_CARD) return false;
        if (isAlipay() || isWeChat()) return false;
        CvmResult cvm = getCvmResult();
        if (cvm != null) {
            // a common AID allows tip adjust for these CVM results
            if((cvm == CvmResult.ONLINE_PIN || cvm == CvmResult.NO_CVM_REQUIRED || cvm == CvmResult.SIGNATURE_AND_PIN)
                    && getCardTransactionExtras() != null &&  getCardTransactionExtras().containsKey("applicationIdentifier")
                    && PaymentUtils.isCommonAid(getCardTransactionExtras().get("applicationIdentifier"))){
                return true;
            }
            // Only signature results reach the final true. Every other CVM result returns false,
            // including PIN and no-CVM results whose AID did not meet the common-AID test above.
            switch (cvm) {
                case SIGNATURE:
                case SIGNATURE_ON_PAPER:
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * A null tender gives false, not an exception.
     */
    final boolean isAlipay(){
        return getTender() != null && PACKAGE_ALIPAY.equalsIgnoreCase(getTender().getLabelKey());
    }

    final boolean isWeChat(){
        return getTender() != null && PACKAGE_WECHAT.equalsIgnoreCase(getTender().getLabelKey());
    }

    /**
     * Parses the extras value as a double and formats it in the given currency. Returns null when
     * the key is absent, and also when the value is not a number, which is logged at debug level.
     */
    String getAvailOfflineSpendingAmountString(Currency c) {
        String availableOfflineSpendingAmount = getCardTransactionExtras().get("availableOfflineSpendingAmount");
        if (availableOfflineSpendingAmount != null) {
            try {
                return CurrencyUtils.doubleToAmountString(c, Double.parseDouble(availableOfflineSpendingAmount));
            } catch (NumberFormatException e) {
                ALog.d(this, e, "Error parsing AVAILABLE_OFFLINE_SPENDING_AMOUNT ",
                        availableOfflineSpendingAmount);
            }
        }
        return null;
    }

    String getAid(){
        return getCardTransactionExtras().get("applicationIdentifier");
    }

    /**
     * Returns null for a non-VAT merchant, and also unless there is exactly one rate with both its
     * tax and taxable amounts present. The taxable amount is used as the gross total and the net
     * is taxable minus tax, so taxable 1190 with tax 190 gives a net of 1000.
     */
    public List<Calc.TaxSummary> getVatSummaries() {
        if (!merchant.isVat()) {
            return null;
        }
        List<TaxableAmountRate> taxableAmountRates = getTaxableAmountRates();
        if (taxableAmountRates != null && taxableAmountRates.size() == 1
                && taxableAmountRates.get(0).isNotNullTaxAmount()
                && taxableAmountRates.get(0).isNotNullTaxableAmount()) {
            final TaxableAmountRate taxableAmountRate = taxableAmountRates.get(0);
            final Price total = new Price(taxableAmountRate.getTaxableAmount());

            return Collections.singletonList(
                    new Calc.TaxSummary(
                            total,
                            new Price(taxableAmountRate.getTaxableAmount() - taxableAmountRate.getTaxAmount()),
                            new Price(taxableAmountRate.getTaxAmount()),
                            new TaxRateCalc(new TaxRate().setId(taxableAmountRate.getId()).setRate(taxableAmountRate.getRate()).setName(taxableAmountRate.getName()).setTaxAmount(taxableAmountRate.getTaxAmount()))
                    ));
        }
        return null;
    }
}
