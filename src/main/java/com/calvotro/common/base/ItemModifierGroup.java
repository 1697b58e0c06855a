package com.calvotro.common.base;

/**
 * POJO: the link between an item and a modifier group.
 */
public class ItemModifierGroup {
    public String itemId;
    public String modifierGroupId;
    public boolean isDeleted;
}
