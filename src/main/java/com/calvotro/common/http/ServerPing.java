package com.calvotro.common.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;
import com.calvotro.http.CloverRequester;
import com.calvotro.http.DeviceHttpClient;
import com.calvotro.settings.CloverSettings;

import java.util.Locale;

import org.json.JSONObject;

public class ServerPing {
  /** The merchant setting that holds the auth server host that answered the last ping. */
  public static final String AUTH_SERVER_AVAILABLE = "auth_server_available";

  private static final String PING_PATH = "/auth/v1/ping";
  /** Seconds until the next ping when the answer names no ttl. */
  static final int DEFAULT_TTL = 300;
  /** Seconds until the next ping when no host answered. */
  static final int RETRY_TTL = 60;

  public static String getAuthServerAvailableHost(Context context) {
    String host = CloverSettings.Merchant.getString(context.getContentResolver(),
        AUTH_SERVER_AVAILABLE);
    return host;
  }

  /**
   * The host that answered a ping (null when none did) and the seconds until the next ping.
   */
  public static class ServerPingResult {
    public final String host;
    public final int ttl;

    ServerPingResult(String host, int ttl) {
      this.host = host;
      this.ttl = ttl;
    }
  }

  /**
   * Pings the primary auth server, then the secondary, each at PING_PATH on the cloud's scheme;
   * the first that answers gives the result, with the "ttl" its JSON answer names.
   */
  public static ServerPingResult ping(Context context, CloverRequester requester, String primary, String secondary) {
    for (String host : new String[] { primary, secondary }) {
      if (TextUtils.isEmpty(host)) {
        continue;
      }
      try {
        String url = DeviceHttpClient.getCloudUri(context).buildUpon().encodedAuthority(host)
            .encodedPath(PING_PATH).build().toString();
        String response = requester.get(url);
        int ttl = TextUtils.isEmpty(response) ? DEFAULT_TTL : new JSONObject(response).optInt("ttl", DEFAULT_TTL);
        return new ServerPingResult(host, ttl);
      } catch (Exception e) {
        ALog.w(ServerPing.class, e, "ping of %s failed", host);
      }
    }
    return new ServerPingResult(null, RETRY_TTL);
  }

  private static String getUrl(Context context, final String authPathFormat,
      final String cosPathFormat, final String pathArg) {
    String authPath = authPathFormat;
    String cosPath = cosPathFormat;
    // The formats are applied only when pathArg is non-empty; otherwise both paths are used
    // verbatim. Locale.US keeps the formatting independent of the device locale.
    if (!TextUtils.isEmpty(pathArg)) {
      authPath = String.format(Locale.US, authPathFormat, pathArg);
      cosPath = String.format(Locale.US, cosPathFormat, pathArg);
    }
    String host = getAuthServerAvailableHost(context);
    if (TextUtils.isEmpty(host)) {
      return cosPath;
    } else {
      Uri uri = DeviceHttpClient.getCloudUri(context);
      Uri newUri = uri.buildUpon().encodedAuthority(host).encodedPath(authPath).build();
      return newUri.toString();
    }
  }

  public static String getPayUrl(Context context) {
    return getUrl(context, "/auth/v1/pay", "/cos/v1/pay", null);
  }

  public static String getVoidUrl(Context context) {
    return getUrl(context, "/auth/void", "/cos/v1/payment/void", null);
  }
}
