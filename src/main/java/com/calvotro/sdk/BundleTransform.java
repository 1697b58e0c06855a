package com.calvotro.sdk;

import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between a map of JSON-like values (strings, numbers, booleans, lists and nested maps) and a Bundle,
 * nested maps becoming nested bundles and back.
 */
public class BundleTransform {

  private BundleTransform() {
  }

  public static Bundle toBundle(Map<?, ?> map) {
    if (map == null) {
      return null;
    }
    Bundle bundle = new Bundle();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      String key = String.valueOf(e.getKey());
      Object value = e.getValue();
      if (value == null) {
        bundle.putString(key, null);
      } else if (value instanceof String) {
        bundle.putString(key, (String) value);
      } else if (value instanceof Boolean) {
        bundle.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer) {
        bundle.putInt(key, (Integer) value);
      } else if (value instanceof Long) {
        bundle.putLong(key, (Long) value);
      } else if (value instanceof Double) {
        bundle.putDouble(key, (Double) value);
      } else if (value instanceof Map) {
        bundle.putBundle(key, toBundle((Map<?, ?>) value));
      } else if (value instanceof List) {
        bundle.putSerializable(key, new ArrayList<Object>((List<?>) value));
      } else if (value instanceof Serializable) {
        bundle.putSerializable(key, (Serializable) value);
      } else {
        bundle.putString(key, value.toString());
      }
    }
    return bundle;
  }

  public static Map<String, Object> toMap(Bundle bundle) {
    if (bundle == null) {
      return null;
    }
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
    }
    return map;
  }
}
