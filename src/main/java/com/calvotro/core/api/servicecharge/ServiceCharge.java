package com.calvotro.core.api.servicecharge;

/**
 * The merchant's service charge. percentage is the rate in percent; percentageDecimal carries four
 * more digits (125000 for 12.5%) and is the one the engine keeps.
 */
public class ServiceCharge {
  public String id;
  public String name;
  public boolean enabled;
  public Long percentage;
  public Long percentageDecimal;
}
