/*
 * Supplies the device's identity values (device id, merchant id, auth token) and the client key
 * material used to build TLS socket factories for server connections. loadKeyStore tries four key
 * sources in a fixed order and returns the first one that loads and passes testKeyStore, which
 * signs and verifies a fixed message. The socket factory methods combine that keystore with a
 * trust store from getServerTrustStore. State is held in statics for the whole process: cached ids
 * and token, a context stored by the socket factory methods, and flags recording provider
 * detection and a passed key test. The no-arg id getters return null until a socket factory method
 * has stored a context.
 */
package com.calvotro.http;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.keystore.CloverKeyStoreContract;
import com.calvotro.keystore.CloverKeyStoreProvider;
import com.calvotro.settings.CloverSettings;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public class DeviceClient {

  /**
   * Holds the first factory that getSocketFactory builds successfully. Once it is set, later calls
   * return it whatever context or trust store they pass.
   */
  @SuppressWarnings("deprecation")
  private static SSLSocketFactory sSocketFactory;

  /**
   * Queried with ContentResolver.call, method "get", and an argument naming the value wanted. It
   * is the last fallback for the ids, the token and the keystore.
   */
  private static final Uri ENGINE_CONTENT_URI = Uri.parse("content://com.calvotro.lockscreen");

  /**
   * Filled lazily by the getters below. loadEngineKeyStore also overwrites the device id and token
   * when its keystore passes the test.
   */
  private static String sMerchantId;
  private static String sDeviceId;
  private static String sAuthToken;

  /**
   * Application context saved by both socket factory methods so that the no-arg getters can reach
   * the settings provider.
   */
  private static Context sContext;

  private static final boolean IS_CLOVER = "Clover".equals(Build.MANUFACTURER);
  // Test if the crypto test has passed for this process
  private static Boolean sKeyStoreTestPassed;
  /**
   * Null until loadCloverKeyStore first probes for the provider. After that probe it stays fixed
   * for the process.
   */
  private static Boolean sFoundCloverKeyStore;

  /**
   * Only the exact string "1" counts as registered. A null value or any other value means not
   * registered.
   */
  public static boolean isDeviceRegistered(Context context) {
    String registered = CloverSettings.Merchant.getString(context.getContentResolver(),
        "device_registered");
    return registered != null && "1".equals(registered);
  }

  @Deprecated
  public static SSLSocketFactory getSocketFactory(CloverConfig config, Context context) {
    // The trust store is null when the config has no ca_server certificate or building it threw.
    return getSocketFactory(context, getServerTrustStore(config));
  }

  public static SSLSocketFactory getSocketFactory(Context context, KeyStore trustStore) {
    // If loadKeyStore returns null or the constructor throws, the field stays null and the next
    // call tries again.
    if (sSocketFactory == null) {
      sContext = context.getApplicationContext();
      KeyStore devicePkcs12 = loadKeyStore(context);
      if (devicePkcs12 == null) {
        return null;
      }

      try {
        sSocketFactory = new CloverSSLSocketFactory(devicePkcs12, null, trustStore);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return sSocketFactory;
  }

  /**
   * Creates a new SSLSocketFactory on every call.
   *
   * @param context context used to build the KeyStore
   * @param trustStore used to verify the server certificates
   * @return A newly created SSLSocketFactory
   */
  public static SSLSocketFactory newSocketFactory(Context context, KeyStore trustStore) {
    // Stores sContext as a side effect, just as getSocketFactory does, which enables the no-arg
    // getters.
    sContext = context.getApplicationContext();
    KeyStore devicePkcs12 = loadKeyStore(context);
    if (devicePkcs12 == null) {
      return null;
    }

    // This local variable shadows the static field, so the cached factory is left untouched and
    // each call returns a fresh instance or null.
    CloverSSLSocketFactory sSocketFactory = null;
    try {
      sSocketFactory = new CloverSSLSocketFactory(devicePkcs12, null, trustStore);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return sSocketFactory;
  }

  public static KeyStore getServerTrustStore(CloverConfig config) {
    // Null is returned when the config lacks ca_server or any step throws; the exception is only
    // printed.
    KeyStore trustStore = null;
    if (config.has(C.cert.ca_server)) {
      try {
        X509Certificate trustCert = config.get(C.cert.ca_server);
        KeyStore newTrustStore = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty in-memory store, which must happen before
        // setEntry can be called.
        newTrustStore.load(null, null);
        KeyStore.TrustedCertificateEntry cloverCaEntry =
            new KeyStore.TrustedCertificateEntry(trustCert);
        newTrustStore.setEntry("cloverca", cloverCaEntry, null);

        // The optional second CA goes under its own alias, so either certificate can anchor a
        // server chain.
        if (config.has(C.cert.ca_server_sha256)) {
          trustCert = config.get(C.cert.ca_server_sha256);
          cloverCaEntry = new KeyStore.TrustedCertificateEntry(trustCert);
          newTrustStore.setEntry("cloverca2", cloverCaEntry, null);
        }
        trustStore = newTrustStore;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return trustStore;
  }

  /**
   * Get the KeyStore used by the DeviceClient.  If the device is not registered, return null
   */
  public static KeyStore getKeyStore(Context context) {
    if (isDeviceRegistered(context)) {
      return DeviceClient.loadKeyStore(context);
    } else {
      return null;
    }
  }

  public static String getDeviceId(Context context) {
    // The cache is tested with isEmpty, so an empty stored value causes a fresh lookup on the next
    // call. The lookup tries settings first, then the engine provider. When that provider is
    // absent, the IllegalArgumentException is logged and null is returned.
    if (TextUtils.isEmpty(sDeviceId)) {
      sDeviceId = CloverSettings.Merchant.getString(context.getContentResolver(), "device_id");
      if (TextUtils.isEmpty(sDeviceId)) {
        try {
          Bundle data = context.getContentResolver()
              .call(ENGINE_CONTENT_URI, "get", "deviceId", null);
          if (data != null) {
            sDeviceId = data.getString("deviceId");
          }
        } catch (IllegalArgumentException e) {
          Log.d("clover", ENGINE_CONTENT_URI + " not available");
        }
      }
    }
    return sDeviceId;
  }

  public static String getMerchantId(Context context) {
    // Uses the same settings-then-provider lookup and empty-value retry as getDeviceId.
    if (TextUtils.isEmpty(sMerchantId)) {
      sMerchantId = CloverSettings.Merchant.getString(context.getContentResolver(), "merchant_id");
      if (TextUtils.isEmpty(sMerchantId)) {
        try {
          Bundle data = context.getContentResolver()
              .call(ENGINE_CONTENT_URI, "get", "merchantId", null);
          if (data != null) {
            sMerchantId = data.getString("merchantId");
          }
        } catch (IllegalArgumentException e) {
          Log.d("clover", ENGINE_CONTENT_URI + " not available");
        }
      }
    }
    return sMerchantId;
  }

  protected static String getToken(Context context) {
    // Uses the same lookup as getDeviceId, under the settings key "auth_token" and the provider
    // argument "token".
    if (TextUtils.isEmpty(sAuthToken)) {
      sAuthToken = CloverSettings.Merchant.getString(context.getContentResolver(), "auth_token");
      if (TextUtils.isEmpty(sAuthToken)) {
        try {
          Bundle data = context.getContentResolver()
              .call(ENGINE_CONTENT_URI, "get", "token", null);
          if (data != null) {
            sAuthToken = data.getString("token");
          }
        } catch (IllegalArgumentException e) {
          Log.d("clover", ENGINE_CONTENT_URI + " not available");
        }
      }
    }
    return sAuthToken;
  }

  protected static String getDeviceId() {
    // Returns null until getSocketFactory or newSocketFactory has stored an application context.
    if (sContext != null) {
      return getDeviceId(sContext);
    } else {
      return null;
    }
  }

  protected static String getMerchantId() {
    if (sContext != null) {
      return getMerchantId(sContext);
    } else {
      return null;
    }
  }

  protected static String getToken() {
    if (sContext != null) {
      return getToken(sContext);
    } else {
      return null;
    }
  }

  /**
   * Returns the KeyStore for the DeviceClient, looking in various locations and using the first
   * one that succeeds.
   */
  public static KeyStore loadKeyStore(Context context) {
    // The first non-null result wins. For example, on a Clover-made device whose CLKS lacks the
    // device_auth alias, the AndroidKeyStore is tried next.
    KeyStore keyStore = null;

    // CLKS
    keyStore = loadCloverKeyStore(context);

    // AndroidKeyStore
    if (keyStore == null) {
      keyStore = loadAndroidKeyStore(context);
    }

    // CloverSettings database
    if (keyStore == null) {
      keyStore = loadCloverSettingsKeyStore(context);
    }

    // Lockscreen provider
    if (keyStore == null) {
      keyStore = loadEngineKeyStore(context);
    }

    // Nothing could be loaded, fall back to an empty keystore
    if (keyStore == null) {
      // Reached only when all four sources returned null. Null is returned if even creating the
      // PKCS12 instance throws.
      try {
        Log.e("clover", "DeviceClient is using empty KeyStore!!!");
        keyStore = KeyStore.getInstance("PKCS12");
      } catch (Exception e) {
        Log.e("clover", "DevceClient is using null KeyStore!!!", e);
      }
    }

    return keyStore;
  }

  /**
   * Attempt to load the CLKS KeyStore.
   */
  private static KeyStore loadCloverKeyStore(Context context) {
    KeyStore keyStore = null;

    // Test if the device has the CLKS provider
    if (sFoundCloverKeyStore == null) {
      // This probe runs once per process. Installing the provider comes before the
      // "CloverKeyStore" type is requested below.
      ContentResolver resolver = context.getContentResolver();
      ContentProviderClient client =
          resolver.acquireContentProviderClient(CloverKeyStoreContract.CONTENT_URI);

      if (client != null) {
        try {
          CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
          CloverKeyStoreProvider.install(context, certificateFactory);
          sFoundCloverKeyStore = true;
        } catch (Exception e) {
          sFoundCloverKeyStore = false;
          Log.e("clover", "Unable to install CloverKeyStoreProvider!!!", e);
        } finally {
          // The client only serves as a presence check. It is released in finally whether the
          // install succeeded or threw.
          client.release();
        }
      } else {
        sFoundCloverKeyStore = false;
      }
    }

    // The flag is non-null here because every branch of the probe above assigns it.
    if (sFoundCloverKeyStore) {
      try {
        keyStore = KeyStore.getInstance("CloverKeyStore");
        keyStore.load(null, null);
        // A missing device_auth alias returns null directly, without throwing, so loadKeyStore
        // moves on to the next source.
        if (!keyStore.containsAlias("device_auth")) {
          Log.w("clover", "CloverKeyStore missing alias!!!");
          return null;
        }
        testKeyStore(keyStore);
        Log.d("clover", "DeviceClient is using CloverKeyStore");
      } catch (Exception e) {
        Log.e("clover", "Failed to load CloverKeyStore!!!", e);
        keyStore = null;
      }
    }

    return keyStore;
  }

  /**
   * Attempt to load a PKCS12 keystore from the lockscreen provider
   *
   * @return null if the keystore cannot be loaded
   */
  private static KeyStore loadEngineKeyStore(Context context) {
    KeyStore keyStore = null;
    try {
      Bundle data = null;
      try {
        // An absent provider surfaces as IllegalArgumentException and is treated the same as
        // receiving no data.
        data = context.getContentResolver().call(ENGINE_CONTENT_URI, "get", "keyStore", null);
      } catch (IllegalArgumentException e) {
        Log.d("clover", ENGINE_CONTENT_URI + " not available");
      }

      if (data != null) {
        byte[] keyStoreBytes = data.getByteArray("data");
        char[] password = data.getCharArray("password");
        String deviceId = data.getString("deviceId");
        String authToken = data.getString("token");
        // Both the bytes and the password are required. If either is missing, null is returned
        // without an exception.
        if (keyStoreBytes != null && password != null) {
          keyStore = KeyStore.getInstance("PKCS12");
          KeyStore.PasswordProtection keyStorePP =
              new KeyStore.PasswordProtection(password);

          keyStore.load(new ByteArrayInputStream(keyStoreBytes), keyStorePP.getPassword());
          testKeyStore(keyStore);

          // set the static values here
          sDeviceId = deviceId;
          sAuthToken = authToken;

          Log.d("clover", "DeviceClient is using engine KeyStore");
        }
      }
    } catch (Exception e) {
      Log.w("clover", e);
      keyStore = null;
    }

    return keyStore;
  }

  /**
   * Attempt to load a PKCS12 keystore from the CloverSettings provider, using the device id as
   * password.
   *
   * @return null if the key store cannot be loaded.
   */
  private static KeyStore loadCloverSettingsKeyStore(Context context) {
    KeyStore keyStore = null;
    try {
      ContentResolver resolver = context.getContentResolver();

      String base64encodedKeyStore = CloverSettings.Merchant.getString(resolver,
          "device_pkcs12_data");
      // The device id doubles as the PKCS12 password, so this call also fills the sDeviceId cache.
      String password = getDeviceId(context);
      if (TextUtils.isEmpty(base64encodedKeyStore) || TextUtils.isEmpty(
          password)) {
        // A missing blob or device id means this source is skipped quietly.
        return null;
      }

      keyStore = KeyStore.getInstance("PKCS12");
      byte[] pkcs12 = Base64.decode(base64encodedKeyStore, Base64.DEFAULT);
      KeyStore.PasswordProtection keyStorePP =
          new KeyStore.PasswordProtection(password.toCharArray());

      keyStore.load(new ByteArrayInputStream(pkcs12), keyStorePP.getPassword());
      testKeyStore(keyStore);
      Log.d("clover", "DeviceClient is using CloverSettings KeyStore");
    } catch (Exception e) {
      Log.w("clover", e);
      keyStore = null;
    }

    return keyStore;
  }

  private static KeyStore loadAndroidKeyStore(Context context) {
    // Only Clover devices keep certs/keys in the AndroidKeyStore.
    if (!IS_CLOVER) {
      return null;
    }

    KeyStore keyStore = null;
    try {
      ContentResolver resolver = context.getContentResolver();

      // Get the alias from CloverSettings
      String cn = CloverSettings.Merchant.getString(resolver, "device_cn");
      if (TextUtils.isEmpty(cn)) {
        Log.w("clover", "Failed to get device_cn from CloverSettings, expected on Goldleaf");
        return null;
      }
      // The alias is device_cn with its hyphens removed; for example, "ab-cd-12" becomes "abcd12".
      String alias = cn.replace("-", "");

      // Load the alias
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);

      // Make sure the required certs and key exist, with a repair.
      if (!validateAndroidKeyStore(context, keyStore, alias, true)) {
        Log.w("clover", "AndroidKeyStore is missing certs or key");
        return null;
      }

      testKeyStore(keyStore);
      Log.d("clover", "DeviceClient is using AndroidKeyStore");
    } catch (Exception e) {
      Log.w("clover", e);
      keyStore = null;
    }
    return keyStore;
  }

  /**
   * Returns true if all the required keys and certs are present and OK
   */
  private static boolean validateAndroidKeyStore(Context context, KeyStore keyStore, String alias,
      boolean attemptRepair) throws KeyStoreException {
    // Recursion goes at most one level deep, because the repair call passes attemptRepair as
    // false.
    boolean ok;
    try {
      // Try unlocking the keystore if the alias is missing
      if (!keyStore.containsAlias(alias)) {
        // Unlocking through settings may put the alias into the store, which is why containsAlias
        // is checked again right after.
        CloverSettings.Merchant.keyStoreUnlock(context.getContentResolver());
      }

      // If it is still missing a repair won't help
      if (!keyStore.containsAlias(alias)) {
        Log.w("clover", "AndroidKeyStore unlock/duplicate failed, cannot repair!");
        return false;
      }

      // Now check if the alias is corrupted
      ok = keyStoreOkay(keyStore, alias);
    } catch (Exception e) {
      // Any exception from these checks counts as not ok. A KeyStoreException from deleteEntry
      // below still propagates to the caller.
      Log.w("clover", e.toString());
      ok = false;
    }

    if (!ok && attemptRepair) {
      // Delete alias so next unlock can load fresh certs into alias
      keyStore.deleteEntry(alias);
      ok = validateAndroidKeyStore(context, keyStore, alias, false);
      if (ok) {
        Log.i("clover", "AndroidKeyStore repair succeeded");
      } else {
        Log.w("clover", "AndroidKeyStore repair failed");
      }
    }
    return ok;
  }

  /**
   * Returns true if the passed in KeyStore seems to be in good working order.
   */
  private static boolean keyStoreOkay(KeyStore keyStore, String alias) throws Exception {
    boolean okay;

    // The key is fetched with a null password. A missing key fails the check without looking at
    // the chain.
    Key privateKey = keyStore.getKey(alias, null);
    if (privateKey == null) {
      Log.w("clover", "USRPKEY missing");
      okay = false;
    } else {
      Certificate[] cert_chain = keyStore.getCertificateChain(alias);
      // More than two certificates are required; a chain of one or two is reported as CACERT
      // missing. A chain [A, A, root] fails because its first two entries are equal.
      if (cert_chain != null && cert_chain.length > 2) {
        if (cert_chain[0].equals(cert_chain[1])) {
          Log.w("clover", "USRCERT missing");
          okay = false;
        } else {
          okay = true;
        }
      } else {
        Log.w("clover", "CACERT missing");
        okay = false;
      }
    }
    return okay;
  }

  /**
   * Attempts to access the private key from the keystore and test signing data.
   *
   * @param keyStore the keyStore to test
   * @throws GeneralSecurityException if the test fails
   */
  private static void testKeyStore(KeyStore keyStore) throws GeneralSecurityException {
    // This flag is process-wide, so once any keystore passes, every later keystore skips the
    // signing test.
    if (Boolean.TRUE.equals(sKeyStoreTestPassed)) {
      return;
    }
    try {
      KeyPair key = null;

      // Only the first alias is tested
      Enumeration<String> aliases = keyStore.aliases();
      // The loop breaks after the first alias, so only that alias is checked. A non-private-key
      // entry throws ClassCastException, which is wrapped below.
      for (final String alias : Collections.list(aliases)) {
        KeyStore.PrivateKeyEntry privateKey = (KeyStore.PrivateKeyEntry) keyStore
            .getEntry(alias, null);
        key = new KeyPair(privateKey.getCertificate().getPublicKey(),
            privateKey.getPrivateKey());
        break;
      }

      if (key == null) {
        throw new Exception("Missing key pair in keystore");
      }

      if (key.getPrivate() == null) {
        throw new Exception("Missing private key in keystore");
      }

      if (key.getPublic() == null) {
        throw new Exception("Missing public key in keystore");
      }

      // A fixed message is signed with the private key and verified with the public key.
      // NONEwithRSA signs the bytes raw, without hashing, so a non-RSA key makes initSign throw.
      byte[] secretBytes = "CloverClover".getBytes();

      Signature signature = Signature.getInstance("NONEwithRSA");
      signature.initSign(key.getPrivate());
      signature.update(secretBytes);
      byte[] cipherText = signature.sign();

      signature = Signature.getInstance("NONEwithRSA");
      signature.initVerify(key.getPublic());
      signature.update(secretBytes);
      boolean check = signature.verify(cipherText);

      if (!check) {
        throw new Exception("Keystore validation failed");
      }
    } catch (Exception e) {
      // Every failure, including the explicit ones above, is rethrown as GeneralSecurityException.
      // The load methods catch it and fall through to the next source.
      throw new GeneralSecurityException("KeyStore test failed", e);
    }
    // The flag is set only when the sign-and-verify check succeeds.
    sKeyStoreTestPassed = true;
  }
}
