package com.calvotro.engine;

import android.content.Context;

import com.calvotro.taskqueue.Encrypt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * The engine's crypto helpers: PGP encryption of queued request bodies for the server, and the
 * PKCS12 key stores that hold the device's client certificate and the server CAs.
 */
public class EncryptUtils {

  private static final String PKCS12 = "PKCS12";

  private EncryptUtils() {
  }

  /**
   * Returns data PGP-encrypted (ASCII-armored) with the target's transaction public key.
   */
  public static byte[] encrypt(Context context, byte[] data) throws IOException {
    return Encrypt.getInstance(context).pgpEncrypt(data);
  }

  /**
   * A new, not yet loaded PKCS12 key store of the "BC" provider (Android's PKCS12), which stores its
   * keys under the store's password.
   */
  public static KeyStore getPKCS12KeyStore() throws GeneralSecurityException {
    return KeyStore.getInstance(PKCS12, "BC");
  }
}
