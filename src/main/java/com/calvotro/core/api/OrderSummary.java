package com.calvotro.core.api;

import com.calvotro.common.base.Customer;

import java.util.List;

/**
 * One order in the server's order list, as the orders provider stores it. Amounts are in cents,
 * times in milliseconds.
 */
public class OrderSummary {
  public String id;
  public String orderType;
  public Long timestamp;
  public Long modified;
  public Long total;
  public Long paid;
  public Long refunded;
  public Long credited;
  public String currency;
  public String employeeName;
  public String title;
  public String note;
  public boolean isDeleted;
  public String state;
  public PaymentState paymentState;
  public Customer customer;
  public List<PaymentSummary> paymentSummary;
  public boolean isAuth;
  public String deviceId;
}
