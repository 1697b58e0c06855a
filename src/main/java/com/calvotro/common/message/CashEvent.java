package com.calvotro.common.message;

import com.calvotro.core.CoreBaseRequest;

/**
 * A change of the cash in the drawer, as stored by the cash provider and sent to /cos/v1/cash_event.
 */
public class CashEvent {
  public enum EventType {
    TRANSACTION
  }

  public EventType type;
  public long timestamp;
  public long amountChange;
  public long total;
  public String employeeId;
  public String note;

  public static class Request extends CoreBaseRequest {
    public CashEvent cashEvent;
  }
}
