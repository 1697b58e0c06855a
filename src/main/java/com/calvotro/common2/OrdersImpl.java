/*
 * Implements Orders by sending request bundles through a CloverConnector. Each bundle carries type
 * 2 and an instruction: 1 for syncSummaries and 2 for both loadSummaries forms. A nested "data"
 * bundle holding the search query is added when there is one. Calls return without waiting, no
 * result or failure reaches the caller, and any exception from the connector is only printed.
 */
package com.calvotro.common2;

import android.os.Bundle;

import com.calvotro.common2.clover.CloverConnector;
import com.calvotro.sdk.Orders;
import com.calvotro.sdk.v1.ResultStatus;
import com.calvotro.sdk.v1.ServiceConnector;

public class OrdersImpl implements Orders {

  private CloverConnector mCloverConnector;

  public OrdersImpl(CloverConnector connector) {
    this.mCloverConnector = connector;
  }

  @Override
  public void syncSummaries() {
    request(1);
  }

  @Override
  public void loadSummaries() {
    request(2);
  }

  @Override
  public void loadSummaries(String query) {
    Bundle data = new Bundle();
    data.putString("query", query);
    request(2, data);
  }

  private void request(int instruction) {
    request(instruction, null);
  }

  /**
   * The "data" key is written only when extra data is given, so a request without arguments
   * carries just its type and instruction.
   */
  private void request(int instruction, Bundle data) {
    Bundle query = new Bundle();
    query.putInt("type", 2);
    query.putInt("instruction", instruction);
    if (data != null) {
      query.putBundle("data", data);
    }
    try {
      mCloverConnector.request(query, new ServiceConnector.Callback<Bundle>() {
        @Override
        public void onServiceSuccess(Bundle result, ResultStatus status) {
        }

        @Override
        public void onServiceFailure(ResultStatus reason) {
        }

        @Override
        public void onServiceConnectionFailure() {
        }
      });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
