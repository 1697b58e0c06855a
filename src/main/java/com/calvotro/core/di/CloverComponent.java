package com.calvotro.core.di;

import android.content.Context;

import com.calvotro.core.model.CloverInfo;

import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;

/**
 * The device's identity and TLS material, which NetworkComponent builds the client from.
 */
public interface CloverComponent {
  KeyStore trustStore();

  KeyStore keyStore();

  CloverInfo cloverInfo();

  HostnameVerifier hostnameVerifier();

  interface Builder {
    Builder context(Context context);

    CloverComponent build();
  }
}
