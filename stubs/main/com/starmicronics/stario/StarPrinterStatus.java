/*
 * Stand-in for the StarIO SDK (Star Micronics' printer library, not served by any registry): the status a
 * Star printer reports, as the engine's Star drivers read it. See StarIOPort.
 */
package com.starmicronics.stario;

public class StarPrinterStatus {
  public boolean offline;
  public boolean coverOpen;
  public boolean receiptPaperEmpty;
  public boolean receiptPaperNearEmptyInner;
  public boolean receiptPaperNearEmptyOuter;
}
