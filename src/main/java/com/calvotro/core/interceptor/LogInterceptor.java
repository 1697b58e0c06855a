/*
 * Logs each request and its response at debug level and passes the request through unchanged.
 * Logging runs only when the Android tag equal to the class's simple name is loggable at DEBUG,
 * and that check is made separately before and after proceed. Bodies are copied into okio buffers
 * and gunzipped when Content-Encoding says gzip. They are printed only if a short prefix looks
 * like text.
 */
package com.calvotro.core.interceptor;

import com.calvotro.common.analytics.ALog;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

/**
 * Interceptor which logs requests and responses at debug level
 */
public class LogInterceptor implements Interceptor {

  public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();

    long t1;
    // Taken before any request logging, so the reported duration covers the time spent logging the
    // request as well as the round trip.
    t1 = System.nanoTime();
    if (android.util.Log.isLoggable(LogInterceptor.class.getSimpleName(), android.util.Log.DEBUG)) {
      Connection connection = chain.connection();
      ALog.d(LogInterceptor.class, "Sending request %s on %s", request.url(),
        connection != null ? (" " + connection.protocol()) : "");

      Headers headers = request.headers();
      ALog.d(LogInterceptor.class, "Request Headers:");
      for (int i = 0, count = headers.size(); i < count; i++) {
        String name = headers.name(i);
        String value = headers.value(i);
        // Keep credentials out of the log
        if (CloverHeaderInterceptor.X_CLOVER_AUTH_TOKEN.equalsIgnoreCase(name)
                || "Authorization".equalsIgnoreCase(name)) {
          value = "<redacted>";
        }
        ALog.d(LogInterceptor.class, "header -> " + name + ": " + value);
      }

      ALog.d(LogInterceptor.class, "Request Body:");
      RequestBody requestBody = request.body();
      if (requestBody != null) {
        Buffer requestBodyBuffer = new Buffer();
        // Writing into a private buffer lets the text be read and consumed for logging without
        // touching the request passed to proceed.
        requestBody.writeTo(requestBodyBuffer);

        Buffer bufferToLog = readGzipBody(requestBodyBuffer, headers);
        if (isPlaintext(bufferToLog)) {
          ALog.d(LogInterceptor.class, "Sending request %s on %s%n%s%nContentLength -> %d", request.url(),
                  connection != null ? (" " + connection.protocol()) : "",
                  bufferToLog.readUtf8(), requestBody.contentLength());

        } else {
          ALog.d(LogInterceptor.class, "Sending request %s on %s%n%s%nContentLength -> %d", request.url(),
                  connection != null ? (" " + connection.protocol()) : "",
                  "request body is binary - omitting", requestBody.contentLength());
        }
      } else {
        ALog.d(LogInterceptor.class, "Sending request %s on %s ", request.url(),
                connection != null ? (" " + connection.protocol()) : "");
      }
    }


    Response response = chain.proceed(request);


    if (android.util.Log.isLoggable(LogInterceptor.class.getSimpleName(), android.util.Log.DEBUG)) {
      long t2 = System.nanoTime();
      // Nanoseconds are divided by 1e6 to give milliseconds: a gap of 12,345,678 ns logs as
      // "12.3ms".
      ALog.d(LogInterceptor.class, "Received response for %s in %.1fms", response.request().url(), (t2 - t1) / 1e6d);

      Headers headers = response.headers();
      ALog.d(LogInterceptor.class, "Response Headers:");
      for (int i = 0, count = headers.size(); i < count; i++) {
        String name = headers.name(i);
        String value = headers.value(i);
        ALog.d(LogInterceptor.class, "header -> " + name + ": " + value);
      }

      ALog.d(LogInterceptor.class, "Received response for %s in %.1fms", response.request().url(), (t2 - t1) / 1e6d);
      BufferedSource source = response.body().source();
      // Requesting Long.MAX_VALUE bytes makes the source read to end of stream, so the whole body
      // sits in the source's own buffer; reading that buffer directly would drain it before the
      // caller sees the response.
      source.request(Long.MAX_VALUE); // Buffer the entire body.
      Buffer buffer = source.buffer();
      buffer = readGzipBody(buffer, headers);
      // Measured after decompression, so for a gzip response this is the uncompressed size, not
      // the Content-Length header.
      Long contentLength = buffer.size();


      if (isPlaintext(buffer)) {
        // The text comes from a clone, which leaves the source's buffer intact for whoever reads
        // the response body later.
        ALog.d(LogInterceptor.class, "Response message is %s %nbody -> %s %nContentLength -> %d",
                response.message().isEmpty() ? "" : response.message(),
                buffer.clone().readUtf8(),
                contentLength != null ? contentLength : buffer.size());

      } else {
        ALog.d(LogInterceptor.class, "Response message is %s %nbody -> %s %nContentLength -> %d",
                response.message().isEmpty() ? "" : response.message(),
                "response body is binary - ommitting",
                contentLength != null ? contentLength : buffer.size());
      }


    }

    return response;
  }

  /**
   * Returns true if the body in question probably contains human readable text. Uses a small sample
   * of code points to detect unicode control characters commonly used in binary file signatures.
   */
  static boolean isPlaintext(Buffer buffer) {
    try {
      Buffer prefix = new Buffer();
      // Samples at most 64 bytes, then at most 16 code points from them; a shorter buffer is
      // checked in full.
      long byteCount = buffer.size() < 64 ? buffer.size() : 64;
      buffer.copyTo(prefix, 0, byteCount);
      for (int i = 0; i < 16; i++) {
        if (prefix.exhausted()) {
          break;
        }
        int codePoint = prefix.readUtf8CodePoint();
        // Newline, tab and carriage return are control characters but also whitespace, so they
        // pass, while a NUL byte fails.
        if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
          return false;
        }
      }
      return true;
    } catch (EOFException e) {
      // Thrown when the 64-byte cut leaves a multi-byte UTF-8 character incomplete, so such a body
      // is treated as binary.
      return false; // Truncated UTF-8 sequence.
    }
  }


  /**
   * Returns the input buffer itself when the headers do not say gzip, otherwise a new buffer
   * holding the decompressed bytes.
   */
  static Buffer readGzipBody(Buffer buffer, Headers headers) throws IOException {
    // Uncompress the buffer
    if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
      GzipSource gzippedResponseBody = null;
      try {
        // Decompressing from a clone leaves the caller's buffer unread, which matters for the
        // response, whose buffer backs the body still to be returned.
        gzippedResponseBody = new GzipSource(buffer.clone());
        buffer = new Buffer();
        buffer.writeAll(gzippedResponseBody);
      } finally {
        if (gzippedResponseBody != null) {
          // Closing in finally releases the gzip source even when corrupt data makes writeAll
          // throw; the IOException then propagates out of intercept.
          gzippedResponseBody.close();
        }
      }
    }

    return buffer;
  }
}
