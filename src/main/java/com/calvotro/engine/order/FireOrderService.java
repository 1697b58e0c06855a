/*
 * Fires one order by id through an OrderConnector for the active merchant's account, on the
 * IntentService worker thread; createFireOrderIntent builds the intent that starts it.
 */
package com.calvotro.engine.order;

import android.app.IntentService;
import android.content.Intent;
import android.os.RemoteException;

import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.v1.BindingException;
import com.calvotro.sdk.v1.ClientException;
import com.calvotro.sdk.v1.ServiceException;
import com.calvotro.sdk.v3.order.OrderConnector;

public class FireOrderService extends IntentService {
  public static final String ORDER_ID_EXTRA = "orderId";
  public static final String FIRE_ORDER_INTENT = "com.calvotro.intent.action.FIRE_ORDER";

  public FireOrderService() {
    super("FireOrder");
  }

    @Override
    protected void onHandleIntent(Intent intent) {
      if (intent == null) {
        return;
      }
      EngineMerchantImpl merchant = MerchantFactory.getActive(getApplicationContext());
      if (merchant == null) {
        return;
      }

      // A missing extra gives a null orderId, which is passed to fire as is.
      String orderId = intent.getStringExtra(ORDER_ID_EXTRA);
      OrderConnector orderConnector = new OrderConnector(getApplicationContext(), merchant.getAccount(), null);
      orderConnector.connect();
      // The listed connector errors are swallowed, so control still reaches disconnect after a
      // failed fire.
      try {
        orderConnector.fire(orderId);
      } catch (BindingException | RemoteException | ClientException | ServiceException e) {
        // Ignored.
      }
      orderConnector.disconnect();
    }

    public static Intent createFireOrderIntent(String orderId) {
      // setPackage restricts delivery of the action to the engine package.
      Intent intent =  new Intent(FIRE_ORDER_INTENT).setPackage("com.calvotro.engine");
      intent.putExtra(ORDER_ID_EXTRA, orderId);
      return intent;
    }
}
