package com.calvotro.sdk.v3.scanner;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.calvotro.sdk.v1.CallConnector;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the device's barcode scanner app through its provider (content://com.calvotro.barcodescanner). Start and
 * stop run off the caller's thread; the provider notifies its uri when the scanning state changes.
 */
public class BarcodeScanner extends CallConnector {

  public static final Uri AUTHORITY_URI = Uri.parse("content://com.calvotro.barcodescanner");
  public static final String METHOD_START_SCAN = "startScan";
  public static final String METHOD_STOP_SCAN = "stopScan";
  public static final String METHOD_IS_PROCESSING = "isProcessing";
  public static final String EXTRA_RESULT = "result";

  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  public BarcodeScanner(Context context) {
    super(context, AUTHORITY_URI);
  }

  /** Starts scanning with the given options (such as clover.intent.extra.LED_ON). */
  public void executeStartScan(Bundle extras) {
    execute(METHOD_START_SCAN, extras);
  }

  public void executeStopScan(Bundle extras) {
    execute(METHOD_STOP_SCAN, extras);
  }

  /** Whether the scanner is scanning; false when the scanner app does not answer. Blocks on the provider. */
  public boolean isProcessing() {
    Bundle result = call(METHOD_IS_PROCESSING, null);
    return result != null && result.getBoolean(EXTRA_RESULT);
  }

  private void execute(final String method, final Bundle extras) {
    EXECUTOR.execute(new Runnable() {
      @Override
      public void run() {
        call(method, extras);
      }
    });
  }
}
