/*
 * Wraps a modifier's JSON in a GenericClient. Its getters look values up through CacheKey
 * constants that read id, name and alternateName as String and price as Long. A Modifier comes
 * from JSON, from four values, or from a parcel. ModifierGroup builds its modifier list from JSON
 * through JSON_CREATOR.
 */
package com.calvotro.sdk.v1.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v1.Validator;

import org.json.JSONObject;

/**
 * A modifier of a modifier group (v1); price in cents.
 */
public class Modifier extends GenericParcelable implements JSONifiable, Validator {

  private final GenericClient<Modifier> genClient = new GenericClient<Modifier>(this);

  public Modifier() {
  }

  public Modifier(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  /**
   * All four values go through setOther, null ones included, before resetChangeLog runs last.
   */
  public Modifier(String id, String name, String alternateName, Long price) {
    this();
    genClient.setOther(id, CacheKey.id);
    genClient.setOther(name, CacheKey.name);
    genClient.setOther(alternateName, CacheKey.alternateName);
    genClient.setOther(price, CacheKey.price);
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

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public String getAlternateName() {
    return (String) genClient.cacheGet(CacheKey.alternateName);
  }

  /**
   * In cents per the class comment, so 150 stands for 1.50; the code does no scaling.
   */
  public Long getPrice() {
    return (Long) genClient.cacheGet(CacheKey.price);
  }

  @Override
  public void validate() {
    // Only name is checked; price may be null.
    genClient.validateNull(getName(), "name");
  }

  private enum CacheKey implements ValueExtractorEnum<Modifier> {
    id {
      public Object extractValue(Modifier owner) {
        return owner.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Modifier owner) {
        return owner.genClient.extractOther("name", String.class);
      }
    },
    alternateName {
      public Object extractValue(Modifier owner) {
        return owner.genClient.extractOther("alternateName", String.class);
      }
    },
    price {
      public Object extractValue(Modifier owner) {
        return owner.genClient.extractOther("price", Long.class);
      }
    };
  }

  public static final Parcelable.Creator<Modifier> CREATOR = new Parcelable.Creator<Modifier>() {
    @Override
    public Modifier createFromParcel(Parcel in) {
      // JSON first, then the field bundle, then the change log: the Parcel must be read in the
      // same sequence.
      Modifier obj = new Modifier(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    @Override
    public Modifier[] newArray(int size) {
      return new Modifier[size];
    }
  };

  /**
   * ModifierGroup's modifiers extractor passes this creator to extractListRecord, which turns each
   * JSON element into a Modifier.
   */
  public static final JSONifiable.Creator<Modifier> JSON_CREATOR = new JSONifiable.Creator<Modifier>() {
    @Override
    public Modifier create(JSONObject jsonObject) {
      return new Modifier(jsonObject);
    }
  };
}
