/*
 * Reports whether wifi is enabled. When there is connection info, it adds that connection's SSID,
 * BSSID, signal strength and link speed.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.calvotro.common2.crash.DataMap;

import java.util.Map;

/**
 * The wireless network: whether wifi is on, and the connection's network, signal and speed.
 */
public class WifiInfoCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    // The wifi service is taken through the application context, not the context passed in.
    WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    data.put("WIFI_ENABLED", Boolean.toString(wifi.isWifiEnabled()));
    WifiInfo info = wifi.getConnectionInfo();
    // Without connection info, only WIFI_ENABLED is written.
    if (info != null) {
      // String.valueOf stores a null SSID or BSSID as "null"; RSSI and link speed are ints turned
      // to text.
      data.put("WIFI_SSID", String.valueOf(info.getSSID()));
      data.put("WIFI_BSSID", String.valueOf(info.getBSSID()));
      data.put("WIFI_RSSI", Integer.toString(info.getRssi()));
      data.put("WIFI_LINK_SPEED", Integer.toString(info.getLinkSpeed()));
    }
    return data;
  }
}
