package com.calvotro.common.base;

/**
 * POJO: a modifier group as the item sync sends it.
 */
public class ModifierGroup {
    public String id;
    public String name;
    public Integer minRequired;
    public Integer maxAllowed;
    public Boolean showByDefault;
    public Integer sortOrder;
    public boolean isDeleted;
}
