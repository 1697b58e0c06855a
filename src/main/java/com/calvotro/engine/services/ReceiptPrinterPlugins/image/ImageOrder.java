/*
 * Image printer that reports itself as an order printer and otherwise behaves like Image.
 */
package com.calvotro.engine.services.ReceiptPrinterPlugins.image;

public class ImageOrder extends Image{

  @Override
  public boolean isOrderPrinter(){
    return true;
  }
}
