/*
 * Converts between plain Java values and org.json values. toJSON walks a value recursively into
 * JSON objects, arrays and scalars. toMap and toList, through fromJSON, walk JSON back into
 * LinkedHashMaps, ArrayLists and scalars. deepCopy copies a JSON object by printing and reparsing
 * its text.
 */
package com.calvotro.sdk.v3;

import com.calvotro.sdk.JSONifiable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversions between Java values and org.json values for the JSON-backed models.
 */
public class JsonHelper {

  private JsonHelper() {
  }

  /**
   * Converts a value to what a JSONObject holds: models to their JSON object, enums to their name, maps to
   * objects, collections and arrays to arrays; null becomes JSONObject.NULL.
   */
  public static Object toJSON(Object value) {
    if (value == null) {
      return JSONObject.NULL;
    }
    // Values that are already JSON-ready are returned as they are, so a JSONObject or JSONArray
    // passed in comes back as the same instance, not a copy.
    if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
        || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
      return value;
    }
    if (value instanceof JSONifiable) {
      return ((JSONifiable) value).getJSONObject();
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value instanceof Map) {
      JSONObject obj = new JSONObject();
      try {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
          // Keys go through String.valueOf, so a null key becomes "null". Keys that print alike,
          // such as 1 and "1", collide, and the later one in iteration order replaces the earlier.
          obj.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
        }
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
      return obj;
    }
    if (value instanceof Collection) {
      JSONArray array = new JSONArray();
      for (Object o : (Collection<?>) value) {
        array.put(toJSON(o));
      }
      return array;
    }
    // Reflection covers primitive arrays too: an int[] {1, 2} becomes [1, 2] holding boxed
    // Integers.
    if (value.getClass().isArray()) {
      JSONArray array = new JSONArray();
      for (int i = 0; i < Array.getLength(value); i++) {
        array.put(toJSON(Array.get(value, i)));
      }
      return array;
    }
    return value.toString();
  }

  /**
   * Converts a JSON object to a map: nested objects become maps, arrays lists, JSONObject.NULL null.
   */
  @SuppressWarnings("unchecked")
  public static <V> Map<String, V> toMap(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    Map<String, V> map = new LinkedHashMap<String, V>();
    for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
      String key = it.next();
      // The cast to V is unchecked. Values are whatever fromJSON yields (maps, lists, strings,
      // numbers, booleans), and a wrong V fails only where the caller uses them.
      map.put(key, (V) fromJSON(obj.opt(key)));
    }
    return map;
  }

  public static List<Object> toList(JSONArray array) {
    if (array == null) {
      return null;
    }
    List<Object> list = new ArrayList<Object>(array.length());
    for (int i = 0; i < array.length(); i++) {
      list.add(fromJSON(array.opt(i)));
    }
    return list;
  }

  private static Object fromJSON(Object value) {
    if (value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject) {
      return toMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      return toList((JSONArray) value);
    }
    return value;
  }

  public static JSONObject deepCopy(JSONObject obj) {
    if (obj == null) {
      return null;
    }
    try {
      // Printing and reparsing builds a new tree that shares no nested objects with the original,
      // at the cost of a full round trip through text.
      return new JSONObject(obj.toString());
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
