package com.calvotro.common2.printer;

import android.text.TextUtils;

import com.calvotro.common2.clover.TransactionSettingsResolver;
import com.calvotro.common2.payments.PaymentUtils;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.v3.base.Tender;
import com.calvotro.sdk.v3.base.TenderConstants;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.pay.PaymentRequest;
import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.Credit;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.Payment;
import com.calvotro.sdk.v3.payments.TransactionSettings;

import java.util.List;

/**
 * Parse data from multiple SDK objects (Merchant, PaymentRequest, Payment, or Order) to produce a
 * set of convenience methods that will atomically fetch information from the response objects so
 * client code is simpler
 */

public class SignatureHelperV3 {
  private long amount = 0;
  private long threshold = 0;
  private boolean onPaper = false;
  private boolean noSignature = false;
  private boolean tipsEnabled = false;
  private boolean transactionRequires = false;
  private boolean credit = false;
  private boolean commonAid = false;
  private boolean contactless = false;
  private boolean signatureRecommended = false;
  private boolean usPaymentGateway = true; // default to US payment gateways
  private CvmResult cvmResult = null;
  private int printFlags = 0;
  private TransactionSettings transactionSettings;
  private TransactionSettingsResolver transactionSettingsResolver;

  /**
   * Accepts an Order or a Credit or a Payment object, note that if both Credit and Payment exist,
   * Credit will take precedence. If only a Payment is passed, it is treated as a payment, not
   * as a credit.
   *
   * @param merchant the merchant
   * @param order the order (for re-printing receipts)
   * @param payment the payment (for re-printing receipts)
   * @param credit the credit (for re-printing credits)
   * @param printFlags the print flags of the transaction
   */

  public SignatureHelperV3(final Merchant merchant, final Order order, final Payment payment,
      final Credit credit, final int printFlags) {

    this.printFlags = printFlags;

    // for re-prints
    if (credit != null) {
      this.transactionSettings = credit.getTransactionSettings();
      this.transactionSettingsResolver =
          new TransactionSettingsResolver(merchant, transactionSettings);
      this.onPaper = transactionSettingsResolver.shouldRequestSignatureOnPaper();
      this.noSignature = transactionSettingsResolver.isSignatureEntryDisabled();
      this.threshold = transactionSettingsResolver.getSignatureThreshold();
      this.tipsEnabled = transactionSettingsResolver.isTippingEnabled();
      this.cvmResult = getCvmResult(credit);

      this.credit = true;

    } else if (payment != null) {
      this.transactionSettings = payment.getTransactionSettings();
      this.transactionSettingsResolver =
          new TransactionSettingsResolver(merchant, transactionSettings);
      this.onPaper = transactionSettingsResolver.shouldRequestSignatureOnPaper();
      this.noSignature = transactionSettingsResolver.isSignatureEntryDisabled();
      this.threshold = transactionSettingsResolver.getSignatureThreshold();
      this.tipsEnabled = transactionSettingsResolver.isTippingEnabled();

      // print flag 0x08: no signature
      if ((printFlags & 8) == 8) {
        this.cvmResult = CvmResult.NO_CVM_REQUIRED;
      } else {
        this.cvmResult = getCvmResult(payment);

        this.commonAid = PaymentUtils.isCommonAid(payment);
        this.contactless = PaymentUtils.isContactless(payment);
        this.signatureRecommended = PaymentUtils.isSignatureRecommended(payment);
        this.usPaymentGateway = isUsPaymentGateway(merchant);

        // A null amount counts as 0, which meets only a threshold of 0 or below.
        this.amount = payment.getAmount() != null ? payment.getAmount() : 0L;

        // If this is either a cash payment or a check payment, transactionRequires
        // is always false
        boolean cashOnly = isCashOnly(payment);
        // Must run after amount, threshold, tipsEnabled, onPaper and noSignature are set, because
        // it reads all of them.
        this.transactionRequires = setTransactionRequires(cashOnly);
      }
    } else {
      // neither payment nor credit passed, so use the single payment of the order
      Payment overallPayment = getPaymentFromOrder(order);
      if (overallPayment != null) {
        this.transactionSettings = overallPayment.getTransactionSettings();
        this.transactionSettingsResolver =
            new TransactionSettingsResolver(merchant, transactionSettings);
        this.onPaper = transactionSettingsResolver.shouldRequestSignatureOnPaper();
        this.noSignature = transactionSettingsResolver.isSignatureEntryDisabled();
        this.threshold = transactionSettingsResolver.getSignatureThreshold();
        this.tipsEnabled = transactionSettingsResolver.isTippingEnabled();
        this.cvmResult = getCvmResult(overallPayment);
        this.commonAid = PaymentUtils.isCommonAid(overallPayment);
        this.contactless = PaymentUtils.isContactless(overallPayment);
        this.signatureRecommended = PaymentUtils.isSignatureRecommended(overallPayment);
        this.usPaymentGateway = isUsPaymentGateway(merchant);

        // With the single payment this is its amount when its tender is credit or debit, otherwise
        // 0.
        this.amount = getLargestCredit(order);

        boolean cashOnly = isCashOnly(overallPayment);
        this.transactionRequires = setTransactionRequires(cashOnly);
      } else {
        // if no payment method at all
        this.transactionRequires = true;
      }
    }
  }

  /**
   * This supports pathways that do not have Order or Payment objects
   *
   * @param merchant the merchant
   * @param request the payment request
   * @param printFlags the print flags of the transaction
   */

  public SignatureHelperV3(final Merchant merchant, final PaymentRequest request,
      final int printFlags) {

    this.transactionSettings = null;
    this.transactionSettingsResolver =
        new TransactionSettingsResolver(merchant, transactionSettings);
    this.onPaper = transactionSettingsResolver.shouldRequestSignatureOnPaper();
    this.noSignature = transactionSettingsResolver.isSignatureEntryDisabled();
    this.threshold = transactionSettingsResolver.getSignatureThreshold();
    this.tipsEnabled = transactionSettingsResolver.isTippingEnabled();

    this.printFlags = printFlags;

    this.cvmResult = getCvmResult(request);
    this.usPaymentGateway = isUsPaymentGateway(merchant);
    this.amount = request.getAmount();

    boolean cashOnly = isCashOnly(request);
    this.transactionRequires = setTransactionRequires(cashOnly);
  }

  public boolean isNoSignatureProgramSelected() {
    return this.threshold == 9999999999L;
  }

  /**
   * Order of checks: credit, disabled entry, card recommendation, CVM result, then the
   * settings-and-amount rule. Flag 0x10 vetoes every positive outcome.
   */
  public boolean isRequiresSignature() {

    if (credit) {
      return false; // no digital signature on credits
    }

    if (noSignature) {
      return false; // signature entry is disabled
    }

    // print flag 0x10: no digital signature
    boolean suppressDigital = (printFlags & 0x10) == 0x10;
    // Null when cvmResult is null; it is unboxed only in the branch where cvmResult is non-null.
    Boolean cvmRequiresSignature = isCvmRequiresSignature(cvmResult);
    if (signatureRecommended) {
      return !suppressDigital;
    } else if (cvmResult != null) {
      if (commonAid && cvmResult == CvmResult.NO_CVM_REQUIRED && !contactless) {
        // common AID card without a performed CVM: decided by the transaction settings and amount
        return !suppressDigital && transactionRequires;
      }
      return !suppressDigital && cvmRequiresSignature;
    } else {
      // no CvmResult available (credits and payments without it)
      return !suppressDigital && transactionRequires;
    }
  }

  /**
   * Return if the paper signature is required, if no signature, then return false, regardless of
   * amount or paper (cashonly is removed earlier)
   *
   * @return boolean
   */
  public boolean isRequiresOnPaperSignature() {
    if (noSignature) {
      return false;
    }

    // print flag 0x20: physical signature
    boolean forcePhysicalSig = (printFlags & 0x20) == 0x20;

    // The digital rule must also hold, so flag 0x10 suppresses the paper signature as well.
    return (onPaper || signatureRecommended || forcePhysicalSig) && isRequiresSignature();
  }

  /**
   * Returns null when no CVM result was found, which is distinct from false.
   */
  public Boolean isCvmRequiresSignature() {
    return isCvmRequiresSignature(cvmResult);
  }

  /**
   * Precedence: cash or check tender, disabled entry, tips with paper signing, then amount against
   * threshold.
   */
  private boolean setTransactionRequires(boolean cashOnly) {
    if (cashOnly) {
      return false;
    }

    if (noSignature) {
      // signatures are never required in this mode
      return false;
    }

    if (tipsEnabled && onPaper) {
      // Tips enabled forces a printed signature
      return true;
    }

    // An amount equal to the threshold requires a signature. For example, 2500 against 2500 gives
    // true, and 2499 gives false.
    return amount >= threshold;
  }

  private static Boolean isCvmRequiresSignature(CvmResult cvmResult) {
    if (cvmResult == null) {
      return null;
    }
    return cvmResult == CvmResult.SIGNATURE || cvmResult == CvmResult.SIGNATURE_AND_PIN
        || cvmResult == CvmResult.SIGNATURE_ON_PAPER;
  }

  private static CvmResult getCvmResult(PaymentRequest paymentRequest) {

    // the card or its transaction data may be missing
    if (paymentRequest != null && paymentRequest.getCard() != null
        && paymentRequest.getCard().getTransactionData() != null) {
      return paymentRequest.getCard().getTransactionData().getCvmResult();
    }

    return null;
  }

  private static CvmResult getCvmResult(Payment payment) {
    if (payment != null) {
      CardTransaction cardTransaction = payment.getCardTransaction();
      if (cardTransaction != null && cardTransaction.getExtra() != null) {
        String cvmResultStr = payment.getCardTransaction().getExtra().get("cvmResult");
        if (!TextUtils.isEmpty(cvmResultStr)) {
          // A string that matches no CvmResult constant is treated as an unknown CVM result.
          try {
            return CvmResult.valueOf(cvmResultStr);
          } catch (IllegalArgumentException e) {
            return null;
          }
        }
      }
    }
    return null;
  }

  private static CvmResult getCvmResult(Credit credit) {

    if (credit != null) {
      CardTransaction cardTransaction = credit.getCardTransaction();
      if (cardTransaction != null && cardTransaction.getExtra() != null) {
        String cvmResultStr = credit.getCardTransaction().getExtra().get("cvmResult");
        if (!TextUtils.isEmpty(cvmResultStr)) {
          try {
            return CvmResult.valueOf(cvmResultStr);
          } catch (IllegalArgumentException e) {
            return null;
          }
        }
      }
    }
    return null;
  }

  private static Payment getPaymentFromOrder(Order order) {
    List<Payment> orderPayments = order.getPayments();
    if (orderPayments != null && orderPayments.size() == 1) {
      return orderPayments.get(0);
    } else {
      return null;
    }
  }

  private static boolean isCashOnly(PaymentRequest paymentRequest) {
    return paymentRequest != null && paymentRequest.getTender() != null
        && isCashOnly(paymentRequest.getTender());
  }

  private static boolean isCashOnly(Payment payment) {
    return payment != null && payment.getTender() != null && isCashOnly(payment.getTender());
  }

  /**
   * Label keys are compared exactly; check tenders count as cash here, and a null label key gives
   * false.
   */
  private static boolean isCashOnly(Tender tender) {
    return "com.calvotro.tender.cash".equals(tender.getLabelKey())
        || "com.calvotro.tender.check".equals(tender.getLabelKey());
  }

  /**
   * @param order order to look for payments in
   * @return the largest credit amount or zero if the order doesn't have payments
   */
  private static long getLargestCredit(final Order order) {
    long result = 0;

    // if no payments, return 0
    if (!order.hasPayments()) {
      return result;
    }

    // A payment without a tender is skipped. A null amount on a credit or debit payment ends in a
    // NullPointerException.
    for (final Payment payment : order.getPayments()) {
      if (payment.getTender() != null
          && TenderConstants.isCreditOrDebit(payment.getTender().getLabelKey())
          && payment.getAmount() > result) {
        result = payment.getAmount();
      }
    }

    return result;
  }

  /**
   * A missing merchant or gateway counts as US, matching the field default.
   */
  private static boolean isUsPaymentGateway(final Merchant merchant) {
    if (merchant == null) {
      return true;
    }

    if (merchant.getMerchantGateway() == null) {
      return true;
    }

    return PaymentUtils.isUsPaymentGateway(merchant.getMerchantGateway().paymentGatewayApi);
  }
}
