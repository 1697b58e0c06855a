/*
 * Wraps a JSON object holding a single id, used when one record points at another, as AppCarousel
 * does for its apps. Unlike the other records here it has a setter, and the setter writes through
 * the same GenericClient the getter reads, both using the one CacheKey constant. CREATOR rebuilds
 * an instance from a parcel, and JSON_CREATOR builds one from JSON.
 */
package com.calvotro.sdk.v3.base;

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
 * A reference to another object by its id.
 */
public class Reference extends GenericParcelable implements JSONifiable, Validator {

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Reference setId(String id) {
    // Stores id under CacheKey.id, the same key getId reads, and returns the Reference that
    // setOther yields.
    return genClient.setOther(id, CacheKey.id);
  }

  public Reference() {
  }

  public Reference(JSONObject jsonObject) {
    this();
    // genClient already exists at this point, because its field initializer runs during this().
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  private GenericClient<Reference> genClient = new GenericClient<Reference>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Reference> {
    id {
      public Object extractValue(Reference obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Reference> CREATOR = new Parcelable.Creator<Reference>() {
    public Reference createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Reference obj = new Reference(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // The class loader lets Parcelable values inside the bundle be resolved; the change log
      // bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Reference[] newArray(int size) {
      return new Reference[size];
    }
  };

  public static final JSONifiable.Creator<Reference> JSON_CREATOR = new JSONifiable.Creator<Reference>() {
    // AppCarousel passes this creator to extractListRecord, which turns each element of
    // carouselApps into a Reference.
    public Reference create(JSONObject jsonObject) {
      return new Reference(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
