/*
 * Makes the platform's key store usable as an ordinary JCA KeyStore of type "CloverKeyStore".
 * install() registers the provider, and each KeyStore.getInstance of that type gets a new Spi with
 * an empty map. The caller must load() the store before reading it. engineLoad asks the content
 * provider for the aliases, then fetches each entry: one without a private key becomes a
 * TrustedCertificateEntry, and one with a key becomes a PrivateKeyEntry. Every getter answers from
 * that in-memory map, and each write method throws.
 */
package com.calvotro.keystore;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The security provider of the "CloverKeyStore" KeyStore type: a read-only store whose entries
 * load() reads from the platform key store provider (CloverKeyStoreContract). install() registers it
 * once a process.
 */
public final class CloverKeyStoreProvider extends Provider {

  public static final String NAME = "CloverKeyStore";
  public static final String KEY_STORE_TYPE = "CloverKeyStore";

  private CloverKeyStoreProvider(final Context context, final CertificateFactory certificateFactory) {
    super(NAME, 1.0, "Platform key store");
    // newInstance is overridden because Spi has no no-argument constructor for Provider.Service's
    // default reflective creation. Each call hands the new Spi the shared resolver and certificate
    // factory.
    putService(new Service(this, "KeyStore", KEY_STORE_TYPE, Spi.class.getName(), null, null) {
      @Override
      public Object newInstance(Object constructorParameter) {
        return new Spi(context.getApplicationContext().getContentResolver(), certificateFactory);
      }
    });
  }

  public static synchronized void install(Context context, CertificateFactory certificateFactory) {
    // The check goes by name, so later calls do nothing even with another context or factory. The
    // first registration's context and factory serve the whole process, and synchronized keeps two
    // threads from both adding one.
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new CloverKeyStoreProvider(context, certificateFactory));
    }
  }

  static final class Spi extends KeyStoreSpi {
    private final ContentResolver resolver;
    private final CertificateFactory certificateFactory;
    /**
     * Insertion order is kept, so aliases come back in the order the platform listed them.
     * engineGetCertificateAlias also returns the first matching alias in that order.
     */
    private final Map<String, KeyStore.Entry> entries = new LinkedHashMap<>();

    Spi(ContentResolver resolver, CertificateFactory certificateFactory) {
      this.resolver = resolver;
      this.certificateFactory = certificateFactory;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
      // Clearing first makes a second load replace the entries rather than merge with them. The
      // stream and password are ignored. If a later step throws, the map keeps the entries read
      // before it.
      entries.clear();
      Bundle result = call(CloverKeyStoreContract.METHOD_GET_ALIASES, null);
      String[] aliases = result.getStringArray(CloverKeyStoreContract.KEY_ALIASES);
      // A result with no alias array leaves the store empty rather than failing.
      if (aliases == null) {
        return;
      }
      for (String alias : aliases) {
        Bundle entry = call(CloverKeyStoreContract.METHOD_GET_ENTRY, alias);
        // generateCertificates reads the concatenated DER or PEM certificates in order, so
        // chain[0] is the leaf.
        Certificate[] chain = certificateFactory.generateCertificates(new ByteArrayInputStream(
            entry.getByteArray(CloverKeyStoreContract.KEY_CERTIFICATES))).toArray(new Certificate[0]);
        byte[] key = entry.getByteArray(CloverKeyStoreContract.KEY_PRIVATE_KEY);
        if (key == null) {
          // Only the leaf certificate is kept for a certificate entry; the rest of its chain is
          // dropped.
          entries.put(alias, new KeyStore.TrustedCertificateEntry(chain[0]));
          continue;
        }
        try {
          // The key factory is chosen by the stored algorithm name, for example "RSA". An unknown
          // algorithm or malformed PKCS#8 bytes surface as an IOException naming the alias.
          PrivateKey privateKey = KeyFactory.getInstance(entry.getString(CloverKeyStoreContract.KEY_ALGORITHM))
              .generatePrivate(new PKCS8EncodedKeySpec(key));
          entries.put(alias, new KeyStore.PrivateKeyEntry(privateKey, chain));
        } catch (java.security.GeneralSecurityException e) {
          throw new IOException("Unreadable key " + alias, e);
        }
      }
    }

    /**
     * Provider failures and a null answer both become IOException, which is what engineLoad is
     * allowed to throw.
     */
    private Bundle call(String method, String arg) throws IOException {
      Bundle result;
      try {
        result = resolver.call(CloverKeyStoreContract.CONTENT_URI, method, arg, null);
      } catch (RuntimeException e) {
        throw new IOException(CloverKeyStoreContract.CONTENT_URI + " failed " + method, e);
      }
      if (result == null) {
        throw new IOException(CloverKeyStoreContract.CONTENT_URI + " gave nothing for " + method + " " + arg);
      }
      return result;
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
      // The protection parameter is ignored, since entries are held already decoded.
      return entries.get(alias);
    }

    @Override
    public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> entryClass) {
      return entryClass.isInstance(entries.get(alias));
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyStore.Entry entry = entries.get(alias);
      // The password is ignored. A certificate entry or an unknown alias gives null.
      return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getPrivateKey() : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      KeyStore.Entry entry = entries.get(alias);
      return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyStore.Entry entry = entries.get(alias);
      if (entry instanceof KeyStore.PrivateKeyEntry) {
        return ((KeyStore.PrivateKeyEntry) entry).getCertificate();
      }
      // A key entry answers with its leaf certificate, and a certificate entry with its trusted
      // certificate.
      return entry instanceof KeyStore.TrustedCertificateEntry
          ? ((KeyStore.TrustedCertificateEntry) entry).getTrustedCertificate() : null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      for (String alias : entries.keySet()) {
        // Matching uses Certificate.equals, which compares the encoded forms.
        if (cert.equals(engineGetCertificate(alias))) {
          return alias;
        }
      }
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      // No creation time is known, so every loaded alias reports the epoch.
      return entries.containsKey(alias) ? new Date(0) : null;
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(entries.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return entries.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return entries.get(alias) instanceof KeyStore.PrivateKeyEntry;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return entries.get(alias) instanceof KeyStore.TrustedCertificateEntry;
    }

    // The platform keeps the entries; this store only reads them.

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("read-only key store");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("read-only key store");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("read-only key store");
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
      throw new KeyStoreException("read-only key store");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
      throw new IOException("read-only key store");
    }
  }
}
