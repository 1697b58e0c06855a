/*
 * Binder with a destroy hook, called when ReceiptRegistrationService shuts down.
 */
package com.calvotro.engine.printer;

import android.os.IBinder;

public interface ReceiptRegistrationBinder extends IBinder {
  void destroy();
}
