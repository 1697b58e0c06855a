package com.calvotro.common.base;

import android.text.TextUtils;

import java.util.List;

/**
 * POJO: an item layout (category) as the item sync sends it, with the ids of its items in order.
 */
public class ItemLayout {
    public String id;
    public String name;
    public Integer sortOrder;
    public List<String> items;
    public boolean isDeleted;

    /**
     * The item ids joined by commas, as the inventory provider's "items" column holds them; "" when
     * the layout has no items.
     */
    public String toItemList() {
        return items == null ? "" : TextUtils.join(",", items);
    }
}
