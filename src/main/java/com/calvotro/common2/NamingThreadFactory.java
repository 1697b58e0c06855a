package com.calvotro.common2;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for the app's executors: threads are named after their owner ("name-1",
 * "name-2", ...) so they can be told apart in traces.
 */
public class NamingThreadFactory implements ThreadFactory {
  private final String name;
  private final AtomicInteger count = new AtomicInteger();

  public NamingThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable r) {
    return new Thread(r, name + "-" + count.incrementAndGet());
  }
}
