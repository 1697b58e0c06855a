/*
 * Reads a payment's cardholder verification result from the cvmResult entry in its card
 * transaction's extra map, and classifies that result as PIN-based or not.
 */
package com.calvotro.common2.payments;

import com.calvotro.sdk.v3.payments.CardTransaction;
import com.calvotro.sdk.v3.payments.CvmResult;
import com.calvotro.sdk.v3.payments.Payment;

import java.util.Map;

public class CvmHelper {
  public static CvmResult getCvm(Payment payment) {
    CardTransaction cardTransaction = payment.getCardTransaction();
    if (cardTransaction == null) {
      return null;
    }
    Map<String, String> extra = cardTransaction.getExtra();
    if(extra == null) {
      return null;
    }
    // A missing transaction, map or entry, or a name that matches no CvmResult constant, yields
    // null rather than an exception.
    String cvmResultName = extra.get("cvmResult");
    if (cvmResultName == null) {
      return null;
    }
    try {
      return CvmResult.valueOf(cvmResultName);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
  /**
   * A null result is not a PIN method.
   */
  public static boolean isPin(CvmResult cvmResult) {
    return CvmResult.PIN.equals(cvmResult) ||
        CvmResult.ONLINE_PIN.equals(cvmResult) ||
        CvmResult.SIGNATURE_AND_PIN.equals(cvmResult);
  }
}
