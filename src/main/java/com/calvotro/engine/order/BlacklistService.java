/*
 * Runs blacklist work for the active merchant on the IntentService worker thread. Callers use the
 * two static helpers. scheduleOrderSync sets a one-shot alarm that later delivers the order-sync
 * action, and removeBlacklistedPayment starts the service at once with a payment id extra.
 * onHandleIntent does nothing for a null intent, an intent without an action, or when no merchant
 * is active; otherwise it acts on the action string.
 */
package com.calvotro.engine.order;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.Utils;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.engine.providers.OrdersProvider;

public class BlacklistService extends IntentService {

  public static final String BLACKLIST_ORDER_SYNC = "com.calvotro.intent.action.ORDER_SYNC";
  public static final String BLACKLIST_REMOVE_PAYMENT = "com.calvotro.intent.action.BLACKLIST_REMOVE_PAYMENT";
  public static final String EXTRA_PAYMENT_ID = "com.calvotro.engine.order.blacklist.PAYMENT_ID";

  public BlacklistService() {
    super("BlacklistService");
  }

  public static void scheduleOrderSync(Context context) {
    ALog.d(BlacklistService.class, "schedule order sync");
    Intent i = new Intent(context, BlacklistService.class);
    i.setAction(BLACKLIST_ORDER_SYNC);
    // Request code 0 and flags 0 make this PendingIntent match one built earlier here for the same
    // intent. That is what lets the cancel below remove a pending alarm, so repeated calls push
    // the sync back instead of stacking alarms. ELAPSED_REALTIME does not wake a sleeping device.
    PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    // cancel any previous scheduled alarms
    am.cancel(pi);
    // run 15 minutes from now
    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15 * 60 * 1000, pi);
  }

  public static void removeBlacklistedPayment(Context context, String paymentId) {
    ALog.d(BlacklistService.class, "schedule removeBlacklistedPayment");
    Intent i = new Intent(context, BlacklistService.class);
    i.setAction(BLACKLIST_REMOVE_PAYMENT);
    i.putExtra(EXTRA_PAYMENT_ID, paymentId);
    context.startService(i);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if (action == null) {
      return;
    }

    Context applicationContext = getApplicationContext();
    EngineMerchantImpl merchant = MerchantFactory.getActive(applicationContext);
    if (merchant == null) {
      return;
    }

    // The account is read before the action check but is used only by the remove-payment branch.
    Account account = merchant.getAccount();
    if (BLACKLIST_ORDER_SYNC.equals(action)) {
      ALog.d(BlacklistService.class, "triggering order sync");
      merchant.sync("com.calvotro.orders", true);
    } else if (BLACKLIST_REMOVE_PAYMENT.equals(action)) {
      String paymentId = intent.getStringExtra(EXTRA_PAYMENT_ID);
      // A missing or empty payment id is ignored without logging.
      if (!Utils.nullOrEmpty(paymentId)) {
        ALog.d(BlacklistService.class, "removing blacklisted payment %s", paymentId);
         OrdersProvider.clearBlacklistedPayment(applicationContext, account, paymentId);
      }
    }
  }
}
