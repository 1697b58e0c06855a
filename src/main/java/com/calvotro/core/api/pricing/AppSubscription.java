package com.calvotro.core.api.pricing;

/**
 * A subscription plan an app offers; amount is the monthly price in cents.
 */
public class AppSubscription {
  public String id;
  public String name;
  public String description;
  public Long amount;
  public Boolean active;
}
