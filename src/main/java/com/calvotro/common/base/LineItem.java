package com.calvotro.common.base;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.calvotro.common.CommonApplication;
import com.calvotro.common.R;
import com.calvotro.common.util.CurrencyUtils;
import com.calvotro.common.util.LineItemPercent;
import com.calvotro.common.util.TaxRateHelper;
import com.calvotro.common.util.Utils;
import com.calvotro.core.PriceType;
import com.calvotro.core.api.taxrates.TaxRate;
import com.calvotro.core.internal.calc.Calc;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.sdk.Ids;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Random;

/**
 * Line item of an order. price() applies unitQty and percent to price, totalAfterModifiers() adds
 * modification amounts scaled by the same percent, and totalAfterDiscountAndModifiers() then adds
 * the discount amounts.
 */
@Deprecated
public class LineItem {
      
    /**
     * One payment's share of this line item. isPaid() treats the line item as paid only when the
     * shares sum to exactly 100. setPercent(String) turns the matching share into this item's
     * percent.
     */
    public static class Payment {
        public String id;
        public long percentage;
 
        public Payment() {} 
        public Payment(String id, long pct) {
            this.id = id;
            this.percentage = pct;
        }
    }
    
    /**
     * Orders modifications by nameString(). Because this is a non-static inner class, an instance
     * can only be created through a LineItem.
     */
    public class NameComparator implements Comparator<Modification> {
        @Override
        public int compare(Modification o1, Modification o2) {
            return o1.nameString().compareTo(o2.nameString());
        }
        
    }
    
    /*
     * Quantities and Amounts:
     * 
     * Unit quantities are stored in thousandths of a whole unit (milli-units),
     * so one whole unit is stored as 1000. When unitQty is set, price holds the
     * price of one whole unit and price() scales it by unitQty / 1000.
     */
    
    private static final Decimal UNIT_DIVISOR = Decimal.valueOf(1000.0);
    private static final Integer DEFAULT_QTY = UNIT_DIVISOR.intValue(); // one whole unit
    
    public boolean refunded;
    public boolean exchanged;
    public boolean printed;
    /**
     * Must never be null, since price() and the totals multiply by it. The constructors start it
     * at ONE_HUNDRED.
     */
    public transient LineItemPercent percent;
    
    public String id;
    public String itemId;
    public String clientId;
    public String name;
    public String alternateName;
    public long price; // per 1 or per unit, if unitQty is specified
    /**
     * 0 means no color yet; colorInt() then derives and stores one.
     */
    public int color;    // cached for speed
    
    public Long taxRate;
    public List<TaxRate> taxRates;

    public String productCode;
    public String note;
    public List<Adjustment> adjustments;
    public List<Modification> modifications;
    public List<Payment> payments;
    
    /**
     * For example, 1250 means 1.25 units.
     */
    public Integer unitQty; // in milli-units, null when not sold per unit
    public String unitName; // for display such as "$2.50 / lb"
    public String binName;  // NULL == default
    public String userData; // client-specific data

    /**
     * Every new line item gets a fresh id, including copies made through LineItem(LineItem).
     * copy() puts the source id back.
     */
    public LineItem() {
        this.id = Ids.nextBase32Id();
        this.refunded = false;
        this.exchanged = false;
        this.printed = false;
        this.percent = LineItemPercent.ONE_HUNDRED;
        
        adjustments = new ArrayList<Adjustment>();
        modifications = new ArrayList<Modification>();
        payments = new ArrayList<Payment>();
    }
    
    /**
     * Same as LineItem(ClientItem, Context), but reads tax rates through
     * CommonApplication.appContext.
     */
    @Deprecated
    public LineItem(ClientItem item) {
        this();
        
        this.itemId = item.id;
        this.clientId = item.clientId;
        this.name = item.name;
        this.alternateName = item.alternateName;
        this.price  = item.price;
        if (item.id != null) {
            // Seeding the shared generator with the item id's hash gives every line item of one
            // item the same color. Without an id, the color depends on the generator's current
            // state.
            random.setSeed(item.id.hashCode());

        }
        // Each channel stays within 0..127, the lower half of its range, and alpha is fully
        // opaque.
        this.color = Color.argb(255,random.nextInt(128),random.nextInt(128),random.nextInt(128));
        
        if (item.useDefaultTaxRates()) {
            taxRates = TaxRateHelper.getDefaultTaxRates(CommonApplication.appContext);
        } else {
            taxRates = TaxRateHelper.getTaxRatesForItem(CommonApplication.appContext,itemId);            
        }
        // An item with no rates gets the no-tax rate list rather than keeping a null or empty
        // list.
        if(taxRates == null || taxRates.size() == 0){
            taxRates = TaxRateHelper.getTaxRatesFoNoTax(CommonApplication.appContext);
        }
        
        // taxRate caches the sum of taxRates as it stands here. Later changes to taxRates do not
        // update it.
        taxRate = TaxRateHelper.sumTaxRates(taxRates);
        
        adjustments = new ArrayList<Adjustment>();
        modifications = new ArrayList<Modification>();
        payments = new ArrayList<Payment>();

        this.productCode = item.code;
        this.note = null;
        
        // Per-unit items start at one whole unit (1000), so price() initially equals price before
        // percent is applied.
        if(item.priceType == PriceType.PER_UNIT){
        	unitQty = DEFAULT_QTY;
        	this.unitName = item.unitName;
        }

    }

    /**
     * Builds a line item from a ClientItem, looking up tax rates through the given context.
     */
    public LineItem(ClientItem item, Context context) {
        this();
        
        this.itemId = item.id;
        this.clientId = item.clientId;
        this.name = item.name;
        this.alternateName = item.alternateName;
        this.price  = item.price;
        if (item.id != null) {
            random.setSeed(item.id.hashCode());

        }
        this.color = Color.argb(255,random.nextInt(128),random.nextInt(128),random.nextInt(128));
        
        if (item.useDefaultTaxRates()) {
            taxRates = TaxRateHelper.getDefaultTaxRates(context);
        } else {
            taxRates = TaxRateHelper.getTaxRatesForItem(context,itemId);            
        }
        if(taxRates == null || taxRates.size() == 0){
            taxRates = TaxRateHelper.getTaxRatesFoNoTax(context);
        }
        
        taxRate = TaxRateHelper.sumTaxRates(taxRates);
        
        adjustments = new ArrayList<Adjustment>();
        modifications = new ArrayList<Modification>();
        payments = new ArrayList<Payment>();

        this.productCode = item.code;
        this.note = null;
        
        if(item.priceType == PriceType.PER_UNIT){
        	unitQty = DEFAULT_QTY;
        	this.unitName = item.unitName;
        }

    }
    
    /**
     * Copy with a new id. Tax rates, adjustments, modifications and payments are rebuilt element
     * by element, so editing the copy's lists leaves the source's lists alone. The source's
     * adjustments, modifications and payments must be non-null. taxRates may be null and then
     * stays null.
     */
    public LineItem(LineItem lineItem) {
        this();

        this.itemId = lineItem.itemId;
        this.clientId = lineItem.clientId;
        this.name = lineItem.name;
        this.alternateName = lineItem.alternateName;
        this.price  = lineItem.price;
        this.color = lineItem.color;
        this.taxRate = lineItem.taxRate;
        this.productCode = lineItem.productCode;
        this.note = lineItem.note;
        this.refunded = lineItem.refunded;
        this.exchanged = lineItem.exchanged;
        this.printed = lineItem.printed;

        this.unitQty = lineItem.unitQty;
        this.unitName = lineItem.unitName;
        
        this.binName = lineItem.binName;
        this.userData = lineItem.userData;
        
        if(lineItem.taxRates != null) {
        	taxRates = new ArrayList<TaxRate>();
        	for (TaxRate tr : lineItem.taxRates) {
        		taxRates.add(new TaxRate(tr.id, tr.name, tr.rate, tr.isDefault, tr.deleted));
        	}
        }
        
        // deep copies of adjustments, modifications
        adjustments = new ArrayList<Adjustment>();
        for (Adjustment a : lineItem.adjustments) {
            adjustments.add(new Adjustment(a.type, a.amount, a.percentage, a.discountId, a.name));
        }
        modifications = new ArrayList<Modification>();
        for (Modification m : lineItem.modifications) {
            modifications.add(new Modification(m.modifierId, m.amount, m.nameString(), m.alternateNameString()));
        }
        payments = new ArrayList<Payment>();
        for (Payment p : lineItem.payments) { 
            payments.add(new Payment(p.id, p.percentage));
        }
        
        // The percent object is shared with the source, not duplicated.
        this.percent = lineItem.percent;
    }

	/* accessors and mutators */
    public LineItem copy() {
        // Unlike new LineItem(this), the copy keeps this line item's id.
        LineItem l = new LineItem(this);
        l.id = this.id;
        return l;
    }

    // Get the human-readable string representation for this object.
    public String toString() {
        return name + " " + priceString();
    }

    public String nameString() {
        if (name != null) {
            return name;
        } else {
            return "";
        }
    }

    public String alternateNameString() {
        return alternateName != null ? alternateName : "";
    }

    public String kitchenNameString(boolean useAlternate) {
        // An empty alternate name falls back to nameString().
        if (useAlternate && alternateName != null && !TextUtils.isEmpty(alternateName)) {
            return alternateName;
        } else {
            return nameString();
        }
    }    

    public String priceString() {
        return String.valueOf(price());
    }
    
    /* 
     * The price of this line item, scaled by unitQty and percent.
     * Does not consider modifiers or discounts.
     */
    public long price() {
    	long r;
    	if(this.unitQty == null){
    		r = price;
    	} else { 
    		double p = (double)this.price;    		
    		double divided = Calc.divideFixedScale(
    				Decimal.valueOf(unitQty.intValue()), UNIT_DIVISOR
    				).doubleValue();
    		// Math.round rounds a .5 fraction upward.
    		r = Math.round(p * divided);
    	}
        return percent.multiply(r);
    }
    
    public void setPrice(long newPrice) {
        this.price = newPrice;
    }

    /* 
     * The total sale price, meaning the price times the unitQty. 
     * Does not consider quantity, modifiers or discounts, only
     * percent and unitQty.
     */
    public long total() {
        return price();
    }

    public Integer unitQty() {
        return unitQty;
    }
    
    /*
     * Return this unit qty as a String suitable for display.
     * This represents the cases of PriceType.PER_UNIT.
     * It would look something like "1.25 lb @ $5.00/lb", where "1.25" would be
     * returned from here. See unitName() and unitPrice().
     * 
     * UnitQty is stored as milli-units (thousandths of whole units), an Integer (see class description and class constants). 
     * This method returns a String rep of that value scaled down to whole units.
     *  
     */
    public String unitQtyStr() {    	
    	// unitQty must be set, or this throws. 1250 stands for 1.25 whole units.
    	return Calc.divideFixedScale(Decimal.valueOf(unitQty().intValue()), UNIT_DIVISOR).toString();
    }

    /*
     * Return the name of this unit as a String suitable for display.
     * See the comment on unitQtyStr for an example of its usage.
     */
    public String unitName() {
    	return unitName;
    }

    /*
     * Return the price of the unit. When unitQty is specified price
     * represents the price of, say, one pound. That is, * price = (price per unit).
     *  
     * This value is not affected by modifiers, discounts or qty.
     */
    public Long unitPrice() {
		// Not scaled by unitQty or percent, unlike price().
		return price;
	}

	/**
	 * Each modification amount is scaled by the same percent as the base price. Null amounts are
	 * skipped.
	 */
	public long totalAfterModifiers() {
        long r = total();
        for (Modification m : modifications) {
            if (m.amount != null) {
                r += percent.multiply(m.amount);
            }
        }
        return r;
    }
    
    /**
     * Discount amounts are added, so they are expected as negative values, the same sign
     * estimatedDiscount() returns. The result goes through smartCropLong() only when the discount
     * is nonzero.
     */
    public long totalAfterDiscountAndModifiers() {
        Long discount;
        long  r = totalAfterModifiers();
        if ((discount = getDiscountAmount(subtotal())) != null && discount != 0) {
            r += discount;
            return smartCropLong(r);
        }
        return r;
    }
    
    public long subtotal() {
        return totalAfterModifiers();
    }
    
    
    public long totalAfterDiscountAndModifiersAndRefunds() {
        // Refunded or exchanged line items count as zero.
        if (isRefunded() || isExchanged()) {
            return 0;
        }
        return totalAfterDiscountAndModifiers();
    }


    public long smartCropLong(long amount) {
        return Utils.cropLong(amount);
    }

    public String totalAfterDiscountAndModifiersString(Currency currency) {
        return CurrencyUtils.longToAmountString(currency,totalAfterDiscountAndModifiers());
    }

    /**
     * discountPct is a fraction and the result is negative: 0.1 on 2500 gives -250.
     */
    public long estimatedDiscount(double discountPct) {
        return -1 * Math.round(totalAfterModifiers() * discountPct);
    }

    public long absoluteEstimatedDiscount(double discountPct) {
        return Math.abs(estimatedDiscount(discountPct));
    }
    
    /**
     * 0 means no color is stored. It is then derived from itemId the same way the constructors do
     * it, and kept.
     */
    public int colorInt() {
        if(color == 0){
            // backward compatibility
            if (itemId != null) {
                random.setSeed(itemId.hashCode());
            }
            color = Color.argb(255,random.nextInt(128),random.nextInt(128),random.nextInt(128));
        }
        return color;
    }

    // if this LineItem has any discounts
    public boolean hasDiscounts() {
        for (Adjustment a : adjustments) {
            if (a.type == Adjustment.AdjustmentType.DISCOUNT) {
                return true;   
            }           
        }
        return false;
    }

    // return a list of Adjustment objects representing discounts applied to the line item
    public List<Adjustment> getDiscountAdjustments(Long subtotal) {
        // Returns copies, so callers may change their amounts (LineItemGroup multiplies them by
        // qty) without touching the stored adjustments. A fixed amount is scaled by percent; a
        // missing amount is computed from the given subtotal.
        List<Adjustment> discountAdjustments = new ArrayList<Adjustment>();
        for (Adjustment a : adjustments) {
            if (a.type == Adjustment.AdjustmentType.DISCOUNT) {
                Adjustment discount = new Adjustment(a);
                discount.amount = a.amount != null 
                                ? percent.multiply(a.amount)                                 
                                : discount.calcAmount(subtotal);
                discountAdjustments.add(discount);
            }
        }
        return discountAdjustments;
    }

    
    /**
     * Sums the discount amounts for the given subtotal. Returns 0, never null, when there are
     * none.
     */
    public Long getDiscountAmount(long subtotal) {
        long am = 0;
        for (Adjustment a : getDiscountAdjustments(subtotal)) {
            if(a.amount != null){
                am += a.amount;
            }
        }
        return am;
    }

    // return the total amount of discount for the LineItem.
    public Long getDiscountAmount() {
        long am = 0;
        for (Adjustment a : getDiscountAdjustments(subtotal())) {
            if(a.amount != null){
                am += a.amount;
            }
        }
        return am;
    }

    // get comma seperated list of the names of the discounts
    public String getDiscountNames() {
        if (adjustments == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for(Adjustment a : adjustments) {
            if (a.type != Adjustment.AdjustmentType.DISCOUNT) continue;
            if (sb.length() != 0) {
                sb.append(", ");                
            }
            sb.append(a.displayName()); 
        }
        // Returns null rather than an empty string when there are no discounts. Names keep list
        // order, so inSameGroup() treats the same discounts in a different order as different.
        return sb.length() == 0 ? null : sb.toString();
    }
    
    /**
     * Both this and modifierCount() require every modification to have a non-null modifierId.
     */
    public boolean containsModifier(Modifier m) {
        boolean contains = false;
        
        for(Modification mod : modifications){
            if(mod.modifierId.equals(m.id)){
                contains = true;
                break;
            }
        }
        
        return contains;
    }

    public int modifierCount(Modifier m) {
        int modCount = 0;
        
        for(Modification mod : modifications){
            if(mod.modifierId.equals(m.id)){
                modCount++;
            }
        }
        return modCount;
    }
    
    /*
     *  True if the lineItems are within the same grouping by the current ordering of the model 
     */
    public boolean inSameGroup(LineItem li) {
        // itemId must be present on both line items
        if (li.itemId == null || this.itemId == null) {
            return false;
        }

        // price() includes unitQty and percent, so different weights or payment shares land in
        // different groups.
        if (li.price() != this.price()) {
            return false;
        }

        if (!this.itemId.equals(li.itemId)) return false;

        if (li.refunded != this.refunded) return false;

        if (li.exchanged != this.exchanged) return false;

        if (li.printed != this.printed) return false;

        // need to handle no discounts on both line items
        String dName = this.getDiscountNames();
        String otherDName = li.getDiscountNames();
        boolean discountsMatch = (dName == null && otherDName == null);
        if (dName != null && dName.equals(otherDName)) {
            discountsMatch = true;
        }
        if (!discountsMatch) return discountsMatch;
        
        // Modifications are compared by position. The same modifiers in another order, or a null
        // modifierId on either side, keep the items apart.
        if(this.modifications.size() != li.modifications.size()) return false;
        
        if(this.modifications.size() > 0){
            for(int k=0; k < this.modifications.size(); k++){
                Modification mod = this.modifications.get(k);
                Modification nextMod = li.modifications.get(k);
                if(mod.modifierId == null || nextMod.modifierId == null){
                    return false;
                } else if (!mod.modifierId.equals(nextMod.modifierId)){
                	return false;
                }
            }
        }   
    
        
        if (li.note == null && this.note != null) return false;
        if (li.note != null && !li.note.equals(this.note)) return false;
        if (li.binName == null && this.binName != null) return false;
        if (li.binName != null && !li.binName.equals(this.binName)) return false;
        if (li.userData == null && this.userData != null) return false;
        if (li.userData != null && !li.userData.equals(this.userData)) return false;
        // add a new group if the paid state changes - allows us to move paid ones into a separate group.
        if (this.isPaid() != li.isPaid()) return false;

        return true;
    }

    /**
     * Shares must sum to exactly 100: 50 + 50 is paid, while 50 alone or 50 + 60 is not. No
     * payments means unpaid.
     */
    public boolean isPaid() {
        if (payments == null) {
            return false;
        }
        if (payments.isEmpty()) {
            return false;
        }
        long totalPercent=0;
        for (Payment pcp:payments) {
            totalPercent += pcp.percentage;
        }
        return totalPercent == 100;
    }

    
    /**
     * Joins modification names with ", " and cuts the trailing separator. With no modifications it
     * returns the localized no-modifiers text, so context must be non-null in that case.
     */
    public String modificationsString(Context context) {
        String mods = "";
        if (modifications != null && modifications.size() > 0) {
            for(Modification mod : modifications){
                mods += mod.nameString();
                mods += ", ";
            }
            mods = mods.substring(0, mods.length() - 2);
            return mods;
        } else {
            return  context.getResources().getString(R.string.noItemModifiers);
        }
    }
    
    /* 
     * Return a user-friendly String of the this item's unit quantity and currency.
     * 
     * If the unitQty or the unitName is not present, then null is returned.
     */
    public String formattedUnitString(Currency curr) {
    	// Shows the per-unit price from unitPrice(), not the scaled line price.
    	if(unitQty == null || unitName == null) return null;
    	String unitQtyString = this.unitQtyStr();
		return unitQtyString + 
				" @ " + CurrencyUtils.longToAmountString(curr, this.unitPrice()) + 
				"/" + this.unitName();
    }
    
    public String formattedUnitNoPriceString() {
    	if(unitQty == null || unitName == null) return null;
    	String unitQtyString = this.unitQtyStr();
		return unitQtyString + 
				" " + this.unitName();
    }
    
    /* accessors & mutators*/

    // Returns the string used to display the item quantity
    public String qtyString() {
        return "Q";
    }
    
    public boolean isRefunded() {
        return refunded;
    }
    public boolean isExchanged() {
        return exchanged;
    }
    public void setExchanged() {
        this.exchanged = true;
        return;
    }
    public List<Modification> modifications() {
        return modifications;
    }
    public String note() {
        return note;
    }

    public void sortModifiers(){
        // nothing
    }
    
    @JsonIgnore 
    public void setPercent(String paymentId) {
        if (payments == null) {
            return;
        }
        for (Payment p : payments) {
            if (p.id.equals(paymentId)) {
                this.percent = new LineItemPercent(p.percentage);
                break;
            }
                
        }
    }

    @JsonIgnore
    public void setPercent(long i) {
        this.percent = new LineItemPercent(i);
    }

    @JsonIgnore
    public void setPercent(LineItemPercent percent) {
        this.percent = percent;
    }

    @JsonIgnore
    public LineItemPercent getPercent() {
        return this.percent;
    }

    /* statics */

    public static void setPercent(List<LineItem> list, LineItemPercent percent) {
        for (LineItem li : list) {
            li.setPercent(percent);
        }
    }
    
    /**
     * The copies keep their ids; see copy().
     */
    public static List<LineItem> copy(List<LineItem> lineItems) {
        List<LineItem> l = new ArrayList<LineItem>();
        for (LineItem li : lineItems) {
            l.add(li.copy());
        }
        return l;
    }
        
    /**
     * Compares each rate's value with the argument and returns the first match across all items.
     * Returns null when nothing matches or lineItems is null.
     */
    public static TaxRate findTaxRate(Collection<LineItem> lineItems, long lookIdForThisRate) {
        if (lineItems == null) {
            return null;
        }
        for(LineItem li : lineItems) {
            if(li.taxRates != null) {
                for (TaxRate taxRate : li.taxRates) {
                    if(taxRate.rate != null && taxRate.rate == lookIdForThisRate) {
                        return taxRate;
                    }
                }
            }
        }
        return null;
    }
    /*
     * Used to derive a display color from the item id
     */
    static Random random = new Random();
}
