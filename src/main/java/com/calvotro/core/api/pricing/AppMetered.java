package com.calvotro.core.api.pricing;

/**
 * A metered price an app charges per counted action; amount is in cents.
 */
public class AppMetered {
  public String id;
  public String action;
  public Long amount;
  public Boolean active;
}
