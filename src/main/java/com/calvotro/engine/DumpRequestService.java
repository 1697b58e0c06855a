/*
 * Sends one HTTP request described by the intent extras "uri", "method" and "data" through the
 * shared CloverOkHttpClient. The response body is written to logcat under the "dump" tag. The
 * service does nothing when the ro.secure property is "1". A URI without an http(s) scheme is
 * first turned into a full URL by DeviceService.buildUrl. JSON responses are re-indented, and
 * output is logged line by line in pieces of at most 1000 characters.
 */
package com.calvotro.engine;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.calvotro.common.analytics.ALog;
import com.calvotro.common.util.SystemProperties;
import com.calvotro.engine.io.http.CloverOkHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class DumpRequestService extends IntentService {

  public static enum Method {
    GET,
    POST,
    PUT
  }

  private static final String EXTRA_URI = "uri";
  private static final String EXTRA_METHOD = "method";
  private static final String EXTRA_DATA = "data";

  private static final Pattern URL_PATTERN = Pattern.compile("^https?://.*$", Pattern.CASE_INSENSITIVE);

  public DumpRequestService() {
    super(DumpRequestService.class.getName());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if(isSystemSecure()) {
      // exit if this system is secure
      ALog.w(this, "dump not allowed on secure builds");
      return;
    }

    String uri = intent.getStringExtra(EXTRA_URI);
    if (uri == null) {
      ALog.w(this, "missing URI extra");
      return;
    }
    if (!URL_PATTERN.matcher(uri).matches()) {
      DeviceService deviceService = DeviceService.getDeviceService(getApplicationContext());
      uri = deviceService.buildUrl(uri);
    }

    String m = intent.getStringExtra(EXTRA_METHOD);
    String data = intent.getStringExtra(EXTRA_DATA);

    String stringResult = null;
    try {

      CloverOkHttpClient client = CloverOkHttpClient.instance(getApplicationContext());

      // Chooses the request from data and method. Empty or null data always sends GET, whatever
      // the method. With data, a null or "post" method sends POST, and "put" sends PUT. Any other
      // method with data sends nothing and leaves stringResult null, which logs "<empty
      // response>".
      if(TextUtils.isEmpty(data)){
        // no data to send, just use GET
        stringResult = client.get(uri, null).result;
      }else if(m == null || Method.POST.name().equalsIgnoreCase(m)) {
        // if there is data to send and its a POST request
        stringResult = client.post(uri, data, (String) null, null).result;
      }else if(Method.PUT.name().equalsIgnoreCase(m)) {
        // if there is data to send and its a PUT request
        stringResult = client.put(uri, data, null).result;
      }

      if (TextUtils.isEmpty(stringResult)) {
        Log.i("dump", "<empty response>");
      } else {
        try {
          // Re-indents valid JSON with 4 spaces. Text that is not a JSON object stays as received.
          stringResult = new JSONObject(stringResult).toString(4);
        } catch (JSONException e) {
          // not json
        }
        // Splits on LF or CRLF first, then cuts each line into pieces of at most 1000 characters,
        // so each log entry holds at most 1000 characters.
        for (String s : stringResult.split("\\r?\\n")) {
          for (String ss : split(s, 1000)) {
            Log.i("dump", ss);
          }
        }
      }
    } catch (Exception e) {
      ALog.e(this, e, "dump failed on URI: "+uri);
    }
  }

  /**
   * Cuts value into consecutive pieces of at most maxLength characters; the capacity is the
   * ceiling of length / maxLength. Example: 2500 characters with maxLength 1000 gives [0,1000),
   * [1000,2000) and [2000,2500). An empty string yields an empty list, so blank lines log nothing.
   */
  private static List<String> split(String value, int maxLength) {
    List<String> parts = new ArrayList<String>((value.length() + maxLength - 1) / maxLength);
    for (int i = 0; i < value.length(); i += maxLength) {
      parts.add(value.substring(i, Math.min(value.length(), i + maxLength)));
    }
    return parts;
  }

  /**
   * Check whether the current system is a secure build or not
   *
   * @return true if system is secure false otherwise
   */
  private boolean isSystemSecure() {
    // A missing property defaults to "0", which counts as not secure.
    if ("1".equals(SystemProperties.get(this, "ro.secure", "0"))) {
      return true;
    } else {
      return false;
    }
  }
}
