/*
 * Deprecated device-side model of a line item modification whose price is a long amount, which
 * Price treats as cents, formatting its name and price for display and kitchen output through
 * CurrencyUtils.
 */
package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.Ids;

import java.util.Currency;

/**
 * Base model for line item modifications represented on device
 */
@Deprecated
public class Modification {
  public String id;
  public String modifierId;
  public Long amount;
  public String name;
  public String alternateName;

  @SuppressWarnings({"UnusedDeclaration"})
  public Modification() {
  }

  /**
   * The id argument becomes modifierId, while this object's own id is a freshly generated base32
   * id, so two modifications made from one modifier get distinct ids.
   */
  public Modification(String id, Long price, String name, String alternateName) {
    this.id = Ids.nextBase32Id();
    this.modifierId = id;
    this.amount = price;
    this.name = name;
    this.alternateName = alternateName;
  }

  public String nameString() {
    return name;
  }

  public String alternateNameString() {
    return alternateName;
  }

  public String kitchenNameString(boolean showAltName) {
    return (showAltName && alternateName != null) ? alternateName : nameString();
  }

  public String priceString(Currency currency) {
    return CurrencyUtils.longToAmountString(currency, amount);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public String priceQuantityString(int quantity, Currency currency) {
    return CurrencyUtils.longToAmountString(currency, quantity * amount);
  }

  public String priceQuantityString(int quantity, Decimal qty, Currency currency) {
    if (qty == null)
      return priceQuantityString(quantity, currency);
    // Multiplies the whole-unit total by the decimal quantity, e.g. quantity 2, amount 150 and qty
    // 1.5 give 300, then 450 cents subject to Price's rounding, before formatting.
    Price price = new Price(quantity * amount).multiply(qty);
    return CurrencyUtils.longToAmountString(currency, price.getCents());
  }

  public String displayString(int quantity, Currency currency) {
    return name + " " + priceQuantityString(quantity, currency);
  }

  public boolean hasPrice() {
    // Unboxes amount, so amount must be non-null here and in the price methods.
    return amount != 0L;
  }
}
