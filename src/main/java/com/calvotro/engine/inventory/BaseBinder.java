package com.calvotro.engine.inventory;

import android.os.IBinder;

/**
 * Interface for tracking inventory binders.
 */
public interface BaseBinder extends IBinder {

  /**
   * Called when the binder should clean up after itself.
   */
  public void destroy();

}
