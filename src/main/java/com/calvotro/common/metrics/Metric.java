/*
 * Wraps a metric record as JSON held by a GenericClient, so it can be sent through a Parcel or
 * built from JSON. The class has no field accessors, and callers read it through getJSONObject.
 * Validate makes no checks, and every entry in Constraints is false.
 */
package com.calvotro.common.metrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

public final class Metric implements android.os.Parcelable, com.calvotro.sdk.JSONifiable, Validator {

  @SuppressWarnings("unused")
  private GenericClient<Metric> genClient = new GenericClient<Metric>(this);

  public static final Parcelable.Creator<Metric> CREATOR = new Parcelable.Creator<Metric>() {

    @Override
    public Metric createFromParcel(Parcel in) {
      // Reads the wrapped JSON first and then the bundle and the change log, so the writer must
      // emit them in that same order.
      Metric obj = new Metric(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Metric[] newArray(int size) {
      return new Metric[size];
    }

  };

  public static final JSONifiable.Creator<Metric> JSON_CREATOR = new JSONifiable.Creator<Metric>() {
    public Metric create(JSONObject in) {
      return new Metric(in);
    }
  };

  public Metric() {
  }

  public Metric(JSONObject in) {
    genClient.setJsonObject(in);
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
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
    // Returns 0 because no special content such as file descriptors is flagged.
    return 0;
  }

  /**
   * Validate a data transfer object.
   */
  @Override
  public void validate() {
  }

  public interface Constraints {

    boolean ID_IS_REQUIRED = false;

    boolean HOST_IS_REQUIRED = false;

    boolean NAME_IS_REQUIRED = false;

    boolean VALUE_IS_REQUIRED = false;

    boolean TIME_IS_REQUIRED = false;

    boolean TAGS_IS_REQUIRED = false;

  }

}
