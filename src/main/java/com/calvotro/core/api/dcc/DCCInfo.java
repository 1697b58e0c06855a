/*
 * Holds currency conversion details: whether conversion applied, the exchange rate, the foreign
 * currency and amount, the rate source and the margin.
 */
package com.calvotro.core.api.dcc;

public class DCCInfo {
  public Boolean dccApplied;
  public Double exchangeRate;
  public String foreignCurrencyCode;
  public Long foreignAmount;
  public String exchangeRateSourceName;
  public String exchangeRateSourceTimeStamp;
  public String marginRatePercentage;
  public Long inquiryRateId;


  /**
   * True only for a non-null object whose dccApplied is true and whose rate, currency code,
   * foreign amount, source name, source timestamp and margin are all set. inquiryRateId is not
   * checked.
   */
  public static boolean isValidDcc(DCCInfo dccInfo) {
    return (dccInfo != null &&
    dccInfo.dccApplied                != null &&
    dccInfo.dccApplied.booleanValue() == true &&
    dccInfo.exchangeRate              != null &&
    dccInfo.foreignCurrencyCode       != null &&
    dccInfo.foreignAmount             != null &&
    dccInfo.exchangeRateSourceName    != null &&
    dccInfo.exchangeRateSourceTimeStamp != null &&
    dccInfo.marginRatePercentage      != null);
  }
}
