/*
 * Splits a list of CustomDiscount objects into combo discounts, which have categories, and manual
 * discounts, which do not. The combo list is ordered so that combos covering more categories come
 * first. updateCombos can be called again to replace both lists, and each call also clears the
 * item-category cache.
 */
package com.calvotro.common.util;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.base.Adjustment;
import com.calvotro.sdk.api.CustomDiscount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class CombosHelper {
    HashMap<String, String> itemCategories;
    ArrayList<Adjustment> combosFound;
    ArrayList<CustomDiscount> comboList;
    ArrayList<CustomDiscount> manualDiscountList;

    /**
     * updateCombos runs before itemCategories is created, so its clearCache call sees null. The
     * null check in clearCache is what keeps this constructor from failing.
     */
    public CombosHelper(List<CustomDiscount> discounts) {
        updateCombos(discounts);
        itemCategories = new HashMap<>();
        combosFound = new ArrayList<>();
    }

    public void updateCombos(List<CustomDiscount> discounts) {
        ArrayList<CustomDiscount> combos = new ArrayList<>();
        ArrayList<CustomDiscount> manualDiscounts = new ArrayList<>();

        for (CustomDiscount discount : discounts) {
            // A non-null categories list, even an empty one, marks a combo. Everything else counts
            // as a manual discount.
            if ((discount.categories != null)) {
                combos.add(discount);
            } else {
                manualDiscounts.add(discount);
            }
        }
        //order combos definitions(those considering more items)
        Collections.sort(combos, new customComparator());
        ALog.v(this, "sorted combos %s", discounts);
        this.comboList = combos;
        this.manualDiscountList = manualDiscounts;
        clearCache();
    }

    /**
     * Sorts in descending order of categories.size(). It assumes categories is non-null, which
     * holds only for the combo list.
     */
    public class customComparator implements Comparator<CustomDiscount> {
        @Override
        public int compare(CustomDiscount o1, CustomDiscount o2) {
            int o1Cat, o2Cat;
            o1Cat = o1.categories.size();
            o2Cat = o2.categories.size();

            if (o1Cat > o2Cat) {
                return -1;
            } else if (o1Cat == o2Cat) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public void clearCache() {
        if (itemCategories != null)
            itemCategories.clear();
    }
}
