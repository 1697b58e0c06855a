/*
 * Packs the key rings, fingerprint and message into a Bundle, calls the PGP content provider's
 * encrypt method, and returns the bytes under encrypted from its reply, or null when the provider
 * returns no Bundle.
 */
package com.calvotro.common2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * Encrypts a byte[] with PGP through the Clover crypt content provider.
 */
public class Encrypt
{
    public static byte[] pgpEncrypt(Context context, byte[] keyRings, String fingerprint, byte[] message) throws IllegalArgumentException
    {
        Bundle bundle = new Bundle();
        bundle.putByteArray("keyRings", keyRings);
        bundle.putString("fingerprint", fingerprint);
        bundle.putByteArray("message", message);
        Bundle result = context.getContentResolver().call(Uri.parse("content://com.calvotro.crypt.pgp"), "encrypt", null, bundle);
        if (result != null) {
            return result.getByteArray("encrypted");
        }
        return null;
    }
}
