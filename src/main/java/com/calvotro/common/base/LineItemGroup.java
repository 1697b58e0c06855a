/*
 * Treats a list of LineItem objects as one row of identical copies. Values for a single copy come
 * from the first element, and the group values multiply them by the list size. Through aLineItem,
 * an empty group yields 0, null, false or a new empty list. The discount methods instead call
 * get(0) directly, so they expect at least one element. Lookups by line item id scan every
 * element.
 */
package com.calvotro.common.base;

import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.LineItemPercent;
import com.calvotro.core.internal.calc.Decimal;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

@Deprecated
public class LineItemGroup extends ArrayList<LineItem> {
    
    /* accessors and mutators */

    public LineItem aLineItem() {
        // The first element stands for the whole group, so each per-copy figure below depends on
        // element 0 alone.
        if (this.size() > 0) {
            return this.get(0);
        } else {
            return null;
        }
    }    
    
    public int qty() {
        return this.size();
    }

    public String qtyString() {
        return "" + qty();
    }
    
    public String nameString() {
        LineItem a = aLineItem();
        return (a != null) ? a.nameString() : null;
    }
    
    public long price() {
        LineItem a = aLineItem();
        return (a != null) ? a.price() : 0l;
    }

    /**
     * A price() of 250 in a group of 3 gives 750. Modifiers, discounts and refunds are not
     * included.
     */
    public long groupPrice() {
        return price() * qty();
    }
    
    public long priceAfterModifiers() {
        LineItem a = aLineItem();
        return (a != null) ? a.totalAfterModifiers() : 0l;
    }

    public long groupPriceAfterModifiers() {
        return priceAfterModifiers() * qty();
    }

    public long subtotal() {
        return priceAfterModifiers();
    }

    public long groupSubTotal() {
        return groupPriceAfterModifiers();
    }

    public long total() {
        LineItem a = aLineItem();
        return (a != null) ? a.totalAfterDiscountAndModifiers(): 0l;
    }

    /**
     * The discount is applied to one copy first and then scaled. A total() of 200 with 4 copies
     * gives 800.
     */
    public long groupTotal() {
        return total() * qty();
    }    

    public String groupTotalString(Currency currencyUnit) {
        return CurrencyUtils.longToAmountString(currencyUnit,groupTotal());
    }

    public String groupRefundedString(Currency currencyUnit) {
        // Negates the group total so that a refund is displayed as an opposite amount.
        return CurrencyUtils.longToAmountString(currencyUnit,groupTotal() * -1l);
    }
    
    public String priceString(Currency currencyUnit) {
        return CurrencyUtils.longToAmountString(currencyUnit,qty() * price());
    }

    public String priceString(Currency currencyUnit, LineItemPercent percent) {
        // Scales the undiscounted group price by a second percent and rounds half up to whole
        // minor units, so 499.5 becomes 500.
        Decimal priceTotal = new Decimal(qty() * price()).multiply(percent.getValue());
        return CurrencyUtils.longToAmountString(currencyUnit, priceTotal.setScale(0, RoundingMode.HALF_UP).longValue());
    }

    
    public boolean isRefunded() {
        LineItem a = aLineItem();
        return (a != null) ? a.isRefunded() : false;
    }

    public boolean isExchanged() {
        LineItem a = aLineItem();
        return (a != null) ? a.isExchanged() : false;
    }

    public String formattedUnitString(Currency curr) {
    	LineItem li = aLineItem();
    	return (li != null) ? li.formattedUnitString(curr) : null;
    }
    public String formattedUnitNoPriceString() {
    	LineItem li = aLineItem();
    	return (li != null) ? li.formattedUnitNoPriceString() : null;
    }
    
    public List<Modification> modifications() { 
        LineItem a = aLineItem();
        if (a != null) { 
            return a.modifications;
        } else {
            return  new ArrayList<Modification>();
        }
    }

    public int colorInt() {
        LineItem lineItem = aLineItem();
        return (null != lineItem) ? lineItem.colorInt() : 0;
    }
    
    public boolean hasDiscounts() {
        LineItem lineItem = get(0);
        if (lineItem == null) {
            return false;
        }
        return lineItem.hasDiscounts();
    }
    
    public Long getDiscountAmount() {
        LineItem lineItem = get(0);
        if (lineItem == null || lineItem.adjustments == null) {
            return null;
        }
        // The discount is computed against that copy's own subtotal, which is its price after
        // modifiers.
        return lineItem.getDiscountAmount(lineItem.subtotal());
    }

    // return the total discount for the group (price is multiplied by qty)
    public Long getGroupDiscountAmount() {
        Long lineItemDiscount = getDiscountAmount();
        if (lineItemDiscount == null) {
            return null;
        }

        return lineItemDiscount * qty();
    }

    public String getDiscountNames() {
        LineItem lineItem = get(0);
        if (lineItem != null) {
            return lineItem.getDiscountNames();
        }
        return null;
    }

    public List<Adjustment> getGroupDiscountAdjustments() {
        // getDiscountAdjustments returns new Adjustment objects, so multiplying their amounts by
        // qty() does not change the adjustments stored on the line item. A per-copy amount of -50
        // with 3 copies becomes -150.
        LineItem lineItem = get(0); // All discounts are the same for the group
        if (lineItem != null) {
            List<Adjustment> discountAdjustments = lineItem.getDiscountAdjustments(lineItem.subtotal());
            for (Adjustment discount : discountAdjustments) {
                discount.amount = discount.amount * qty();
            }
            return discountAdjustments;
        }
        return null;
    }

    public String note() {
        LineItem a = aLineItem();
        return (a != null) ? a.note : null;
    }
    
    public boolean containsLineItemId(String lineItemId) {
        for (LineItem li : this) {
            // The first match by id wins, and other copies with different ids in the same group
            // are found the same way.
            if(li.id.equals(lineItemId)) {
                return true;               
            }
        }
        return false;
    }
    
    public LineItem getLineItem(String lineItemId) {
        for (LineItem li : this) {
            if(li.id.equals(lineItemId)) {
                return li;               
            }
        }
        return null;
    }
}
