/*
 * Turns an OkHttp web socket into an RxJava Observable of PushEvent values. Each subscription
 * opens a new socket, and each listener callback becomes an event tagged with a numeric status and
 * a reply function bound to webSocket::send. Failures end the stream with an error, and disposing
 * the subscription closes the socket.
 */
package com.calvotro.engine.push;

import android.text.TextUtils;

import com.calvotro.common.analytics.ALog;

import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Wraps an OkHttp web socket in an RxJava Observable
 */

public class RxWebSocket {

  /**
   * 1000 is the standard WebSocket close code for a normal closure.
   */
  private static final int NORMAL_SOCKET_CLOSURE = 1000;
  private static final String SOCKET_CLOSURE_REASON = "Client Observable Disposed";

  public interface RxWebSocketMessenger {
    void send(String message);
  }

  /**
   * Nothing connects until subscription, and each subscriber gets its own socket.
   */
  public static Observable<PushEvent> connect(OkHttpClient socketBuilder, String url) {

    return Observable.create(sub -> {

      // Replaces the process-wide RxJava error handler on every subscription. Errors that arrive
      // after disposal are then logged instead of reaching RxJava's default handler.
      RxJavaPlugins.setErrorHandler(t -> ALog.e(RxWebSocket.class, t, "ignoring exception"));

      Request request = new Request.Builder()
          .url(url)
          .build();

      WebSocket webSocket = socketBuilder.newWebSocket(request, new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
          if (!sub.isDisposed()) {
            // Status 0 is open. It carries no data, only the reply function.
            sub.onNext(new PushEvent<>(0, webSocket::send));
          }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
          if (!sub.isDisposed()) {
            sub.onNext(new PushEvent<>(2, bytes, webSocket::send));
          }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
          if (!sub.isDisposed()) {
            // Status 1 carries a text frame and status 2 a binary frame.
            sub.onNext(new PushEvent<>(1, text, webSocket::send));
          }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
          if (!sub.isDisposed()) {
            // Adds the close code to the reason. For example, code 1011 with an empty reason
            // becomes "reason not available. code 1011".
            reason = TextUtils.isEmpty(reason) ? "reason not available. code " + code : reason + ". code: " + code;
            ALog.w(RxWebSocket.class, "Web socket closing with error " + reason);

            if (!SOCKET_CLOSURE_REASON.equals(reason)) {
              sub.onError(new Exception(reason));
            } else {
              sub.onNext(new PushEvent<>(3, webSocket::send));
            }
          }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
          if (!sub.isDisposed()) {
            // Status 4 tells subscribers the socket has fully closed without ending the stream.
            sub.onNext(new PushEvent<>(4, webSocket::send));
          }
        }

        @Override
        public void onFailure(final WebSocket webSocket, Throwable t, Response response) {
          if (!sub.isDisposed()) {
            // Ends the stream with an error. Any retry policy on the subscriber side then decides
            // whether to reconnect.
            sub.onError(t);
          }
        }
      });

      // Runs on dispose. It closes the socket with the normal code and the client-disposed reason.
      sub.setCancellable(() -> {
        if (webSocket != null) {
          webSocket.close(NORMAL_SOCKET_CLOSURE, SOCKET_CLOSURE_REASON);
        }
      });
    });
  }
}
