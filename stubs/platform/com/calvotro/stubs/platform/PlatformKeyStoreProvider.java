package com.calvotro.stubs.platform;

import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.calvotro.keystore.CloverKeyStoreContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device platform's key store (authority CloverKeyStoreContract.AUTHORITY), for
 * the tests and the start run only (stubs/; not part of the app); register it with
 * registerBeforeApplication(). It holds the keys the device was provisioned with (provision()) and
 * answers the contract's calls: the aliases, and an entry's PKCS#8 private key, its algorithm and
 * its certificate chain (DER, leaf first).
 */
public class PlatformKeyStoreProvider extends CallProvider {

  private final Map<String, Bundle> entries = new ConcurrentHashMap<>();

  /** Registers a new one in Robolectric before the application is created, so the app finds it from its start. */
  public static PlatformKeyStoreProvider registerBeforeApplication() {
    PlatformKeyStoreProvider provider = new PlatformKeyStoreProvider();
    ProviderInfo info = new ProviderInfo();
    info.authority = CloverKeyStoreContract.AUTHORITY;
    provider.attachInfo(null, info);
    ShadowContentResolver.registerProviderInternal(CloverKeyStoreContract.AUTHORITY, provider);
    return provider;
  }

  /** Keeps the key entry of a PKCS12 store (opened with password) under alias, as the device holds it. */
  public void provision(String alias, byte[] pkcs12, char[] password) throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new ByteArrayInputStream(pkcs12), password);
    for (String name : java.util.Collections.list(store.aliases())) {
      if (!store.isKeyEntry(name)) {
        continue;
      }
      PrivateKey key = (PrivateKey) store.getKey(name, password);
      ByteArrayOutputStream chain = new ByteArrayOutputStream();
      for (Certificate certificate : store.getCertificateChain(name)) {
        chain.write(certificate.getEncoded());
      }
      Bundle entry = new Bundle();
      entry.putByteArray(CloverKeyStoreContract.KEY_PRIVATE_KEY, key.getEncoded());
      entry.putString(CloverKeyStoreContract.KEY_ALGORITHM, key.getAlgorithm());
      entry.putByteArray(CloverKeyStoreContract.KEY_CERTIFICATES, chain.toByteArray());
      entries.put(alias, entry);
      return;
    }
    throw new GeneralSecurityException("no key in the store");
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (CloverKeyStoreContract.METHOD_GET_ALIASES.equals(method)) {
      Bundle result = new Bundle();
      result.putStringArray(CloverKeyStoreContract.KEY_ALIASES, entries.keySet().toArray(new String[0]));
      return result;
    } else if (CloverKeyStoreContract.METHOD_GET_ENTRY.equals(method)) {
      return entries.get(arg);
    }
    throw new UnsupportedOperationException(method);
  }
}
