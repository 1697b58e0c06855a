package com.calvotro.core.api.printers;

/**
 * A network printer as the server keeps it; the server tells printers apart by mac.
 */
public class Printer {
  public String name;
  public String mac;
  public String ipAddress;
  public String model;

  @Override
  public String toString() {
    return "Printer{name=" + name + ", mac=" + mac + ", ipAddress=" + ipAddress + ", model=" + model + "}";
  }
}
