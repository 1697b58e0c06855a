package com.calvotro.stubs.platform;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.keystore.CloverKeyStoreContract;

import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device platform's key store provider (CloverKeyStoreContract.AUTHORITY), for the
 * tests and the start run only (stubs/; not part of the app). It keeps the key entries the platform
 * was provisioned with (the device's own identity under "device_auth") and answers the contract's
 * calls: getAliases, and getEntry (arg the alias) with the PKCS#8 key, its algorithm and the
 * certificate chain as concatenated DER, leaf first.
 */
public class PlatformKeyStoreProvider extends ContentProvider {

  private final Map<String, KeyStore.PrivateKeyEntry> entries = new ConcurrentHashMap<>();

  /** Registers a new one in Robolectric before the application is created, as the platform's provider. */
  public static PlatformKeyStoreProvider registerBeforeApplication() {
    PlatformKeyStoreProvider provider = new PlatformKeyStoreProvider();
    ProviderInfo info = new ProviderInfo();
    info.authority = CloverKeyStoreContract.AUTHORITY;
    provider.attachInfo(null, info);
    ShadowContentResolver.registerProviderInternal(CloverKeyStoreContract.AUTHORITY, provider);
    return provider;
  }

  /** Keeps, under alias, the key entry of a PKCS12 store (Base64) whose store and key password is password. */
  public void put(String alias, String pkcs12, String password) throws GeneralSecurityException, IOException {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(new ByteArrayInputStream(Base64.getDecoder().decode(pkcs12)), password.toCharArray());
    String first = store.aliases().nextElement();
    entries.put(alias, (KeyStore.PrivateKeyEntry) store.getEntry(first, new KeyStore.PasswordProtection(password.toCharArray())));
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    Bundle result = new Bundle();
    if (CloverKeyStoreContract.METHOD_GET_ALIASES.equals(method)) {
      result.putStringArray(CloverKeyStoreContract.KEY_ALIASES, entries.keySet().toArray(new String[0]));
    } else if (CloverKeyStoreContract.METHOD_GET_ENTRY.equals(method)) {
      KeyStore.PrivateKeyEntry entry = entries.get(arg);
      if (entry == null) {
        return null;
      }
      ByteArrayOutputStream chain = new ByteArrayOutputStream();
      try {
        for (Certificate certificate : entry.getCertificateChain()) {
          chain.write(certificate.getEncoded());
        }
      } catch (GeneralSecurityException | IOException e) {
        throw new IllegalStateException(e);
      }
      result.putByteArray(CloverKeyStoreContract.KEY_PRIVATE_KEY, entry.getPrivateKey().getEncoded());
      result.putString(CloverKeyStoreContract.KEY_ALGORITHM, entry.getPrivateKey().getAlgorithm());
      result.putByteArray(CloverKeyStoreContract.KEY_CERTIFICATES, chain.toByteArray());
    } else {
      throw new IllegalArgumentException("unknown method " + method);
    }
    return result;
  }

  // The entries are reached through call() only.

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getType(Uri uri) {
    throw new UnsupportedOperationException();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException();
  }
}
