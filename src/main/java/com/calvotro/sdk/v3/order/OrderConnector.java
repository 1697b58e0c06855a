/*
 * Wraps each v3 order service call in a ServiceCallable and runs it through the inherited execute,
 * which hands the callable the bound IOrderService and a ResultStatus for the service to fill in.
 * The four protected overrides tell the base class what to bind to: intent action, package and
 * version. They also say how to turn the binder it gets back into the service interface. Each
 * public method passes its arguments to the service as they are and returns what the service
 * answers with.
 */
package com.calvotro.sdk.v3.order;

import android.accounts.Account;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;
import com.calvotro.sdk.v1.ServiceException;

import java.util.List;

/**
 * Client of the engine's v3 order service (engine/order/OrderService, action ORDER_SERVICE_V3).
 * Each call binds first if need be and blocks until the service answers, so it must run off the
 * main thread; a failed ResultStatus throws ClientException (4xx) or ServiceException.
 */
public class OrderConnector extends ServiceConnector<IOrderService> {

  /**
   * Context, account and listener go to ServiceConnector unchanged; this class keeps no state of
   * its own.
   */
  public OrderConnector(Context context, Account account, OnServiceConnectedListener listener) {
    super(context, account, listener);
  }

  @Override
  protected String getServiceIntentAction() {
    // This action, together with the package and version below, names the service the base class
    // binds to.
    return "com.calvotro.intent.action.ORDER_SERVICE_V3";
  }

  @Override
  protected String getServiceIntentPackage() {
    return "com.calvotro.engine";
  }

  @Override
  protected int getServiceIntentVersion() {
    return 1;
  }

  @Override
  protected IOrderService getServiceInterface(IBinder service) {
    // Stub.asInterface gives the AIDL proxy for a remote binder, or the local object in the same
    // process; either is what each ServiceCallable receives.
    return IOrderService.Stub.asInterface(service);
  }

  public Order getOrder(final String orderId)
      throws RemoteException, ClientException, ServiceException, BindingException {
    // orderId is captured by the anonymous callable, hence final; status is the object the service
    // writes its outcome into.
    return execute(new ServiceCallable<IOrderService, Order>() {
      @Override
      public Order call(IOrderService service, ResultStatus status) throws RemoteException {
        return service.getOrder(orderId, status);
      }
    });
  }

  /** Prints the order's line items that are not printed yet on the order printers. */
  public boolean fire(final String orderId)
      throws RemoteException, ClientException, ServiceException, BindingException {
    // The Boolean that execute returns is unboxed into the boolean result, so a null answer from
    // the service raises NullPointerException here.
    return execute(new ServiceCallable<IOrderService, Boolean>() {
      @Override
      public Boolean call(IOrderService service, ResultStatus status) throws RemoteException {
        return service.fire(orderId, status);
      }
    });
  }

  /**
   * The whole list goes in one call, and the result is the list the service answers with, not the
   * argument list.
   */
  public List<LineItem> updateLineItems(final String orderId, final List<LineItem> lineItems)
      throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new ServiceCallable<IOrderService, List<LineItem>>() {
      @Override
      public List<LineItem> call(IOrderService service, ResultStatus status) throws RemoteException {
        return service.updateLineItems(orderId, lineItems, status);
      }
    });
  }

  public Order voidPayment2(final String orderId, final String paymentId, final String employeeId,
      final VoidReason reason, final String requestInfo)
      throws RemoteException, ClientException, ServiceException, BindingException {
    return execute(new ServiceCallable<IOrderService, Order>() {
      @Override
      public Order call(IOrderService service, ResultStatus status) throws RemoteException {
        // reason travels as the enum itself and requestInfo as a plain string; neither is checked
        // on this side before the call.
        return service.voidPayment2(orderId, paymentId, employeeId, reason, requestInfo, status);
      }
    });
  }
}
