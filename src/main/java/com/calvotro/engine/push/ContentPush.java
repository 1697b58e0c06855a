package com.calvotro.engine.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonHelper;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A content provider operation delivered by push, backed by a JSON object.
 *
 * <p>ContentPush implements a mutable data layer to read and write the underlying JSON object.
 *
 * <h3>Bundle</h3>
 * Each ContentPush object holds a bundle for additional data which can be used to store contextual information
 * without modifying the JSON data, see {@link ContentPush#getBundle()}.
 */
public final class ContentPush implements Parcelable, JSONifiable, Validator {
  /**
   * Defines the constraints of required fields.
   */
  public interface Constraints {
    /** constraint defines if METHOD is required for validation */
    boolean METHOD_IS_REQUIRED = false;
    /** constraint defines if URI is required for validation */
    boolean URI_IS_REQUIRED = false;
    /** constraint defines if VALUES is required for validation */
    boolean VALUES_IS_REQUIRED = false;
    /** constraint defines if WHERE is required for validation */
    boolean WHERE_IS_REQUIRED = false;
    /** constraint defines if WHEREARGS is required for validation */
    boolean WHEREARGS_IS_REQUIRED = false;
  }

  private static final byte STATE_NOT_CACHED = (byte) 0;
  private static final byte STATE_CACHED_NO_VALUE = (byte) 1;
  private static final byte STATE_CACHED_VALUE = (byte) 2;

  @SuppressWarnings("deprecation")
  public static final Parcelable.Creator<ContentPush> CREATOR = new Parcelable.Creator<ContentPush>() {
    public ContentPush createFromParcel(Parcel in) {
      ContentPush obj = new ContentPush(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.bundle = in.readBundle(getClass().getClassLoader());
      obj.changeLog = in.readBundle();
      return obj;
    }

    public ContentPush[] newArray(int size) {
      return new ContentPush[size];
    }
  };

  public static final JSONifiable.Creator<ContentPush> JSON_CREATOR = new JSONifiable.Creator<ContentPush>() {
    @Override
    public ContentPush create(JSONObject in) {
      return new ContentPush(in);
    }
  };

  /** additional contextual data carried alongside the JSON data */
  private Bundle bundle = null;
  /** names of the fields changed since the last reset */
  private Bundle changeLog = null;

  private String jsonString = null;
  private JSONObject jsonObject = null;

  private Object[] cache = null;
  private byte[] cacheState = null;

  public ContentPush() {
  }

  /**
   * Copy constructor
   * <p>
   * Creates a deep copy of the passed in ContentPush.  Developers should carefully consider if a deep copy is required; a shallow copy may be more performant if the underlying data is immutable.
   * @param source - the ContentPush to copy.
   */
  public ContentPush(ContentPush source) {
    if (source.jsonString != null) {
      this.jsonString = source.jsonString; // String is immutable
    } else {
      this.jsonObject = JsonHelper.deepCopy(source.getJSONObject());
    }
  }

  /**
   * Creates a ContentPush from a JSON string
   * @param data - The JSON string backing this object.
   */
  public ContentPush(String data) {
    this.jsonString = data;
  }

  /**
   * Creates a ContentPush from a JSON object
   * <p>
   * When using the passed in JSONObject, beware that ContentPush is mutable and you should make a deep copy of the JSONObject first.
   * @param data - The backing JSON object of this ContentPush.
   */
  public ContentPush(JSONObject data) {
    this.jsonObject = data;
  }

  @SuppressWarnings("unchecked")
  private <T> T cacheGet(final CacheKey key) {
    final int index = key.ordinal();
    populateCache(index);
    return (T) this.cache[index];
  }

  private boolean cacheValueIsNotNull(final CacheKey key) {
    final int index = key.ordinal();
    populateCache(index);
    return this.cache[index] != null;
  }

  private boolean cacheHasKey(final CacheKey key) {
    final int index = key.ordinal();
    populateCache(index);
    return this.cacheState[index] == STATE_CACHED_VALUE;
  }

  private void cacheRemoveValue(final CacheKey key) {
    final int index = key.ordinal();
    populateCache(index);
    this.cache[index] = null;
    this.cacheState[index] = STATE_CACHED_NO_VALUE;
  }

  private void cacheMarkDirty(final CacheKey key) {
    if (this.cache != null) {
      final int index = key.ordinal();
      this.cache[index] = null;
      this.cacheState[index] = STATE_NOT_CACHED;
    }
  }

  private void populateCache(final int index) {
    if (this.cache == null) {
      // cache enough space for all keys
      final int length = CacheKey.values().length;
      this.cache = new Object[length];
      this.cacheState = new byte[length];
    }
    if (this.cacheState[index] == STATE_NOT_CACHED) {
      final CacheKey key = CacheKey.values()[index];
      if (getJSONObject().has(key.name())) {
        this.cache[index] = key.extractValue(this);
        this.cacheState[index] = STATE_CACHED_VALUE;
      } else {
        this.cacheState[index] = STATE_CACHED_NO_VALUE;
      }
    }
  }

  private enum CacheKey {
    method {
      public Object extractValue(final ContentPush obj) {
        return obj.extractMethod();
      }
    },
    uri {
      public Object extractValue(final ContentPush obj) {
        return obj.extractUri();
      }
    },
    values {
      public Object extractValue(final ContentPush obj) {
        return obj.extractValues();
      }
    },
    where {
      public Object extractValue(final ContentPush obj) {
        return obj.extractWhere();
      }
    },
    whereArgs {
      public Object extractValue(final ContentPush obj) {
        return obj.extractWhereArgs();
      }
    },
    ;

    public abstract Object extractValue(final ContentPush obj);
  }

  /**
   * Returns the JSON object for this ContentPush
   * <p>
   * This method is used to retrieve the internal state and should not be used by developers except in the context of accessing a property.
   * @return the current JSONObject representation of this object.
   * @throws IllegalArgumentException - if the underlying String cannot be parsed to a JSONObject.
   */
  public JSONObject getJSONObject() {
    try {
      if (jsonObject == null) {
        if (jsonString != null) {
          jsonObject = new JSONObject(jsonString);
          jsonString = null;
        } else {
          jsonObject = new JSONObject();
        }
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return jsonObject;
  }

  /**
   * Represents the method of this push.
   * @return the method of this push.
   */
  public String getMethod() { return cacheGet(CacheKey.method); }

  private String extractMethod() {
    return (getJSONObject().isNull("method") ? null : getJSONObject().optString("method"));
  }

  /**
   * Represents the content URI of this push.
   * @return the content URI of this push.
   */
  public String getUri() { return cacheGet(CacheKey.uri); }

  private String extractUri() {
    return (getJSONObject().isNull("uri") ? null : getJSONObject().optString("uri"));
  }

  /**
   * Represents the values to be written to the content provider.
   * <p>Behavior is dependent on the method of this push.</p>
   * @return the content values of this push.
   */
  public Map<String, String> getValues() { return cacheGet(CacheKey.values); }

  private Map<String, String> extractValues() {
    return (getJSONObject().isNull("values") ? null : JsonHelper.toMap(getJSONObject().optJSONObject("values")));
  }

  /**
   * Represents the where clause for this push.
   * @return the where clause for this push.
   */
  public String getWhere() { return cacheGet(CacheKey.where); }

  private String extractWhere() {
    return (getJSONObject().isNull("where") ? null : getJSONObject().optString("where"));
  }

  /**
   * Represents the where arguments for this push.
   * @return the where arguments for this push.
   */
  public List<String> getWhereArgs() { return cacheGet(CacheKey.whereArgs); }

  private List<String> extractWhereArgs() {
    List<String> list = null;
    if (!getJSONObject().isNull("whereArgs")) {
      final JSONArray array = getJSONObject().optJSONObject("whereArgs").optJSONArray("elements");
      list = new ArrayList<String>(array.length());
      for (int i = 0; i < array.length(); i++) {
        final String value = array.optString(i);
        if (value != null) {
          list.add(value);
        }
      }
      list = Collections.unmodifiableList(list);
    }
    return list;
  }

  /**
   * Checks if the push has a non-null value.
   * @return {@code true} if the push has a non-null value.
   */
  public boolean isNotNullMethod() {
    return cacheValueIsNotNull(CacheKey.method);
  }

  /**
   * Checks if the push has a non-null value.
   * @return {@code true} if the push has a non-null value.
   */
  public boolean isNotNullUri() {
    return cacheValueIsNotNull(CacheKey.uri);
  }

  /**
   * Checks if the push has a non-null value.
   * @return {@code true} if the push has a non-null value.
   */
  public boolean isNotNullValues() {
    return cacheValueIsNotNull(CacheKey.values);
  }

  /**
   * Checks if the push has a non-empty value.
   * @return {@code true} if the push has a non-empty value.
   */
  public boolean isNotEmptyValues() {
    return isNotNullValues() && !getValues().isEmpty();
  }

  /**
   * Checks if the push has a non-null value.
   * @return {@code true} if the push has a non-null value.
   */
  public boolean isNotNullWhere() {
    return cacheValueIsNotNull(CacheKey.where);
  }

  /**
   * Checks if the push has a non-null value.
   * @return {@code true} if the push has a non-null value.
   */
  public boolean isNotNullWhereArgs() {
    return cacheValueIsNotNull(CacheKey.whereArgs);
  }

  /**
   * Checks if the push has a non-empty value.
   * @return {@code true} if the push has a non-empty value.
   */
  public boolean isNotEmptyWhereArgs() {
    return isNotNullWhereArgs() && !getWhereArgs().isEmpty();
  }

  /**
   * Checks if this push has a value set for the specified field.
   * @return {@code true} if the push has a value, {@code false} otherwise.
   */
  public boolean hasMethod() {
    return cacheHasKey(CacheKey.method);
  }

  /**
   * Checks if this push has a value set for the specified field.
   * @return {@code true} if the push has a value, {@code false} otherwise.
   */
  public boolean hasUri() {
    return cacheHasKey(CacheKey.uri);
  }

  /**
   * Checks if this push has a value set for the specified field.
   * @return {@code true} if the push has a value, {@code false} otherwise.
   */
  public boolean hasValues() {
    return cacheHasKey(CacheKey.values);
  }

  /**
   * Checks if this push has a value set for the specified field.
   * @return {@code true} if the push has a value, {@code false} otherwise.
   */
  public boolean hasWhere() {
    return cacheHasKey(CacheKey.where);
  }

  /**
   * Checks if this push has a value set for the specified field.
   * @return {@code true} if the push has a value, {@code false} otherwise.
   */
  public boolean hasWhereArgs() {
    return cacheHasKey(CacheKey.whereArgs);
  }

  /**
   * Sets the method of this push.
   * @param value The new value for the method of this push.
   * @return A reference to this object.
   */
  public ContentPush setMethod(String value) {
    logChange("method");
    try {
      getJSONObject().put("method", value == null ? JSONObject.NULL : JsonHelper.toJSON(value));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cacheMarkDirty(CacheKey.method);
    return this;
  }

  /**
   * Sets the content URI of this push.
   * @param value The new value for the content URI of this push.
   * @return A reference to this object.
   */
  public ContentPush setUri(String value) {
    logChange("uri");
    try {
      getJSONObject().put("uri", value == null ? JSONObject.NULL : JsonHelper.toJSON(value));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cacheMarkDirty(CacheKey.uri);
    return this;
  }

  /**
   * Sets the values to be written to the content provider. <p>Behavior is dependent on the method of this push.</p>
   * @param value The new value for the content values of this push.
   * @return A reference to this object.
   */
  public ContentPush setValues(Map<String, String> value) {
    logChange("values");
    try {
      getJSONObject().put("values", value == null ? JSONObject.NULL : JsonHelper.toJSON(value));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cacheMarkDirty(CacheKey.values);
    return this;
  }

  /**
   * Sets the where clause for this push.
   * @param value The new value for the where clause of this push.
   * @return A reference to this object.
   */
  public ContentPush setWhere(String value) {
    logChange("where");
    try {
      getJSONObject().put("where", value == null ? JSONObject.NULL : JsonHelper.toJSON(value));
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cacheMarkDirty(CacheKey.where);
    return this;
  }

  /**
   * Sets the where arguments for this push.
   * @param value The new value for the where arguments of this push.
   * @return A reference to this object.
   */
  public ContentPush setWhereArgs(List<String> value) {
    logChange("whereArgs");
    try {
      if(value == null) {
        getJSONObject().put("whereArgs", JSONObject.NULL);
      } else {
        final JSONArray array = new JSONArray();
        for(String arrayValue : value) {
          if (arrayValue != null) {
            array.put(arrayValue);
          }
        }
        final JSONObject obj = new JSONObject();
        obj.put("elements", array);
        getJSONObject().put("whereArgs", obj);
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    cacheMarkDirty(CacheKey.whereArgs);
    return this;
  }

  /**
   * Clears the method of this push.
   */
  public void clearMethod() {
    unlogChange("method");
    getJSONObject().remove("method");
    cacheRemoveValue(CacheKey.method);
  }

  /**
   * Clears the content URI of this push.
   */
  public void clearUri() {
    unlogChange("uri");
    getJSONObject().remove("uri");
    cacheRemoveValue(CacheKey.uri);
  }

  /**
   * Clears the values to be written to the content provider. <p>Behavior is dependent on the method of this push.</p>
   */
  public void clearValues() {
    unlogChange("values");
    getJSONObject().remove("values");
    cacheRemoveValue(CacheKey.values);
  }

  /**
   * Clears the where clause for this push.
   */
  public void clearWhere() {
    unlogChange("where");
    getJSONObject().remove("where");
    cacheRemoveValue(CacheKey.where);
  }

  /**
   * Clears the where arguments for this push.
   */
  public void clearWhereArgs() {
    unlogChange("whereArgs");
    getJSONObject().remove("whereArgs");
    cacheRemoveValue(CacheKey.whereArgs);
  }

  private void logChange(String name) {
    if (changeLog == null) {
      changeLog = new Bundle();
    }
    changeLog.putString(name, null);
  }

  private void unlogChange(String name) {
    if (changeLog != null) {
      changeLog.remove(name);
    }
  }

  /**
   * Returns true if this ContentPush has had any changes made since the last call to resetChangeLog()
   * @return whether this object has been modified.
   */
  public boolean containsChanges() {
    return changeLog != null;
  }

  /**
   * Clears the change log making this appear as unmodified
   */
  public void resetChangeLog() {
    changeLog = null;
  }

  public ContentPush copyChanges() {
    ContentPush obj = new ContentPush();
    obj.mergeChanges(this);
    obj.resetChangeLog();

    return obj;
  }

  public void mergeChanges(ContentPush source) {
    if (source.changeLog != null) {
      try {
        JSONObject sourceJSONObject = new ContentPush(source).getJSONObject();
        JSONObject thisJSONObject = getJSONObject();
        this.cache = null;
        for (String key : source.changeLog.keySet()) {
          thisJSONObject.put(key, sourceJSONObject.get(key));
          logChange(key);
        }
      } catch (JSONException e) {
        throw new IllegalArgumentException(e);
      }
    }
  }

  public Bundle getBundle() {
    if (bundle == null) {
      bundle = new Bundle();
    }
    return bundle;
  }

  /**
   * Returns a printable representation with the JSON data, the bundle and the change log.
   *
   * @return the String representation for this object.
   */
  @Override
  public String toString() {
    final String json = (jsonString != null ? jsonString : getJSONObject().toString());

    // isEmpty() is called for its side effect on the bundle before it is printed
    if (bundle != null) {
      bundle.isEmpty();
    }

    if (changeLog != null) {
      changeLog.isEmpty();
    }

    return "ContentPush{json='" + json + "', bundle=" + bundle + ", changeLog=" + changeLog + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @SuppressWarnings("deprecation")
  @Override
  public void writeToParcel(Parcel out, int flags) {
    JsonParcelHelper.wrap(getJSONObject()).writeToParcel(out, 0);
    out.writeBundle(bundle);
    out.writeBundle(changeLog);
  }

  @Override
  public void validate() {
    if (Constraints.METHOD_IS_REQUIRED && !hasMethod()) {
      throw new NullPointerException("Field method is required, but missing");
    }
    if (Constraints.URI_IS_REQUIRED && !hasUri()) {
      throw new NullPointerException("Field uri is required, but missing");
    }
    if (Constraints.VALUES_IS_REQUIRED && !hasValues()) {
      throw new NullPointerException("Field values is required, but missing");
    }
    if (Constraints.WHERE_IS_REQUIRED && !hasWhere()) {
      throw new NullPointerException("Field where is required, but missing");
    }
    if (Constraints.WHEREARGS_IS_REQUIRED && !hasWhereArgs()) {
      throw new NullPointerException("Field whereArgs is required, but missing");
    }
  }
}
