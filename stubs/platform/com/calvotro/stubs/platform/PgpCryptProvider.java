package com.calvotro.stubs.platform;

import android.os.Bundle;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Date;

/**
 * Stand-in for the device's pgp crypt app (authority AUTHORITY), for the tests and the start run
 * only (stubs/; not part of the app); register it with Robolectric.setupContentProvider(
 * PgpCryptProvider.class, AUTHORITY). Its call "encrypt" PGP-encrypts "message" for the key of the
 * "keyRings" (public key rings) whose fingerprint is "fingerprint", and answers the ASCII-armored
 * message under "encrypted"; no such encryption key gives no answer.
 */
public class PgpCryptProvider extends CallProvider {

  public static final String AUTHORITY = "com.calvotro.crypt.pgp";

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!"encrypt".equals(method)) {
      throw new UnsupportedOperationException(method);
    }
    try {
      PGPPublicKey key = encryptionKey(extras.getByteArray("keyRings"), extras.getString("fingerprint"));
      if (key == null) {
        return null;
      }
      byte[] message = extras.getByteArray("message");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
            new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true)
                .setSecureRandom(new SecureRandom()));
        generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        try (OutputStream encrypted = generator.open(armored, new byte[4096]);
            OutputStream literal = new PGPLiteralDataGenerator().open(encrypted, PGPLiteralData.BINARY, "",
                message.length, new Date())) {
          literal.write(message);
        }
      }
      Bundle result = new Bundle();
      result.putByteArray("encrypted", out.toByteArray());
      return result;
    } catch (IOException | PGPException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The encryption key of the ring that holds a key of the fingerprint (hex), or null. */
  private static PGPPublicKey encryptionKey(byte[] keyRings, String fingerprint) throws IOException, PGPException {
    PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(
        PGPUtil.getDecoderStream(new ByteArrayInputStream(keyRings)), new BcKeyFingerprintCalculator());
    for (PGPPublicKeyRing ring : rings) {
      boolean named = false;
      for (PGPPublicKey key : ring) {
        named |= Hex.toHexString(key.getFingerprint()).equalsIgnoreCase(fingerprint);
      }
      for (PGPPublicKey key : ring) {
        if (named && key.isEncryptionKey()) {
          return key;
        }
      }
    }
    return null;
  }
}
