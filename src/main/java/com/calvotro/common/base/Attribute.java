package com.calvotro.common.base;

/**
 * POJO: an attribute of an item group (e.g. size). Deleted when deletedTime is set.
 */
public class Attribute {
    public String uuid;
    public String name;
    public String itemGroupUuid;
    public Long deletedTime;
}
