package com.calvotro.sdk;

import android.os.Bundle;
import android.os.Parcel;

import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The data layer of a JSON-backed model (owner T): holds its JSON object, a cache of the values its CacheKey
 * enum extracts (one slot a constant, named after the JSON key), a bundle of contextual data and a change log
 * of the keys set since the last reset. Lists are stored as {"elements": [...]}.
 */
public class GenericClient<T> {

  private static final byte STATE_NOT_CACHED = (byte) 0;
  private static final byte STATE_CACHED_NO_VALUE = (byte) 1;
  private static final byte STATE_CACHED_VALUE = (byte) 2;

  private final T owner;
  private JSONObject jsonObject = null;
  private Bundle bundle = null;
  private Bundle changeLog = null;
  private Object[] cache = null;
  private byte[] cacheState = null;

  public GenericClient(T owner) {
    this.owner = owner;
  }

  public void setJsonObject(JSONObject jsonObject) {
    this.jsonObject = jsonObject;
    this.cache = null;
    this.cacheState = null;
  }

  public JSONObject getJSONObject() {
    if (jsonObject == null) {
      jsonObject = new JSONObject();
    }
    return jsonObject;
  }

  // ---- cache

  public Object cacheGet(ValueExtractorEnum<T> key) {
    int index = populateCache(key);
    return cache[index];
  }

  /** True when the JSON object holds the key, even with a null value. */
  public boolean cacheHasKey(ValueExtractorEnum<T> key) {
    int index = populateCache(key);
    return cacheState[index] == STATE_CACHED_VALUE;
  }

  public boolean cacheValueIsNotNull(ValueExtractorEnum<T> key) {
    int index = populateCache(key);
    return cache[index] != null;
  }

  public void cacheRemoveValue(ValueExtractorEnum<T> key) {
    int index = populateCache(key);
    cache[index] = null;
    cacheState[index] = STATE_CACHED_NO_VALUE;
  }

  public void cacheMarkDirty(ValueExtractorEnum<T> key) {
    if (cache != null) {
      int index = ((Enum<?>) key).ordinal();
      cache[index] = null;
      cacheState[index] = STATE_NOT_CACHED;
    }
  }

  // the binders hand one model to the caller's thread and the listeners' thread at once: the cache
  // arrays are made once
  private synchronized int populateCache(ValueExtractorEnum<T> key) {
    Enum<?> e = (Enum<?>) key;
    if (cache == null) {
      int length = e.getDeclaringClass().getEnumConstants().length;
      cache = new Object[length];
      cacheState = new byte[length];
    }
    int index = e.ordinal();
    if (cacheState[index] == STATE_NOT_CACHED) {
      if (getJSONObject().has(e.name())) {
        cache[index] = key.extractValue(owner);
        cacheState[index] = STATE_CACHED_VALUE;
      } else {
        cacheState[index] = STATE_CACHED_NO_VALUE;
      }
    }
    return index;
  }

  // ---- reading values out of the JSON object

  @SuppressWarnings("unchecked")
  public <V> V extractOther(String name, Class<V> clazz) {
    JSONObject obj = getJSONObject();
    if (obj.isNull(name)) {
      return null;
    }
    return (V) convert(obj.opt(name), clazz);
  }

  private static Object convert(Object value, Class<?> clazz) {
    if (clazz == String.class) {
      return value instanceof String ? value : String.valueOf(value);
    }
    if (clazz == Long.class) {
      return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
    if (clazz == Integer.class) {
      return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }
    if (clazz == Double.class) {
      return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
    }
    if (clazz == Float.class) {
      return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
    }
    if (clazz == Boolean.class) {
      return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
    }
    return clazz.cast(value);
  }

  /** The enum constant named by the key's string; null when absent or not a constant of the type. */
  public <E extends Enum<E>> E extractEnum(String name, Class<E> clazz) {
    JSONObject obj = getJSONObject();
    if (obj.isNull(name)) {
      return null;
    }
    return toEnum(obj.optString(name), clazz);
  }

  private static <E extends Enum<E>> E toEnum(String value, Class<E> clazz) {
    try {
      return Enum.valueOf(clazz, value);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /** A nested model over the nested JSON object itself, so its changes write through. */
  public <V> V extractRecord(String name, JSONifiable.Creator<V> creator) {
    JSONObject obj = getJSONObject();
    if (obj.isNull(name)) {
      return null;
    }
    JSONObject record = obj.optJSONObject(name);
    return record == null ? null : creator.create(record);
  }

  public <V> List<V> extractListRecord(String name, JSONifiable.Creator<V> creator) {
    JSONArray array = elements(name);
    if (array == null) {
      return null;
    }
    List<V> list = new ArrayList<V>(array.length());
    for (int i = 0; i < array.length(); i++) {
      JSONObject record = array.optJSONObject(i);
      if (record != null) {
        list.add(creator.create(record));
      }
    }
    return Collections.unmodifiableList(list);
  }

  @SuppressWarnings("unchecked")
  public <V> List<V> extractListOther(String name, Class<V> clazz) {
    JSONArray array = elements(name);
    if (array == null) {
      return null;
    }
    List<V> list = new ArrayList<V>(array.length());
    for (int i = 0; i < array.length(); i++) {
      if (!array.isNull(i)) {
        list.add((V) convert(array.opt(i), clazz));
      }
    }
    return Collections.unmodifiableList(list);
  }

  public <E extends Enum<E>> List<E> extractListEnum(String name, Class<E> clazz) {
    JSONArray array = elements(name);
    if (array == null) {
      return null;
    }
    List<E> list = new ArrayList<E>(array.length());
    for (int i = 0; i < array.length(); i++) {
      E e = array.isNull(i) ? null : toEnum(array.optString(i), clazz);
      if (e != null) {
        list.add(e);
      }
    }
    return Collections.unmodifiableList(list);
  }

  /** A JSON object of strings as a map. */
  public Map<String, String> extractMap(String name) {
    JSONObject obj = getJSONObject();
    if (obj.isNull(name)) {
      return null;
    }
    Map<String, Object> raw = JsonHelper.toMap(obj.optJSONObject(name));
    if (raw == null) {
      return null;
    }
    Map<String, String> map = new java.util.LinkedHashMap<String, String>();
    for (Map.Entry<String, Object> e : raw.entrySet()) {
      map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
    }
    return Collections.unmodifiableMap(map);
  }

  /** The array under name: {"elements": [...]}, or a plain array. */
  private JSONArray elements(String name) {
    JSONObject obj = getJSONObject();
    if (obj.isNull(name)) {
      return null;
    }
    JSONObject wrapper = obj.optJSONObject(name);
    return wrapper != null ? wrapper.optJSONArray("elements") : obj.optJSONArray(name);
  }

  // ---- setting values

  public T setOther(Object value, ValueExtractorEnum<T> key) {
    return put(key, value == null ? JSONObject.NULL : JsonHelper.toJSON(value));
  }

  public T setRecord(JSONifiable value, ValueExtractorEnum<T> key) {
    return put(key, value == null ? JSONObject.NULL : value.getJSONObject());
  }

  /** Stores a list of models, or of plain values and enums, as {"elements": [...]}; null entries are dropped. */
  public T setArrayRecord(Collection<?> value, ValueExtractorEnum<T> key) {
    return setArrayOther(value, key);
  }

  public T setArrayOther(Collection<?> value, ValueExtractorEnum<T> key) {
    if (value == null) {
      return put(key, JSONObject.NULL);
    }
    JSONArray array = new JSONArray();
    for (Object o : value) {
      if (o != null) {
        array.put(JsonHelper.toJSON(o));
      }
    }
    JSONObject wrapper = new JSONObject();
    try {
      wrapper.put("elements", array);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return put(key, wrapper);
  }

  private T put(ValueExtractorEnum<T> key, Object json) {
    String name = ((Enum<?>) key).name();
    logChange(name);
    try {
      getJSONObject().put(name, json);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cacheMarkDirty(key);
    return owner;
  }

  /** Removes the key from the JSON object and from the change log. */
  public void clear(ValueExtractorEnum<T> key) {
    String name = ((Enum<?>) key).name();
    if (changeLog != null) {
      changeLog.remove(name);
    }
    getJSONObject().remove(name);
    cacheRemoveValue(key);
  }

  // ---- change log

  private void logChange(String name) {
    if (changeLog == null) {
      changeLog = new Bundle();
    }
    changeLog.putString(name, null);
  }

  public boolean containsChanges() {
    return changeLog != null;
  }

  public void resetChangeLog() {
    changeLog = null;
  }

  public Bundle getChangeLog() {
    return changeLog;
  }

  public void setChangeLog(Bundle changeLog) {
    this.changeLog = changeLog;
  }

  /** Copies into this object (deeply) the values of the keys the source has changed, logging each. */
  public void mergeChanges(GenericClient<?> source) {
    if (source.changeLog == null) {
      return;
    }
    JSONObject sourceJson = JsonHelper.deepCopy(source.getJSONObject());
    JSONObject thisJson = getJSONObject();
    try {
      for (String name : source.changeLog.keySet()) {
        thisJson.put(name, sourceJson.opt(name));
        logChange(name);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cache = null;
    cacheState = null;
  }

  // ---- bundle

  public Bundle getBundle() {
    if (bundle == null) {
      bundle = new Bundle();
    }
    return bundle;
  }

  public void setBundle(Bundle bundle) {
    this.bundle = bundle;
  }

  // ---- validation

  public void validateNull(Object value, String name) {
    if (value == null) {
      throw new NullPointerException("Field " + name + " is required, but missing");
    }
  }

  public void validateLength(String value, long maxLength) {
    if (value != null && value.length() > maxLength) {
      throw new IllegalArgumentException("Maximum string length " + maxLength + " exceeded by '" + value + "'");
    }
  }

  // ---- parcel and text

  /** Writes the JSON object, the bundle and the change log, the order the models' CREATORs read back. */
  public void writeToParcel(Parcel out, int flags) {
    JsonParcelHelper.wrap(getJSONObject()).writeToParcel(out, 0);
    out.writeBundle(bundle);
    out.writeBundle(changeLog);
  }

  @Override
  public String toString() {
    if (bundle != null) {
      bundle.isEmpty(); // unparcels it, so it prints its entries
    }
    if (changeLog != null) {
      changeLog.isEmpty();
    }
    return owner.getClass().getSimpleName() + "{json='" + getJSONObject() + "', bundle=" + bundle
        + ", changeLog=" + changeLog + "}";
  }
}
