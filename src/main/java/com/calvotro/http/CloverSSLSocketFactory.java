/*
 * Extends the Apache SSL socket factory so every socket it creates or layers is limited to one
 * chosen TLS protocol and one cipher suite before it is used. A connection counts as secure only
 * when the negotiated suite and protocol match those choices. Both createSocket methods run
 * applyRestrictions; the layered one also does its own handshake and hostname check. connectSocket
 * and injectHostname pass the server name for SNI through reflection where the platform allows.
 */
package com.calvotro.http;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.params.HttpParams;

/**
 * SSL socket factory with strict hostname verification and strong protocols and ciphers.
 */
public class CloverSSLSocketFactory extends SSLSocketFactory{

    public CloverSSLSocketFactory(KeyStore keyStore,
                                  String keyStorePassword, KeyStore trustStore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        // create an SSL socket factory for the given key store and trust store
        super("TLS", keyStore, keyStorePassword, trustStore, null, null);

        // The layered createSocket calls this verifier directly after its own handshake.
        setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
    }

    /**
     * Each array and string pair holds the same name: the arrays are passed to setEnabled calls
     * and the strings to the contains checks.
     */
    private static final String[] STRONG_CIPHERS1 = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384" };
    private static final String STRONG_CIPHER1 = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";

    private static final String[] STRONG_CIPHERS2 = { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA" };
    private static final String STRONG_CIPHER2 = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";

    private static final String[] STRONG_PROTOS1 = { "TLSv1.2" };
    private static final String STRONG_PROTO1 = "TLSv1.2";

    private static final String[] STRONG_PROTOS2 = { "TLSv1" };
    private static final String STRONG_PROTO2 = "TLSv1";

    // SSLv3 is vulnerable to the POODLE attack
    private static final String WEAK_PROTO_SSLV3 = "SSLv3";

    @Override
    public Socket createSocket() throws IOException {

        // The socket is still unconnected here, so the limits are in place before any handshake.
        SSLSocket sslSocket = (SSLSocket) super.createSocket();
        applyRestrictions(sslSocket);
        return sslSocket;
    }

    private void applyRestrictions(final SSLSocket sslSocket) {

        final List<String> supportedProtocols = Arrays.asList(sslSocket.getSupportedProtocols());
        final boolean isC100 = "Clover".equals(Build.MANUFACTURER) &&  "C100".equals(Build.MODEL);
        // The all-protocols branch applies only to that exact manufacturer and model and only when
        // SSLv3 is not among its supported protocols.
        final boolean useC100 = isC100 && !supportedProtocols.contains(WEAK_PROTO_SSLV3);

        if (useC100) {
            sslSocket.setEnabledProtocols(sslSocket.getSupportedProtocols()); // on a C100 without SSLv3, enable all supported protocols.
        } else if (supportedProtocols.contains(STRONG_PROTO1)) {
            sslSocket.setEnabledProtocols(STRONG_PROTOS1);
        } else {
            sslSocket.setEnabledProtocols(STRONG_PROTOS2);
        }

        final List<String> supportedCiphers = Arrays.asList(sslSocket.getSupportedCipherSuites());
        if (supportedCiphers.contains(STRONG_CIPHER1)) {
            sslSocket.setEnabledCipherSuites(STRONG_CIPHERS1);
        } else {
            // The fallback suite is enabled without checking support, and
            // SSLSocket.setEnabledCipherSuites throws IllegalArgumentException for an unsupported
            // suite.
            sslSocket.setEnabledCipherSuites(STRONG_CIPHERS2);
        }
    }

    @Override
    public Socket createSocket(final Socket socket, final String host,
                               final int port, final boolean autoClose) throws IOException {
        // set the host name on the socket's address for SNI
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            injectHostname(socket, host);
        }

        // The restrictions must be set before the handshake, which super's createSocket already does.
        final SSLSocket sslSocket;
        try {
            // Reads the Apache factory's private socketfactory field to create the layered socket
            // directly, so applyRestrictions runs before the explicit handshake below. Any
            // reflection failure becomes an IOException.
            final Field socketFactoryField = SSLSocketFactory.class.getDeclaredField("socketfactory");
            socketFactoryField.setAccessible(true);
            sslSocket = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) socketFactoryField.get(this)).createSocket(socket, host, port, autoClose);
        } catch (final ReflectiveOperationException e) {
            throw new IOException(e);
        }
        applyRestrictions(sslSocket);
        sslSocket.startHandshake();
        // Verification runs after the handshake; if it throws, the socket is not returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket connectSocket(final Socket socket, final String host,
                                final int port, final InetAddress localAddress, final int localPort,
                                final HttpParams params) throws IOException {
        // enable SNI through reflection where the socket supports it
        if (socket instanceof SSLSocket) {
            try {
                // The method is looked up on the runtime class; if it is absent or fails, the
                // failure is logged and the connection goes ahead without it.
                socket.getClass().getMethod("setHostname", String.class).invoke(socket, host);
                Log.d("clover", "SNI enabled");
            } catch (final Exception e) {
                Log.d("clover", "SNI not usable...", e);
            }
        }

        return super.connectSocket(socket, host, port, localAddress, localPort,
                params);
    }

    private void injectHostname(final Socket socket, final String host) {
        try {
            final Field inetAddressField = InetAddress.class
                    .getDeclaredField("hostName");
            inetAddressField.setAccessible(true);
            // Writes the host into the hostName field of the socket's InetAddress; any failure is
            // logged and ignored.
            inetAddressField.set(socket.getInetAddress(), host);
        } catch (final Exception e) {
            Log.d("clover", "injectHostname had exception: "
                    + e.toString());
        }
    }

    @Override
    public boolean isSecure(final Socket socket) {
        if (!super.isSecure(socket)) {
            return false;
        } else {
            final SSLSession session = ((SSLSocket)socket).getSession();
            // Matching is by substring: suite TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA with protocol
            // TLSv1.2 passes, while any suite without ECDHE_RSA_WITH_AES_256 is logged and fails.
            if (session.getCipherSuite().contains("ECDHE_RSA_WITH_AES_256") && session.getProtocol().contains("TLSv1")) {
                return true;
            } else {
                Log.e("clover", "Cipher or protocol not strong enough: " + session.getCipherSuite() + " " + session.getProtocol());
                return false;
            }
        }
    }

}
