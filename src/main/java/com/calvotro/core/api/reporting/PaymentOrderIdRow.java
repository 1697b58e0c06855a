/*
 * Holds one flat row of payment data joined with its order, tender, employee, device and card
 * details, all as public mutable fields with no checks, and renders them as text through toString.
 */
package com.calvotro.core.api.reporting;

import com.calvotro.core.CardType;

import java.sql.Timestamp;

@Deprecated
public class PaymentOrderIdRow {

  public long paymentId;
  public String orderUuid;
  public long paymentAmount;
  public long paymentTaxAmount;
  public long paymentTipAmount;
  public String paymentResult;
  public long paymentServiceChargeAmount;
  /**
   * Wrapper types here and below can hold null; toString prints such a field as the text null.
   */
  public Long cashbackAmount;
  public Long paymentMerchantTenderId;
  public String paymentMerchantTenderLabel;
  public String paymentMerchantTenderLabelKey;
  public String employeeName;
  public String employeeId;
  public String orderEmployeeUuid;
  public Long orderTypeId;
  public CardType cardType;
  public Timestamp createdTime;
  public String deviceSerial;
  public String deviceName;
  public Boolean paymentOffline;

  /**
   * Reference strings for paymentResult; nothing in this class compares the field against them or
   * enforces either value.
   */
  public static final String SUCCESS_RESULT = "success";
  public static final String FAIL_RESULT = "fail";

  @Override
  public String toString() {
    // Fields are appended in a fixed order, and the quoted ones wrap the value in single quotes
    // even when it is null, so a null orderUuid prints as orderUuid='null' and a false
    // paymentOffline prints as paymentOffline='false'.
    final StringBuilder sb = new StringBuilder("PaymentOrderIdRow{");
    sb.append("paymentId=").append(paymentId);
    sb.append(", orderUuid='").append(orderUuid).append('\'');
    sb.append(", paymentAmount=").append(paymentAmount);
    sb.append(", paymentTaxAmount=").append(paymentTaxAmount);
    sb.append(", paymentTipAmount=").append(paymentTipAmount);
    sb.append(", paymentResult='").append(paymentResult).append('\'');
    sb.append(", paymentServiceChargeAmount=").append(paymentServiceChargeAmount);
    sb.append(", cashbackAmount=").append(cashbackAmount);
    sb.append(", paymentMerchantTenderId=").append(paymentMerchantTenderId);
    sb.append(", paymentMerchantTenderLabel='").append(paymentMerchantTenderLabel).append('\'');
    sb.append(", paymentMerchantTenderLabelKey='").append(paymentMerchantTenderLabelKey).append('\'');
    sb.append(", employeeName='").append(employeeName).append('\'');
    sb.append(", employeeId='").append(employeeId).append('\'');
    sb.append(", orderEmployeeUuid='").append(orderEmployeeUuid).append('\'');
    sb.append(", orderTypeId='").append(orderTypeId).append('\'');
    sb.append(", cardType=").append(cardType);
    sb.append(", deviceSerial='").append(deviceSerial).append('\'');
    sb.append(", deviceName='").append(deviceName).append('\'');
    sb.append(", paymentOffline='").append(paymentOffline).append('\'');
    sb.append('}');
    return sb.toString();
  }

}
