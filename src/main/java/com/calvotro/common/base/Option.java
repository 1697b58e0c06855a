package com.calvotro.common.base;

/**
 * POJO: an option of an attribute (e.g. large). Deleted when deletedTime is set.
 */
public class Option {
    public String uuid;
    public String name;
    public String attributeUuid;
    public Long deletedTime;
}
