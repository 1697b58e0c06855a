package com.calvotro.common.base;

/**
 * POJO: a modifier of a modifier group as the item sync sends it. The price is in cents.
 */
public class Modifier {
    public String id;
    public String name;
    public String alternateName;
    public Long price;
    public Integer order;
    public String modifierGroupId;
    public boolean isDeleted;
}
