package com.calvotro.engine.push;

import android.content.Context;

import com.calvotro.engine.DeviceService;
import com.calvotro.engine.EngineMerchantImpl;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * One merchant's web socket to the push server, on OkHttp. {@link #connect()} opens it with the
 * merchant's auth token and blocks until it ends, calling the listener on the connecting thread
 * for each event; closing {@link #socket} (the idle timeout does) drops the connection at once.
 * OkHttp answers the server's pings itself.
 */
class WebSocketConnection {

  interface Listener {
    void onConnect();

    void onMessage(String message);

    void onMessage(byte[] message);

    void onPing(byte[] ping);

    void onDisconnect(int code, String reason);

    void onError(Exception ex);
  }

  private static final String PUSH_PATH = "/push";
  private static final int LOCAL_SERVER_PORT = 9000;
  private static final int LOCAL_PUSH_SERVER_PORT = 8011;
  private static final int NORMAL_CLOSURE = 1000;

  private final Context context;
  private final EngineMerchantImpl merchant;
  private final Listener listener;

  /**
   * The open connection, or null; closing it cancels the web socket.
   */
  volatile Closeable socket;
  private volatile WebSocket webSocket;

  WebSocketConnection(Context context, EngineMerchantImpl merchant, Listener listener) {
    this.context = context;
    this.merchant = merchant;
    this.listener = listener;
  }

  /**
   * Returns when the server has closed the connection; throws what ended it otherwise (a
   * PushStatusException when the server refused the upgrade).
   */
  void connect() throws Exception {
    DeviceService deviceService = DeviceService.getDeviceService(context);
    URL url = new URL(deviceService.buildUrl(PUSH_PATH));
    if (url.getPort() == LOCAL_SERVER_PORT) {
      url = new URL(url.getProtocol(), url.getHost(), LOCAL_PUSH_SERVER_PORT, url.getFile());
    }
    Request request = new Request.Builder()
        .url(url)
        .header("X-Clover-Auth-Token", merchant.getToken())
        .build();

    final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    OkHttpClient client = deviceService.okHttpClient();
    final WebSocket ws = client.newWebSocket(request, new WebSocketListener() {
      @Override
      public void onOpen(WebSocket webSocket, Response response) {
        events.add(new Object[] { "open" });
      }

      @Override
      public void onMessage(WebSocket webSocket, String text) {
        events.add(new Object[] { "text", text });
      }

      @Override
      public void onMessage(WebSocket webSocket, ByteString bytes) {
        events.add(new Object[] { "bytes", bytes.toByteArray() });
      }

      @Override
      public void onClosing(WebSocket webSocket, int code, String reason) {
        events.add(new Object[] { "closing", code, reason });
      }

      @Override
      public void onClosed(WebSocket webSocket, int code, String reason) {
        events.add(new Object[] { "closed" });
      }

      @Override
      public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        events.add(new Object[] { "failure", t, response != null ? response.code() : 0 });
      }
    });
    webSocket = ws;
    socket = new Closeable() {
      @Override
      public void close() throws IOException {
        ws.cancel();
      }
    };

    try {
      while (true) {
        Object[] event = events.take();
        switch ((String) event[0]) {
          case "open":
            listener.onConnect();
            break;
          case "text":
            listener.onMessage((String) event[1]);
            break;
          case "bytes":
            listener.onMessage((byte[]) event[1]);
            break;
          case "closing":
            ws.close(NORMAL_CLOSURE, null);
            listener.onDisconnect((Integer) event[1], (String) event[2]);
            break;
          case "closed":
            return;
          case "failure":
            int status = (Integer) event[2];
            if (status != 0 && status != 101) {
              throw new PushStatusException(101, status);
            }
            Throwable t = (Throwable) event[1];
            if (t instanceof Exception) {
              throw (Exception) t;
            }
            throw (Error) t;
        }
      }
    } finally {
      socket = null;
      webSocket = null;
      ws.cancel();
    }
  }

  /**
   * Sends a text frame; false when there is no open connection.
   */
  boolean send(String message) {
    WebSocket ws = webSocket;
    return ws != null && ws.send(message);
  }

  /**
   * Starts the close handshake; connect() returns once the server has answered.
   */
  void close() {
    WebSocket ws = webSocket;
    if (ws != null) {
      ws.close(NORMAL_CLOSURE, null);
    }
  }
}
