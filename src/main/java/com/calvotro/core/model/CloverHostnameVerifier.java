package com.calvotro.core.model;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * Accepts a server only when its certificate names the host connected to (subject alternative
 * names, wildcards one label deep), as the client's trust store has already vouched for the
 * certificate itself.
 */
public class CloverHostnameVerifier implements HostnameVerifier {
  @Override
  public boolean verify(String hostname, SSLSession session) {
    return OkHostnameVerifier.INSTANCE.verify(hostname, session);
  }
}
