package com.calvotro.keystore;

import android.net.Uri;

/**
 * The device platform's key store provider, which another program of the device holds. Its entries
 * are read through call() on CONTENT_URI: METHOD_GET_ALIASES gives the aliases under KEY_ALIASES;
 * METHOD_GET_ENTRY (arg the alias) gives the entry's PKCS#8 private key under KEY_PRIVATE_KEY
 * (absent for a certificate entry), its algorithm under KEY_ALGORITHM and its X.509 certificate
 * chain, leaf first, as concatenated DER or PEM under KEY_CERTIFICATES.
 */
public final class CloverKeyStoreContract {

  public static final String AUTHORITY = "com.calvotro.keystore";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  public static final String METHOD_GET_ALIASES = "getAliases";
  public static final String METHOD_GET_ENTRY = "getEntry";

  public static final String KEY_ALIASES = "aliases";
  public static final String KEY_PRIVATE_KEY = "privateKey";
  public static final String KEY_ALGORITHM = "algorithm";
  public static final String KEY_CERTIFICATES = "certificates";

  private CloverKeyStoreContract() {
  }
}
