/*
 * Holds one process-wide single-thread executor, created on first use, so queued tasks run one
 * after another in submission order.
 */
package com.calvotro.engine;

import com.calvotro.common2.NamingThreadFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Provides a static, serial, lazily initialized notification queue
 *
 */
public class NotifyExecutor {
  private static Executor INSTANCE = null;
  private NotifyExecutor() {}; // class only

  /**
   * Synchronized so that concurrent first calls create only one executor.
   */
  public static synchronized Executor getInstance() {
    if (null == INSTANCE) {
      INSTANCE = Executors.newSingleThreadExecutor(new NamingThreadFactory("IpcNotifyExecutor"));
    }
    return INSTANCE;
  }
}
