package com.calvotro.sdk.v3.order;

import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.v3.inventory.TaxRate;

/**
 * A v3 tax rate as the calculator reads it: the rate is a percentage times 10^5 and the tax amount
 * a flat amount in cents.
 */
public class TaxRateCalc implements Calc.TaxRate {

  private final TaxRate taxRate;

  public TaxRateCalc(TaxRate taxRate) {
    this.taxRate = taxRate;
  }

  @Override
  public String getId() {
    return taxRate.getId();
  }

  @Override
  public Decimal getRate() {
    return taxRate.getRate() == null ? Decimal.ZERO : new Decimal(taxRate.getRate(), 5);
  }

  @Override
  public Long getRateAsLong() {
    return taxRate.getRate();
  }

  @Override
  public Price getFlatTaxAmount() {
    return taxRate.getTaxAmount() == null ? Price.ZERO : new Price(taxRate.getTaxAmount());
  }

  @Override
  public String getName() {
    return taxRate.getName();
  }

  @Override
  public String getTaxType() {
    return taxRate.getTaxType() == null ? null : taxRate.getTaxType().name();
  }
}
