package com.calvotro.common2.orders;

import android.os.RemoteException;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.ConnectorSafeAsyncTask;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

/**
 * Works on the fragment's order through the order connector in the background. The order the work
 * returns becomes the fragment's order before onSafePostExecute; a failed call is logged and reported
 * to nobody (the fragment keeps its order).
 */
public abstract class OrderConnectorAsyncTask<T> extends ConnectorSafeAsyncTask<Void, Void, Pair<Order, T>> {
  private final BaseOrderFragment fragment;

  public OrderConnectorAsyncTask(BaseOrderFragment fragment) {
    super(fragment);
    this.fragment = fragment;
  }

  protected abstract Pair<Order, T> doInBackgroundImpl(OrderConnector connector, Order currentOrder)
      throws RemoteException, ClientException, ServiceException, BindingException;

  protected abstract void onSafePostExecute(Order newOrder, T result);

  @Override
  protected Pair<Order, T> doInBackground(Void... params) {
    try {
      return doInBackgroundImpl(fragment.getOrderConnector(), fragment.getOrder());
    } catch (Exception e) {
      ALog.w(this, e, "order call failed");
      return null;
    }
  }

  @Override
  protected void onSafePostExecute(Pair<Order, T> result) {
    if (result != null) {
      fragment.setOrder(result.first);
      onSafePostExecute(result.first, result.second);
    }
  }
}
