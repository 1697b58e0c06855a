package com.calvotro.core.api.customers;

/**
 * A customer's identity document, e.g. for a cash advance.
 */
public class IdentityDocument {
  public String type;
  public String number;
}
