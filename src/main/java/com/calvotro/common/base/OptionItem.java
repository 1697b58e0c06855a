package com.calvotro.common.base;

/**
 * POJO: the link between an option and an item. Deleted when deletedTime is set.
 */
public class OptionItem {
    public String itemUuid;
    public String optionUuid;
    public Long deletedTime;
}
