/*
 * Binder for the employee service that can also be destroyed.
 */
package com.calvotro.engine.employee;

import android.os.IBinder;

public interface EmployeeBinder extends IBinder {
  void destroy();
}
