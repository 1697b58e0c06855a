/*
 * Binder type that OrderService caches and calls destroy on when stopping.
 */
package com.calvotro.engine.order;

import android.os.IBinder;

public interface IOrderBinder extends IBinder {
  void destroy();
}
