/*
 * Decides whether an exception counts as a network timeout from its type: unknown host,
 * interrupted I/O and socket exceptions always count. SSL exceptions count only when their message
 * contains "timed out" or "reset by peer".
 */
package com.calvotro.http;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;

public class HttpHelper {
  private static final Set<Class<? extends Exception>> TIMEOUT_SET =
      new HashSet<Class<? extends Exception>>() {
        {
          add(UnknownHostException.class);
          add(InterruptedIOException.class);
          add(SocketException.class);
          add(SSLException.class);
        }
      };
  private static final Set<String> SSL_TIMEOUT_SUBSTRINGS = new HashSet<String>(){
    {
      add("timed out");
      add("reset by peer");
    }
  };

  private HttpHelper() {
  }

  /**
   * Uses isInstance, so subclasses also match; for example, SocketTimeoutException extends
   * InterruptedIOException and gives true. An SSLException with a null message gives false.
   */
  public static boolean isNetworkTimeoutException(Exception e) {
    for (Class<? extends Exception> clazz : TIMEOUT_SET) {
      if (clazz.isInstance(e)) {
        if (clazz.equals(SSLException.class)) {
          final String msg = e.getMessage();
          if (msg != null) {
            for (String substring : SSL_TIMEOUT_SUBSTRINGS) {
              if (msg.contains(substring)) {
                return true;
              }
            }
          }
        } else {
          return true;
        }
      }
    }
    return false;
  }
}
