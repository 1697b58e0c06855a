/*
 * Starts, stops and signals per-merchant push runners through intents that an IntentService worker
 * handles one at a time. The static helpers only build intents. onHandleIntent() resolves the
 * merchant, keeps one PushRunner per merchant id in a static map, and runs each runner on a shared
 * four-thread pool. When the USE_RXPUSH_SERVICE flag reads enabled, local runners are stopped and
 * RxPushService is started instead, except on STOP_ALL.
 */
package com.calvotro.engine.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common2.LogConfig;
import com.calvotro.common2.NamingThreadFactory;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.sdk.v3.merchant.FeatureFlagName;
import com.calvotro.sdk.v3.merchant.FeatureFlagsConnector;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class PushService extends IntentService {
  private static final String ACTION_STOP_ALL = "com.calvotro.intent.action.PUSH_STOPALL";
  private static final String ACTION_STOP = "com.calvotro.intent.action.PUSH_STOP";
  private static final String ACTION_START = "com.calvotro.intent.action.PUSH_START";
  private static final String ACTION_CONNECTED = "com.calvotro.intent.action.PUSH_CONNECTED";
  private static final String ACTION_DISCONNECT = "com.calvotro.intent.action.PUSH_DISCONNECT";
  private static final String EXTRA_MERCHANT_ID = "merchantId";

  /**
   * Each runner holds its thread until its loop ends, so at most four runners loop at once and
   * later ones wait in the executor queue.
   */
  private static final Executor exec = Executors.newFixedThreadPool(4, new NamingThreadFactory(PushService.class.getName()));
  /**
   * Static so runners outlive one service instance; it is changed only from onHandleIntent(),
   * which runs on the single worker thread.
   */
  private static final Map<String,PushRunner> runners = new HashMap<>();
  private static boolean isPushInstalled = false;

  /**
   * Records that RxPushService was started, so the flag-off path stops it.
   */
  private static boolean isRxPushServiceRunning = false;
  private static boolean sFeatureFlagFetched = false;
  private static ReentrantLock sLock = new ReentrantLock();


  public static void start(Context context, String merchantId) {
    Intent intent = new Intent(ACTION_START, null, context, PushService.class);
    intent.putExtra(EXTRA_MERCHANT_ID, merchantId);
    context.startService(intent);
  }

  /**
   * Stops RxPushService directly, then asks the worker to stop every local runner.
   */
  public static void stopAll(Context context) {
    Intent intent = new Intent(ACTION_STOP_ALL, null, context, PushService.class);
    context.startService(intent);
    context.stopService(new Intent(context, RxPushService.class));
    isRxPushServiceRunning = false;
  }

  public static void connected(Context context) {
    Intent intent = new Intent(ACTION_CONNECTED, null, context, PushService.class);
    context.startService(intent);
  }

  public static void disconnect(Context context) {
    // If feature flag USE_RXPUSH_SERVICE is enabled, stop the RxPush service.
    // Otherwise, the runners drop their connections (onHandleIntent).
    if (isRxPushServiceFeatureFlagEnabled(context)) {
      context.stopService(new Intent(context, RxPushService.class));
    } else {
      context.startService(new Intent(ACTION_DISCONNECT, null, context, PushService.class));
    }
  }


  public PushService() {
    super(PushService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    ALog.d(this, "received intent: %s", intent);

    // With the flag on, every intent but STOP_ALL (which stopAll(Context) sends after stopping
    // RxPushService) starts RxPushService, and every intent stops all local runners.
    if(isRxPushServiceFeatureFlagEnabled(this)){
      if (intent == null || !ACTION_STOP_ALL.equals(intent.getAction())) {
        startService(new Intent(this, RxPushService.class));
        isRxPushServiceRunning = true;
      }
      stopAll();
      return;
    } else if(isRxPushServiceRunning){
      // The flag is off but RxPushService was started earlier, so it is stopped before the local
      // runners are handled.
      stopService(new Intent(this, RxPushService.class));
    }

    if (intent == null) {
      return;
    }

    String action = intent.getAction();
    if(action == null) {
      return;
    }
    
    if(action.equals(ACTION_CONNECTED)) {
      for(PushRunner pusher : runners.values()) {
        // Clears each runner's backoff, wakes its waits, and closes sessions with no recent
        // traffic.
        pusher.connected();
      }
    }
    else if (action.equals(ACTION_DISCONNECT)) {
      for (PushRunner pusher : runners.values()) {
        // Sessions drop but the runners stay in the map and reconnect on their next cycle.
        pusher.disconnect();
      }
    }
    else if (action.equals(ACTION_STOP_ALL)) {
      // stopAll(Context) names no merchant
      stopAll();
    }
    else {
      // START and STOP need a merchant id that resolves to a merchant with a token.
      String merchantId = intent.getStringExtra(EXTRA_MERCHANT_ID);
      if (merchantId == null) {
        if (LogConfig.DEBUG) ALog.w(this, "received null account name");
        return;
      }

      EngineMerchantImpl merchant = MerchantFactory.getByMerchantId(this, merchantId);
      if (merchant == null) {
        if (LogConfig.DEBUG) ALog.w(this, "unable to obtain merchant for merchant id: %s", merchantId);
        return;
      }
      if (merchant.getToken() == null) {
        if (LogConfig.DEBUG) ALog.w(this, "unable to obtain token for merchant id: %s", merchantId);
        return;
      }

      if (action.equalsIgnoreCase(ACTION_START)) {
        start(merchant);
      } else if (action.equals(ACTION_STOP)) {
        stop(merchant);
      } else {
        ALog.w(this, "unhandled action: %s", action);
      }
    }

    if (isRxPushServiceFeatureFlagEnabled(this)) {
      stopService(new Intent(this, RxPushService.class));
    }
  }

  private void start(EngineMerchantImpl merchant) {
    PushRunner pusher = runners.get(merchant.getId());
    // A runner whose loop has ended is replaced; a live one is kept, so repeated START intents do
    // not start a second loop for the same merchant.
    if (pusher == null || !pusher.isRunning()) {
      pusher = new PushRunner(getApplicationContext(), merchant);
      runners.put(merchant.getId(), pusher);
      exec.execute(pusher);
      ALog.d(this, "started runner for merchant: %s (%s)", merchant.getName(), merchant.getId());
    }
    else {
      ALog.i(this, "runner already started for merchant: %s (%s)", merchant.getName(), merchant.getId());
    }
  }

  /**
   * The runner closes its connection and leaves its loop.
   */
  private void stop(EngineMerchantImpl merchant) {
    PushRunner pusher = runners.get(merchant.getId());
    if (pusher != null) {
      pusher.stop();
      runners.remove(merchant.getId());
      ALog.d(this, "stopped runner for merchant: %s (%s)", merchant.getName(), merchant.getId());
    }
  }

  private void stopAll() {
    // Iterates over a copy of the keys because entries are removed inside the loop.
    for (String merchantId : new HashSet<>(runners.keySet())) {
      PushRunner pusher = runners.get(merchantId);
      if (pusher != null) {
        pusher.stop();
        runners.remove(merchantId);
        ALog.d(this, "stopped runner for merchant ID: %s", merchantId);
      }
    }
  }

  /**
   * Returns the flag value that FeatureFlagsConnector reports now. On the main thread, and until
   * one fetch succeeds, it also starts a background fetch but does not wait for it, so the value
   * returned can predate that fetch. sLock makes the fetch threads from repeated calls run one
   * after another.
   */
  private static boolean isRxPushServiceFeatureFlagEnabled(Context context) {
    if (!sFeatureFlagFetched && Looper.myLooper() == Looper.getMainLooper()) {
      new Thread(() -> {
            sLock.lock();
            try {
              FeatureFlagsConnector.getInstance(context).blockingFetchFeatureFlags();
              sFeatureFlagFetched = true;
            } catch (Exception e) {
              ALog.e(PushService.class, e, "Fetching feature flag USE_RXPUSH_SERVICE failed");
            } finally {
              sLock.unlock();
            }
      }).start();
    }
    boolean rxPushFeatureFlag = FeatureFlagsConnector.getInstance(context).isFeatureFlagEnabled(FeatureFlagName.USE_RXPUSH_SERVICE.name());
    ALog.i(PushService.class, "Feature flag %s value: %b", FeatureFlagName.USE_RXPUSH_SERVICE.name(), rxPushFeatureFlag);
    return rxPushFeatureFlag;
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
  }
}
