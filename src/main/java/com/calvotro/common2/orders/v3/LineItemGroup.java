/*
 * Represents identical line items as one list. The first item is read for per-unit values, and the
 * list size is the quantity. Per-unit prices, totals and discounts come from LineItemUtils applied
 * to that first item, and the group variants multiply them by qty(). With an empty list, every
 * accessor returns 0, null, false or an empty value instead of throwing.
 */
package com.calvotro.common2.orders.v3;

import android.content.Context;
import android.text.TextUtils;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.LineItemPercent;
import com.calvotro.sdk.v3.order.Modification;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class LineItemGroup extends ArrayList<LineItem> {

	public LineItem aLineItem() {
		// The first item stands for the whole group; null when the list is empty.
		return (this.size() > 0 ? this.get(0) : null);
	}
	
	public int colorInt() {
		return (aLineItem() != null ? LineItemUtils.colorInt(aLineItem()) : 0);
	}
	
	public int colorInt(Context context) {
		return (aLineItem() != null ? LineItemUtils.colorInt(context, aLineItem()) : 0);
	}
	
	public String formattedUnitNoPriceString() {
		return (aLineItem() != null ? LineItemUtils.formattedUnitNoPriceString(aLineItem()) : null);
	}
	
	public String formattedUnitString(Currency currency) {
		return (aLineItem() != null ? LineItemUtils.formattedUnitString(aLineItem(), currency) : null);
	}

  public Long getDiscountAmount() {
    Long discountAmount = 0L;
    LineItem lineItem = aLineItem();

    if (lineItem != null) {
      // The per-unit discount is the sum of the discount adjustments computed against the price
      // after modifiers. Adjustments with a null amount add nothing.
      List<Discount> discounts = LineItemUtils.getDiscountAdjustments(lineItem, subtotal());
      for (Discount discount : discounts) {
        if (discount.getAmount() != null) {
          discountAmount += discount.getAmount();
        }
      }
      return discountAmount;
    } else {
      return 0L;
    }
  }

  public String getDiscountNames() {
    LineItem lineItem = aLineItem();

    if (lineItem != null) {
      return LineItemUtils.getDiscountNames(lineItem);
    } else {
      return null;
    }
  }

	public Long getGroupDiscountAmount() {
		Long discountAmount = getDiscountAmount();
		
		if (discountAmount == null) {
			return null;
		}

    // Scales the per-unit discount by quantity; 150 per unit across 3 items gives 450.
    return discountAmount * qty();
	}

	public List<Discount> getGroupDiscounts() {
		List<Discount> discounts = null;
		LineItem lineItem = aLineItem();
		if (lineItem != null) {
      // This uses LineItemUtils.subtotal instead of this class's subtotal, unlike
      // getDiscountAmount.
      discounts = LineItemUtils.getDiscountAdjustments(lineItem, LineItemUtils.subtotal(lineItem));
			for (Discount d : discounts) {
			  // Each Discount returned by the adjustment call is changed in place to hold the
			  // amount for the whole group.
			  d.setAmount(d.getAmount() * qty());
			}
			return discounts;
		} else {
			return null;
		}
	}
	
	public LineItem getLineItem(String uuid) {
		LineItem lineItem = null;
		
		// An empty group or an empty uuid returns null without scanning.
		if (!isEmpty() && !TextUtils.isEmpty(uuid)) {
			for (LineItem on : this) {
				if (on.getId().equals(uuid)) {
					lineItem = on;
					break;
				}
			}
		}
		
		return lineItem;
	}

  public long groupPrice() {
    return price() * qty();
  }

	public long groupPriceAfterModifiers() {
		return priceAfterModifiers() * qty();
	}
	
	public String groupRefundedString(Currency currency) {
		// Negates the group total so a refund shows as a negative amount; a total of 500 is
		// formatted as -500.
		return CurrencyUtils.longToAmountString(currency, groupTotal() * -1);
	}
	
	public long groupSubTotal() {
		// The subtotal includes modifiers but no discounts.
		return groupPriceAfterModifiers();
	}
	
	public long groupTotal() {
		return total() * qty();		
	}
	
	public String groupTotalString(Currency currency) {
		return CurrencyUtils.longToAmountString(currency, groupTotal());
	}
	
	public boolean hasDiscounts() {
		LineItem lineItem = aLineItem();
		if (lineItem == null) {
			return false;
		} else {
			return aLineItem().isNotEmptyDiscounts();
		}
	}
	
	public boolean isExchanged() {
		LineItem lineItem = aLineItem();
		// The exchanged flag is read only when it is present, so an unset flag counts as false.
		return (lineItem != null && lineItem.isNotNullExchanged() && lineItem.getExchanged());
	}
	
	public boolean isRefunded() {
		LineItem lineItem = aLineItem();
		return (lineItem != null && lineItem.isNotNullRefunded() && lineItem.getRefunded());
	}
	
	public List<Modification> modifications() {
		LineItem lineItem = aLineItem();
		// Returns an empty list when there is no item or it has no modifications, never null.
		List<Modification> modifications = new ArrayList<Modification>();
		if (lineItem != null && lineItem.isNotNullModifications()) {
			modifications = lineItem.getModifications();
		}
		
		return modifications;
	}
	
	public String nameString() {
		return this.aLineItem() != null ? this.aLineItem().getName() : null;
	}
	
	public String note() {
		return aLineItem() != null ? aLineItem().getNote() : null;
	}
	
	public long price() {
		return this.aLineItem() != null ? LineItemUtils.price(this.aLineItem()) : 0;
	}
	
	public long priceAfterModifiers() {
		return aLineItem() != null ? LineItemUtils.totalAfterModifiers(aLineItem()) : 0;
	}
	
	public String priceString(Currency currency) {
		return CurrencyUtils.longToAmountString(currency, qty() * price());
	}
	
	public String priceStringAfterModifiers(Currency currency) {
		return CurrencyUtils.longToAmountString(currency, groupPriceAfterModifiers());
	}
	
	public String priceString(Currency currency, LineItemPercent percentage) {
		return CurrencyUtils.longToAmountString(currency, 
				new Decimal((qty() * price())).multiply(percentage.getValue()).
			    setScale(0, RoundingMode.HALF_UP).longValue());
	}
	
	public int qty() {
		// Quantity is the number of line items in the list, not a field of any item.
		return this.size();
	}
	
	public String qtyString() {
		String qtyStr = "";
		LineItem lineItem = aLineItem();
		if (lineItem != null) {
			// A split item shows its share as a fraction of 1000 units: 500 gives "1/2" and 333
			// gives "1/3", since 1000/333 rounds to 3. A unit quantity of 0 would divide by zero
			// and 1000 is a whole item, so both fall back to the count. An empty group gives "".
			if (LineItemUtils.isSplit(lineItem) && lineItem.getUnitQty() != 0 && lineItem.getUnitQty() != 1000) {
				qtyStr = "1/"+Math.round(1000d/lineItem.getUnitQty());
			} else {
				qtyStr = qty()+"";
			}
		}
		return qtyStr;
	}
	
	public long subtotal() {
		return priceAfterModifiers();
	}
	
	public long total() {
		// Per-unit amount after both discounts and modifiers; groupTotal multiplies it by qty().
		return aLineItem() != null ? LineItemUtils.totalAfterDiscountAndModifiers(aLineItem()) : 0;
	}
}
