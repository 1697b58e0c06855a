package com.calvotro.engine.apkverify;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The APKVerifier class confirms that an APK has been signed with the
 * private key corresponding to an expected public key, through verification of the certificate.
 */

public class APKVerifier {
    private final Context context;
    private PublicKey publicKey;

    /**
     * Instantiate a verifier object with the public key to compare against.
     * @param context
     * @param publicKey the public key the APK's signing certificate must match
     * @throws IOException
     */

    public APKVerifier(Context context, PublicKey publicKey) throws IOException {
        // Both arguments are checked here so verify can use them without null checks.
        if(publicKey == null) {
            throw new NullPointerException("public key was null");
        }
        if(context == null) {
            throw new NullPointerException("context was null");
        }
        this.context = context;
        this.publicKey = publicKey;
    }

    /**
     * Verify an APK.
     * @return true if the APK's signature matches the expected public key
     * @throws CertificateException
     */

    public boolean verify(String apkPath) throws CertificateException {
        // GET_SIGNATURES fills packageInfo.signatures from the archive at apkPath. A null result
        // means the file could not be parsed as a package, so it fails verification.
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if(packageInfo == null) {
            // the apk specified did not return a package info
            return false;
        }

        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // One matching signer is enough. An APK with several signing certificates passes if any of
        // them carries the expected key.
        for (Signature sig : packageInfo.signatures) {
            X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));
            PublicKey signatureKey = cert.getPublicKey();

            // Only the public key is compared. The certificate's validity dates and issuer are not
            // checked.
            if (publicKey.equals(signatureKey)) {
                return true;
            }
        }

        return false;
    }
}
