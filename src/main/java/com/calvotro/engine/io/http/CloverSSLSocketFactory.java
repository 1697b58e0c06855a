/*
 * Restricts Apache HttpClient TLS sockets to a small set of protocols and cipher suites and checks
 * the negotiated session. Both createSocket paths call applyRestrictions before any handshake. The
 * layered path reaches the wrapped platform factory through reflection so it can restrict the
 * socket, run the handshake, and check the hostname with the strict verifier set in the
 * constructor. connectSocket tries to set the SNI hostname by reflection, and isSecure rejects
 * sessions whose cipher or protocol do not match the expected pattern.
 */
package com.calvotro.engine.io.http;

import com.calvotro.common.analytics.ALog;
import com.calvotro.sdk.util.Platform;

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

public class CloverSSLSocketFactory extends SSLSocketFactory {
  // Strong set
  private static final String STRONG_CIPHER1 = "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";
  private static final String STRONG_CIPHER2 = "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA";
  private static final String STRONG_PROTO1 = "TLSv1.2";
  private static final String STRONG_PROTO2 = "TLSv1";

  // Weak protocol
  private static final String WEAK_PROTO_SSLV3 = "SSLv3";

  private static final String[] STRONG_CIPHERS1 = new String[] { STRONG_CIPHER1 };
  private static final String[] STRONG_CIPHERS2 = new String[] { STRONG_CIPHER2 };
  private static final String[] STRONG_PROTOS1 = new String[] { STRONG_PROTO1 };
  private static final String[] STRONG_PROTOS2 = new String[] { STRONG_PROTO2 };

  public CloverSSLSocketFactory(KeyStore keyStore, String bksPassword,
      KeyStore trustStore) throws NoSuchAlgorithmException, KeyManagementException,
      KeyStoreException, UnrecoverableKeyException {
    // Builds a TLS context from the key store, password and trust store; the last two arguments
    // are left null.
    super("TLS", keyStore, bksPassword, trustStore, null, null);
    this.setHostnameVerifier(STRICT_HOSTNAME_VERIFIER);
  }

  @Override
  public Socket createSocket() throws IOException {
    // Sockets from the base factory are restricted before they are connected.
    SSLSocket underlyingSocket = (SSLSocket) super.createSocket();
    applyRestrictions(underlyingSocket);
    return underlyingSocket;
  }

  private void applyRestrictions(SSLSocket underlyingSocket) {

    // Prefer TLSv1.2, falling back to TLSv1.
    final List<String> supportedProtocols = Arrays.asList(underlyingSocket.getSupportedProtocols());
    // Example: a device that is not a Clover Station and supports TLSv1.2 enables only TLSv1.2;
    // without TLSv1.2 it enables only TLSv1.
    if (Platform.isCloverStation() && !supportedProtocols.contains(WEAK_PROTO_SSLV3)) {
      // On Clover Stations without SSLv3 support, enable every supported protocol.
      underlyingSocket.setEnabledProtocols(underlyingSocket.getSupportedProtocols());
    } else if (supportedProtocols.contains(STRONG_PROTO1)) {
      underlyingSocket.setEnabledProtocols(STRONG_PROTOS1);
    } else {
      underlyingSocket.setEnabledProtocols(STRONG_PROTOS2);
    }

    // Use STRONG_CIPHER1 when supported, otherwise STRONG_CIPHER2.
    final List<String> supportedCiphers = Arrays
        .asList(underlyingSocket.getSupportedCipherSuites());
    // Exactly one cipher suite is enabled either way, so the handshake succeeds only if the server
    // accepts that suite.
    if (supportedCiphers.contains(STRONG_CIPHER1)) {
      underlyingSocket.setEnabledCipherSuites(STRONG_CIPHERS1);
    } else {
      underlyingSocket.setEnabledCipherSuites(STRONG_CIPHERS2);
    }
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      throws IOException {
    // Writes the target host into the socket's address before the layered socket is created.
    injectHostname(socket, host);
    // The restrictions must be set before the handshake, which super's createSocket already does.
    SSLSocket layeredSocket;
    try {
      // Reads the base class's private socketfactory field to get the platform factory; reflection
      // failures become an IOException.
      Field field = SSLSocketFactory.class.getDeclaredField("socketfactory");
      field.setAccessible(true);
      layeredSocket = (SSLSocket) ((javax.net.ssl.SSLSocketFactory) field.get(this)).createSocket(socket, host, port, autoClose);
    } catch (ReflectiveOperationException e) {
      throw new IOException(e);
    }
    applyRestrictions(layeredSocket);
    // The handshake runs only after the restrictions are set. The peer certificate is then checked
    // against host, and the strict verifier throws when they do not match.
    layeredSocket.startHandshake();
    getHostnameVerifier().verify(host, layeredSocket);
    return layeredSocket;
  }

  @Override
  public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
      int localPort, HttpParams params) throws IOException {
    if (sock != null) {
      if (sock instanceof SSLSocket) {
        try {
          // Calls setHostname by reflection when the socket class has it, so the server receives
          // SNI; any failure is logged and the connection goes ahead without it.
          sock.getClass().getMethod("setHostname", String.class).invoke(sock, host);
        } catch (Exception e) {
          ALog.d(this, e, "SNI not usable...");
        }
      }
    }
    return super.connectSocket(sock, host, port, localAddress, localPort, params);
  }

  private void injectHostname(Socket socket, String host) {
    try {
      // Sets the private hostName field of the socket's InetAddress to host; any reflection
      // failure is logged at debug level and ignored.
      Field field = InetAddress.class.getDeclaredField("hostName");
      field.setAccessible(true);
      field.set(socket.getInetAddress(), host);
    } catch (Exception ignored) {
      ALog.d(this, "injectHostname had exception: %s", ignored.toString());
    }
  }

  @Override
  public boolean isSecure(Socket socket) {
    // First run the checks from the default factory.
    if (!super.isSecure(socket)) {
      return false;
    }

    // Verify the cipher and protocol actually used.

    SSLSession session = ((SSLSocket) socket).getSession();
    // Both checks are substring matches: TLSv1, TLSv1.1 and TLSv1.2 all pass, and both restricted
    // ciphers contain ECDHE_RSA_WITH_AES_256.
    if (!session.getCipherSuite().contains("ECDHE_RSA_WITH_AES_256")
        || !session.getProtocol().contains("TLSv1")) {
      ALog.e(this,
          "Cipher or protocol not strong enough: %s %s",
          session.getCipherSuite(),
          session.getProtocol());
      return false;
    }

    return true;
  }
}
