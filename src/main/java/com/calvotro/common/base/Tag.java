/*
 * Holds a tag's uuid, its name, a reporting visibility flag and a deleted flag.
 */
package com.calvotro.common.base;

/**
 * POJO
 */
public class Tag {
    public String uuid;
    public String name;
    public boolean showInReporting;
    public boolean deleted;
}
