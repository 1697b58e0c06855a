/*
 * A model holding an id, an href and a name. Its fields live in a JSON object held by genClient.
 * Each getter asks genClient.cacheGet for a CacheKey whose extractValue reads the field of the
 * same name as a String. Instances come from JSON, from the three-value constructor, or from a
 * parcel.
 */
package com.calvotro.sdk.v1.base;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reference to a record by its id.
 */
public class Reference extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Reference> genClient = new GenericClient<Reference>(this);

  public Reference() {
  }

  public Reference(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * Sets the three fields and then resets the change log, so the values given here are not
   * recorded as changes.
   */
  public Reference(String id, String href, String name) throws JSONException {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(href, CacheKey.href);
    genClient.setOther(name, CacheKey.name);
    genClient.resetChangeLog();
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  /**
   * Returns what setOther gives back, typed as Reference, so setters can be chained.
   */
  public Reference setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getHref() {
    return (String) genClient.cacheGet(CacheKey.href);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  /**
   * Checks nothing and never throws.
   */
  @Override
  public void validate() {
  }

  /**
   * Each constant pairs a getter with the JSON key it reads; a new field needs both a constant and
   * a getter.
   */
  private enum CacheKey implements ValueExtractorEnum<Reference> {
    id {
      public Object extractValue(Reference owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    href {
      public Object extractValue(Reference owner) {
        return owner.genClient.extractOther("href", String.class);
      }
    },
    name {
      public Object extractValue(Reference owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    };
  }

  public static final Parcelable.Creator<Reference> CREATOR = new Parcelable.Creator<Reference>() {
    @Override
    public Reference createFromParcel(Parcel in) {
      // Reads in the order the parcel was written: the JSON object wrapper, then a bundle through
      // this class's loader, then the change-log bundle. Changing this order breaks existing
      // parcels.
      Reference obj = new Reference(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Reference[] newArray(int size) {
      return new Reference[size];
    }
  };

  /**
   * Builds a Reference directly from a JSON object, for callers that hold only the creator.
   */
  public static final JSONifiable.Creator<Reference> JSON_CREATOR = new JSONifiable.Creator<Reference>() {
    @Override
    public Reference create(JSONObject jsonObject) {
      return new Reference(jsonObject);
    }
  };
}
