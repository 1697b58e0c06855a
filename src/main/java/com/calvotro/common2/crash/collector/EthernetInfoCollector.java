/*
 * Reports whether the ethernet network is connected, then looks up the interface named eth0 for
 * its hardware address and IP addresses. The connected flag is written first. ETHERNET_MAC and
 * ETHERNET_IP appear only when eth0 exists. A SocketException while reading the interface is
 * stored as ETHERNET_ERROR instead of being thrown.
 */
package com.calvotro.common2.crash.collector;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calvotro.common2.crash.DataMap;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Map;

/**
 * The wired network: whether it is connected, and the ethernet interface's hardware and IP addresses.
 */
public class EthernetInfoCollector extends Collector {
  @Override
  public Map<String, String> collect(Context context) {
    Map<String, String> data = new DataMap();
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
    // A null NetworkInfo, meaning this device has no ethernet type, counts as not connected.
    data.put("ETHERNET_CONNECTED", Boolean.toString(info != null && info.isConnected()));
    try {
      NetworkInterface eth = NetworkInterface.getByName("eth0");
      if (eth != null) {
        byte[] mac = eth.getHardwareAddress();
        if (mac != null) {
          StringBuilder sb = new StringBuilder();
          for (byte b : mac) {
            // Each byte becomes two lower-case hex digits, with a colon between bytes. For
            // example, bytes 0x00 0x1A 0xFF become 00:1a:ff. For a negative byte, %02x prints its
            // unsigned value, so -1 gives ff.
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
          }
          data.put("ETHERNET_MAC", sb.toString());
        }
        StringBuilder ips = new StringBuilder();
        for (InetAddress address : Collections.list(eth.getInetAddresses())) {
          // Every address of the interface, IPv4 and IPv6 alike, is joined with commas. An
          // interface with no addresses gives an empty value.
          ips.append(ips.length() > 0 ? "," : "").append(address.getHostAddress());
        }
        data.put("ETHERNET_IP", ips.toString());
      }
    } catch (SocketException e) {
      data.put("ETHERNET_ERROR", e.toString());
    }
    return data;
  }
}
