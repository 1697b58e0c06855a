/*
 * Splits one line item into several, dividing quantity, modification amounts and discount amounts
 * as evenly as integer parts allow. Each value goes through splitValue, which uses floor division
 * so negative amounts split too. The OrderCalc built from the order compares the original subtotal
 * with the sum of the pieces, and the leftover from rounding is folded into the price of the last
 * new line item.
 */
package com.calvotro.engine.order.v3;

import com.calvotro.common.util.Function;
import com.calvotro.core.internal.calc.Decimal;
import com.calvotro.core.internal.calc.Price;
import com.calvotro.sdk.v3.order.Discount;
import com.calvotro.sdk.v3.order.LineItem;
import com.calvotro.sdk.v3.order.Modification;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderCalc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ItemSplitHelper {
    /**
     * Quantities are stored scaled by 1000, so 1000 is one unit; a line item with no unit quantity
     * is treated as 1000.
     */
    private static final int UNIT_QTY_SCALING_FACTOR = 1000;
    private static final Decimal UNIT_QTY_DECIMAL_SCALING_FACTOR = new Decimal(UNIT_QTY_SCALING_FACTOR, 7);

    private final OrderCalc orderCalc;

    ItemSplitHelper(Order order) {
        this.orderCalc = new OrderCalc(order);
    }

    /**
     * Returns exactly ways new line items. For example, a null quantity split 3 ways becomes 334,
     * 333 and 333.
     */
    List<LineItem> split(LineItem origLineItem, int ways) {
        // Zero ways would divide by zero in splitValue, and negative ways would fail to size the
        // result array.
        if (ways <= 0) {
            throw new IllegalArgumentException("Cannot split " + ways + " ways");
        }
        // Split the component parts as evenly as possible
        List<List<Modification>> modsList =
                origLineItem.isNotNullModifications() ? splitModifications(origLineItem.getModifications(), ways) : null;
        List<List<Discount>> discountsList =
                origLineItem.isNotNullDiscounts() ? splitDiscounts(origLineItem.getDiscounts(), ways) : null;
        long[] unitQtyList = splitValue(getUnitQty(origLineItem), ways);
        // Construct the smaller objects so the final subtotal is also as even as possible
        List<LineItem> newLineItems = new ArrayList<>(ways);
        // Null modification or discount lists stay null on every piece, through getIfNotNull.
        for (int i = 0; i < ways; i++) {
            // Each piece starts as a copy of the original with its id cleared, so no piece shares
            // the original's id.
            newLineItems.add(new LineItem(origLineItem)
                    .setId(null)
                    // Each part is split from an int quantity, so this cast to int is safe
                    .setUnitQty((int) unitQtyList[i])
                    .setModifications(getIfNotNull(modsList, i))
                    .setDiscounts(getIfNotNull(discountsList, i)));
        }
        // Depending on the splitting, there could be some remaining fractional value left
        long remain = getSubtotal(origLineItem) - getSubtotal(newLineItems);
        if (remain != 0) {
            LineItem lastItem = newLineItems.get(newLineItems.size() - 1);
            adjustPrice(lastItem, remain);
        }
        return newLineItems;
    }

    /**
     * The parts sum to value, differ by at most 1, and larger parts come first. For example, 10 in
     * 3 ways gives dividend 3 and residue 1, so [4,3,3]; -10 in 3 ways gives dividend -4 and
     * residue 2, so [-3,-3,-4].
     */
    static long[] splitValue(long value, int ways) {
        long[] out = new long[ways];
        long dividend = floorDiv(value, ways);
        long residue = floorMod(value, ways);
        for (int i = 0, out_length = out.length; i < out_length; i++) {
            out[i] = (residue-- > 0 ? 1 : 0) + dividend;
        }
        return out;
    }

    private static <T> T getIfNotNull(List<T> list, int index) {
        return list == null ? null : list.get(index);
    }

    /**
     * Each modification's amount is split on its own, and piece i gets the i-th part of every
     * modification, in the original order.
     */
    List<List<Modification>> splitModifications(List<Modification> mods, int ways) {
        List<long[]> modAmounts = calcSplitAmounts(mods, ways, new Function<Modification, Long>() {
            @Override
            public Long apply(Modification mod) {
                return mod.getAmount();
            }
        });
        List<List<Modification>> out = new ArrayList<>(ways);
        for (int splitIter = 0; splitIter < ways; splitIter++) {
            List<Modification> newMods = new ArrayList<>(mods.size());
            for (int modIter = 0; modIter < mods.size(); modIter++) {
                Modification origMod = mods.get(modIter);
                // modAmounts runs parallel to mods, since calcSplitAmounts keeps list order.
                long splitAmount = modAmounts.get(modIter)[splitIter];
                newMods.add(new Modification(origMod).setAmount(splitAmount));
            }
            out.add(newMods);
        }
        return out;
    }

    List<List<Discount>> splitDiscounts(List<Discount> discounts, int ways) {
        // Only discounts with an amount are split; the others are copied unchanged into every
        // piece.
        List<Discount> amountDiscounts = new ArrayList<>();
        for (Discount discount : discounts) {
            if (discount.isNotNullAmount()) {
                amountDiscounts.add(discount);
            }
        }
        List<long[]> discountAmounts = calcSplitAmounts(amountDiscounts, ways, new Function<Discount, Long>() {
            @Override
            public Long apply(Discount discount) {
                // This is safe only because we filtered out the null-amount discounts earlier
                return discount.getAmount();
            }
        });
        List<List<Discount>> out = new ArrayList<>(ways);
        for (int splitIter = 0; splitIter < ways; splitIter++) {
            List<Discount> newDiscounts = new ArrayList<>(discounts.size());
            // modIter counts only amount discounts, matching the order of the filtered list passed
            // to calcSplitAmounts.
            int modIter = 0;
            for (Discount origDiscount : discounts) {
                Discount newDiscount;
                if (origDiscount.isNotNullAmount()) {
                    long splitAmount = discountAmounts.get(modIter++)[splitIter];
                    newDiscount = new Discount(origDiscount).setAmount(splitAmount);
                } else {
                    newDiscount = new Discount(origDiscount);
                }
                newDiscounts.add(newDiscount);
            }
            out.add(newDiscounts);
        }
        return out;
    }

    /**
     * Returns one splitValue array per item, in input order; amountFn's result is unboxed, so it
     * must not be null.
     */
    private <T> List<long[]> calcSplitAmounts(List<T> origItems, int ways, Function<T, Long> amountFn) {
        List<long[]> modAmounts = new ArrayList<>(origItems.size());
        for (T mod : origItems) {
            long amount = amountFn.apply(mod);
            modAmounts.add(splitValue(amount, ways));
        }
        return modAmounts;
    }

    private long getSubtotal(List<LineItem> newLineItems) {
        return orderCalc.getLineSubtotal(newLineItems);
    }

    private long getSubtotal(LineItem origLineItem) {
        return getSubtotal(Collections.singletonList(origLineItem));
    }

    /**
     * Sets the price so that the extended price grows by signedAmt. The new price is (extended +
     * signedAmt) * 1000 / unitQty; for example, extended 150, remainder 1 and quantity 500 give
     * 151 * 1000 / 500 = 302.
     */
    private void adjustPrice(LineItem lastItem, long signedAmt) {
        long extendedPrice = orderCalc.getLineExtendedPrice(lastItem);
        long newPrice = new Price(extendedPrice)
                .add(new Price(signedAmt))
                .multiply(UNIT_QTY_DECIMAL_SCALING_FACTOR)
                .divide(new Decimal(getUnitQty(lastItem), 7))
                .getCents();
        lastItem.setPrice(newPrice);
    }

    private static int getUnitQty(LineItem item) {
        Integer unitQty = item.getUnitQty();
        return unitQty == null ? UNIT_QTY_SCALING_FACTOR : unitQty;
    }

    /**
     * Division that rounds toward negative infinity. For example, -7 / 2 gives r = -3, the signs
     * differ and -3 * 2 != -7, so the result is -4.
     */
    private static long floorDiv(long x, long y) {
        long r = x / y;
        // if the signs are different and modulo not zero, round down
        if (((x ^ y) < 0) && (r * y != x)) {
            r--;
        }
        return r;
    }

    /**
     * The result takes the sign of y; -7 and 2 give -7 - (-4 * 2) = 1.
     */
    private static long floorMod(long x, long y) {
        return x - floorDiv(x, y) * y;
    }
}
