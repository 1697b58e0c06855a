package com.calvotro.sdk.v3.order;

/**
 * Why a line item left an order; deleteLineItemsWithReason sends it to the server with the
 * deletion.
 */
public enum ClientEventType {
  MOVED_TABLE
}
