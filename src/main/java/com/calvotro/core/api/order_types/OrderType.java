/*
 * Serializable description of an order type: its IDs, labels and Boolean flags, plus an optional
 * database id of the system order type record. The flags are boxed, so an unset flag stays null;
 * both constructors fill only isDefault, isDeleted and isTaxable, leaving isQsr, isFsr and
 * isRetail null.
 */
package com.calvotro.core.api.order_types;

import java.io.Serializable;

public class OrderType implements Serializable {

    /**
     * Fixed serial version, so serialized forms stay compatible while it is unchanged.
     */
    private static final long serialVersionUID = -9215497370514036186L;

    public String id;
    public String systemId;
    public String label;
    public String labelKey;
    public Boolean isDeleted;
    public Boolean isDefault;
    public Boolean isTaxable;
    public Boolean isQsr;
    public Boolean isFsr;
    public Boolean isRetail;
    /*The database id of the system order type record*/
    public Long systemOrderTypeDatabaseId;

    public OrderType() {}

    /**
     * Takes isDefault before isDeleted, so swapping those two arguments at a call site still
     * compiles.
     */
    public OrderType(String id, String systemId, String label, String labelKey, boolean isDefault, boolean isDeleted, boolean isTaxable) {
        this.id = id;
        this.systemId = systemId;
        this.label = label;
        this.labelKey = labelKey;
        this.isDefault = isDefault;
        this.isDeleted = isDeleted;
        this.isTaxable = isTaxable;
    }

    public OrderType(String id, String systemId, String label, String labelKey, boolean isDefault, boolean isDeleted, boolean isTaxable, long systemOrderTypeDatabaseId) {
        this.id = id;
        this.systemId = systemId;
        this.label = label;
        this.labelKey = labelKey;
        this.isDefault = isDefault;
        this.isDeleted = isDeleted;
        this.isTaxable = isTaxable;
        this.systemOrderTypeDatabaseId = systemOrderTypeDatabaseId;
    }
}
