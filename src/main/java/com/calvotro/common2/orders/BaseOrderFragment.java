package com.calvotro.common2.orders;

import android.app.ProgressDialog;
import android.os.RemoteException;
import android.util.Pair;

import com.calvotro.common2.CommonFragment;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.Order;
import com.calvotro.sdk.v3.order.OrderConnector;

/**
 * A fragment that works on one order: once the activity's setup is complete it loads the order named by
 * the argument (or else the activity's intent extra) clover.intent.extra.ORDER_ID through the order
 * connector, then calls onOrderLoaded. OrderConnectorAsyncTask keeps the order up to date afterwards.
 */
public abstract class BaseOrderFragment extends CommonFragment {
  public static final String EXTRA_ORDER_ID = "clover.intent.extra.ORDER_ID";

  private Order order;
  private ProgressDialog setupProgress;

  public Order getOrder() {
    return order;
  }

  void setOrder(Order order) {
    this.order = order;
  }

  OrderConnector getOrderConnector() {
    return getConnector("order");
  }

  private String getOrderId() {
    String orderId = getArguments() != null ? getArguments().getString(EXTRA_ORDER_ID) : null;
    return orderId != null ? orderId : getActivity().getIntent().getStringExtra(EXTRA_ORDER_ID);
  }

  @Override
  protected void onSetupComplete() {
    super.onSetupComplete();
    final String orderId = getOrderId();
    new OrderConnectorAsyncTask<Void>(this) {
      @Override
      protected Pair<Order, Void> doInBackgroundImpl(OrderConnector connector, Order currentOrder)
          throws RemoteException, ClientException, ServiceException, BindingException {
        return new Pair<>(connector.getOrder(orderId), null);
      }

      @Override
      protected void onSafePostExecute(Order newOrder, Void result) {
        onOrderLoaded();
      }
    }.execute();
  }

  /** The order is loaded; getOrder returns it. */
  protected void onOrderLoaded() {
  }

  /** A spinner dialog, or a horizontal bar dialog, while the fragment gets ready. */
  protected void showSetupProgress(boolean show) {
    if (show && setupProgress == null) {
      setupProgress = new ProgressDialog(getActivity());
      setupProgress.setProgressStyle(isShowSetupProgressAsSpinner() ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
      setupProgress.setIndeterminate(true);
      setupProgress.setCancelable(false);
      setupProgress.show();
    } else if (!show && setupProgress != null) {
      setupProgress.dismiss();
      setupProgress = null;
    }
  }

  protected boolean isShowSetupProgressAsSpinner() {
    return false;
  }
}
