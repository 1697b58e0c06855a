package com.calvotro.common.base;

/**
 * POJO: the link between a tag and a printer. A printer of type MY_LOCAL is this device's own;
 * any other is known by its MAC.
 */
public class TagPrinter {
    public String tagUuid;
    public String printerUuid;
    public String printerMac;
    public String printerType;
    public boolean deleted;
}
