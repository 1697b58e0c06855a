package com.calvotro.common.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calvotro.http.DeviceHttpClient;
import com.calvotro.settings.CloverSettings;

import java.util.Locale;

public class ServerPing {
  public static String getAuthServerAvailableHost(Context context) {
    String host = CloverSettings.Merchant.getString(context.getContentResolver(),
        "auth_server_available");
    return host;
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
