/*
 * Wraps an SSLSocketFactory so that every createSocket overload delegates to it and passes the new
 * socket through tls12, which limits the socket's enabled protocols to TLS 1.2. Queries for cipher
 * suites pass straight through to the wrapped factory, so TLS 1.2 is enabled alongside the wrapped
 * factory's own cipher suites.
 */
package com.calvotro.core.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes every socket of the wrapped factory speak TLS 1.2 only, also where the platform would not
 * enable it by default.
 */
public class Tls12SocketFactory extends SSLSocketFactory {
  /**
   * The single shared array handed to setEnabledProtocols; nothing here modifies it.
   */
  private static final String[] TLS_V12_ONLY = {"TLSv1.2"};

  /**
   * The factory that creates every socket; this class only adjusts protocols after creation.
   */
  private final SSLSocketFactory delegate;

  public Tls12SocketFactory(SSLSocketFactory delegate) {
    this.delegate = delegate;
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return delegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return delegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    return tls12(delegate.createSocket(s, host, port, autoClose));
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return tls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return tls12(delegate.createSocket(host, port, localHost, localPort));
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return tls12(delegate.createSocket(host, port));
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return tls12(delegate.createSocket(address, port, localAddress, localPort));
  }

  private static Socket tls12(Socket socket) {
    // A socket that is not an SSLSocket is returned as it is. The protocols are set right after
    // creation, before any handshake, because the enabled protocols only take effect for
    // handshakes that start later.
    if (socket instanceof SSLSocket) {
      ((SSLSocket) socket).setEnabledProtocols(TLS_V12_ONLY);
    }
    return socket;
  }
}
