/*
 * Lets a JSON object cross a parcel by writing its text and parsing it back on read, so the
 * receiver gets a new, equal object rather than the sender's instance.
 */
package com.calvotro.sdk.v3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries a model's JSON object through a parcel, as its text.
 */
public class JsonParcelHelper {

  private JsonParcelHelper() {
  }

  public static ObjectWrapper wrap(JSONObject obj) {
    return new ObjectWrapper(obj);
  }

  public static class ObjectWrapper implements Parcelable {

    private final JSONObject obj;

    public ObjectWrapper(JSONObject obj) {
      this.obj = obj;
    }

    public JSONObject unwrap() {
      return obj;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      // A null object is written as a null string, which the creator reads back as a null object.
      out.writeString(obj == null ? null : obj.toString());
    }

    public static final Parcelable.Creator<ObjectWrapper> CREATOR = new Parcelable.Creator<ObjectWrapper>() {
      @Override
      public ObjectWrapper createFromParcel(Parcel in) {
        String json = in.readString();
        try {
          return new ObjectWrapper(json == null ? null : new JSONObject(json));
        } catch (JSONException e) {
          // Text that doesn't parse as a JSON object surfaces as an unchecked
          // IllegalArgumentException.
          throw new IllegalArgumentException(e);
        }
      }

      @Override
      public ObjectWrapper[] newArray(int size) {
        return new ObjectWrapper[size];
      }
    };
  }
}
