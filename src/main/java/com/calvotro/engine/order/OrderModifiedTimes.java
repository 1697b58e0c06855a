/*
 * Keeps the last modified wall-clock time of up to 100 order ids. Least recently used ids are
 * evicted first, and ids not present read as -1. Every method locks the instance.
 */
package com.calvotro.engine.order;

import android.util.LruCache;

import java.util.Map;

public class OrderModifiedTimes {
    private final LruCache<String, Long> mModifiedTimes = new LruCache<String, Long>(100) {
        @Override
        public Long create(String orderId) {
            // LruCache stores the created value, so an unknown id is inserted with -1 on first
            // get.
            return -1L;
        }
    };

    public synchronized Map<String, Long> snapshot() {
        return mModifiedTimes.snapshot();
    }

    public synchronized long get(String orderId) {
        return mModifiedTimes.get(orderId);
    }

    public synchronized void update(String orderId) {
        mModifiedTimes.put(orderId, System.currentTimeMillis());
    }

}
