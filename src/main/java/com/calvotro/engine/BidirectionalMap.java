package com.calvotro.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that stores every entry in both directions, so each value also maps back to its key.
 *
 * @param <V>
 */
public class BidirectionalMap<V> extends HashMap<V, V> {

  /**
   * Adds both key to value and value to key; the return value is the previous value for key only.
   */
  @Override
  public V put(V key, V value) {
    V rv = super.put(key, value);
    if (rv != null) {
      super.remove(rv, key);
    }
    super.put(value, key);
    return rv;
  }

  @Override
  public void putAll(Map<? extends V, ? extends V> m) {
    super.putAll(m);
    for (Map.Entry<? extends V, ? extends V> entry : m.entrySet()) {
      // Puts each reverse entry so every pair is stored in both directions.
      put(entry.getValue(), entry.getKey());
    }
  }

  @Override
  public V remove(Object key) {
    V rv = super.remove(key);
    super.remove(rv);
    return rv;
  }

}
