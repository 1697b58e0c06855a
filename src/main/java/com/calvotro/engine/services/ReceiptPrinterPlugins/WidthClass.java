package com.calvotro.engine.services.ReceiptPrinterPlugins;

enum WidthClass {
  NORMAL, SMALL;

  // Widths below 576 count as small
  static WidthClass valueOf(int width) {
    // The bound is exclusive: a width of 575 gives SMALL and 576 gives NORMAL.
    return width < 576 ? WidthClass.SMALL : WidthClass.NORMAL;
  }
}
