package com.calvotro.engine.order;

/**
 * Fixed pool of lock objects; a key maps to a lock by its hash code.
 */
public class OrderLockPool {
  private static final int NUM_BITS = 6;
  private static final int CAPACITY = 1 << NUM_BITS; // 2 ^ NUM_BITS
  /**
   * Must stay CAPACITY - 1. Masking keeps the index in 0..63 even for negative hash codes.
   * Unrelated keys may share a lock.
   */
  private static final int HASH_MASK = 0x0000003F;

  private final OrderLock[] orderLocks = new OrderLock[CAPACITY];

  public static class OrderLock {
  }

  public OrderLockPool() {
    for (int i = 0; i < orderLocks.length; i++) {
      orderLocks[i] = new OrderLock();
    }
  }

  /**
   * Key must not be null.
   */
  public OrderLock obtain(String key) {
    int index = (HASH_MASK & key.hashCode());
    return orderLocks[index];
  }
}
