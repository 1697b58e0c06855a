package com.calvotro.common.base;

/**
 * POJO: an item group (items that differ only by their options). Deleted when deletedTime is set.
 */
public class ItemGroup {
    public String uuid;
    public String name;
    public Long deletedTime;
}
