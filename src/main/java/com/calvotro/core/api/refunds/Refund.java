package com.calvotro.core.api.refunds;

import com.calvotro.core.api.Tender;
import com.calvotro.core.api.payments.AdditionalChargeAmount;
import com.calvotro.core.api.payments.TransactionInfo;
import com.calvotro.core.api.servicecharge.ServiceChargeAmount;
import com.calvotro.core.api.taxrates.TaxableAmountRate;
import com.calvotro.core.api.tenders.MerchantTender;

import java.util.List;
import java.util.Map;

/**
 * Every field is public and nullable. The constructors copy arguments as given, with no checks,
 * and store lists by reference.
 */
public class Refund {

  public List<AdditionalChargeAmount> additionalCharges;

  /**
   * UUID.
   */
  public String id;

  /**
   * ID of the employee who created this refund
   */
  public String employeeId;

  /**
   * Name of the employee who created this refund
   */
  public String employeeName;

  /**
   * Refund amount
   */
  public Long amount;

  /**
   * The amount of tax on the transaction
   */
  public Long taxAmount;

  /**
   * The amount of Service Charge included in the transaction
   */
  public ServiceChargeAmount serviceChargeAmount;

   /**
   * The amount of cashback included in the transaction
   */
  public Long cashbackAmount;

  /**
   * The amount of tip included in the transaction
   */
  public Long tipAmount;

  /**
   * Time the refund was created
   */
  public Long time;

  /**
   * Whether the refund was voided
   */
  public Boolean voided;

  /**
   * ID of the payment this refund is related to
   */
  public String paymentId;

  /**
   * ID of the external payment this credit is related to
   */
  public String externalReferenceId;

  /**
   * The merchant tender to use for this credit
   */
  public MerchantTender overrideMerchantTender;

  /**
   * The receipt number of the refund
   */
  public String transactionNo;

  /**
   * entityId of the line items stored
   */
  public List<String> lineItemIds;

  /**
   * taxes for this credit
   */
  public List<TaxableAmountRate> taxableAmounts;

  /**
   * Key/Value mapping of implementation specific data stored with refund.
   */
  public Map<String, String> refundExtraData;

  public String authcode;

  public TransactionInfo transactionInfo;

  /**
   * Leaves every field null and inReportingPeriod unset, so isInReportingPeriod() returns false.
   */
  public Refund() {

  }

  /**
   * Kept as a nullable Boolean so "never set" is distinct internally, but the getter reports both
   * null and false as false.
   */
  private Boolean inReportingPeriod;
  public final boolean isInReportingPeriod() {
    return Boolean.TRUE.equals(inReportingPeriod);
  }
  public final void setInReportingPeriod(boolean v) {
    inReportingPeriod = v;
  }

  /**
   * Leaves id, externalReferenceId, authcode, transactionNo, lineItemIds and transactionInfo null.
   */
  public Refund(String employeeId, String employeeName, Long amount, Long taxAmount, Long time,
                String paymentId, MerchantTender overrideMerchantTender,
                List<TaxableAmountRate> taxableAmounts,
                ServiceChargeAmount serviceChargeAmount) {
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
  }

  /**
   * Adds id and authcode to the shorter form; externalReferenceId and transactionInfo stay null.
   */
  public Refund(String id, String employeeId, String employeeName, Long amount, Long taxAmount, Long time,
                String paymentId, MerchantTender overrideMerchantTender,
                List<TaxableAmountRate> taxableAmounts,
                ServiceChargeAmount serviceChargeAmount,
                String authcode) {
    this.id = id;
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
    this.authcode = authcode;
  }

  /**
   * Same as the previous form plus externalReferenceId, placed right after paymentId;
   * transactionInfo stays null.
   */
  public Refund(String id, String employeeId, String employeeName, Long amount, Long taxAmount, Long time,
                String paymentId, String externalReferenceId, MerchantTender overrideMerchantTender,
                List<TaxableAmountRate> taxableAmounts,
                ServiceChargeAmount serviceChargeAmount,
                String authcode) {
    this.id = id;
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.externalReferenceId = externalReferenceId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
    this.authcode = authcode;
  }

  /**
   * Sets the most fields of any constructor; transactionNo, lineItemIds and additionalCharges
   * still stay null.
   */
  public Refund(String id, String employeeId, String employeeName, Long amount, Long taxAmount, Long time,
                String paymentId, String externalReferenceId, MerchantTender overrideMerchantTender,
                List<TaxableAmountRate> taxableAmounts,
                ServiceChargeAmount serviceChargeAmount,
                String authcode,
                TransactionInfo transactionInfo) {
    this.id = id;
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.externalReferenceId = externalReferenceId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
    this.authcode = authcode;
    this.transactionInfo = transactionInfo;
  }

  /**
   * Parameter order differs from the other constructors: id comes after overrideMerchantTender,
   * next to other String parameters. Swapped strings still compile, so check positions. authcode
   * stays null.
   */
  public Refund(String employeeId, String employeeName, Long amount, Long taxAmount,
                Long time,
                String paymentId, MerchantTender overrideMerchantTender,
                String id, String transactionNo, List<String> lineItemIds,
                List<TaxableAmountRate> taxableAmounts,
                ServiceChargeAmount serviceChargeAmount) {
    this.employeeId = employeeId;
    this.employeeName = employeeName;
    this.amount = amount;
    this.taxAmount = taxAmount;
    this.time = time;
    this.paymentId = paymentId;
    this.overrideMerchantTender = overrideMerchantTender;
    this.id = id;
    this.transactionNo = transactionNo;
    this.lineItemIds = lineItemIds;
    this.taxableAmounts = taxableAmounts;
    this.serviceChargeAmount = serviceChargeAmount;
  }

  /**
   * Legacy tender form of overrideMerchantTender.
   */
  @SuppressWarnings("deprecation")
  public Tender getOverrideTender() {
    // Derived on every call from overrideMerchantTender; no legacy tender is stored on the refund.
    return Tender.getLegacyTender(overrideMerchantTender);
  }
}
