package com.calvotro.common.base;

/**
 * POJO: the link between a tag and an item.
 */
public class TagItem {
    public String tagUuid;
    public String itemUuid;
    public boolean deleted;
}
