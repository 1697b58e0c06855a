/*
 * Opens a client connection by asking the target scheme's socket factory for a socket, connecting
 * it to the target's host name and the scheme-resolved port, then preparing it and marking the
 * connection open with the factory's secure flag. A refused connect is rethrown as
 * HttpHostConnectException naming the target.
 */
package com.calvotro.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * Opens connections by handing the socket factory the target's host name rather than a resolved
 * address, so the Clover SSL socket factories can set it for SNI and verify the certificate
 * against it.
 */
public class CloverClientConnectionOperator extends DefaultClientConnectionOperator {

    public CloverClientConnectionOperator(SchemeRegistry schemes) {
        super(schemes);
    }

    @Override
    public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local,
                               HttpContext context, HttpParams params) throws IOException {
        final Scheme scheme = schemeRegistry.getScheme(target.getSchemeName());
        final SocketFactory sf = scheme.getSocketFactory();

        Socket sock = sf.createSocket();
        // The connection is given the unconnected socket before the connect starts, so it already
        // holds that socket while connecting runs.
        conn.opening(sock, target);
        try {
            final Socket connected = sf.connectSocket(sock, target.getHostName(),
                    scheme.resolvePort(target.getPort()), local, 0, params);
            // A factory may return a different socket from the one it was given, such as a layered
            // one. The connection is switched to the returned socket before it is prepared and
            // completed.
            if (sock != connected) {
                sock = connected;
                conn.opening(sock, target);
            }
            prepareSocket(sock, context, params);
            conn.openCompleted(sf.isSecure(sock), params);
        } catch (ConnectException ex) {
            throw new HttpHostConnectException(target, ex);
        }
    }
}
