/*
 * Holds an attribute's id, name and item-group reference in a GenericClient and converts it to and
 * from JSON and Android parcels. Each getter passes a CacheKey constant to cacheGet, and that
 * constant's extractValue reads the matching JSON key with the right type. Setters store a new
 * value under the same constant. CREATOR rebuilds an instance from a parcel, and JSON_CREATOR
 * rebuilds one from a bare JSONObject.
 */
package com.calvotro.sdk.v3.inventory;

import android.os.Parcel;
import android.os.Parcelable;

import com.calvotro.sdk.GenericClient;
import com.calvotro.sdk.GenericParcelable;
import com.calvotro.sdk.JSONifiable;
import com.calvotro.sdk.ValueExtractorEnum;
import com.calvotro.sdk.v3.JsonParcelHelper;
import com.calvotro.sdk.v3.Validator;
import com.calvotro.sdk.v3.base.Reference;

import org.json.JSONObject;

/**
 * An attribute (such as size or color) of an item group, whose options tell its items apart.
 */
public class Attribute extends GenericParcelable implements JSONifiable, Validator {

  /**
   * The cast relies on CacheKey.id extracting a String, which is the type its extractValue asks
   * for.
   */
  public String getId() {
    return (String) genClient.cacheGet(CacheKey.id);
  }

  public Attribute setId(String id) {
    return genClient.setOther(id, CacheKey.id);
  }

  public String getName() {
    return (String) genClient.cacheGet(CacheKey.name);
  }

  public Attribute setName(String name) {
    return genClient.setOther(name, CacheKey.name);
  }

  /**
   * The Reference is built by Reference.JSON_CREATOR from the nested itemGroup object, not
   * returned as a raw JSON value.
   */
  public Reference getItemGroup() {
    return (Reference) genClient.cacheGet(CacheKey.itemGroup);
  }

  /**
   * Stored with setRecord, the counterpart of the extractRecord call that reads the same key.
   */
  public Attribute setItemGroup(Reference itemGroup) {
    return genClient.setRecord(itemGroup, CacheKey.itemGroup);
  }

  public void resetChangeLog() {
    genClient.resetChangeLog();
  }

  public Attribute() {
  }

  /**
   * this() runs the field initializers, so genClient exists before setJsonObject attaches the
   * JSON.
   */
  public Attribute(JSONObject jsonObject) {
    this();
    genClient.setJsonObject(jsonObject);
  }

  @Override
  protected GenericClient getGenericClient() {
    return genClient;
  }

  /**
   * One client per instance, bound to this object. Every accessor, every CacheKey extractor and
   * both creators go through it.
   */
  private GenericClient<Attribute> genClient = new GenericClient<Attribute>(this);

  /**
   * One constant a field, named as its JSON key.
   */
  private enum CacheKey implements ValueExtractorEnum<Attribute> {
    id {
      public Object extractValue(Attribute obj) {
        return obj.genClient.extractOther("id", String.class);
      }
    },
    name {
      public Object extractValue(Attribute obj) {
        return obj.genClient.extractOther("name", String.class);
      }
    },
    itemGroup {
      public Object extractValue(Attribute obj) {
        return obj.genClient.extractRecord("itemGroup", Reference.JSON_CREATOR);
      }
    };
  }

  @Override
  public JSONObject getJSONObject() {
    return genClient.getJSONObject();
  }

  public static final Parcelable.Creator<Attribute> CREATOR = new Parcelable.Creator<Attribute>() {
    public Attribute createFromParcel(Parcel in) {
      // Reads in the order GenericClient.writeToParcel writes: JSON object, bundle, change log.
      Attribute obj = new Attribute(JsonParcelHelper.ObjectWrapper.CREATOR.createFromParcel(in).unwrap());
      // Only this first bundle is read with a class loader, so values parcelled inside it can be
      // resolved; the change-log bundle is read without one.
      obj.genClient.setBundle(in.readBundle(getClass().getClassLoader()));
      obj.genClient.setChangeLog(in.readBundle());
      return obj;
    }

    public Attribute[] newArray(int size) {
      return new Attribute[size];
    }
  };

  public static final JSONifiable.Creator<Attribute> JSON_CREATOR = new JSONifiable.Creator<Attribute>() {
    public Attribute create(JSONObject jsonObject) {
      return new Attribute(jsonObject);
    }
  };

  @Override
  public void validate() {
  }
}
