/*
 * Groups order messages: a wrapper for one ServerOrder, a request with a time range and query, and
 * the outer list of OrderSummary results.
 */
package com.calvotro.common.message;

import com.calvotro.common.base.ServerOrder;
import com.calvotro.core.api.OrderSummary;

import java.util.List;

public class Orders {
  public static class OrderResponse {
    public ServerOrder order;
  }


  /*
   *  Model object representing an orders request
   */
  public static class OrdersRequest {

    public String startTime;
    public String endTime;
    public String query;
    public Boolean supportsPartial;

    public OrdersRequest(String startTime, String endTime, String query) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.query = query;
      // This constructor always sets supportsPartial to true; no other shown code sets it.
      this.supportsPartial = true;
    }
  }


  public List<OrderSummary> orders;
}
