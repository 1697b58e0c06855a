package com.calvotro.ga.lib;

public final class R {
  private R() { }

  public static final class string {
    public static final int app_name = 0x7f10007e;
    public static final int ga_authority = 0x7f1001e2;

    private string() { }
  }
}
