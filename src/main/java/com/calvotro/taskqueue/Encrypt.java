package com.calvotro.taskqueue;

import android.content.Context;

import com.calvotro.config.C;
import com.calvotro.config.CloverConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * PGP-encrypts request bodies for the server: the target's transaction public key ring and its
 * fingerprint come from the config, the encryption from the crypt provider
 * ({@link com.calvotro.common2.Encrypt}). One instance a process, made by
 * {@link #getInstance(Context)}.
 */
public class Encrypt {

    private static Encrypt instance;

    private final Context context;

    private Encrypt(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Encrypt getInstance(Context context) {
        if (instance == null) {
            instance = new Encrypt(context);
        }
        return instance;
    }

    /**
     * The instance made by {@link #getInstance(Context)}; throws IllegalStateException before.
     */
    public static synchronized Encrypt getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Encrypt is not initialized");
        }
        return instance;
    }

    /**
     * Returns the ASCII-armored message; throws IllegalStateException when the crypt provider
     * gives nothing back.
     */
    public byte[] pgpEncrypt(byte[] message) throws IOException {
        CloverConfig config = CloverConfig.instance(context);
        byte[] keyRings = readAll(config.get(C.pgp.tx_public));
        String fingerprint = config.get(C.string.pgp_fingerprint_tx_public);
        byte[] encrypted = com.calvotro.common2.Encrypt.pgpEncrypt(context, keyRings, fingerprint, message);
        if (encrypted == null) {
            throw new IllegalStateException("pgp encryption gave no result");
        }
        return encrypted;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
