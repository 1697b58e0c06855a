/*
 * Static helpers for order line items: a stable display color per item, unit-quantity text, price
 * and total arithmetic, and deciding which items can be shown as one group. A per-item percentage,
 * kept in the item's bundle under "percent", scales the base price, every modifier amount and
 * every fixed discount amount. Totals build in a chain: price feeds totalAfterModifiers, which is
 * the base for percentage discounts in getDiscountAdjustments, and the discounts then feed
 * totalAfterDiscountAndModifiers. getGroupedLineItems relies on inSameGroup for its merge
 * decisions.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;
import android.graphics.Color;

import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.Utils;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.v3.base.Reference;
import com.calvotro.sdk.v3.inventory.TaxRate;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.payments.LineItemPayment;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class LineItemUtils {
  private static final Decimal LONG_ONE_HUNDRED_PERCENT = new Decimal(10000000L);

  /**
   * Palette of color resource ids for colorInt(Context, LineItem); reordering or resizing it
   * changes which color an existing id maps to.
   */
  public static final List<Integer> colors = new ArrayList<>(Arrays.asList(
      R.color.main_blue, R.color.main_green, R.color.main_orange, R.color.main_red, R.color.main_purple, R.color.main_yellow,
      R.color.main_salmon, R.color.main_light_orange, R.color.main_light_green, R.color.main_teal, R.color.main_violet, R.color.main_magenta,
      R.color.main_blue_85, R.color.main_green_85, R.color.main_orange_85, R.color.main_red_85, R.color.main_purple_85, R.color.main_yellow_85,
      R.color.main_light_green_85, R.color.main_teal_85, R.color.main_violet_85, R.color.main_magenta_85,
      R.color.main_blue_70, R.color.main_green_70, R.color.main_orange_70, R.color.main_red_70, R.color.main_purple_70, R.color.main_yellow_70
  ));

  /**
   * Shared by both colorInt overloads, and each call reseeds it so that the same id always yields
   * the same color.
   */
  private static Random RANDOM = new Random();

  /**
   * If neither the item reference id nor the line item id is set, the generator is not reseeded,
   * so the color follows from earlier calls and is not repeatable.
   */
  public static int colorInt(LineItem li) {
    Reference itemReference = li.getItem();
    if (itemReference != null && itemReference.getId() != null) {
      // Seeding from the inventory item id first gives every line item of the same item the same
      // color.
      RANDOM.setSeed(itemReference.getId().hashCode());
    } else if (li.getId() != null) {
      RANDOM.setSeed(li.getId().hashCode());
    }
    // each channel stays below 128, so the color is always a dark one
    int color = Color.argb(255, RANDOM.nextInt(128), RANDOM.nextInt(128), RANDOM.nextInt(128));
    return color;
  }

  public static int colorInt(Context context, LineItem li) {
    Reference itemReference = li.getItem();
    if (itemReference != null && itemReference.getId() != null) {
      RANDOM.setSeed(itemReference.getId().hashCode());
    } else if (li.getId() != null) {
      RANDOM.setSeed(li.getId().hashCode());
    }
    // The same seed always gives the same index in 0 to size-1.
    int idx = RANDOM.nextInt(colors.size());
    int colorIdx = colors.get(idx);
    return context.getResources().getColor(colorIdx);
  }

  /**
   * Each element is duplicated with the LineItem copy constructor into a new list; null input
   * returns null and empty input returns an empty list.
   */
  public static List<LineItem> copy(List<LineItem> lineItems) {
    if (lineItems == null) {
      return null;
    }
    List<LineItem> ret = new ArrayList<>();
    for (LineItem li : lineItems) {
      ret.add(new LineItem(li));
    }

    return ret;
  }

  /**
   * Returns the first tax rate, in iteration order, whose id equals tri, or null if there is none
   * or the collection is null.
   */
  public static TaxRate findTaxRate(Collection<LineItem> lineItems, String tri) {
    if (lineItems == null) {
      return null;
    }
    for (LineItem li : lineItems) {
      if (li.isNotNullTaxRates()) {
        List<TaxRate> trs = li.getTaxRates();
        for (TaxRate tr : trs) {
          if (tr.getId() != null && tr.getId().equals(tri)) {
            return tr;
          }
        }
      }
    }
    return null;
  }

  /**
   * unitQty is in thousandths, so a unitQty of 1500 with unit name kg gives "1.5 kg".
   */
  public static String formattedUnitNoPriceString(LineItem li) {
    if (li.getUnitQty() != null && li.getUnitName() != null) {
      return LineItemUtils.unitQtyStr(li) + " " + li.getUnitName();
    } else {
      return null;
    }
  }

  /**
   * The price is shown as a per-unit rate and is not scaled by the quantity or the percentage.
   */
  public static String formattedUnitString(LineItem li, Currency currency) {
    if (li.getUnitQty() != null && li.getUnitName() != null) {
      return LineItemUtils.unitQtyStr(li)
          + " " + li.getUnitName()
          + " @ " + CurrencyUtils.longToAmountString(currency, li.getPrice().longValue())
          + "/" + li.getUnitName();
    } else {
      return null;
    }
  }

  /**
   * Builds new Discount objects, so the line item's own discounts are never changed. Returns an
   * empty list when the item has no discounts.
   */
  public static List<Discount> getDiscountAdjustments(LineItem lineItem, Long priceAfterMods) {
    List<Discount> adjustments = new ArrayList<>();

    if (lineItem.isNotEmptyDiscounts()) {
      LineItemPercent pct = getPercent(lineItem);

      for (Discount discount : lineItem.getDiscounts()) {
        Discount copy = new Discount();
        copy.setAmount(discount.getAmount());
        copy.setPercentage(discount.getPercentage());
        copy.setName(discount.getName());
        copy.setId(discount.getId());

        if (discount.getDiscount() != null) {
          copy.setDiscount(new Reference().setId(discount.getDiscount().getId()));
        }

        // A fixed amount is scaled by the item's percentage. A percentage discount is computed
        // from priceAfterMods, which the callers shown here already scale.
        if (discount.getAmount() != null) {
          copy.setAmount(pct.multiply(discount.getAmount().longValue()));
        } else {
          copy.setAmount(OrderUtils.calcAmount(copy, priceAfterMods));
        }

        adjustments.add(copy);
      }
    }
    return adjustments;
  }

  /**
   * Returns discount names joined with ", ", or null when the discounts list is null or nothing
   * was appended. inSameGroup compares this string, so the order of the discounts matters.
   */
  public static String getDiscountNames(LineItem li) {
    if (!li.isNotNullDiscounts()) {
      return null;
    }
    StringBuilder sb = new StringBuilder();

    for (Discount discount : li.getDiscounts()) {
      if (sb.length() != 0) {
        sb.append(", ");
      }
      if (discount.isNotNullName()) {
        sb.append(discount.getName());
      }
    }

    if (sb.length() == 0) {
      return null;
    }
    return sb.toString();
  }

  /**
   * Returns 0 rather than null when there are no discounts.
   */
  public static Long getDiscountAmount(LineItem lineItem) {
    long total = 0;
    List<Discount> discounts = getDiscountAdjustments(lineItem, totalAfterModifiers(lineItem));
    for (Discount discount : discounts) {
      if (discount.getAmount() != null) {
        total += discount.getAmount();
      }
    }
    return total;
  }

  /**
   * Each item joins the first existing group that inSameGroup accepts, or else starts a new group,
   * so groups keep input order. With groupCommon false, every item gets its own group.
   */
  public static List<LineItemGroup> getGroupedLineItems(boolean groupCommon, List<LineItem> lineItems) {
    List<LineItemGroup> lineItemGroups = new CopyOnWriteArrayList<>();
    if (lineItems != null && !lineItems.isEmpty()) {
      for (LineItem lineItem : lineItems) {
        boolean itemAdded = false;
        if (groupCommon) {
          for (LineItemGroup lidc : lineItemGroups) {
            // Only the group's first member is compared, so membership depends on matching that
            // one item.
            if (inSameGroup(lineItem, lidc.get(0))) {
              lidc.add(lineItem);
              itemAdded = true;
              break;
            }
          }
        }
        if (!itemAdded) {
          LineItemGroup lidc = new LineItemGroup();
          lidc.add(lineItem);
          lineItemGroups.add(lidc);
        }
      }
    }

    return lineItemGroups;
  }

  public static boolean inSameGroup(LineItem li1, LineItem li2) {
    Reference item1 = li1.getItem();
    Reference item2 = li2.getItem();

    // Comparison proceeds only if both items have item ids or their names are equal. The checks
    // then run in order, and the first mismatch decides.
    if ((item1 != null && item2 != null && item1.getId() != null && item2.getId() != null) ||
        li1.getName().equals(li2.getName())) {

      if ((li1.isNotNullItem() && li2.isNotNullItem() && !li1.getItem().getId().equals(li2.getItem().getId()))) {
        return false;
      } else if (isSplit(li1) || isSplit(li2)) {
        return false;
      } else if (price(li1) != price(li2)) {
        return false;
      } else if (li1.getRefunded() != li2.getRefunded()) {
        return false;
      } else if (li1.getExchanged() != li2.getExchanged()) {
        return false;
      } else if (li1.getPrinted() != li2.getPrinted()) {
        return false;
      } else {
        String discountNames1 = getDiscountNames(li1);
        String discountNames2 = getDiscountNames(li2);
        // Two items merge on discounts only if both have no discount names or both have the same
        // name string.
        boolean willMerge = discountNames1 == null && discountNames2 == null;
        if (discountNames1 != null) {
          if (discountNames1.equals(discountNames2)) {
            willMerge = true;
          }
        }
        if (!willMerge) {
          return willMerge;
        }
        // Either both items have modifications or neither does. When both do, the counts must
        // match and the modifier ids must match pairwise in the same order. A modification without
        // a modifier prevents merging.
        if (li1.isNotEmptyModifications() == li2.isNotEmptyModifications()) {
          if (li1.isNotEmptyModifications() && li2.isNotEmptyModifications()) {
            List<Modification> mods1 = li1.getModifications();
            List<Modification> mods2 = li2.getModifications();
            if (mods1.size() != mods2.size()) {
              return false;
            }
            for (int i = 0; i < mods1.size(); i++) {
              Modification m1 = mods1.get(i);
              Modification m2 = mods2.get(i);
              if (!m1.isNotNullModifier() || !m2.isNotNullModifier()) {
                return false;
              } else if (!m1.getModifier().getId().equals(m2.getModifier().getId())) {
                return false;
              }
            }
          }
        } else {
          return false;
        }
        if (!equals(li1.getNote(), li2.getNote())) {
          return false;
        } else if (li2.getBinName() == null && li1.getBinName() != null) {
          return false;
        } else if (li2.getBinName() != null && !li2.getBinName().equals(li1.getBinName())) {
          return false;
        } else if (li2.getUserData() == null && li1.getUserData() != null) {
          return false;
        } else if (li2.getUserData() != null && !li2.getUserData().equals(li1.getUserData())) {
          return false;
        } else if (isPaid(li1) != isPaid(li2)) {
          return false;
        }
        return true;
      }
    }

    return false;
  }

  /**
   * A null-safe equality test in which two nulls count as equal.
   */
  public static boolean equals(Object x, Object y) {
    if (x == y) {
      return true;
    } else if (x == null || y == null) {
      return false;
    } else {
      return x.equals(y);
    }
  }

  /**
   * True when a unit quantity is set but no unit name is.
   */
  public static boolean isSplit(LineItem li) {
    boolean ret = li.getUnitQty() != null && li.getUnitName() == null;

    return ret;
  }

  /**
   * Sums the percentages of payments that are not refunded; payments with a null percentage are
   * skipped.
   */
  public static LineItemPercent percentPaid(LineItem li) {
    long ret = 0;
    List<LineItemPayment> liPayments = li.getPayments();
    if (liPayments != null) {
      for (LineItemPayment liPayment : liPayments) {
        if (!isRefunded(liPayment) && liPayment.getPercentage() != null) {
          ret += liPayment.getPercentage();
        }
      }
    }
    return new LineItemPercent(ret);
  }

  public static boolean isPaid(LineItem li) {
    return !percentPaid(li).isFractional();
  }

  public static boolean isRefunded(LineItemPayment lip) {
    // A null refunded flag counts as not refunded.
    return lip.getRefunded() != null && lip.getRefunded();
  }

  /**
   * Converts stored unit quantities, which are in thousandths, to whole units.
   */
  private static final Decimal UNIT_DIVISOR = Decimal.valueOf(1000d);

  /**
   * For a unit price of 400 and a unitQty of 1500, the result is round(400 × 1.5) = 600, which is
   * then scaled by the item's percentage.
   */
  public static long price(LineItem li) {
    long ret;
    if (li.getUnitQty() == null) {
      ret = li.getPrice();
    } else {
      ret = Math.round(li.getPrice() * Calc.divideFixedScale(Decimal.valueOf(li.getUnitQty().intValue()), UNIT_DIVISOR).doubleValue());
    }
    LineItemPercent pct = getPercent(li);
    ret = pct.multiply(ret);
    return ret;
  }

  /**
   * Same value as totalAfterModifiers.
   */
  public static long subtotal(LineItem li) {
    return totalAfterModifiers(li);
  }

  /**
   * Discounts are computed against totalAfterModifiers, so percentage discounts include modifier
   * amounts.
   */
  public static long totalAfterDiscountAndModifiers(LineItem li) {
    long ret = totalAfterModifiers(li);
    // discounts have negative values so they can be applied by just adding them to the total after modifiers.
    Long discountAmount = getDiscountAmount(li);
    if ((discountAmount != null) && (discountAmount != 0)) {
      // The sum is passed through Utils.cropLong before it is returned.
      ret = Utils.cropLong(ret + discountAmount);
    }
    return ret;
  }

  /**
   * Each modifier amount is added once, scaled by the percentage but not multiplied by the unit
   * quantity.
   */
  public static long totalAfterModifiers(LineItem li) {
    long ret = price(li);
    LineItemPercent pct = getPercent(li);
    if (li.isNotNullModifications()) {
      for (Modification modification : li.getModifications()) {
        if (modification.getAmount() != null) {
          ret += pct.multiply(modification.getAmount());
        }
      }
    }
    return ret;
  }

  /**
   * Formats with the default locale's DecimalFormat, so a unitQty of 250 gives "0.25" or the
   * locale's equivalent.
   */
  public static String unitQtyStr(LineItem li) {
    Decimal ret = Calc.divideFixedScale(Decimal.valueOf(li.getUnitQty().intValue()), UNIT_DIVISOR);

    return DecimalFormat.getInstance().format(ret);
  }

  /**
   * With no stored percentage, ONE_HUNDRED is used, so values stay at full amount.
   */
  public static LineItemPercent getPercent(LineItem li) {
    LineItemPercent result = li.getBundle().getParcelable("percent");
    if (result != null) {
      return result;
    } else {
      return LineItemPercent.ONE_HUNDRED;
    }
  }

  public static void setPercent(LineItem li, LineItemPercent percent) {
    li.getBundle().putParcelable("percent", percent);
  }

  /**
   * Gives every item in the collection the same percentage instance.
   */
  public static void setPercent(Collection<LineItem> lineItems, LineItemPercent percent) {
    for (LineItem li : lineItems) {
      setPercent(li, percent);
    }
  }
}
