/*
 * Accumulates sales totals for one item: addItem, addRefund and addExchange each fold one event
 * into counters, some inherited from BaseSale, and three TreeMaps hold modifier, item-discount and
 * order-level discount entries that callers fill through the live map accessors. A non-null qty is
 * read in thousandths of a unit, so counts grow as fractional doubles and amounts are scaled and
 * rounded half up. Only the uid/name constructor creates the maps; after the no-argument one they
 * stay null until shallowCopy or a caller sets them.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

import com.calvotro.core.Item;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ItemWithModifierSales extends BaseSale {

  public ItemWithModifierSales() {
  }

  public ItemWithModifierSales(String uid, String name) {

    super(uid, name);

    numRefunds = 0.0;
    refundAmount = 0;
    numExchanges = 0.0;
    exchangeAmount = 0;

    inACategory = false;
    // TreeMaps keep entries sorted by key, so the value collections returned below iterate in key
    // order.
    internalModifiers = new TreeMap<>();
    internalDiscounts = new TreeMap<>();
    orderLevelDiscounts = new TreeMap<>();
  }

  /**
   * Copies scalar totals but shares the three maps, so adding a modifier or discount through the
   * copy also changes the original; categories, deletedCategories and labels are left null in the
   * copy.
   */
  public ItemWithModifierSales shallowCopy() {
    ItemWithModifierSales copy = new ItemWithModifierSales();
    copy.numNonRevenueSold = numNonRevenueSold;
    copy.internalModifiers = internalModifiers;
    copy.internalDiscounts = internalDiscounts;
    copy.orderLevelDiscounts = orderLevelDiscounts;
    copy.exchangeAmount = exchangeAmount;
    copy.refundAmount = refundAmount;
    copy.numExchanges = numExchanges;
    copy.revenueSold = revenueSold;
    copy.inACategory = inACategory;
    copy.numRefunds = numRefunds;
    copy.numberSold = numberSold;
    copy.priceSold = priceSold;
    copy.name = name;
    copy.id = id;
    copy.inventoryItem = inventoryItem;
    return copy;
  }

  /**
   * Unboxing isRevenue throws NullPointerException when it is null. Example: amount 199, qty 1500
   * (1.5 units), revenue false gives numberSold +1.5, priceSold +299 (298.5 rounded up),
   * revenueSold +0, and numNonRevenueSold +1 no matter the quantity.
   */
  public void addItem(long amount, Integer qty, Boolean isRevenue) {
    // non-revenue items still count toward price sold, but not revenue
    long revenueAmount = amount;
    if (!isRevenue) {
      revenueAmount = 0;
      numNonRevenueSold++;
    }
    if (qty != null) {
      // Dividing by 1000 always gives a terminating decimal, so BigDecimal.divide without a
      // rounding mode cannot throw here.
      BigDecimal decQty = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(1000));

      // qty times amount is computed as a long before scaling, and HALF_UP rounds exact halves
      // away from zero, so -298.5 becomes -299.
      BigDecimal decAmtRevenue = BigDecimal.valueOf(
          qty * revenueAmount).divide(BigDecimal.valueOf(1000)).setScale(0, BigDecimal.ROUND_HALF_UP);
      BigDecimal decAmtPrice = BigDecimal.valueOf(
          qty * amount).divide(BigDecimal.valueOf(1000)).setScale(0, BigDecimal.ROUND_HALF_UP);

      numberSold += decQty.doubleValue();
      revenueSold += decAmtRevenue.longValue();
      priceSold += decAmtPrice.longValue();
    } else {
      // No quantity means one whole unit at the full amount.
      numberSold++;
      revenueSold += revenueAmount;
      priceSold += amount;
    }
  }

  /**
   * Exchanges have no revenue flag, so the full amount is always added; qty 500 with amount 300
   * adds 0.5 exchanges and 150 to exchangeAmount.
   */
  public void addExchange(long amount, Integer qty) {
    if (qty != null) {
      BigDecimal decQty = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(1000));
      BigDecimal decAmt = BigDecimal.valueOf(
          qty * amount).divide(BigDecimal.valueOf(1000)).setScale(0, BigDecimal.ROUND_HALF_UP);

      numExchanges += decQty.doubleValue();
      exchangeAmount += decAmt.longValue() ;
    } else {
      numExchanges++;
      exchangeAmount += amount;
    }

  }

  /**
   * A non-revenue refund still counts toward numRefunds but adds zero to refundAmount; unlike
   * addItem it touches no non-revenue counter. Example: qty 250, amount 1000 gives 0.25 refunds
   * and 250 refunded.
   */
  public void addRefund(long amount, Integer qty, Boolean isRevenue) {
    if (!isRevenue) {
      amount = 0;
    }


    if (qty != null) {
      BigDecimal decQty = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(1000));
      BigDecimal decAmt = BigDecimal.valueOf(
          qty * amount).divide(BigDecimal.valueOf(1000)).setScale(0, BigDecimal.ROUND_HALF_UP);

      numRefunds += decQty.doubleValue();
      refundAmount += decAmt.longValue();
    } else {
      numRefunds++;
      refundAmount += amount;
    }
  }

  public Item inventoryItem;
  public List<ItemSalesBucket> categories;
  public List<ItemSalesBucket> deletedCategories;
  public double numRefunds;
  public long refundAmount;
  public double numExchanges;
  public long exchangeAmount;
  public List<ItemLabel> labels;
  public boolean inACategory;
  // internal use
  private Map<String, ModifierSales> internalModifiers;
  private Map<String, DiscountSales> internalDiscounts;
  private Map<String, DiscountSales> orderLevelDiscounts;


  /**
   * values() is a live view, so later changes to the map show through a collection already
   * returned.
   */
  public Collection<ModifierSales> getModifierSales() {
    return internalModifiers().values();
  }

  public Collection<DiscountSales> getDiscountSales() {
    return internalDiscounts().values();
  }

  public Collection<DiscountSales> getOrderLevelDiscounts() {
    return internalOrderLevelDiscountsMap().values();
  }

  public Map<String, ModifierSales> internalModifiers() {
    return internalModifiers;
  }

  public Map<String, DiscountSales> internalDiscounts() {
    return internalDiscounts;
  }

  public Map<String, DiscountSales> internalOrderLevelDiscountsMap() {
    return orderLevelDiscounts;
  }

  public boolean returnInCategory() {
    return inACategory;
  }

  public void setInACategory(boolean cat) {
    inACategory = cat;
  }
}
