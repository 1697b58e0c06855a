package com.calvotro.common2;

import android.accounts.Account;
import android.content.Context;

import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.printer.PrinterConnector;
import com.calvotro.sdk.v3.employees.EmployeeConnector;
import com.calvotro.sdk.v3.order.OrderConnector;

/**
 * Makes the connector to the engine service a screen asks for by name (ServiceConnectorManager keys).
 * Names this program has no connector for give null.
 */
public class ServiceConnectorFactory {

  private ServiceConnectorFactory() {
  }

  public static ServiceConnector getConnector(Context context, Account account, String name,
                                              ServiceConnector.OnServiceConnectedListener listener) {
    switch (name) {
      case "employee":
        return new EmployeeConnector(context, account, listener);
      case "clover":
        return new CloverConnector(context, account, listener);
      case "printer":
        return new PrinterConnector(context, account, listener);
      case "order":
        return new OrderConnector(context, account, listener);
      default:
        return null;
    }
  }
}
