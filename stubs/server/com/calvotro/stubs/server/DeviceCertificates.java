package com.calvotro.stubs.server;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

/**
 * Stand-in merchant server (stubs/, for the tests and the start run; not part of the app): the
 * server's certificate authority, made at run time, and the device identities it issues at
 * registration: a new key pair and a certificate for the device id signed by the authority, put in
 * a PKCS12 store whose password is the device id, as the engine opens it.
 */
@SuppressWarnings("deprecation")
final class DeviceCertificates {

  private final BouncyCastleProvider provider = new BouncyCastleProvider();
  private final KeyPair authority;
  private final X509Certificate authorityCertificate;

  DeviceCertificates() throws GeneralSecurityException {
    authority = newKeyPair();
    X500Principal name = new X500Principal("CN=Stand-in merchant server CA");
    authorityCertificate = certificate(name, authority.getPublic(), name, authority.getPrivate());
  }

  /** The PKCS12 store of a new identity for the device: its key under the alias deviceId. */
  byte[] issue(String deviceId) throws Exception {
    KeyPair device = newKeyPair();
    X509Certificate certificate = certificate(new X500Principal("CN=" + deviceId), device.getPublic(),
        authorityCertificate.getSubjectX500Principal(), authority.getPrivate());
    KeyStore store = KeyStore.getInstance("PKCS12", provider);
    store.load(null, null);
    store.setKeyEntry(deviceId, device.getPrivate(), deviceId.toCharArray(),
        new Certificate[] { certificate, authorityCertificate });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.store(out, deviceId.toCharArray());
    return out.toByteArray();
  }

  private static KeyPair newKeyPair() throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  private static X509Certificate certificate(X500Principal subject, PublicKey key, X500Principal issuer,
      PrivateKey signer) throws GeneralSecurityException {
    X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
    long now = System.currentTimeMillis();
    generator.setSerialNumber(new BigInteger(64, new SecureRandom()));
    generator.setIssuerDN(issuer);
    generator.setSubjectDN(subject);
    generator.setNotBefore(new Date(now - TimeUnit.DAYS.toMillis(1)));
    generator.setNotAfter(new Date(now + TimeUnit.DAYS.toMillis(3650)));
    generator.setPublicKey(key);
    generator.setSignatureAlgorithm("SHA256withRSA");
    return generator.generate(signer);
  }
}
