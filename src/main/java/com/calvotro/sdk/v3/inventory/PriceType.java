package com.calvotro.sdk.v3.inventory;

/**
 * How an item is priced: a fixed price, a price entered at sale, or a price per unit. Stored by ordinal.
 */
public enum PriceType {
  FIXED,
  VARIABLE,
  PER_UNIT
}
