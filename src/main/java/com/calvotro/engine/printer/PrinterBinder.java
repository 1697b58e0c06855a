/*
 * Binder with a destroy hook, called when PrinterService shuts down.
 */
package com.calvotro.engine.printer;

import android.os.IBinder;

public interface PrinterBinder extends IBinder {
  void destroy();
}
