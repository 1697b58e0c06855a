package com.calvotro.sdk.v3.order;

/**
 * How an order was split for payment; the receipts print per-guest or per-item shares for the split
 * kinds.
 */
public enum PayType {
  SPLIT_GUEST,
  SPLIT_ITEM,
  SPLIT_CUSTOM
}
