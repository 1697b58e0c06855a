/*
 * Holds one SIM's fields in a JSON object kept by a GenericClient, and carries it across processes
 * as a Parcel and to and from JSON. The setter writes through genClient with its CacheKey
 * constant, whose extractValue reads the JSON key of the same name. CREATOR rebuilds an instance
 * from a parcel, and JSON_CREATOR rebuilds one from a JSONObject.
 */
package com.calvotro.sdk.v3.sim;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;

import org.json.JSONObject;

/**
 * The SIM card of a device, by its ICCID, as reported to the server.
 */
public class Sim extends GenericParcelable implements JSONifiable, Validator {

  public Sim setIccid(String iccid) {
    // Returns whatever genClient.setOther hands back, typed as Sim, so calls can be chained.
    return genClient.setOther(iccid, CacheKey.iccid);
  }

  public Sim() {
  }

  public Sim(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * Instance field initializers run before any constructor body, so genClient already exists when
   * Sim(JSONObject) hands it the JSON, even though it is declared below.
   */
  private GenericClient<Sim> genClient = new GenericClient<Sim>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Sim> {
    iccid {
      public Object extractValue(Sim obj) {
        return obj.genClient.extractOther("iccid", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Sim> CREATOR = new Parcelable.Creator<Sim>() {
    public Sim createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Sim obj = new Sim(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // getClass() here is the anonymous creator's class, and its loader is used to read the
      // bundle's values.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Sim[] newArray(int size) {
      return new Sim[size];
    }
  };

  public static final JSONifiable.Creator<Sim> JSON_CREATOR = new JSONifiable.Creator<Sim>() {
    public Sim create(JSONObject jsonObject) {
      return new Sim(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
