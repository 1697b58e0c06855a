/*
 * Holds one tax rate with the taxable amount it covers. insertOrUpdateMap accumulates amounts per
 * rate, and getTaxPaid turns the total into tax through Calc, which reads these fields via
 * TaxRateImpl. Because that result is cached, add every amount before the first call.
 */
package com.calvotro.core.api.taxrates;

import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;

import java.util.HashMap;

/**
 * A tax rate together with the amount it applies to.
 */
public class TaxableAmountRate {

  public Long flatTaxAmount;

  public String id;

  public String name;

  public Long taxableAmount;

  public boolean isVat = false;
  /**
   * Percentage rate times 10^5
   */
  public Long rate;

  /**
   * Once non-null, getTaxPaid returns this value without recomputing it.
   */
  public Long taxAmount;

  public String taxType;

  public void addTaxableAmount(Long addTx) {
    // Both operands are unboxed, so taxableAmount and addTx must be non-null.
    this.taxableAmount += addTx;
  }

  public Long getTaxPaid() {
    if (taxAmount == null) {
      // Runs only while taxAmount is null, so later changes to taxableAmount or rate are not
      // reflected. Calc's tax is scaled by Calc.HUNDRED and truncated by longValue.
      taxAmount = Calc.getTaxSummary(new TaxRateImpl(), new Price(taxableAmount), isVat).tax
          .multiply(Calc.HUNDRED).longValue();
    }
    return taxAmount;
  }

  public TaxableAmountRate() {
  }

  public TaxableAmountRate(String id, String name, Long rate, Long taxableAmount) {
    this.id = id;
    this.name = name;
    this.taxableAmount = taxableAmount;
    this.rate = rate;
  }


  public static void insertOrUpdateMap(HashMap<String, TaxableAmountRate> taxableMap, String id, String name, Long rate,
                                       Long taxableAmount) {
    // Entries merge on id and name together: ("t1", "State", ..., 500) followed by ("t1", "State",
    // ..., 300) leaves one entry of 800, which keeps the first call's rate.
    String key = id + "_" + name;
    TaxableAmountRate txAmountRate = taxableMap.get(key);
    if (txAmountRate == null) {
      //.. not found: add a new entry
      txAmountRate = new TaxableAmountRate(id, name, rate, taxableAmount);
      taxableMap.put(key, txAmountRate);
    } else {
      //.. found  add taxable amount
      txAmountRate.addTaxableAmount(taxableAmount);
      taxableMap.put(key, txAmountRate);
    }
  }


  @Override
  public String toString() {
    return "TaxableAmountRate{" +
        "id='" + id + '\'' +
        ", rate=" + rate +
        ", taxableAmount=" + taxableAmount +
        ", name='" + name + '\'' +
        ", isVat=" + isVat +
        '}';
  }

  /**
   * Being a non-static inner class, each getter reads the enclosing object's current fields.
   */
  private class TaxRateImpl implements Calc.TaxRate {

    @Override
    public String getId() {
      return id;
    }

    @Override
    public Decimal getRate() {
      // Scale 5 matches the percent-times-10^5 form in which rate is stored.
      return new Decimal(rate, 5);
    }

    @Override
    public Long getRateAsLong() {
      return rate;
    }

    @Override
    public Price getFlatTaxAmount() {
      // A missing flat amount is reported as Price.ZERO rather than null.
      return flatTaxAmount == null ? Price.ZERO : new Price(flatTaxAmount);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getTaxType() {
      return taxType;
    }
  }
}
