package com.calvotro.sdk.v1.customer;

import com.calvotro.sdk.v1.Intents;

/**
 * Bind action of the engine's customer service, and the account and version extras it reads.
 */
public class CustomerIntent extends Intents {

  public static final String ACTION_CUSTOMER_SERVICE = "com.calvotro.sdk.customer.intent.action.CUSTOMER_SERVICE";

  private CustomerIntent() {
  }
}
