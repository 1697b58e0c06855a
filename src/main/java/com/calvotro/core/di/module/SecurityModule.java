/*
 * Dagger module that supplies the device's client KeyStore, a server trust store and a hostname
 * verifier. provideKeyStore tries four sources in a fixed order and falls back to an empty PKCS12
 * store. The sources are a keystore backed by a content provider, AndroidKeyStore, a base64 PKCS12
 * blob from merchant settings opened with the device id, and a PKCS12 blob returned by an engine
 * content provider. Each loader catches its own exceptions and returns null, so a failure only
 * moves the search to the next source. Every store taken from one of the four sources has passed
 * validateKeyStore. The trust store is built in memory from one or two CA certificates held in
 * CloverConfig.
 */
package com.calvotro.core.di.module;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;
import com.calvotro.core.model.CloverHostnameVerifier;
import com.calvotro.core.model.CloverInfo;
import com.calvotro.keystore.CloverKeyStoreContract;
import com.calvotro.keystore.CloverKeyStoreProvider;
import com.calvotro.settings.CloverSettings;

import dagger.Module;
import dagger.Provides;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;

@Module
public class SecurityModule {

  /**
   * The device id from CloverInfo is used only as the PKCS12 password for the merchant-settings
   * source; the other sources ignore it.
   */
  @Provides
  public KeyStore provideKeyStore(final CloverInfo cloverInfo, final Context context) {
    return resolveKeyStore(cloverInfo.getDeviceId(), context);
  }

  /**
   * Returns null when the ca_server certificate is absent or building the store fails; the
   * generated factory then throws NullPointerException rather than injecting null.
   */
  @Provides
  public KeyStore provideTrustStore(final Context context) {
    return loadServerTrustStore(context);
  }

  @Provides
  public HostnameVerifier hostnameVerifier() {
    return new CloverHostnameVerifier();
  }

  /**
   * The first source that yields a validated store wins, so a working content-provider keystore
   * hides any AndroidKeyStore or settings keystore on the same device. For example, if no keystore
   * content provider exists and the manufacturer check fails, the settings blob is tried third.
   */
  private KeyStore resolveKeyStore(String deviceId, Context context) {
    KeyStore keyStore = loadCloverKeyStore(context);
    if (keyStore == null) {
      keyStore = loadAndroidKeyStore(context);
    }
    if (keyStore == null) {
      keyStore = loadCloverSettingsKeyStore(context, deviceId);
    }
    if (keyStore == null) {
      keyStore = loadEngineKeyStore(context);
    }
    // Last resort: an empty PKCS12 store, initialised by loading a null stream, so callers get a
    // store with no entries. If even that throws, the method returns null.
    if (keyStore == null) {
      try {
        Log.e("clover", "DeviceClient is using empty KeyStore!!!");
        keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
      } catch (Exception e) {
        Log.e("clover", "DevceClient is using null KeyStore!!!", e);
      }
    }
    return keyStore;
  }

  /**
   * The content provider at CONTENT_URI is used only as a presence check. The client is released
   * in finally whatever the outcome.
   */
  private KeyStore loadCloverKeyStore(final Context context) {
    KeyStore ks = null;
    ContentProviderClient client = context.getContentResolver()
        .acquireContentProviderClient(CloverKeyStoreContract.CONTENT_URI);

    // With no provider on this device, the provider install and keystore lookup are skipped
    // entirely.
    if (null == client)
      return null;

    try {
      // Must run before getInstance, which looks up the CloverKeyStore type among installed
      // providers. Any exception from the install lands in the generic catch below.
      CloverKeyStoreProvider.install(context, CertificateFactory.getInstance("X.509"));

      ks = KeyStore.getInstance("CloverKeyStore");
      ks.load(null, null);
      validateKeyStore(ks);

      // The store must hold a device_auth entry. Validation above has already run on its first
      // alias, so a store with a working key under another alias is still rejected here.
      if (!ks.containsAlias("device_auth")) {
        Log.w("clover", "CloverKeyStore missing alias!!!");
        return null;
      }
      Log.d("clover", "DeviceClient is using CloverKeyStore");
    } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
      Log.e("clover", "Failed to load CloverKeyStore!!!", e);
      ks = null;
    } catch (Exception e) {
      Log.e("clover", "Unable to install CloverKeyStoreProvider!!!", e);
      ks = null;
    } finally {
      // Runs on the early alias-missing return too, so the client acquired above is released on
      // every path through the try.
      client.release();
    }
    return ks;
  }

  /**
   * Asks the engine content provider for a keystore via call("get", "keyStore"). It expects a
   * Bundle holding the PKCS12 bytes under "data" and the password under "password". A missing
   * bundle or either missing field gives null without an exception.
   */
  private KeyStore loadEngineKeyStore(Context context) {
    KeyStore ks = null;
    try {
      ContentResolver cr = context.getContentResolver();
      ContentProviderClient client = cr.acquireContentProviderClient(CloverSettings.ENGINE_CONTENT_URI);
      if (client != null) {
        Bundle bundle = client.call("get", "keyStore", null);
        if (bundle == null) {
          return ks;
        }
        byte[] data = bundle.getByteArray("data");
        char[] password_char = bundle.getCharArray("password");

        if (data == null || password_char == null) {
          return ks;
        }
        ks = KeyStore.getInstance("PKCS12");
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(
            password_char);
        ks.load(new ByteArrayInputStream(data), password.getPassword());
        validateKeyStore(ks);

        Log.d("clover", "DeviceClient is using engine KeyStore");
      }
    } catch (IllegalArgumentException e) {
      Log.d("clover", CloverSettings.ENGINE_CONTENT_URI + " not available");
      ks = null;
    } catch (Exception e) {
      Log.w("clover", e);
      ks = null;
    }
    return ks;
  }

  /**
   * Opens a base64 PKCS12 blob from the merchant setting device_pkcs12_data, using the device id
   * as the password. Both must be non-empty, otherwise null is returned without creating a store.
   */
  private KeyStore loadCloverSettingsKeyStore(Context context, String deviceId) {
    KeyStore ks = null;
    try {
      ContentResolver cr = context.getContentResolver();
      String pkcs12Base64 = CloverSettings.Merchant.getString(cr, "device_pkcs12_data");
      if (!TextUtils.isEmpty(pkcs12Base64) && (!TextUtils.isEmpty(deviceId))) {
        ks = KeyStore.getInstance("PKCS12");
        // Flag 0 is Base64.DEFAULT. Malformed base64 throws IllegalArgumentException, which the
        // catch below turns into null.
        byte[] data = Base64.decode(pkcs12Base64, 0);
        KeyStore.PasswordProtection password = new KeyStore.PasswordProtection(
            deviceId.toCharArray());
        ks.load(new ByteArrayInputStream(data), password.getPassword());
        validateKeyStore(ks);
        Log.d("clover", "DeviceClient is using CloverSettings KeyStore");
      }
    } catch (Exception e) {
      Log.w("clover", e);
      ks = null;
    }
    return ks;
  }

  private KeyStore loadAndroidKeyStore(Context context) {

    // Only tried when Build.MANUFACTURER equals this exact, case-sensitive string; on other
    // devices the search moves on immediately.
    if (!"Clover".equals(Build.MANUFACTURER))
      return null;

    KeyStore ks = null;
    try {
      ContentResolver cr = context.getContentResolver();
      String alias = CloverSettings.Merchant.getString(cr, "device_cn");
      if (TextUtils.isEmpty(alias)) {
        Log.w("clover", "Failed to get device_cn from CloverSettings, expected on Goldleaf");
        return null;
      }

      // The alias is device_cn with every hyphen removed, e.g. "ab-12-cd" becomes "ab12cd", and
      // must match the entry name in AndroidKeyStore.
      alias = alias.replace("-", "");
      ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      // retry is true here, allowing exactly one delete-and-recheck repair attempt.
      if (!validateAndroidKeyStore(context, ks, alias, true)) {
        Log.w("clover", "AndroidKeyStore is missing certs or key");
        ks = null;
      } else {
        validateKeyStore(ks);
        Log.d("clover", "DeviceClient is using AndroidKeyStore");
      }
    } catch (Exception e) {
      Log.w("clover", e);
      ks = null;
    }
    return ks;
  }

  /**
   * Returns true only if the alias exists and isKeyStoreValid accepts it. A missing alias first
   * gets one unlock request to merchant settings. If it is still missing after that request, false
   * is returned at once and no repair is tried. Any other failure, thrown or false, leads to a
   * repair when retry is true: the entry is deleted and the check runs again with retry false, so
   * recursion never goes deeper than two calls. deleteEntry errors propagate as KeyStoreException
   * to the caller's catch.
   */
  private boolean validateAndroidKeyStore(Context context, KeyStore keyStore, String alias, boolean retry) throws KeyStoreException {
    boolean success = false;

    try {
      if (!keyStore.containsAlias(alias)) {
        // On the retry pass the alias has just been deleted, so this unlock is what has to bring
        // the entry back.
        CloverSettings.Merchant.keyStoreUnlock(context.getContentResolver());
      }

      if (!keyStore.containsAlias(alias)) {
        Log.w("clover", "AndroidKeyStore unlock/duplicate failed, cannot repair!");
        return false;
      }

      success = isKeyStoreValid(keyStore, alias);
    } catch (Exception e) {
      Log.w("clover", e.toString());
    }

    if (!success && retry) {
      keyStore.deleteEntry(alias);

      success = validateAndroidKeyStore(context, keyStore, alias, false);
      if (success) {
        Log.i("clover", "AndroidKeyStore repair succeeded");
      } else {
        Log.w("clover", "AndroidKeyStore repair failed");
      }
    }
    return (success);
  }

  /**
   * Requires three things: a private key readable without a password, a certificate chain of more
   * than two entries, and a first certificate that differs from the second. Example: a chain
   * [leaf, ca] of length 2 fails as CACERT missing, and [x, x, root] fails as USRCERT missing.
   */
  private boolean isKeyStoreValid(KeyStore keyStore, String alias) throws Exception {
    if (keyStore.getKey(alias, null) == null) {
      Log.w("clover", "USRPKEY missing");
      return false;
    }

    Certificate[] certs = keyStore.getCertificateChain(alias);
    if (certs == null || certs.length <= 2) {
      Log.w("clover", "CACERT missing");
      return false;
    }

    if (certs[0].equals(certs[1])) {
      Log.w("clover", "USRCERT missing");
      return false;
    }

    return true;
  }

  /**
   * Uses only the first alias from aliases(), casts its entry to PrivateKeyEntry, and signs then
   * verifies a fixed message. Failures include no aliases, a ClassCastException for a
   * non-private-key entry, a key unusable for RSA, or a failed verify. Each one is rethrown as one
   * GeneralSecurityException wrapping the cause.
   */
  private void validateKeyStore(KeyStore keyStore) throws GeneralSecurityException {
    try {
      KeyPair keyPair = null;
      Enumeration<String> aliases = keyStore.aliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, null);
        keyPair = new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
        break;
      }

      if (keyPair == null) throw new Exception("Missing key pair in keystore");
      if (keyPair.getPrivate() == null) throw new Exception("Missing private key in keystore");
      if (keyPair.getPrivate() == null) throw new Exception("Missing public key in keystore");

      // Sign and verify a test message to check that the key pair works
      byte[] clear = "CloverClover".getBytes();

      // NONEwithRSA signs the raw bytes without hashing, so the message must fit within the RSA
      // modulus; the 12-byte message does.
      Signature sig = Signature.getInstance("NONEwithRSA");
      sig.initSign(keyPair.getPrivate());
      sig.update(clear);
      byte[] signedData = sig.sign();

      // Verification uses a fresh Signature with the certificate's public key, so a certificate
      // that doesn't match the private key makes verify return false.
      sig = Signature.getInstance("NONEwithRSA");
      sig.initVerify(keyPair.getPublic());
      sig.update(clear);
      if (!sig.verify(signedData)) {
        throw new Exception("Keystore validation failed");
      }
    }
    catch (Exception e) {
      // All four loaders catch this as a generic Exception and return null, which moves
      // resolveKeyStore on to the next source.
      throw new GeneralSecurityException("KeyStore test failed", e);
    }
  }

  /**
   * Builds an in-memory PKCS12 trust store holding ca_server under alias cloverca, plus
   * ca_server_sha256 as cloverca2 when configured. It returns null without ca_server or on any
   * exception, and a new store is created on every call.
   */
  private KeyStore loadServerTrustStore(Context context) {
    KeyStore trustStore = null;
    CloverConfig config = CloverConfig.instance(context);
    if (config.has(C.cert.ca_server)) {
      try {
        X509Certificate cloverCert = config.get(C.cert.ca_server);
        // The BC provider is requested explicitly; if it isn't registered, getInstance throws
        // NoSuchProviderException and the result is null.
        trustStore = KeyStore.getInstance("PKCS12", "BC");
        trustStore.load(null, null);

        KeyStore.TrustedCertificateEntry tce = new KeyStore.TrustedCertificateEntry(cloverCert);
        // Protection is null because trusted-certificate entries carry no password.
        trustStore.setEntry("cloverca", tce, null);

        if (config.has(C.cert.ca_server_sha256)) {
          X509Certificate cloverCert2 = config.get(C.cert.ca_server_sha256);

          KeyStore.TrustedCertificateEntry tce2 = new KeyStore.TrustedCertificateEntry(cloverCert2);
          trustStore.setEntry("cloverca2", tce2, null);
        }

      } catch (Exception e) {
        e.printStackTrace();
        trustStore = null;
      }
    }
    return trustStore;
  }
}
