/*
 * Works out which auth server host to use and stores it on the active merchant, then re-arms its
 * own alarm. Each run reads the primary and secondary hosts from the merchant gateway, but only
 * when the auth server is enabled. It pings them through one shared CloverRequester with 5-second
 * timeouts, takes the host and TTL from the result, and schedules the next run TTL seconds later.
 * The host it passes to setAuthAvailableHost may be null. start triggers the first run, and after
 * that each run books the next one.
 */
package com.calvotro.engine.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Pair;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.http.ServerPing;
import com.calvotro.common.metrics.Counters;
import com.calvotro.engine.EngineMerchantImpl;
import com.calvotro.engine.MerchantFactory;
import com.calvotro.http.CloverRequester;
import com.calvotro.http.DeviceHttpClient;
import com.calvotro.sdk.Merchant;
import com.calvotro.sdk.MerchantGateway;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class PingService extends IntentService {
  private static final int CONNECT_TIMEOUT = 5000;
  private static final int READ_TIMEOUT = 5000;
  /**
   * Seconds until the next run when no ping is made; 1800 becomes 1,800,000 ms, so the retry comes
   * 30 minutes later.
   */
  private static final int DISABLED_TTL = 1800;

  @Override
  protected void onHandleIntent(Intent workIntent) {
    Pair<String, String> hosts = getAuthServerHosts(getApplicationContext());
    String host = null;
    // Stays at DISABLED_TTL when getAuthServerHosts returns null or both hosts are null, because
    // no ping result then replaces it.
    int restartTtl = DISABLED_TTL;
    ServerPing.ServerPingResult result;
    if (hosts != null) {
      String primary = hosts.first;
      String secondary = hosts.second;

      // reuse the same http client for all ping invocations
      if (primary != null || secondary != null) {
        result = ServerPing.ping(getApplicationContext(), getCloverRequester(getApplicationContext()), primary, secondary);
        host = result.host;
        restartTtl = result.ttl;
        // A result with no host bumps a fallback counter, and that null host is still stored on
        // the merchant below.
        if (host == null) {
          Counters.instance(getApplicationContext()).increment("auth.client.fallback.cos");
        }
      }
    }

    // Schedule restart of this service based on TTL returned with ping response
    long triggerAgainTime = SystemClock.elapsedRealtime() + (restartTtl * 1000L);
    ALog.d(this, "restartTTL: %d [%d]", restartTtl, triggerAgainTime);
    AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    // Request code 0 and the intent from getIntent match the PendingIntent of earlier runs, so
    // cancel and then set leave a single pending restart.
    PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, getIntent(getApplicationContext()), 0);
    am.cancel(pi);
    // The ELAPSED_REALTIME_WAKEUP clock is the same time base as the SystemClock.elapsedRealtime
    // value above, and it wakes the device so the ping still runs.
    am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAgainTime, pi);

    setAuthAvailableHost(getApplicationContext(), host);
  }

  /**
   * Returns null when there is no active merchant, no gateway, authServerEnabled is null or false,
   * or any step throws. A returned pair can still hold null entries, which the caller checks.
   */
  private Pair<String, String> getAuthServerHosts(Context context) {
    Pair<String, String> hosts = null;
    try {
      Merchant merchant = MerchantFactory.getActive(context);
      if (merchant != null) {
        MerchantGateway merchantGateway = merchant.getMerchantGateway();
        // authServerEnabled is a Boolean, so it is null-checked before unboxing.
        if (merchantGateway != null && merchantGateway.authServerEnabled != null && merchantGateway.authServerEnabled) {
          hosts = Pair.create(merchantGateway.authServerPrimary, merchantGateway.authServerSecondary);
        }
      }
    } catch (Exception e) {
      ALog.e(PingService.class, e, "Error initializing PingService");
    }
    return hosts;
  }

  public static void start(Context context) {
    Intent pingServiceIntent = getIntent(context);
    context.startService(pingServiceIntent);
  }

  /**
   * start and the alarm's PendingIntent both build their intent here, so the two match.
   */
  static Intent getIntent(Context context) {
    Intent pingServiceIntent = new Intent(context, PingService.class);
    return pingServiceIntent;
  }

  private static void setAuthAvailableHost(Context context, String host) {
    ALog.d(PingService.class, "setAuthAvailableHost() : %s", host);
    EngineMerchantImpl merchant = MerchantFactory.getActive(context);
    if (merchant != null) {
      merchant.setAuthServerAvailableHost(host);
    }
  }

  public PingService() {
    super(PingService.class.getName());
  }

  /**
   * A static field, so every run and every service instance shares one HTTP client; it is built on
   * first use.
   */
  private static CloverRequester cloverRequester = null;

  /**
   * Synchronized, so concurrent first calls create only one requester. Only the first call's
   * context is used, and only its application context is kept. Connect and read timeouts are 5000
   * ms each, and the same 5000 ms caps the wait for a pooled connection.
   */
  static synchronized CloverRequester getCloverRequester(Context context) {
    if (cloverRequester == null) {
      DeviceHttpClient httpClient = DeviceHttpClient.newInstance(context.getApplicationContext());
      HttpParams params = httpClient.getParams();
      HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
      ConnManagerParams.setTimeout(params, CONNECT_TIMEOUT);
      cloverRequester = CloverRequester.getInstance(context.getApplicationContext(), httpClient);
    }
    return cloverRequester;
  }
}
