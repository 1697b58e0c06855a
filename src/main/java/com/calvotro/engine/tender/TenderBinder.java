/*
 * An IBinder that TenderService can also tell to release its resources.
 */
package com.calvotro.engine.tender;

import android.os.IBinder;

public interface TenderBinder extends IBinder {
  void destroy();
}
