/*
 * Holds one key and value pair of strings as JSON in a GenericClient and is used to label counter
 * metrics. The setters write through the client and return a Tag, so calls can be chained. In the
 * metrics base class, getTagsJson turns a list of these into a JSON array through getJSONObject.
 */
package com.calvotro.common.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public final class Tag implements android.os.Parcelable, com.calvotro.sdk.JSONifiable, Validator {

  @SuppressWarnings("unused")
  private GenericClient<Tag> genClient = new GenericClient<Tag>(this);

  public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {

    @Override
    public Tag createFromParcel(Parcel in) {
      // Reads the wrapped JSON before the two bundles; the writer must use the same order.
      Tag obj = new Tag(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Tag[] newArray(int size) {
      return new Tag[size];
    }

  };

  public static final JSONifiable.Creator<Tag> JSON_CREATOR = new JSONifiable.Creator<Tag>() {
    public Tag create(JSONObject in) {
      return new Tag(in);
    }
  };

  public Tag() {
  }

  public Tag(JSONObject in) {
    genClient.setJsonObject(in);
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public Tag setKey(String in) {
    // Stores the string in the key field through CacheKey.key.
    return genClient.setOther(in, CacheKey.key);
  }

  public Tag setValue(String in) {
    // Stores the string in the value field through CacheKey.value.
    return genClient.setOther(in, CacheKey.value);
  }

  @Override
  public String toString() {
    return genClient.toString();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    genClient.writeToParcel(out, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Validate a data transfer object.
   */
  @Override
  public void validate() {
  }

  public interface Constraints {

    boolean KEY_IS_REQUIRED = false;

    boolean VALUE_IS_REQUIRED = false;

  }

  /**
   * Maps the two JSON fields, and both are read as String.
   */
  private enum CacheKey implements ValueExtractorEnum<Tag> {

    key() {
      public Object extractValue(Tag tempThis) {
        return tempThis.genClient.extractOther("key", String.class);
      }
    },
    value() {
      public Object extractValue(Tag tempThis) {
        return tempThis.genClient.extractOther("value", String.class);
      }
    },;

    public abstract Object extractValue(Tag t);

  }

}
