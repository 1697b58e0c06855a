/*
 * Plain record tying a named label to a merchant and an item, with separate deletion and reporting
 * flags.
 */
package com.calvotro.core.api.reporting.clientreportsvc;

public class ItemLabel {
  public String labelUuid;
  public String merchantUuid;
  public String name;
  public String itemUuid;
  public boolean labelDeleted;
  public boolean itemLabelDeleted;
  public boolean showInReporting;
}
